/*
 * Edges of the view's area; SetSize keeps left and top and moves right and bottom.
 */
package com.fenlerel.asnView;

public class MSVRect {
	public int left;
	public int top;
	public int right;
	public int bottom;

	public void SetSize(int width, int height) {
		right = left + width;
		bottom = top + height;
	}

	public int Width() {
		return right - left;
	}

	public int Height() {
		return bottom - top;
	}
}
