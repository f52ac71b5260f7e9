/*
 * Shows one process-wide, non-cancelable spinner dialog held in a static field. show builds it on
 * first use from the given context and records when it appeared. hideLoading dismisses and drops
 * it, so the next show builds a fresh one. The handler dismisses it only if a message arrives once
 * it has been up for the full maximum duration.
 */
package com.alterio.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alterio.autoupdate.ResourceUtil;
import com.alterio.lovedance.commonlibrary.R;

public class LoadingDialog {
	/**
	 * Milliseconds: 30 * 1000 = 30000, i.e. thirty seconds.
	 */
	private static final int DIALOG_MAX_DURATION = 30*1000;

	private static long startTimestap;
	private static Dialog m_dialog;
	
	private static Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);			
			long longTime = System.currentTimeMillis() - startTimestap;
	        // Dismisses only when at least DIALOG_MAX_DURATION has passed since show; a message
	        // handled after 10000 ms leaves the dialog up.
	        if(m_dialog != null && m_dialog.isShowing() && longTime >= DIALOG_MAX_DURATION) {    
	            m_dialog.dismiss();
	        };	        
		};
	};	
     
	public static void show(Context context) {
		// An existing dialog is reused even if another context is passed; with a null context
		// creatDialog returns null, isShowing throws, and the catch runs hideLoading.
		if(m_dialog == null)
			m_dialog = creatDialog(context);
		try{
			if (!m_dialog.isShowing()) {
					m_dialog.show();
					// Set only when the dialog actually starts showing, so repeated show calls do
					// not restart the timer.
					startTimestap = System.currentTimeMillis(); 
			}
		}catch(Exception mException){
			hideLoading();
		}
	}
     
	public static void hideLoading() {
		if (m_dialog != null) {
			m_dialog.dismiss();
			m_dialog = null;
		}
	}
     
	private static Dialog creatDialog(Context context) {
		Dialog loadingDialog = null;
		if (context != null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			View v = inflater.inflate(ResourceUtil.getLayoutId(context, "ddl_loading_472"), null);
			RelativeLayout layout = (RelativeLayout) v.findViewById(ResourceUtil.getId(context, "ddl_loading_layout_472"));
			ImageView iv = (ImageView) v.findViewById(ResourceUtil.getId(context, "ddl_loading_img_472"));
			Animation rotateAnimation = AnimationUtils.loadAnimation(context 
					,R.anim.loading_animation_472);
			loadingDialog = new Dialog(context, ResourceUtil.getStyleId(context, "loading_dialog_472"));
			loadingDialog.setCancelable(false);
			// The content view is the inner RelativeLayout found by id, not the inflated root,
			// stretched to fill the dialog.
			loadingDialog.setContentView(layout, new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
			iv.startAnimation(rotateAnimation);
		}
		return loadingDialog;
	}
 
	
}
