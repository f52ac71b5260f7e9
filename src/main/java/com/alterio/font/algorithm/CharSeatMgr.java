package com.alterio.font.algorithm;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.opengl.GLES10;
import android.opengl.GLUtils;

import com.alterio.font.common.CharacterInfo;

/**
 *  1. 字符及其详细信息
 *  2. 根据显示文字获取其坐标信息（包括文字坐标、顶点坐标等）
 *  3. 分退坐标
 *  4. 清理已用坐标，并重新申请坐标
 */

public abstract class CharSeatMgr {
	// 纹理ID
	int mTextureId = 0;
	
	// 纹理宽度
	int mTextureWidth = 256;
	
	// 纹理高度
	int mTextureHeight = 256;
	
	// 以下两个坐标为纹理空间坐标，一块纹理被上层UI业务划分给字库的区域
	int mDrawYMin = 0;
	/**
	 * Glyphs are placed only between mDrawYMin and mDrawYMax, the band of the texture given to the
	 * font.
	 */
	int mDrawYMax = 0;
	
	// 编码格式（UTF-8 GB2312等）
	String mCharsetType = "UTF-8";
	
	// DrawText 函数参数
	Bitmap mBitmap = null;
	Canvas mCanvas = null;
	Paint mPaint = null;
	
	public CharSeatMgr()
	{
		
	}
	
	/**
	 * 清理纹理
	 * @return void
	 */
	public void clear()
	{
		// 清除Cavans内容
		mCanvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
		// The cleared bitmap is uploaded, which clears the font texture only.
		bindToTexture();
	}
	
	/**
	 * 获取字符信息（字模）
	 * @param value
	 * @param size
	 * @return CharacterInfo
	 */
	public abstract CharacterInfo getCharacterInfo(int value, int size);
	
	/**
	 * 绘制纹理
	 * @param b
	 * @param size
	 * @return int  1 表示清理缓存  0 表示正常返回
	 */
	public abstract int draw(byte[] b, int size);
	
	/**
	 * 绑定字模到纹理
	 * @return void
	 */
	void bindToTexture()
	{
		GLES10.glEnable(GLES10.GL_POINT_SMOOTH);
    	GLES10.glHint(GLES10.GL_POINT_SMOOTH_HINT, GLES10.GL_NICEST);
    	GLES10.glEnable(GLES10.GL_LINE_SMOOTH);
    	GLES10.glHint(GLES10.GL_LINE_SMOOTH_HINT, GLES10.GL_NICEST);
    	
        // Bind texture to fontTexture
        GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, mTextureId);
        
        // Set filtering
        GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_WRAP_S, GLES10.GL_REPEAT);
        GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_WRAP_T, GLES10.GL_REPEAT);
        GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MAG_FILTER, GLES10.GL_LINEAR);
        GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MIN_FILTER, GLES10.GL_LINEAR);
        
        // Use Android GLUtils to upload the Canvas to the currently bound texture.
        GLUtils.texImage2D(GLES10.GL_TEXTURE_2D, 0, GLES10.GL_ALPHA, mBitmap, 0);
        // Blocks until the upload is done.
        GLES10.glFinish();
	}

}
