/*
 * Fields left at null or -1 are omitted; each field that is set adds "&key=value" in the fixed
 * order t, i, a, o.
 */
package com.fenlerel.msdict.dictionary.v2.url;

import java.nio.charset.StandardCharsets;

/**
 * Builds the query part of a dictionary URL from the fields that were set, e.g.
 * "t=casa&i=3&a=0&o=2". The text is %XX escaped (UTF-8) so it survives URL parsing.
 */
public class QueryBuilder {
	private static final String HEX = "0123456789ABCDEF";

	private String _text;
	private int _index = -1;
	private byte _articleType = -1;
	private byte _operation = -1;

	public void setText(String text) {
		_text = text;
	}

	public void setIndex(int index) {
		_index = index;
	}

	public void setArticleType(byte articleType) {
		_articleType = articleType;
	}

	public void setOperation(byte operation) {
		_operation = operation;
	}

	/**
	 * Each UTF-8 byte outside the unreserved set becomes %XX in upper-case hex: 'é' is bytes C3
	 * A9, giving "%C3%A9", and a space gives "%20".
	 */
	static String escape(String text) {
		StringBuilder sb = new StringBuilder();
		for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
			// Masking the signed byte to 0..255 keeps c >> 4 a valid index into HEX.
			int c = b & 0xff;
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
					|| c == '-' || c == '.' || c == '_' || c == '~') {
				sb.append((char) c);
			} else {
				sb.append('%').append(HEX.charAt(c >> 4)).append(HEX.charAt(c & 15));
			}
		}
		return sb.toString();
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (_text != null)
			sb.append("&t=").append(escape(_text));
		if (_index >= 0)
			sb.append("&i=").append(_index);
		if (_articleType >= 0)
			sb.append("&a=").append(_articleType);
		if (_operation >= 0)
			sb.append("&o=").append(_operation);
		// substring(1) drops the '&' of the first field written; with no field set the result is
		// "".
		return sb.length() > 0 ? sb.substring(1) : "";
	}
}
