package com.fenlerel.msdict.dictionary.v2;

import java.util.Arrays;
import java.util.List;

/**
 * List filters; all compare ignoring case and an empty filter matches every phrase.
 */
public class FilterUtils {

	/**
	 * The filter's letters (spaces ignored) appear in the phrase in the same order.
	 */
	public static boolean correspondToFuzzyFilter(String text, String filter) {
		String t = text.toLowerCase();
		String f = filter.toLowerCase();
		int pos = 0;
		for (int i = 0; i < f.length(); i++) {
			char c = f.charAt(i);
			if (c == ' ')
				continue;
			pos = t.indexOf(c, pos);
			if (pos < 0)
				return false;
			pos++;
		}
		return true;
	}

	/**
	 * The whole phrase matches the filter, where '*' stands for any run of characters and '?'
	 * for one character.
	 */
	public static boolean correspondToWildCardFilter(String text, String filter) {
		if (filter.length() == 0)
			return true;
		String t = text.toLowerCase();
		String f = filter.toLowerCase();
		int ti = 0, fi = 0, star = -1, mark = 0;
		while (ti < t.length()) {
			if (fi < f.length() && (f.charAt(fi) == '?' || f.charAt(fi) == t.charAt(ti))) {
				ti++;
				fi++;
			} else if (fi < f.length() && f.charAt(fi) == '*') {
				star = fi++;
				mark = ti;
			} else if (star >= 0) {
				fi = star + 1;
				ti = ++mark;
			} else {
				return false;
			}
		}
		while (fi < f.length() && f.charAt(fi) == '*')
			fi++;
		return fi == f.length();
	}

	/**
	 * Every word of the filter stands as a whole word in the phrase.
	 */
	public static boolean correspondToWordFilter(String text, String filter) {
		List<String> words = Arrays.asList(words(text));
		for (String w : words(filter)) {
			if (w.length() > 0 && !words.contains(w))
				return false;
		}
		return true;
	}

	private static String[] words(String s) {
		return s.toLowerCase().split("[^\\p{L}\\p{N}]+");
	}
}
