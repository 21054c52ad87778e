package com.fenlerel.asnView;

/**
 * Style of a container node. Only the fields whose bit is set in mask apply.
 */
public class MSVStyle {
	public static final int MASK_MARGINS = 0x2;
	public static final int MASK_VERTICAL_ALIGN = 0x20;
	public static final int MASK_FONT_STYLE = 0x40;
	public static final int MASK_FONT_SIZE = 0x80;
	public static final int MASK_TEXT_COLOR = 0x200;
	public static final int MASK_FONT_FAMILY = 0x1000;

	public int mask;
	public int leftMargin, rightMargin, topMargin, bottomMargin;
	/** 1 subscript, 2 superscript */
	public int verticalAlign;
	/** bit 2 bold, bit 4 italic */
	public int fontStyle;
	/** size code 0..3 */
	public int fontSize = 1;
	public long textColor;
	/** typeface code of IMSVGraphicContext.UseFont */
	public int fontFamily;

	public void Empty() {
		mask = 0;
		fontStyle = 0;
		verticalAlign = 0;
	}

	/**
	 * Takes from s the fields of mask that this style lacks; font style bits add up.
	 */
	void Merge(MSVStyle s, int mask) {
		int m = s.mask & mask;
		if ((m & MASK_FONT_STYLE) != 0)
			fontStyle |= s.fontStyle;
		m &= ~this.mask;
		if ((m & MASK_MARGINS) != 0) {
			leftMargin = s.leftMargin;
			rightMargin = s.rightMargin;
			topMargin = s.topMargin;
			bottomMargin = s.bottomMargin;
		}
		if ((m & MASK_VERTICAL_ALIGN) != 0)
			verticalAlign = s.verticalAlign;
		if ((m & MASK_FONT_SIZE) != 0)
			fontSize = s.fontSize;
		if ((m & MASK_TEXT_COLOR) != 0)
			textColor = s.textColor;
		if ((m & MASK_FONT_FAMILY) != 0)
			fontFamily = s.fontFamily;
		this.mask |= m | (s.mask & mask & MASK_FONT_STYLE);
	}
}
