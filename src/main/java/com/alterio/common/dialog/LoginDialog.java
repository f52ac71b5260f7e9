/*
 * Builds a non-cancelable message dialog with one button, sized in dp and centered on a
 * landscape-oriented screen, and reports the button press through a listener. The constructor does
 * all the building, so setText and showDialog can then be called in either order. The listener
 * must be set before the user can press the button, because the click handler calls it right after
 * dismissing.
 */
package com.alterio.common.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.alterio.autoupdate.ResourceUtil;

@SuppressLint("NewApi")
public class LoginDialog {
	private Context context;
	private Dialog dialog;
	private TextView dialog_textView;
	private Button dialog_button;
	
	private DialogDismissLinstener mLinstener;

	public LoginDialog(Context context) {
		this.context = context;
		init();
	}

	@SuppressLint({ "InflateParams", "RtlHardcoded" })
	private void init() {
		dialog = new Dialog(context,ResourceUtil.getStyleId(context, "CustomDialog"));
		dialog.setCancelable(false);// 设置不可用消失
		dialog.setCanceledOnTouchOutside(false);// 设置点击Dialog外部任意区域不关闭Dialog
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater
				.inflate(ResourceUtil.getLayoutId(context, "alterio_login_dialog"), null);
		dialog.setContentView(view);
		Window dWindow = dialog.getWindow();
		dWindow.setBackgroundDrawableResource(android.R.color.transparent);
		WindowManager.LayoutParams lp = dWindow.getAttributes();
		dWindow.setGravity(Gravity.LEFT | Gravity.TOP);
		DisplayMetrics dm = new DisplayMetrics();
		dWindow.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth;
		// The longer side is taken as the width and the shorter as the height whatever the current
		// orientation, so the placement treats the screen as landscape.
		if (dm.widthPixels > dm.heightPixels) {
			screenWidth = dm.widthPixels;
		} else {
			screenWidth = dm.heightPixels;
		}
		int screenHeight;
		if (dm.heightPixels > dm.widthPixels) {
			screenHeight = dm.widthPixels;
		} else {
			screenHeight = dm.heightPixels;
		}
		int _whidth = getPixelByDip(context, 380);
		int _height = getPixelByDip(context, 280);
		// Offsets from the top-left corner center the box: on a 1920x1080 screen at density 2 the
		// 380x280 dp box is 760x560 px, so x = (1920 - 760) / 2 = 580 and y = (1080 - 560) / 2 =
		// 260.
		lp.x = (screenWidth - _whidth) / 2; // 新位置X坐标
		lp.y = (screenHeight - _height) / 2; // 新位置Y坐标
		lp.width = _whidth; // 宽度
		lp.height = _height; // 高度
		dWindow.setAttributes(lp);
		dialog_textView = (TextView) view.findViewById( ResourceUtil.getId(context, "l5_login_dialog_textview"));
		dialog_button = (Button) view.findViewById(ResourceUtil.getId(context, "l5_login_dialog_button"));
		dialog_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				dialog.dismiss();
				mLinstener.dialogDismissLinstener();
			}
		});

	}

	public void showDialog() {

		dialog.show();
	}

	public void setText(String msg) {

		dialog_textView.setText(msg);
	}

	public boolean isShow() {

		boolean isShowing = dialog.isShowing();
		return isShowing;
	}

	public static int getPixelByDip(Context c, int pix) {
		float scale = c.getResources().getDisplayMetrics().density;

		// Adding 0.5 before the int cast rounds to nearest: 380 dp at density 1.5 gives 570.0 +
		// 0.5, truncated to 570, and 281 dp at 1.5 gives 421.5 + 0.5 = 422.
		return (int) (pix * scale + 0.5f);
	}
	
	public void setDialogDismissLinstener(DialogDismissLinstener listener){
		mLinstener = listener;
	}
	
	public interface DialogDismissLinstener{
		public void dialogDismissLinstener();
	}

}
