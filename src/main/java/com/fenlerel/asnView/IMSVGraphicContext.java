/*
 * Abstracts the surface the document view measures and draws on. The view sets a font with UseFont
 * before measuring or drawing text, takes glyph widths and font metrics from these calls, and
 * brackets each redraw with BackupState and RestoreState.
 */
package com.fenlerel.asnView;

/**
 * What the document view measures and draws with. Colours are 0xRRGGBB.
 */
public interface IMSVGraphicContext {
	void SetBrushColor(long color);

	void SetClippingRect(int x1, int y1, int x2, int y2);

	void SetPenColor(long color);

	void SetTextColor(long color);

	void BackupState();

	void RestoreState();

	int CharWidth(char c);

	/**
	 * The view calls UseFont before this, so the width reflects the font set last.
	 */
	int TextWidth(char[] text, int offset, int length);

	int FontDescent();

	int FontHeight();

	/** typeface: 0 default, 4 serif, 5 sans, 8 mono; textSize: 0..3; flags: 2 bold, 4 italic */
	void UseFont(int typeface, int textSize, int flags, int variant);

	/**
	 * The view passes a run's colour and its white background and uses the results for selected
	 * content.
	 */
	long GetSelectionBackColor(long color, long backColor);

	long GetSelectionTextColor(long color, long backColor);

	int GetSelectionDrawMode();

	boolean CombiningDiacriticalMarksSupport();

	void ClearRect(int x1, int y1, int x2, int y2);

	void DrawCursor(int x, int y, int height);

	void DrawImage(int x, int y, IMSVImage image);

	void DrawLine(int x1, int y1, int x2, int y2);

	void DrawPoint(int x, int y);

	void DrawRect(int x1, int y1, int x2, int y2);

	void DrawText(char[] text, int offset, int length, int x, int y);
}
