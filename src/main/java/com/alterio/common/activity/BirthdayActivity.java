/*
 * Lets the user pick a birth date and sends the chosen day, month and year to Unity before
 * closing. onCreate seeds the static m_Calendar from a first-run default, a ceiling check or a
 * passed "birthday" extra, and primes the DatePicker with it. The date-change listener keeps
 * m_Calendar and the preview text in step with the picker. The set button forces a final sync
 * through tryNotifyDateSet and then sends three messages. The static helpers enlarge the picker's
 * text by walking its view tree.
 */
package com.alterio.common.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.alterio.autoupdate.ResourceUtil;
import com.alterio.common.inface.SDKManager;
import com.alterio.util.CommonUtils;
import com.alterio.util.PreferencesUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@SuppressLint("NewApi")
public class BirthdayActivity extends Activity {
	TextView m_TextView;
	DatePicker m_DatePicker;
	Button m_BtnSet;
	Button m_BtnClose;
	/**
	 * Years outside FIRST_YEAR..LAST_YEAR wrap to the opposite end in the listener below.
	 */
	private static final int FIRST_YEAR = 1901;
	private static final int LAST_YEAR = Calendar.getInstance().get(
			Calendar.YEAR);
	private static final int DEFAULT_YEAR = 1990;
	/**
	 * Static, so the last chosen date carries over into the next launch of this screen within the
	 * same process.
	 */
	private static final Calendar m_Calendar = Calendar.getInstance();
	private DatePicker.OnDateChangedListener m_Listener = new DatePicker.OnDateChangedListener() {
		@Override
		public void onDateChanged(DatePicker view, int year, int month, int day) {
			// Scrolling past LAST_YEAR jumps to 1901, and going below 1901 jumps to LAST_YEAR;
			// init re-registers this listener so later changes are still tracked.
			if (year > LAST_YEAR) {
				year = FIRST_YEAR;
				view.init(year, month, day, this);
			} else if (year < FIRST_YEAR) {
				year = LAST_YEAR;
				view.init(year, month, day, this);
			}
			m_Calendar.set(Calendar.YEAR, year);
			m_Calendar.set(Calendar.MONTH, month);
			m_Calendar.set(Calendar.DAY_OF_MONTH, day);
			setBirthday();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getLayoutId(this, "birthday"));
		final String type = getIntent().getStringExtra("type");
		final String birthday = getIntent().getStringExtra("birthday");
		// An empty stored flag means first use: the picker starts at 1990-01-01 and the flag is
		// saved so this runs once.
		if (PreferencesUtil.get("isFirstEnter").equals("")) {
			m_Calendar.set(DEFAULT_YEAR, Calendar.JANUARY, 1);
			PreferencesUtil.save("isFirstEnter", "1");
		}
		// A date later than 31 December of the current year (for example one kept in the static
		// calendar) is reset to 1990-01-01.
		if (isDateAfter(m_Calendar)) {
			m_Calendar.set(DEFAULT_YEAR, Calendar.JANUARY, 1);
		}

		m_TextView = ((TextView) findViewById(ResourceUtil.getId(this, "tv0")));
		m_DatePicker = ((DatePicker) findViewById(ResourceUtil.getId(this,
				"dp0")));
		// 如果是修改生日
		if ("change".equals(type) && (CommonUtils.isNotEmpty(birthday))) {
			SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd",
					Locale.CHINA);
			Date birthdayDate;
			try {
				// A birthday extra that fails to parse is logged and ignored, leaving whatever
				// date m_Calendar already held.
				birthdayDate = sf.parse(birthday);
				m_Calendar.setTime(birthdayDate);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		m_DatePicker.init(m_Calendar.get(Calendar.YEAR),
				m_Calendar.get(Calendar.MONTH),
				m_Calendar.get(Calendar.DAY_OF_MONTH), m_Listener);
		setBirthday();
		this.SetTextSize(m_DatePicker);
		// 设置日期
		m_BtnSet = ((Button) findViewById(ResourceUtil.getId(this, "bt0")));
		m_BtnSet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Brings m_Calendar up to date with the picker before its fields are read.
				tryNotifyDateSet();
				String message = "";
				if ("change".equals(type)) {
					// Calendar.MONTH is zero-based, so the month is sent +1 (January goes out as
					// "1").
					SDKManager.sendUnityMessage("GetAndroidMsgDay",
							String.valueOf(m_Calendar.get(Calendar.DAY_OF_MONTH)));
					SDKManager.sendUnityMessage("GetAndroidMsgMonth",
							String.valueOf(m_Calendar.get(Calendar.MONTH) + 1));
					SDKManager.sendUnityMessage("GetAndroidMsgYear",
							String.valueOf(m_Calendar.get(Calendar.YEAR)));
				} else {
					SDKManager
							.sendUnityMessage(
									"GetCreateAndroidMsgDay",
									String.valueOf(m_Calendar
											.get(Calendar.DAY_OF_MONTH)));
					SDKManager
							.sendUnityMessage(
									"GetCreateAndroidMsgMonth",
									String.valueOf(m_Calendar.get(Calendar.MONTH) + 1));
					SDKManager.sendUnityMessage("GetCreateAndroidMsgYear",
							String.valueOf(m_Calendar.get(Calendar.YEAR)));
				}
				finish();
			}
		});
		// 退出
		m_BtnClose = ((Button) findViewById(ResourceUtil.getId(this, "bt1")));
		m_BtnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void setBirthday() {
		// A two-digit year is shown, so 1990-01-01 displays as "90-01-01".
		SimpleDateFormat m_Format = new SimpleDateFormat("yy-MM-dd",
				Locale.CHINA);
		m_TextView.setText(m_Format.format(m_Calendar.getTime()));
	}

	private boolean isDateAfter(Calendar date) {
		Calendar m_maxDate = Calendar.getInstance();
		// Only the date fields are set, so the limit keeps the current time of day from
		// getInstance.
		m_maxDate.set(LAST_YEAR, Calendar.DECEMBER, 31);
		return date.after(m_maxDate);
	}
	private void tryNotifyDateSet() {
		if (m_Listener != null) {
			// Clearing focus commits any value typed into the picker's fields before getYear,
			// getMonth and getDayOfMonth read them.
			m_DatePicker.clearFocus();
			m_Listener.onDateChanged(m_DatePicker, m_DatePicker.getYear(),
					m_DatePicker.getMonth(), m_DatePicker.getDayOfMonth());
		}
	}

	/**
	 * Searches depth first, descending only into LinearLayout children; it returns the first
	 * nested layout's pickers as soon as that list is non-empty, otherwise the pickers found as
	 * direct children, or an empty list.
	 */
	private static List<NumberPicker> findNumberPicker(ViewGroup dp) {
		List<NumberPicker> npList = new ArrayList<NumberPicker>();
		if (dp != null) {
			for (int i = 0; i < dp.getChildCount(); i++) {
				View child = dp.getChildAt(i);
				if (child instanceof NumberPicker) {
					npList.add((NumberPicker) child);
				} else if (child instanceof LinearLayout) {
					List<NumberPicker> result = findNumberPicker((ViewGroup) child);
					if (result.size() > 0) {
						return result;
					}
				}
			}
		}
		return npList;
	}

	/**
	 * Returns the first direct EditText child of the picker, or null when there is none.
	 */
	private static EditText findEditText(NumberPicker np) {
		if (np != null) {
			for (int i = 0; i < np.getChildCount(); i++) {
				View child = np.getChildAt(i);
				if (child instanceof EditText) {
					return (EditText) child;
				}
			}
		}
		return null;
	}

	private static void SetTextSize(ViewGroup dp) {
		List<NumberPicker> npList = new ArrayList<NumberPicker>();
		npList = findNumberPicker(dp);
		if (npList != null) {
			for (int i = 0; i < npList.size(); i++) {
				NumberPicker np = npList.get(i);
				EditText et = findEditText(np);
				if (et != null) {
					// The float overload of setTextSize takes scaled pixels.
					et.setTextSize(22);
				}
			}
		}
	}
}
