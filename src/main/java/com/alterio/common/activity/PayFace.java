/*
 * Shows a top-up screen where the user enters or chooses an amount and starts a payment through
 * the SDK. initView wires six preset buttons, confirm and back to onClick and attaches a watcher
 * that shows the amount times 100 followed by the "moneyName" string under the field. On confirm,
 * the trimmed field text goes to the SDK interface's pay. Each lifecycle callback and activity
 * result is forwarded to SDKManager.invoke under the callback's name, so the SDK can follow this
 * activity's life.
 */
package com.alterio.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.alterio.autoupdate.ResourceUtil;
import com.alterio.common.inface.SDKManager;
import com.alterio.util.ConstantUtil;

public class PayFace extends Activity implements View.OnClickListener {
	public EditText edit_text;
	private Button mBack;
	private ImageButton mThirtyImgBtn;
	private ImageButton mFivtyImgBtn;
	private ImageButton mOneHundredImgBtn;
	private ImageButton mTwoHundredImgBtn;
	private ImageButton mThirdHundredImgBtn;
	private ImageButton mFiveHundredImgBtn;
	private Button mConfirm;
	private TextView mTextM;
	private int numberMbi = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getLayoutId(this, "alterio_pay"));
		initView();
		// The SDK is notified only after the views are wired.
		SDKManager.invoke("onCreate", this, savedInstanceState);
	}
	
	private void initView() {
		edit_text = ((EditText) findViewById(ResourceUtil.getId(this, "activity_pay_edittext")));
		mThirtyImgBtn = (ImageButton) findViewById(ResourceUtil.getId(this, "activity_pay_thirtyButton"));
		mFivtyImgBtn = (ImageButton) findViewById(ResourceUtil.getId(this, "activity_pay_fivtyButton"));
		mOneHundredImgBtn  = (ImageButton) findViewById(ResourceUtil.getId(this, "activity_pay_oneHundred"));
		mTwoHundredImgBtn  = (ImageButton) findViewById(ResourceUtil.getId(this, "activity_pay_twohousand"));
		mThirdHundredImgBtn  = (ImageButton) findViewById(ResourceUtil.getId(this, "activity_pay_thirdHundred"));
		mFiveHundredImgBtn  = (ImageButton) findViewById(ResourceUtil.getId(this, "activity_pay_fiveHundred"));
		mConfirm  = (Button) findViewById(ResourceUtil.getId(this, "confirmuinpay"));
		mTextM = (TextView) findViewById(ResourceUtil.getId(this, "activity_text"));
		mBack = (Button) findViewById(ResourceUtil.getId(this, "activity_pay_back"));
		mThirtyImgBtn.setImageResource(ResourceUtil.getDrawableId(this, "ddl_pay_san"));
		mFivtyImgBtn.setImageResource(ResourceUtil.getDrawableId(this, "ddl_pay_wushi"));
		mOneHundredImgBtn.setImageResource(ResourceUtil.getDrawableId(this, "ddl_pay_yibai"));
		mTwoHundredImgBtn.setImageResource(ResourceUtil.getDrawableId(this, "ddl_pay_liangbau"));
		mThirdHundredImgBtn.setImageResource(ResourceUtil.getDrawableId(this, "ddl_pay_sanbai"));
		mFiveHundredImgBtn.setImageResource(ResourceUtil.getDrawableId(this, "ddl_pay_wubai"));
		mThirtyImgBtn.setOnClickListener(this);
		mFivtyImgBtn.setOnClickListener(this);
		mOneHundredImgBtn.setOnClickListener(this);
		mTwoHundredImgBtn.setOnClickListener(this);
		mThirdHundredImgBtn.setOnClickListener(this);
		mFiveHundredImgBtn.setOnClickListener(this);
		mConfirm.setOnClickListener(this);
		mBack.setOnClickListener(this);
		edit_text.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// An empty field hides the converted-amount label.
				if (s == null || "".equals(s.toString())) {
					mTextM.setVisibility(View.GONE);
				} else {
					mTextM.setVisibility(View.VISIBLE);
					String num = s.toString();
					try {

						// Text that does not parse, such as a value beyond int range, leaves the
						// label visible with its previous text.
						int amount = Integer.parseInt(num);
						// Typing 30 shows 3000 followed by the "moneyName" value.
						mTextM.setText(amount * 100
								+ ConstantUtil.getStringValue("moneyName"));
					} catch (NumberFormatException e) {
					}
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				try {
					String num = s.toString();
					Integer.parseInt(num);
				} catch (NumberFormatException e) {
				}
			}
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		// Looks the field up again if it has not been bound yet, since every branch below reads or
		// writes it.
		if (edit_text == null) {
			edit_text = ((EditText) findViewById(ResourceUtil.getId(this, "activity_pay_edittext")));
		}
		// Buttons are matched by resolving each resource name to an id at click time.
		if(v.getId() == ResourceUtil.getId(this,"activity_pay_thirtyButton")){
			// setText fires the watcher at once, which already writes 3000 to the label; the line
			// after it writes the same value again.
			edit_text.setText("30");
			numberMbi = 3000;
			mTextM.setText(numberMbi + ConstantUtil
					.getStringValue("moneyName"));
		} else if(v.getId() == ResourceUtil.getId(this,"activity_pay_fivtyButton")){
			edit_text.setText("50");
			numberMbi = 5000;
			mTextM.setText(numberMbi + ConstantUtil
					.getStringValue("moneyName"));
		} else if(v.getId() == ResourceUtil.getId(this,"activity_pay_oneHundred")){
			edit_text.setText("100");
			numberMbi = 10000;
			mTextM.setText(numberMbi + ConstantUtil
					.getStringValue("moneyName"));
		} else if(v.getId() == ResourceUtil.getId(this,"activity_pay_twohousand")){
			edit_text.setText("200");
			numberMbi = 20000;
			mTextM.setText(numberMbi + ConstantUtil
					.getStringValue("moneyName"));
		} else if(v.getId() == ResourceUtil.getId(this,"activity_pay_thirdHundred")){
			edit_text.setText("300");
			numberMbi = 30000;
			mTextM.setText(numberMbi + ConstantUtil
					.getStringValue("moneyName"));
		} else if(v.getId() == ResourceUtil.getId(this,"activity_pay_fiveHundred")){
			edit_text.setText("500");
			numberMbi = 50000;
			mTextM.setText(numberMbi + ConstantUtil
					.getStringValue("moneyName"));
		} else if(v.getId() == ResourceUtil.getId(this,"confirmuinpay")){
			// The text reaches parseInt with no catch around it, so confirm needs digits that fit
			// in an int.
			String s = edit_text.getText().toString().trim();
			if ("".equals(s) || s == null) {
				String message = "金额输入不能为空";
				Toast.makeText(getApplicationContext(), message,
						Toast.LENGTH_SHORT).show();
			} else {
				SDKManager.getSDKInterface().pay(Integer.parseInt(s), this);
			}
		} else if(v.getId() == ResourceUtil.getId(this,"activity_pay_back")){
			finish();
		}
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		SDKManager.invoke("onActivityResult", requestCode, resultCode, data);
	}

	@Override
	protected void onStart() {
		super.onStart();
		SDKManager.invoke("onStart", this);
	}

	@Override
	protected void onStop() {
		// The SDK is notified before the superclass stop, while the other callbacks forward after
		// it.
		SDKManager.invoke("onStop");
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		SDKManager.invoke("onResume", this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		SDKManager.invoke("onPause", this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

}
