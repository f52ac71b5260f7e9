/*
 * Wraps a platform Dialog in a styled, non-cancelable prompt with a title, a message and yes/no
 * buttons. The constructor only builds the dialog from the "ddl_dialog" style. initDialog must run
 * next: it inflates the "alertdialog" layout, sizes the window and looks up every view, and the
 * getters and setters read fields that stay null until then. Callers attach their own listeners
 * through getButtonYes and getButtonNo, and control visibility through the show, hide, dismiss and
 * cancel wrappers.
 */
package com.alterio.autoupdate;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

public class AlertDialog{


	private Dialog dialog;
	private Context context;
	private Button alertno,alertyes;
	private TextView strMessage,strTitle,
						strFlowSize,strProportion,strProgressSize;

	private ProgressBar progressBar;
	DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
    	@Override
    	public void onCancel(DialogInterface dialog) {
    		dialog.dismiss();
    	}
    };

	public AlertDialog(Context context){
		this.context = context;
		// The style is looked up by name at runtime through ResourceUtil, so a style resource
		// named "ddl_dialog" must exist.
		dialog=new Dialog(context, ResourceUtil.getStyleId(context, "ddl_dialog"));
	}

	public void initDialog(){
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(ResourceUtil.getLayoutId(context, "alertdialog"),null);

		// A drawable with no bitmap leaves the window background blank, so only the inflated
		// layout draws.
		dialog.getWindow().setBackgroundDrawable(new BitmapDrawable());
        dialog.setContentView(view);
        Window dialogwindow=dialog.getWindow();
        WindowManager.LayoutParams lp = dialogwindow.getAttributes();
        // With LEFT|TOP gravity, lp.x and lp.y below are offsets from the top-left corner of the
        // screen.
        dialogwindow.setGravity(Gravity.LEFT|Gravity.TOP);

        DisplayMetrics dm = new DisplayMetrics();
        dialogwindow.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int w = 1;
        int h = 1;

        // w takes the longer screen side and h the shorter, whatever the orientation, so the
        // window is always laid out wider than it is tall.
        if(dm.widthPixels>dm.heightPixels)
        	w = dm.widthPixels;
        else{
        	w = dm.heightPixels;
        }
        if(dm.heightPixels>dm.widthPixels)
        	h = dm.widthPixels;
        else{
        	h = dm.heightPixels;
        }

        int _whidth,_height;
        // Example: on a 1920x1080 display w is 1920 and h is 1080, giving a 1440x810 window at x
        // 240, y 135, which centres it with an eighth of each side as margin.
        _whidth = w*3/4;
        _height = h*3/4;
        lp.x = (w-_whidth)/2;
        lp.y = (h-_height)/2;
        lp.width =_whidth;
        lp.height =_height;
        // An alpha of 0.8 makes the whole window slightly see-through.
        lp.alpha=0.8f;


        dialogwindow.setAttributes(lp);

        strMessage = (TextView)view.findViewById(ResourceUtil.getId(context, "alertstrMessage"));
        TextPaint tpM = strMessage.getPaint();
        tpM.setFakeBoldText(true);
        strTitle = (TextView)view.findViewById(ResourceUtil.getId(context, "alertTitle"));
        TextPaint tp = strTitle.getPaint();
        tp.setFakeBoldText(true);
        strFlowSize = (TextView)view.findViewById(ResourceUtil.getId(context, "alertflowsize"));
        alertyes = (Button)view.findViewById(ResourceUtil.getId(context, "alertyes"));
        alertno = (Button)view.findViewById(ResourceUtil.getId(context, "alertno"));
        strProportion = (TextView)view.findViewById(ResourceUtil.getId(context, "progressProportion"));
        strProgressSize = (TextView)view.findViewById(ResourceUtil.getId(context, "progressSize"));
        progressBar = (ProgressBar)view.findViewById(ResourceUtil.getId(context, "down_pDialog"));

        // The progress widgets in this layout are hidden so that only the title, message and
        // buttons show.
        strFlowSize.setVisibility(View.GONE);
        strProgressSize.setVisibility(View.GONE);
        strProportion.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);

    	// The back key and taps outside cannot close the dialog; this class closes it only through
    	// colseDialog, hiddenDialog or myDialogCancel.
    	dialog.setCancelable(false);
	}

	public Button getButtonYes(){
		return alertyes;
	}

	public Button getButtonNo(){
		return alertno;
	}

	public void colseDialog() {
		dialog.dismiss();
	}

	public void hiddenDialog() {
		// hide keeps the dialog attached so that myDialogShow can bring it back, while colseDialog
		// dismisses it.
		dialog.hide();
	}

	public boolean isShowing() {
		return dialog.isShowing();
	}

	public void myDialogShow() {
		dialog.show();
	}

	public void myDialogCancel() {
		dialog.cancel();
	}

	public void setMessage(String _strMessage){
		strMessage.setText(_strMessage);
	}

	public void setTitle(String title){
		strTitle.setText(title);
	}

}
