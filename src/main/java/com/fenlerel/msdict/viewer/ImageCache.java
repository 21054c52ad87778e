package com.fenlerel.msdict.viewer;

import android.graphics.Bitmap;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Article images by name, least recently used first. When the bitmaps outgrow the budget (bytes),
 * the least recently used ones are dropped; their entries stay, marked downloaded.
 */
class ImageCache {
	private final int _budget;
	private final LinkedHashMap<String, CachedMSVImage> _images = new LinkedHashMap<String, CachedMSVImage>(16, 0.75f, true);

	ImageCache(int budget) {
		_budget = budget;
	}

	boolean containsKey(String name) {
		return _images.containsKey(name);
	}

	CachedMSVImage getCachedImage(String name) {
		return _images.get(name);
	}

	void addImage(String name, CachedMSVImage image) {
		_images.put(name, image);
		trim(image);
	}

	void setData(String name, Bitmap bitmap, int width, int height, int size) {
		CachedMSVImage image = _images.get(name);
		if (image == null)
			addImage(name, new CachedMSVImage(bitmap, width, height, size, name.substring(1)));
		else {
			image.setData(bitmap, width, height, size);
			trim(image);
		}
	}

	/**
	 * Drops the entries whose bitmap the budget took, so the next request loads them again.
	 */
	void removeEmpryImage() {
		for (Iterator<CachedMSVImage> it = _images.values().iterator(); it.hasNext();) {
			CachedMSVImage image = it.next();
			if (image.isDownloaded() && image.getImage() == null)
				it.remove();
		}
	}

	private void trim(CachedMSVImage keep) {
		int total = 0;
		for (CachedMSVImage image : _images.values())
			total += image.size();
		for (CachedMSVImage image : _images.values()) {
			if (total <= _budget)
				break;
			if (image != keep) {
				total -= image.size();
				image.dropData();
			}
		}
	}
}
