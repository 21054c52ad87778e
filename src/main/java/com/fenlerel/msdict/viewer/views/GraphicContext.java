/*
 * Implements the drawing and measuring callbacks of an article layout engine on an Android Canvas
 * with one shared Paint. Engine coordinates are integers in unscaled units: toFloat multiplies by
 * the scale factor for drawing, and toInt divides and rounds for measurements, so widths reported
 * back do not change with zoom. UseFont caches the last size code, style and typeface and rebuilds
 * the paint only when one of them changes; setTextSize and setScaleFactor reset that cache.
 * Drawing needs a canvas from setCanvas; without one, a draw call only marks the context dirty,
 * and RestoreState drops the canvas. Font variant 1 draws small caps by splitting text into runs
 * of the same case.
 */
package com.fenlerel.msdict.viewer.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.fenlerel.IntRef;
import com.fenlerel.asnView.IMSVGraphicContext;
import com.fenlerel.asnView.IMSVImage;

class GraphicContext implements IMSVGraphicContext {
	private ArticleView.ImageDrawer imageDrawer;

	private Typeface m_typefaceMSSYMB;
	private Paint m_paint	= new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Refreshed in place by UseFont whenever the size or typeface changes; FontDescent and
	 * FontHeight read it.
	 */
	private Paint.FontMetrics m_fontMetrics = m_paint.getFontMetrics();
	private DisplayMetrics m_displayMetrics;
	private float _scaleFactor = 1.0f;
	
	/**
	 * User multiplier applied to size codes 0 to 3 in UseFont; the fallback size for other codes
	 * ignores it.
	 */
	float _textSize = 1.0f;
	
	float _visibleX1;
	float _visibleY1;
	float _visibleX2;
	float _visibleY2;
	
	private int m_textColor = 0xff000000;
	private int m_penColor = 0xff000000;
	private int m_brushColor = 0xffffffff;
	
	/**
	 * -1 means no font applied yet, so the next UseFont call rebuilds the paint.
	 */
	private int m_oldTextSize = -1, m_oldTypefaceStyle = -1;
	private int m_oldTypeface = -1;
	
	private boolean m_bDirty;
	
	private Canvas m_Canvas;
	
	private int m_variant;
	private float m_smallCapsTextSize;
	
	GraphicContext(Context context)
	{
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		m_displayMetrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(m_displayMetrics);
		
		m_typefaceMSSYMB = Typeface.createFromAsset(context.getAssets(), "fonts/MSANDRSYM.ttf");
	}
	
	@Override
	public void SetBrushColor(long color) {
		// Only the low 32 bits are kept and alpha is forced opaque, so 0x0000FF becomes
		// 0xFF0000FF.
		m_brushColor = 0xff000000 | (int)color;
	}

	@Override
	public void SetClippingRect(int x1, int y1, int x2, int y2) {
	}

	@Override
	public void SetPenColor(long color) {
		m_penColor = 0xff000000 | (int)color;		
	}

	@Override
	public void SetTextColor(long color) {
		m_textColor = 0xff000000 | (int)color;		
	}

	@Override
	public void BackupState() {
	}

	@Override
	public int CharWidth(char c) {
		// variant 1 is small caps: lower-case letters are measured as upper-case at the reduced size
		if(m_variant == 1 && isSmall(c)) {
			// Reuses the one-element CharWidth buffers instead of allocating on each call.
			CharWidth_text[0] = toUpper(c);
			float oldSize = m_paint.getTextSize();
			m_paint.setTextSize(m_smallCapsTextSize);
			m_paint.getTextWidths(CharWidth_text, 0, 1, CharWidth_widths);
			// Restores the full size so later measurements are not done at the reduced size.
			m_paint.setTextSize(oldSize);
		} else {
			CharWidth_text[0] = c;
			m_paint.getTextWidths(CharWidth_text, 0, 1, CharWidth_widths);			
		}
		
		// Converts pixels back to unscaled units: a 25-pixel width at scale 2 gives (int)(12.5 +
		// 0.5) = 13.
		return toInt(CharWidth_widths[0]);
	}

	@Override
	public void ClearRect(int x1, int y1, int x2, int y2) {
		if(m_Canvas == null)
		{
			m_bDirty = true;
		}
	}

	@Override
	public int FontDescent() {
		return toInt(m_fontMetrics.descent);	
	}

	@Override
	public int FontHeight() {
		// Paint ascent is negative, so the height is its magnitude plus the descent.
		return toInt(-m_fontMetrics.ascent + m_fontMetrics.descent);
	}

	@Override
	public long GetSelectionBackColor(long c, long a) {
		return 0xff000080;
	}

	@Override
	public int GetSelectionDrawMode() {
		return 7;
	}

	@Override
	public long GetSelectionTextColor(long c, long a) {
		return 0xffffffff;
	}

	@Override
	public void RestoreState() {
		if(m_Canvas != null)
		{
			// Releasing the canvas also clears the dirty flag, so later draw calls start a new
			// dirty check.
			m_Canvas = null;
			m_bDirty = false;
		}
	}

	@Override
	public boolean CombiningDiacriticalMarksSupport() {
		return true;
	}
	
	public void setTextSize(float size) {
		_textSize = size;
		m_oldTextSize = -1;
		m_oldTypefaceStyle = -1;
		m_oldTypeface = -1;
	}
	
	public void setScaleFactor(float factor) {
		_scaleFactor = factor;
		m_oldTextSize = -1;
		m_oldTypefaceStyle = -1;
		m_oldTypeface = -1;
	}


	public void setVisibleRect(float x1, float y1, float x2, float y2) {
		_visibleX1 = x1;
		_visibleY1 = y1;
		_visibleX2 = x2;
		_visibleY2 = y2;
	}
	
	
	protected float toFloat(int i) {
		return _scaleFactor * i;
	}

	protected int toInt(float f) {
		return (int)(f / _scaleFactor + 0.5);
	}

	@Override
	public void UseFont(int typeface, int textSize, int flags, int variant) {
		m_variant = variant;
		boolean bUpdateFontMetrics = false;
		if(m_oldTextSize != textSize)
		{
			// Fallback for unknown size codes: 16 times scale and density, without the _textSize
			// multiplier.
			float size = 16.0f;
			size *= _scaleFactor;
			size *= m_displayMetrics.scaledDensity;
			// For example code 2 at scale 1.5, _textSize 1 and scaledDensity 2 gives 18 * 1.5 * 1
			// * 2 = 54 pixels.
			switch(textSize)
			{
			case 3:
				size = 20.0f;
				size *= _scaleFactor;
				size *= _textSize;
				size *= m_displayMetrics.scaledDensity;
				break;
			case 2:
				size = 18.0f;
				size *= _scaleFactor;
				size *= _textSize;
				size *= m_displayMetrics.scaledDensity;
				break;
			case 1:
				size = 16.0f;
				size *= _scaleFactor;
				size *= _textSize;
				size *= m_displayMetrics.scaledDensity;
				break;
			case 0:
				size = 14.0f;
				size *= _scaleFactor;
				size *= _textSize;
				size *= m_displayMetrics.scaledDensity;
				break;				
			}
			m_paint.setTextSize(size);
			bUpdateFontMetrics = true;
			m_oldTextSize = textSize;
		}
			
		// Flag bit 2 requests bold and bit 4 requests italic.
		int style = Typeface.NORMAL;
		if((flags & 2) != 0)
			style |= Typeface.BOLD;
		if((flags & 4) != 0)
			style |= Typeface.ITALIC;
		
		if(m_oldTypefaceStyle != style ||
				m_oldTypeface != typeface) 
		{
			Typeface tt;
			// Codes 1 to 3 all use the symbol font loaded in the constructor, so the requested
			// style can only be simulated for them.
			switch(typeface)
			{
			case 1:
			case 2:
			case 3:
				tt = m_typefaceMSSYMB;
				break;
			case 4:
				tt = Typeface.create(Typeface.SERIF, style);
				break;
			case 5:
				tt = Typeface.create(Typeface.SANS_SERIF, style);
				break;
			case 6:
				tt = Typeface.create("Cursive", style);
				break;
			case 7:
				tt = Typeface.create("Fantasy", style);
				break;
			case 8:
				tt = Typeface.create(Typeface.MONOSPACE, style);
				break;
			default:
				tt = Typeface.defaultFromStyle(style);
			}
			
			// styles the typeface can't provide itself are simulated on the paint
			int notdone = ~(tt.getStyle()) & style;
			
			// If bold and italic are requested and the typeface only provides bold, notdone is
			// italic: fake bold stays off and a -0.25 skew is applied.
			m_paint.setFakeBoldText((notdone & Typeface.BOLD) != 0);
			if((notdone & Typeface.ITALIC) != 0)
				m_paint.setTextSkewX(-0.25f);
			else
				m_paint.setTextSkewX(0);
			m_paint.setTypeface(tt);			
			m_oldTypefaceStyle = style;
			m_oldTypeface = typeface;
			bUpdateFontMetrics = true;
		}		
		
		if(bUpdateFontMetrics)
			m_paint.getFontMetrics(m_fontMetrics);

		// Runs on every call, even when nothing else changed, because the variant can change
		// without a font change.
		calcSmallCapsTextSize();
	}
	
	protected void calcSmallCapsTextSize() {
		if(m_variant == 1) {
			Rect bounds = new Rect();
			
			m_paint.getTextBounds("A", 0, 1, bounds);
			// Both tops are negative, so the ratio is lower-case height to capital height; tops of
			// -20 and -14 at size 40 give 28.
			float refHeight = bounds.top;
			
			m_paint.getTextBounds("a", 0, 1, bounds);
			m_smallCapsTextSize = bounds.top * m_paint.getTextSize() / refHeight;
		}
	}

	@Override
	public void DrawCursor(int x, int y, int height) {
	}

	@Override
	public void DrawImage(int x, int y, IMSVImage image) {
		if(imageDrawer == null)
			return;
		if(m_Canvas == null)
		{
			m_bDirty = true;
		}
		else
		{
			// Scales the canvas so the image drawer works in unscaled coordinates, then undoes the
			// scale for later calls.
			m_Canvas.scale(_scaleFactor, _scaleFactor);
			imageDrawer.DrawImage(m_Canvas, m_paint, x, y, image);
			m_Canvas.scale(1/_scaleFactor, 1/_scaleFactor);
		}
	}

	@Override
	public void DrawLine(int x1, int y1, int x2, int y2) {
		if(m_Canvas == null)
		{
			m_bDirty = true;
		}
		else
		{
			m_paint.setColor(m_penColor);
			m_Canvas.drawLine(toFloat(x1), toFloat(y1), toFloat(x2), toFloat(y2), m_paint);
		}
	}

	@Override
	public void DrawPoint(int x, int y) {
		if(m_Canvas == null)
		{
			m_bDirty = true;
		}
		else
		{
			m_paint.setColor(m_penColor);
			m_Canvas.drawPoint(toFloat(x), toFloat(y), m_paint);
		}
	}

	@Override
	public void DrawRect(int x1, int y1, int x2, int y2) {
		if(m_Canvas == null)
		{
			m_bDirty = true;
		}
		else
		{
			// Rectangles are filled with the brush color, and the previous style is put back
			// afterwards.
			Paint.Style oldStyle = m_paint.getStyle();
			m_paint.setStyle(Paint.Style.FILL);
			m_paint.setColor(m_brushColor);
			m_Canvas.drawRect(toFloat(x1), toFloat(y1), toFloat(x2), toFloat(y2), m_paint);
			m_paint.setStyle(oldStyle);
		}
	}

	@Override
	public void DrawText(char[] text, int offset, int length, int x, int y) {
		if(m_Canvas == null)
		{
			m_bDirty = true;
		}
		else
		{
			m_paint.setColor(m_textColor);
			// Each pass finds the end of the current same-case run; lower-case runs are drawn as
			// capitals at the reduced size, and xx advances in pixels by the measured width. "Ab"
			// draws "A" at full size, then "B" at the reduced size.
			if (m_variant == 1) {
				float xx = toFloat(x);
				IntRef count = new IntRef();
				count.value = length;
				IntRef indexOfDifferent = new IntRef();
				indexOfDifferent.value = offset;
				// draw runs of same-case letters, lower-case runs as reduced upper-case
				while(count.value > 0)
					if (findFirstIndexOfDifferentCap(text, indexOfDifferent, count)) {
						int len = (int)indexOfDifferent.value - offset;
						float oldSize = m_paint.getTextSize();
						m_paint.setTextSize(m_smallCapsTextSize);
						char[] upper = copyToUpper(text, offset, len);
						m_Canvas.drawText(upper, 0, len, xx, toFloat(y), m_paint);
						xx += m_paint.measureText(upper, 0, len);
						m_paint.setTextSize(oldSize);
						offset = (int)indexOfDifferent.value;
					} else {
						int len = (int)indexOfDifferent.value - offset;
						m_Canvas.drawText(text, offset, len, xx, toFloat(y), m_paint);
						xx += m_paint.measureText(text, offset, len);
						offset = (int)indexOfDifferent.value;
					}
					
			} else {
				m_Canvas.drawText(text, offset, length, toFloat(x), toFloat(y), m_paint);
			}
		}
	}
	
	protected char[] CharWidth_text = new char[1];
	protected float[] CharWidth_widths = new float[1];

	@Override
	public int TextWidth(char[] text, int offset, int length) {
		// Splits the text into runs in the same way as DrawText, so measured widths match drawn
		// widths.
		if (m_variant == 1) {
			float width = 0;
			IntRef count = new IntRef();
			count.value = length;
			IntRef indexOfDifferent = new IntRef();
			indexOfDifferent.value = offset;
			while(count.value > 0)
				if (findFirstIndexOfDifferentCap(text, indexOfDifferent, count)) {
					int len = (int)indexOfDifferent.value - offset;
					float oldSize = m_paint.getTextSize();
					m_paint.setTextSize(m_smallCapsTextSize);
					width += m_paint.measureText(copyToUpper(text, offset, len), 0, len);
					m_paint.setTextSize(oldSize);
					offset = (int)indexOfDifferent.value;
				} else {
					int len = (int)indexOfDifferent.value - offset;
					width += m_paint.measureText(text, offset, len);
					offset = (int)indexOfDifferent.value;
				}
			
			// Pixel widths are summed first and rounded once, so rounding errors do not build up
			// per run.
			return toInt(width);
		} else {
			return toInt(m_paint.measureText(text, offset, length));
		}
	}

	/**
	 * Fills the copy from the end backwards; only ASCII a to z are changed.
	 */
	protected static char[] copyToUpper(char[] text, int offset, int length) {
		char[] upper = new char[length];
		while(length > 0)
		{
			--length;
			upper[length] = toUpper(text[offset+length]);
		}
		return upper;
	}

	// advances offset past the run of same-case letters, shrinks length accordingly
	// and returns whether that run is lower-case
	protected static boolean findFirstIndexOfDifferentCap(char[] text,
			IntRef offset, IntRef length) {
		// Needs length above zero, since the first character is read without a check. For "abC" at
		// offset 0 and length 3, the loop stops at 2: offset becomes 2, length 1, and the call
		// returns true.
		int i = (int)offset.value;
		int upTo = i + (int)length.value;
		boolean firstSmall = isSmall(text[i]);
		for(++i; i < upTo; ++i)
			if (isSmall(text[i]) != firstSmall) {
				length.value -= i - offset.value;
				offset.value = i;
				return firstSmall;
			}
		
		length.value -= i - offset.value;
		offset.value = i;
		return firstSmall;
	}
	
	/**
	 * Only ASCII a to z count as lower case, so accented letters stay at full size in small caps.
	 */
	protected static boolean isSmall(char c) {
		return ('a' <= c && c <= 'z');
	}
	
	protected static char toUpper(char c) {
		return ('a' <= c && c <= 'z') ? (char)(c - 'a' + 'A') : c;
	}


	public boolean dirty() {
		return m_bDirty;
	}


	public void setCanvas(Canvas canvas) {
		// A new canvas clears the dirty flag; a draw call made while no canvas was set raises it
		// again.
		m_Canvas = canvas;
		m_bDirty = false;
	}

	public void setImageDrawer(ArticleView.ImageDrawer imageDrawer) {
		this.imageDrawer = imageDrawer;
	}
	
	public float getTextSize() {
		return _textSize;
	}
}
