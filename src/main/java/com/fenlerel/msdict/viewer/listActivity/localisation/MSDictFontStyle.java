/*
 * Applies a fixed typeface to a span of text.
 */
package com.fenlerel.msdict.viewer.listActivity.localisation;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Draws the spanned text with the given typeface.
 */
public class MSDictFontStyle extends MetricAffectingSpan {
	private final Typeface _typeface;

	public MSDictFontStyle(Typeface typeface) {
		_typeface = typeface;
	}

	@Override
	public void updateDrawState(TextPaint tp) {
		tp.setTypeface(_typeface);
	}

	/**
	 * Measuring with the same typeface as drawing keeps line widths and wrapping in step with the
	 * glyphs drawn.
	 */
	@Override
	public void updateMeasureState(TextPaint tp) {
		tp.setTypeface(_typeface);
	}
}
