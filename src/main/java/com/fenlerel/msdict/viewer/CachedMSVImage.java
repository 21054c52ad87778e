package com.fenlerel.msdict.viewer;

import android.graphics.Bitmap;

import com.fenlerel.asnView.IMSVImage;

/**
 * An article image held by ImageCache. Until its data arrives it shows the default (missing
 * image) bitmap; once downloaded its bitmap may be dropped by the cache and loaded again.
 */
public class CachedMSVImage implements IMSVImage {
	private static Bitmap _defaultImage;
	private static int _defaultWidth, _defaultHeight;

	private Bitmap _bitmap;
	private int _width, _height, _size;
	private boolean _downloaded;
	private final String _query;

	public CachedMSVImage(Bitmap bitmap, int width, int height, int size, String query) {
		_query = query;
		setData(bitmap, width, height, size);
	}

	/**
	 * An image of an article type 2 query whose data has not arrived yet.
	 */
	public CachedMSVImage(String query) {
		_query = query;
	}

	public static Bitmap GetDefaultImage() {
		return _defaultImage;
	}

	public static void SetDefaultImage(Bitmap bitmap, int width, int height) {
		_defaultImage = bitmap;
		_defaultWidth = width;
		_defaultHeight = height;
	}

	void setData(Bitmap bitmap, int width, int height, int size) {
		_bitmap = bitmap;
		_width = width;
		_height = height;
		_size = size;
		_downloaded = true;
	}

	void dropData() {
		_bitmap = null;
		_size = 0;
	}

	int size() {
		return _size;
	}

	/**
	 * The bitmap; the default image while not downloaded; null once the cache dropped it.
	 */
	public Object getImage() {
		return _downloaded ? _bitmap : _defaultImage;
	}

	public boolean isDownloaded() {
		return _downloaded;
	}

	public String getQuery() {
		return _query;
	}

	public int GetWidth() {
		return _downloaded ? _width : _defaultWidth;
	}

	public int GetHeight() {
		return _downloaded ? _height : _defaultHeight;
	}
}
