/*
 * Packs glyphs of any size into free rectangles of the font region and caches where each one
 * lands, keyed by character code and size. The free set starts as one rectangle covering the
 * region. For each glyph not yet cached, draw measures it, getBestSeat picks the tightest free
 * rectangle, and handleSeat splits off the leftover space and drops the used rectangle. New glyphs
 * are uploaded once per call; a glyph with no seat makes draw return 1 until clear re-seeds the
 * free set.
 */
package com.alterio.font.algorithm;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.alterio.font.common.CharacterInfo;
import com.alterio.font.common.CommonFun;
import com.alterio.font.common.UV;
import com.alterio.font.common.Vert;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/*
 * 根据字符获取其详细信息（包括坐标 四边形顶点坐标 开始渲染坐标
 * 
 * 根据需要渲染的文字信息获取其字库信息
 * 
 * 占据坐标，清理纹理，重新申请坐标
 * 
 * 不支持空格，不支持字间距
 */
public class BestCharSeatMgr extends CharSeatMgr {

	// 字符间隔
	private byte mFontSpacing = 2;

	// 用于保存空闲的顶点坐标
	private Set<Vert> mFreeSeats = new HashSet<Vert>();

	// 用于保存字符信息集合 key-value = symbol-char_inf
	private Map<String, CharacterInfo> mCharacterMap = new HashMap<String, CharacterInfo>();

	public BestCharSeatMgr() {
		super();
	}

	/**
	 * 带参数的构造函数
	 */
	public BestCharSeatMgr(int textureId, String charsetType, int textureWidth,
			int textureHeight, int drawYMin, int drawYMax, Bitmap bitmap,
			Canvas canvas, Paint paint) {
		super();
		mTextureId = textureId;
		mCharsetType = charsetType;
		mTextureWidth = textureWidth;
		mTextureHeight = textureHeight;
		mDrawYMin = drawYMin;
		mDrawYMax = drawYMax;
		mBitmap = bitmap;
		mCanvas = canvas;
		mPaint = paint;
		// InitFreeSeats reads the size and draw range, so it must run after those fields are set.
		InitFreeSeats();
	}

	private void InitFreeSeats() {
		Vert vert = new Vert();
		vert.xMin = 0;
		vert.yMin = mDrawYMin;
		vert.width = mTextureWidth;
		// For example, a 256-wide texture with draw range 0..256 yields one 256x256 free
		// rectangle.
		vert.height = mDrawYMax - mDrawYMin;

		mFreeSeats.add(vert);
	}

	@Override
	public void clear() {
		super.clear();
		mCharacterMap.clear();
		mFreeSeats.clear();
		// Without re-seeding, the free set would stay empty and every later glyph would fail to
		// find a seat.
		InitFreeSeats();
	}

	@Override
	public CharacterInfo getCharacterInfo(int value, int size) {
		// The same character at two sizes gets two keys, e.g. 65 at size 20 is "65-20" and at size
		// 24 is "65-24".
		String key = value + "-" + size;
		if (mCharacterMap.containsKey(key)) {
			return mCharacterMap.get(key);
		}
		return null;
	}

	@Override
	public int draw(byte[] b, int size) {

		if (size <= 0) {
			return 0;
		}

		String text = CommonFun.getString(b, mCharsetType);

		if (text == null || "".equals(text)) {
			return 0;
		}

		mCanvas.drawColor(0x00000000);
		mPaint.setTextSize(size);

		boolean bNeedRebind = false;
		CharacterInfo charInfo;
		char[] c = text.toCharArray();
		for (char symbol : c) {
			// 过滤不需要渲染的字符 如 \n \t
			if (CommonFun.isUnDrawChar(symbol)) {
				continue;
			}

			String key = (int) symbol + "-" + size;
			if (mCharacterMap.containsKey(key)) {
				continue;
			}

			charInfo = findCharacterInfo(symbol, mPaint, size);
			if (charInfo == null) {
				// Returns at once when no seat fits; glyphs already drawn in this call are
				// uploaded first.
				if (bNeedRebind) {
					bindToTexture();
				}
				// Characters after this one in the text are not placed; the caller must clear and
				// send the text again.
				return 1;
			}

			mCanvas.drawText(symbol + "", charInfo.drawX, charInfo.drawY, mPaint);

			if (!mCharacterMap.containsKey(key)) {
				mCharacterMap.put(key, charInfo);
			}

			if (!bNeedRebind) {
				bNeedRebind = true;
			}
		}

		if (bNeedRebind) {
			bindToTexture();
		}
		
		return 0;
	}
	
	/**
	 * 查找字符信息
	 * @param symbol
	 * @param paint
	 * @param textSize
	 * @return CharacterInfo	
	 */
	private CharacterInfo findCharacterInfo(char symbol, Paint paint, int textSize) {
		CharacterInfo charInfo = null;
		Paint.FontMetrics fontMetrics = paint.getFontMetrics();
		float width = paint.measureText(symbol + "");
		// The height comes from the font metrics, not from the glyph, so every glyph of one size
		// gets the same cell height.
		float height = fontMetrics.descent - fontMetrics.ascent;
		// The 2-pixel spacing pads the requested seat but not the recorded quad, leaving a gap
		// between neighbours.
		Vert vert = findSeat(width + mFontSpacing, height+ mFontSpacing);
		if (vert != null) {
			charInfo = new CharacterInfo();
			Vert vtrVNDC = new Vert();
			UV uvVNDC = new UV();
			vtrVNDC.xMin = vert.xMin;
			vtrVNDC.yMin = vert.yMin;
			vtrVNDC.xMax = vert.xMin + width;
			vtrVNDC.yMax = vert.yMin + height;

			// UVs are pixel positions over texture size, e.g. xMin 64 on a 256-wide texture gives
			// 0.25.
			uvVNDC.xMin = vtrVNDC.xMin / mTextureWidth;
			uvVNDC.yMin = vtrVNDC.yMin / mTextureHeight;
			uvVNDC.xMax = vtrVNDC.xMax / mTextureWidth;
			uvVNDC.yMax = vtrVNDC.yMax / mTextureHeight;

			vtrVNDC.width = width;
			vtrVNDC.height = height;
			uvVNDC.width = width / mTextureWidth;
			uvVNDC.height = height / mTextureHeight;

			charInfo.drawX = vtrVNDC.xMax;
			// fontMetrics.bottom lies below the baseline, so raising the baseline by it keeps
			// descenders inside the cell.
			charInfo.drawY = vtrVNDC.yMax - fontMetrics.bottom;
			charInfo.width = width;
			charInfo.vert = vtrVNDC;
			charInfo.uv = uvVNDC;
			charInfo.symbol = symbol;
			charInfo.index = symbol;
			charInfo.size = textSize;
			charInfo.height = height;
		}

		return charInfo;
	}

	private Vert findSeat(float width, float height) {
		Vert vert = null;
		Vert node = getBestSeat(width, height);
		if (node != null) {
			// The glyph sits at the top-left corner of the chosen free rectangle.
			vert = new Vert(node.xMin, node.yMin, width, height);
			handleSeat(node, vert);
		}

		return vert;
	}

	// 占领空闲区域，并把这个矩形从freeSeat列表中移除,同时把占用区域裂解为两个矩形
	// 也就是隐射占领空闲坐标；
	// 返回true说明有放置位置，否则table空间不足，放置失败
	private boolean handleSeat(Vert freeNode, Vert usedNode) {

		// Returns false when the two rectangles do not overlap; findSeat passes a used rectangle
		// that lies inside the free one.
		if (freeNode == null || usedNode == null
				|| usedNode.xMin >= freeNode.xMin + freeNode.width
				|| usedNode.xMin + usedNode.width <= freeNode.xMin
				|| usedNode.yMin >= freeNode.yMin + freeNode.height
				|| usedNode.yMin + usedNode.height <= freeNode.yMin) {
			return false;
		}

		// 处理四前的占用和空闲坐标
		if (usedNode.xMin < freeNode.xMin + freeNode.width
				&& usedNode.xMin + usedNode.width > freeNode.xMin) {
			// 上
			if (usedNode.yMin > freeNode.yMin
					&& usedNode.yMin < freeNode.yMin + freeNode.height) {
				Vert newNode = new Vert();
				newNode.xMin = freeNode.xMin;
				newNode.yMin = freeNode.yMin;
				newNode.width = freeNode.width;
				newNode.height = usedNode.yMin - freeNode.yMin;

				if (!mFreeSeats.contains(newNode)) {
					mFreeSeats.add(newNode);
				}
			}
			// 下
			if (usedNode.yMin + usedNode.height < freeNode.yMin
					+ freeNode.height) {
				Vert newNode = new Vert();
				newNode.xMin = freeNode.xMin;
				newNode.yMin = usedNode.yMin + usedNode.height;
				newNode.height = freeNode.yMin + freeNode.height
						- (usedNode.yMin + usedNode.height);
				newNode.width = freeNode.width;

				if (!mFreeSeats.contains(newNode)) {
					mFreeSeats.add(newNode);
				}
			}

		}

		// Splits off the strips left and right of it. Example: free 0,0 256x256 and used 0,0 20x30
		// give a strip at 0,30 of 256x226 and a strip at 20,0 of 236x30.
		if (usedNode.yMin < freeNode.yMin + freeNode.height
				&& usedNode.yMin + usedNode.height > freeNode.yMin) {
			// 左
			if (usedNode.xMin > freeNode.xMin
					&& usedNode.xMin < freeNode.xMin + freeNode.width) {
				Vert newNode = new Vert();
				newNode.xMin = freeNode.xMin;
				newNode.yMin = freeNode.yMin;
				newNode.width = usedNode.xMin - freeNode.xMin;
				newNode.height = freeNode.height;

				// 如果空闲区域已包含该矩形则不处理
				if (!mFreeSeats.contains(newNode)) {
					mFreeSeats.add(newNode);
				}
			}
			if (usedNode.xMin + usedNode.width < freeNode.xMin + freeNode.width) {
				Vert newNode = new Vert();
				newNode.xMin = usedNode.xMin + usedNode.width;
				newNode.yMin = freeNode.yMin;
				newNode.width = freeNode.xMin + freeNode.width
						- (usedNode.xMin + usedNode.width);
				newNode.height = usedNode.height;

				if (!mFreeSeats.contains(newNode)) {
					mFreeSeats.add(newNode);
				}
			}

		}

		// The consumed rectangle leaves the set; only its split strips remain as free space.
		if (mFreeSeats.contains(freeNode)) {
			mFreeSeats.remove(freeNode);
		}

		return true;

	}

	
	/**
	 * Best-short-side fit among rectangles large enough: keep the smaller leftover side lowest and
	 * break ties on the larger one. Needing 20x30, a 256x226 rectangle leaves 196 and a 236x30 one
	 * leaves 0, so the latter wins. Returns null when none fits.
	 */
	private Vert getBestSeat(float width, float height) {
		Vert bestNode = null;
		// Starting at Integer.MAX_VALUE lets the first fitting rectangle always win.
		float bestYDis = Integer.MAX_VALUE;
		float bestXDis = Integer.MAX_VALUE;
		float disX, disY, minDis, maxDis;
		for (Vert node : mFreeSeats) {
			if (node.width >= width && node.height >= height) {
				disX = Math.abs(node.width - width);
				disY = Math.abs(node.height - height);
				minDis = Math.min(disX, disY);
				maxDis = Math.max(disX, disY);
				if (minDis < bestYDis
						|| (minDis == bestYDis && maxDis < bestXDis)) {
					bestXDis = maxDis;
					bestYDis = minDis;
					bestNode = node;
				}
			}
		}
		return bestNode;
	}
}
