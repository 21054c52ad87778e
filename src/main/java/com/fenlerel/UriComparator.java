package com.fenlerel;

import android.net.Uri;

public class UriComparator {

	/**
	 * Equal when both are null, or scheme, path, query and fragment match ignoring case.
	 */
	public static boolean equal(Uri u1, Uri u2) {
		if (u1 == null || u2 == null)
			return u1 == u2;
		return same(u1.getScheme(), u2.getScheme()) && same(u1.getPath(), u2.getPath())
				&& same(u1.getQuery(), u2.getQuery()) && same(u1.getFragment(), u2.getFragment());
	}

	private static boolean same(String s1, String s2) {
		return s1 == null ? s2 == null : s1.equalsIgnoreCase(s2);
	}
}
