/*
 * Lays glyphs of one font size, fixed at construction, left to right in fixed-height rows across
 * the font region, like text on a page. mLastCharInfo is the pen: each new glyph is placed after
 * the previous one and wraps to a new row at the texture width. Placements are cached by character
 * code, so draw only renders characters it has not seen. When a row would pass mDrawYMax, draw
 * returns 1. clear empties the cache and resets the pen to the first row.
 */
package com.alterio.font.algorithm;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;

import com.alterio.font.common.CharacterInfo;
import com.alterio.font.common.CommonFun;
import com.alterio.font.common.UV;
import com.alterio.font.common.Vert;

import java.util.HashMap;
import java.util.Map;

/*
 * 根据字符获取其详细信息（包括坐标 四边形顶点坐标 开始渲染坐标
 * 
 * 根据需要渲染的文字信息获取其字库信息
 * 
 * 占据坐标，清理纹理，重新申请坐标
 * 
 * 不支持空格，不支持字间距
 */
@SuppressLint("UseSparseArrays")
public class NormalCharSeatMgr extends CharSeatMgr {
	// 字符间隔
	private byte mFontSpacingX = 2;
	
	// 使用的字体大小
	private int mFontSize = 18;
	
	// 使用字根据字体渲染的最大高度
	private float mHeight = 32;
	
	/**
	 * Captured once at mFontSize; supplies the row height and the descent offset for each quad.
	 */
	private Paint.FontMetrics mFontMetrics = null;
	
	/**
	 * The last placed glyph; its drawX and drawY are where the next glyph starts, and null means
	 * the top-left corner.
	 */
	private CharacterInfo mLastCharInfo = null;
	
	// 用于保存字符信息集合 key-value = symbol-char_inf
	private Map<Integer, CharacterInfo> mCharacterMap = new HashMap<Integer, CharacterInfo>();
	
	/**
	 * 默认构造函数
	 */
	public NormalCharSeatMgr()
	{
		super();
	}
	
	/**
	 * 构造
	 */
	public NormalCharSeatMgr(int textureId, String charsetType, int textureWidth, int textureHeight, int drawYMin, int drawYMax, Bitmap bitmap, Canvas canvas, Paint paint, int fontSize)
	{
		super();
		mTextureId = textureId;
		mCharsetType = charsetType;
		mTextureWidth = textureWidth;
		mTextureHeight = textureHeight;
		mFontSize = fontSize;
		mDrawYMin = drawYMin;
		mDrawYMax = drawYMax;
		mBitmap = bitmap;
		mCanvas = canvas;
		mPaint = paint;
		
		mPaint.setTextSize(fontSize);
		mFontMetrics = mPaint.getFontMetrics();
		// Row height is descent minus ascent; e.g. ascent -14 and descent 4 give 18.
		mHeight = mFontMetrics.descent - mFontMetrics.ascent;
	}
	
	@Override
	public void clear()
	{	
		super.clear();
		// Resetting the pen makes the next glyph start at the first row again.
		mLastCharInfo = null;
		mCharacterMap.clear();
	}
	
	/**
	 * 获取字符信息
	 * @param value 字符对应的 Unicode 编号
	 * @param size	字符对应的大小				
	 * @return CharacterInfo
	 */
	public CharacterInfo getCharacterInfo(int value, int size) 
	{
		
		// Only the size given at construction is served; any other size returns null.
		if (size != mFontSize || !mCharacterMap.containsKey(value)) {
			return null;
		}
		
		return mCharacterMap.get(value);
	}
	
	@Override
	public int draw(byte[] b, int size) {
		int resultValue = 0;

		if (size != mFontSize) {
			// A mismatched size is logged and ignored, and 0 is returned so the caller does not
			// clear.
			Log.e("Unity", "字体大小不匹配." + size);
			return resultValue;
		}
		
		String text = CommonFun.getString(b, mCharsetType);
		if (text == null || "".equals(text)) {
			return resultValue;
		}
		
		mCanvas.drawColor(0x00000000);
		mPaint.setTextSize(mFontSize);

		boolean bNeedRebind = false;
		CharacterInfo charInfo;
		char[] c = text.toCharArray();
		for (char symbol : c) {
			// 过滤不需要渲染的字符 如 \n \t
			if (CommonFun.isUnDrawChar(symbol)) {
				continue;
			}

			if (mCharacterMap.containsKey((int) symbol)) {
				continue;
			}

			charInfo = findCharacterInfo(symbol, mPaint);
			
			// 纹理区域已满，需要上层清除纹理
			if (charInfo.drawY > mDrawYMax) {
				if (bNeedRebind) {
					bindToTexture();
				}
				return 1;
			}

			mCanvas.drawText(symbol + "", charInfo.drawX, charInfo.drawY, mPaint);

			if (!mCharacterMap.containsKey(symbol)) {
				mCharacterMap.put((int) symbol, charInfo);
			}

			if (!bNeedRebind) {
				bNeedRebind = true;
			}
		}

		if (bNeedRebind) {
			bindToTexture();
		}
		
		return resultValue;
	}
	
	public int getFontSize()
	{
		return mFontSize;
	}
	
	private CharacterInfo findCharacterInfo(char symbol, Paint paint) {
		CharacterInfo charInfo = new CharacterInfo();
		Vert vtrVNDC = new Vert();
		UV uvVNDC = new UV();

		float width = paint.measureText(symbol + "");
		if (mLastCharInfo == null) {
			// The first glyph's right edge is spacing plus width, e.g. width 10 gives drawX 12,
			// and its baseline sits one row height below drawYMin.
			charInfo.drawX = mFontSpacingX + width;
			charInfo.drawY = mDrawYMin + mHeight;	
		}
		else
		{
			charInfo.drawX = mLastCharInfo.drawX + width + mFontSpacingX;
			charInfo.drawY = mLastCharInfo.drawY;
			
			// Example wrap: on a 256-wide texture, a last drawX of 250 plus width 10 and spacing 2
			// gives 262, so the glyph moves to drawX 12 on the next row.
			if (charInfo.drawX > mTextureWidth)
			{
				charInfo.drawX = mFontSpacingX + width;
				charInfo.drawY = mLastCharInfo.drawY + mHeight;
			}
		} 
		
		vtrVNDC.xMin = charInfo.drawX - width;
		// The quad spans one row height ending at the descent line below the baseline.
		vtrVNDC.yMin = charInfo.drawY - mHeight + mFontMetrics.bottom;
		vtrVNDC.xMax = charInfo.drawX;
		vtrVNDC.yMax = charInfo.drawY+mFontMetrics.bottom;

		uvVNDC.xMin = vtrVNDC.xMin / mTextureWidth;
		uvVNDC.yMin = vtrVNDC.yMin / mTextureHeight;
		uvVNDC.xMax = vtrVNDC.xMax / mTextureWidth;
		uvVNDC.yMax = vtrVNDC.yMax / mTextureHeight;

		vtrVNDC.width = width;
		vtrVNDC.height = mHeight;
		uvVNDC.width = width / mTextureWidth;
		uvVNDC.height = mHeight / mTextureHeight;

		charInfo.width = width;
		charInfo.vert = vtrVNDC;
		charInfo.uv = uvVNDC;
		charInfo.symbol = symbol;
		charInfo.size = mFontSize;
		charInfo.index = symbol;
		
		mLastCharInfo = charInfo;
		
		return charInfo;
	}
}
