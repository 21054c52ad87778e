/*
 * Reports an Android bitmap's pixel width and height as the size of a document image.
 */
package com.fenlerel.msdict.viewer;

import android.graphics.Bitmap;

import com.fenlerel.asnView.IMSVImage;

public class BitmapMSVImage implements IMSVImage {
	Bitmap bitmap;

	public BitmapMSVImage(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public int GetWidth() {
		return bitmap.getWidth();
	}

	public int GetHeight() {
		return bitmap.getHeight();
	}
}
