/*
 * Holds the four parts of a URI (scheme, path, query and fragment) as plain strings. The protected
 * constructor leaves every part null, and the copy constructor copies all four references from
 * another instance.
 */
package com.fenlerel.msdict.dictionary.v2.url;

public class Uri {
	
	protected String	_scheme;
	protected String	_path;
	protected String	_query;
	protected String	_fragment;
	
	protected Uri() {
	}
	public Uri (Uri u) {
		_scheme = u._scheme;
		_path = u._path;
		_query = u._query;
		_fragment = u._fragment;
	}
	
	public String getFragment() {
		return _fragment;
	}

	public String getPath() {
		return _path;
	}
	
	public String getQuery() {
		return _query;
	}
	
	public String getScheme() {
		return _scheme;
	}
	
	
	/**
	 * Skips any part that is null or empty, so a URI with only path "abc" and query "x=1" prints
	 * as "abc?x=1", with no leading colon.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		if (_scheme != null && _scheme.length() > 0) {
			sb.append(_scheme);
			sb.append(":");
		}
		if (_path != null && _path.length() > 0) {
			sb.append(_path);
		}
		if (_query != null && _query.length() > 0) {
			sb.append('?');
			sb.append(_query);
		}
		if (_fragment != null && _fragment.length() > 0) {
			sb.append('#');
			sb.append(_fragment);
		}
		return sb.toString();
	}

}
