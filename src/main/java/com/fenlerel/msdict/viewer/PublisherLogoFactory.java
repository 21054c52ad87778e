/*
 * Supplies and draws logo images for article views. GetImage matches a name case-insensitively
 * against publisher names and decodes the matching drawable, scaled down to fit. DrawImage paints
 * a returned image onto a canvas. The width limit is four fifths of the display width, captured at
 * construction, and load shrinks any wider bitmap to that width, keeping its aspect ratio.
 * Unmatched names get a one-pixel-high strip instead of a logo.
 */
package com.fenlerel.msdict.viewer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Display;

import com.fenlerel.asnView.IMSVImage;
import com.fenlerel.asnView.IMSVImageLoader;
import com.fenlerel.msdict.viewer.views.ArticleView;

import java.util.Arrays;

public class PublisherLogoFactory implements IMSVImageLoader, ArticleView.ImageDrawer {
	public static final String WORDNET_PUBLISHER= "WordNet";
	public static final String COLLINS_PUBLISHER = "Collins";
	public static final String OXFORD_PUBLISHER = "Oxford";
	public static final String CAMBRIDGE_PUBLISHER = "Cambridge";
	public static final String HANDMARK_PUBLISHER = "Handmark";
	public static final String VOX_PUBLISHER = "Vox";
	public static final String CATALANA_PUBLISHER = "Catalana";
	public static final String DUDEN_PUBLISHER = "Duden";
	public static final String PONS_PUBLISHER = "PONS";
	public static final String ELSEVIER_PUBLISHER = "Elsevier";
	public static final String FENLEREL_PUBLISHER = "FenleRel";
	public static final String MCGRAWHILL_PUBLISHER = "McGraw-Hill";
	
	
	/**
	 * Maximum logo width in pixels, shared by load and the fallback strip.
	 */
	int _width;
	int _height;

	public void DrawImage(Canvas c, Paint p, int x, int y, IMSVImage img) {
		// Because of this cast, only BitmapMSVImage instances can be drawn; any other IMSVImage
		// throws ClassCastException.
		BitmapMSVImage bi = (BitmapMSVImage) img;
		c.drawBitmap(bi.bitmap, x, y, p);
	}

	/**
	 * Names are compared ignoring case, and each match decodes its drawable through load.
	 */
	public IMSVImage GetImage(String imgName) throws Exception {
		BitmapMSVImage bi = null;
		if (imgName.equalsIgnoreCase(CAMBRIDGE_PUBLISHER)) {
			bi = load(R.drawable.cambridge_about);
		} else if (imgName.equalsIgnoreCase(COLLINS_PUBLISHER)) {
			bi = load(R.drawable.collins_about);
		} else if (imgName.equalsIgnoreCase(PONS_PUBLISHER)) {
			bi = load(R.drawable.pons_about);
		} else if (imgName.equalsIgnoreCase(WORDNET_PUBLISHER)) {
			bi = load(R.drawable.wn_about);
		} else if (imgName.equalsIgnoreCase(DUDEN_PUBLISHER)) {
			bi = load(R.drawable.duden_about);
		} else if (imgName.equalsIgnoreCase(CATALANA_PUBLISHER)) {
			bi = load(R.drawable.catalana_about);
		} else if (imgName.equalsIgnoreCase(VOX_PUBLISHER)) {
			bi = load(R.drawable.vox_about);
		} else if (imgName.equalsIgnoreCase(HANDMARK_PUBLISHER)) {
			bi = load(R.drawable.about);
		} else {
			// The strip width is the smaller of 320 and _width. A 480-pixel display gives _width
			// 384, so w is 320, while a 320-pixel display gives 256. Each pixel is 0x00FFFFFF in
			// ARGB_8888, which is white with zero alpha.
			int w = 320;
			if (w > _width) {
				w = _width;
			}
			int[] p = new int[w];
			Arrays.fill(p, 0xffffff);
			Bitmap bitmap;

			bitmap = Bitmap.createBitmap(
					p, w, 1, Bitmap.Config.ARGB_8888);
			bi = new BitmapMSVImage(bitmap);
		}

		return bi;
	}

	public PublisherLogoFactory(Display disp) {
		// Multiplying before dividing avoids losing precision in integer arithmetic: 480 * 4 / 5 =
		// 384.
		_width = disp.getWidth() * 4/5;
		_height = disp.getHeight();
	}

	BitmapMSVImage load(int r) {
		Bitmap bitmap = BitmapFactory.decodeResource(MSDictApp.getApp().getResources(), r);

		// Only wider bitmaps are scaled, never narrower ones. The height keeps the aspect ratio
		// using integer division, so a 384 limit and a 480x120 image give 384 * 120 / 480 = 96.
		if (bitmap.getWidth() > _width) {
			int newHeight = _width * bitmap.getHeight() / bitmap.getWidth();
			bitmap = Bitmap.createScaledBitmap(bitmap,
					_width, newHeight, true);
		}			
		
		BitmapMSVImage bi = new BitmapMSVImage(bitmap);
		return bi;
	}
}
