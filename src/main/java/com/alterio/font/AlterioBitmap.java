/*
 * Loads glyphs into a shared OpenGL font texture and reports their placement back to a Unity
 * scene. initBitmap must run first, because every other method uses mNormalMgr, which is null
 * until then. initBitmap builds an ALPHA_8 bitmap the size of the texture, a canvas and a white
 * right-aligned paint, then hands them to a NormalCharSeatMgr that owns layout and upload.
 * drawTexture consults mNeedClear before drawing. A full texture makes it message Unity and block
 * drawing until setClearFlag changes the flag.
 */
package com.alterio.font;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Typeface;

import com.alterio.font.algorithm.NormalCharSeatMgr;
import com.alterio.font.common.CharacterInfo;
import com.unity3d.player.UnityPlayer;

public class AlterioBitmap {
	/**
	 * Shared by every static call and changed only by drawTexture, setClearFlag and clearTexture.
	 */
	private static int mNeedClear = 0; // 纹理清空标识 1 等待上层清除 2 待清除 0 不需要

	private static NormalCharSeatMgr mNormalMgr = null;

	/**
	 * 初始化Bitmap
	 * @param isUseDefFont: 是否使用默认字体
	 */
	public static void initBitmap(boolean isUseDefFont, String charsetType, int textureId, int textureWidth, int textureHeight, int fontSize) {
		Bitmap mBitmap = Bitmap.createBitmap(textureWidth, textureHeight, Bitmap.Config.ALPHA_8);
		Canvas mCanvas = new Canvas(mBitmap);
		// The filter adds anti-alias, bitmap-filter, linear and subpixel text flags to every paint
		// drawn on this canvas.
		mCanvas.setDrawFilter(new PaintFlagsDrawFilter(0,Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG));
		Paint mPaint = new Paint();
		if (!isUseDefFont) 
		{			
			Context mContext = UnityPlayer.currentActivity;
			Typeface typeFace = Typeface.createFromAsset(mContext.getAssets(), "fashionfont.ttf");
			mPaint.setTypeface(typeFace);
		}
		else
		{
			mPaint.setTypeface(Typeface.DEFAULT);
		}
		mPaint.setAntiAlias(true);
		mPaint.setSubpixelText(true);
		mPaint.setColor(0xffffffff);
		mPaint.setAlpha(255);
		// With right alignment, the x passed to drawText is the glyph's right edge, which is how
		// the manager computes drawX.
		mPaint.setTextAlign(Paint.Align.RIGHT);
		// The font region spans the whole texture height.
		int drawYMin = 0, drawYMax = textureHeight;

		mNormalMgr = new NormalCharSeatMgr(textureId, charsetType, textureWidth, textureHeight, drawYMin, drawYMax, mBitmap, mCanvas, mPaint, fontSize);
	}
    
    
	/**
	 * 绘制纹理
	 * @param b     需要绘制的文本（已编码的字节）
	 * @param size  该文本的字体大小（这里已限制用户不支持多字体大小混排）
	 * @return void
	 */
	public static void drawTexture(byte[] b, int size)
	{
		// 等待上层清除纹理指令
		if (mNeedClear == 1)
		{
			return;
		}
		
		// 清除纹理
		if (mNeedClear == 2)
		{
			// After clearing, the same call goes on to draw the new text.
			clearTexture();
		}
		
		// 用户输入内容过滤
		if (b.length<=0 || size<=0)
		{
			return;
		}

		int ret = mNormalMgr.draw(b, size);
		// 告知上层文字纹理已满，需要清除并重建后再次绘制
		if (ret == 1)
		{
			// The glyph that did not fit was not drawn, so the text has to be sent again after the
			// clear.
			UnityPlayer.UnitySendMessage("MainGame", "OnClearFontTexture", "0");
			mNeedClear = 1;
		}
	}
	
	/**
	 * 根据字符及字体大小获取该字符在纹理中的坐标及大小(可用于渲染图标）
	 * @param value  字符对应的 Unicode 编号
	 * @param size   字符对应的大小
	 * @return byte[]
	 */
	public static byte[] getCharacterInfo(int value, int size)
	{
		CharacterInfo si = mNormalMgr.getCharacterInfo(value, size);
		if(si == null){
			// A one-byte array tells the caller that no glyph is stored for this code and size.
			return new byte[1];
		}
		return si.getBytes();
	}
	
	/**
	 * 设置正在清空标识
	 * @param flag
	 * @return void
	 */
	public static void setClearFlag(int flag)
	{
		mNeedClear = flag;
	}
	
	/**
	 * 由上层UI发出指令清空OpenGL纹理
	 */
	private static void clearTexture()
	{
		mNormalMgr.clear();
		mNeedClear = 0;
	}

}
