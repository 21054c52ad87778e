package com.fenlerel.msdict.dictionary.v2.url;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/**
 * Reads a query made by QueryBuilder: t (text), i (index), a (article type), o (operation).
 * Absent fields: text null, index -1, article type and operation 0.
 */
public class QueryParser {
	private String _text;
	private int _index;
	private byte _articleType;
	private byte _operation;

	/**
	 * Returns false when the query is malformed; unknown keys are ignored.
	 */
	public boolean Parse(String query) {
		_text = null;
		_index = -1;
		_articleType = 0;
		_operation = 0;
		try {
			for (String part : query.split("&")) {
				if (part.length() == 0)
					continue;
				int eq = part.indexOf('=');
				if (eq < 0)
					return false;
				String key = part.substring(0, eq);
				String value = part.substring(eq + 1);
				if (key.equals("t"))
					_text = unescapeText(value);
				else if (key.equals("i"))
					_index = Integer.parseInt(value);
				else if (key.equals("a"))
					_articleType = Byte.parseByte(value);
				else if (key.equals("o"))
					_operation = Byte.parseByte(value);
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	public String text() {
		return _text;
	}

	public int index() {
		return _index;
	}

	public byte articleType() {
		return _articleType;
	}

	public byte operation() {
		return _operation;
	}

	/**
	 * Undoes the %XX (UTF-8) escaping; throws on a broken escape or invalid UTF-8.
	 */
	public static String unescapeText(String text) throws Exception {
		StringBuilder sb = new StringBuilder();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int i = 0;
		while (i < text.length()) {
			char c = text.charAt(i);
			if (c == '%') {
				int hi = i + 2 < text.length() ? Character.digit(text.charAt(i + 1), 16) : -1;
				int lo = hi >= 0 ? Character.digit(text.charAt(i + 2), 16) : -1;
				if (lo < 0)
					throw new IllegalArgumentException("Bad escape in \"" + text + "\"");
				bytes.write(hi * 16 + lo);
				i += 3;
				continue;
			}
			flush(bytes, sb);
			sb.append(c);
			i++;
		}
		flush(bytes, sb);
		return sb.toString();
	}

	private static void flush(ByteArrayOutputStream bytes, StringBuilder sb) throws Exception {
		if (bytes.size() > 0) {
			sb.append(StandardCharsets.UTF_8.newDecoder()
					.onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT)
					.decode(ByteBuffer.wrap(bytes.toByteArray())));
			bytes.reset();
		}
	}
}
