/*
 * Splits a dictionary URL by cutting the fragment first, then the query, then the scheme, so a '?'
 * or ':' inside a later part is never taken as a separator.
 */
package com.fenlerel.msdict.dictionary.v2.url;

/**
 * A dictionary URL: [scheme:][dictionary id][?query][#fragment].
 */
public class Query extends Uri {

	public Query(String url) {
		String rest = url;
		int i = rest.indexOf('#');
		if (i >= 0) {
			_fragment = rest.substring(i + 1);
			rest = rest.substring(0, i);
		}
		i = rest.indexOf('?');
		if (i >= 0) {
			_query = rest.substring(i + 1);
			rest = rest.substring(0, i);
		}
		i = rest.indexOf(':');
		// A colon splits off a scheme only after a letter-led run of letters, digits, '+', '.' or
		// '-': "en-es:x" gives scheme "en-es", while ":x" stays whole as the path.
		if (i > 0 && rest.substring(0, i).matches("[A-Za-z][A-Za-z0-9+.-]*")) {
			_scheme = rest.substring(0, i);
			rest = rest.substring(i + 1);
		}
		if (rest.length() > 0)
			_path = rest;
	}

	/**
	 * True when the URL's query asks for a sound (article type 3).
	 */
	public static boolean isAudioQuery(String url) {
		String query = new Query(url).getQuery();
		QueryParser p = new QueryParser();
		return query != null && p.Parse(query) && p.articleType() == 3;
	}
}
