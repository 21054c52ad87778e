/*
 * Holds a Uri with its display text; eq treats two entries as equal when UriComparator finds the
 * Uris equal and the texts compare equal.
 */
package com.fenlerel.msdict.viewer.history;

import android.net.Uri;

import com.fenlerel.UriComparator;

public class HistoryEntry {
	private Uri uri;
	private String displayText;

	public HistoryEntry(Uri uri, String displayText) {
		this.uri = uri;
		this.displayText = displayText;
	}

	/**
	 * Both display texts must be non-null.
	 */
	public static boolean eq(HistoryEntry e0, HistoryEntry e1) {
		if (UriComparator.equal(e0.uri, e1.uri)
				&& (e0.displayText.compareTo(e1.displayText) == 0))
			return true;
		return false;
	}

	public void empty() {
		uri = null;
	}

	public String getDisplayText() {
		return displayText;
	}

	public Uri getUri() {
		return uri;
	}
}
