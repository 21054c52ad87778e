package com.fenlerel;

public class StringUtils {

	/**
	 * Index of the first code point in [ofs, ofs + len) that is one of codePoints, or -1.
	 */
	public static int FindFirstOf(CharSequence s, int ofs, int len, int[] codePoints) {
		for (int i = ofs, end = ofs + len; i < end; i += Character.charCount(Character.codePointAt(s, i))) {
			int cp = Character.codePointAt(s, i);
			for (int c : codePoints)
				if (c == cp)
					return i;
		}
		return -1;
	}

	/**
	 * Length in chars of the symbol at ofs: its code point and the combining marks that follow it.
	 */
	public static int GetNextSymbolLength(CharSequence s, int ofs) {
		int i = ofs + Character.charCount(Character.codePointAt(s, ofs));
		while (i < s.length() && Character.getType(s.charAt(i)) == Character.NON_SPACING_MARK)
			i++;
		return i - ofs;
	}
}
