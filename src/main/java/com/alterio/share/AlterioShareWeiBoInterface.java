/*
 * Turns a photo-share request into a message for SDKManager: when the picture url is non-empty and
 * sdk is "2", it posts message 201 with the scene string under DDL_CHANGJING; in every other case
 * it only logs.
 */
package com.alterio.share;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.alterio.common.inface.SDKManager;

public class AlterioShareWeiBoInterface {//是分享图片的
	/**
	 * 分享图片
	 */
	public void sharePhoto(String pictureUrl, String content,String sdk,String changjing) {
		Log.e("Unity", "url-------------------->"+pictureUrl);
		Log.e("Unity", "neirong-------------------->"+content);
		Log.e("Unity", "temp-------------------->"+sdk);
		Log.e("Unity", "changjing-------------------->"+changjing);
		if(pictureUrl != null && !"".equals(pictureUrl)){
			// sdk must not be null here, or equals throws.
			if(sdk.equals("2")){
				Message msg = new Message();
				msg.what = 201;
				
			    Bundle bundle = new Bundle();  
			    bundle.putString("DDL_CHANGJING", changjing);  
			    
			    msg.setData(bundle);	
				SDKManager.sendMessage(msg);
			}
			
		}
	}
}
