/*
 * Turns dictionary text carrying <b>, <i>, <sub> and <sup> tags into an Android Spannable.
 * makeSpannable first wraps each 0x0304 character in sup tags, then gets the visible text from
 * removeFormatting. It walks a tagged copy with getNextTag, which trims the buffer so the next tag
 * sits at index 0. Nesting counters track the open styles, and each run of text between two tags
 * gets spans for them. Last, wrapSpecialSymbols gives characters listed in MISSING_FONT_SYMBOLS a
 * font span.
 */
package com.fenlerel.msdict.viewer.listActivity.localisation;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;

import com.fenlerel.StringUtils;

public class SpecialSymbols {

	/**
	 * Finds the first recognised tag, matched case-insensitively, and deletes all text before it
	 * so the tag starts at index 0; with no tag the buffer stays unchanged and TAG_NOT_FOUND is
	 * returned. A '<' with fewer than three characters after it ends the search.
	 */
	static TAG_ID getNextTag(StringBuffer sb) {
		int ofs = sb.indexOf("<");
		TAG_ID state = TAG_ID.TAG_NOT_FOUND;

		while (ofs != -1 && sb.length() >= ofs + 3) {
			if (sb.substring(ofs, ofs + 3).equalsIgnoreCase("<b>"))
				state = TAG_ID.TAG_BOLD_OPEN;
			else if (sb.substring(ofs, ofs + 3).equalsIgnoreCase("<i>"))
				state = TAG_ID.TAG_ITALIC_OPEN;
			else if (sb.length() >= ofs + 5
					&& sb.substring(ofs, ofs + 5).equalsIgnoreCase("<sub>"))
				state = TAG_ID.TAG_SUBSCRIPT_OPEN;
			else if (sb.length() >= ofs + 5
					&& sb.substring(ofs, ofs + 5).equalsIgnoreCase("<sup>"))
				state = TAG_ID.TAG_SUPERSCRIPT_OPEN;
			else if (sb.length() >= ofs + 4
					&& sb.substring(ofs, ofs + 4).equalsIgnoreCase("</b>"))
				state = TAG_ID.TAG_BOLD_CLOSE;
			else if (sb.length() >= ofs + 4
					&& sb.substring(ofs, ofs + 4).equalsIgnoreCase("</i>"))
				state = TAG_ID.TAG_ITALIC_CLOSE;
			else if (sb.length() >= ofs + 6
					&& sb.substring(ofs, ofs + 6).equalsIgnoreCase("</sub>"))
				state = TAG_ID.TAG_SUBSCRIPT_CLOSE;
			else if (sb.length() >= ofs + 6
					&& sb.substring(ofs, ofs + 6).equalsIgnoreCase("</sup>"))
				state = TAG_ID.TAG_SUPERSCRIPT_CLOSE;

			if (state != TAG_ID.TAG_NOT_FOUND) {
				sb.delete(0, ofs);
				break;
			} else {
				// An unrecognised '<', such as '<u>', is skipped and the search resumes one past
				// it.
				ofs = sb.indexOf("<", ofs + 1);
			}
		}
		return state;
	}

	public static Spannable makeSpannable(String str, Typeface font) {
		StringBuffer strb = new StringBuffer(str);

		// The marks are wrapped in strb itself, so strb and str hold the same text before tag
		// parsing starts.
		if (processDiacriticalMarks(strb))
			str = strb.toString();

		SpannableString ss;
		// Tags are parsed only when a closing tag exists; otherwise the text, any opening tags
		// included, is used as is.
		if (str.contains("</")) {
			String oprStr = removeFormatting(str);
			ss = new SpannableString(oprStr);
			// apply the tags and how they are nested
			// spans are applied to the text between consecutive tags
			int curPos = 0;
			int boldCnt = 0;
			int italicCnt = 0;
			int subscriptCnt = 0;
			int superscriptCnt = 0;
			int strbLen = strb.length(); // store the initial length of the
											// buffer
			// find the next tag and drop the text before it
			TAG_ID state = getNextTag(strb);
			while (state != TAG_ID.TAG_NOT_FOUND) {
				// getNextTag deleted exactly the plain characters before the tag, so the drop in
				// buffer length is their count and nextPos their end in the tag-free text. For
				// "a<b>bc</b>": length 10 falls to 9, nextPos 1; after "<b>" is removed, length 6
				// falls to 4, nextPos 3, so bold covers "bc" at 1..3 of "abc".
				int nextPos = strbLen - strb.length() + curPos;

				if (nextPos > curPos) {
					if (boldCnt > 0)
						ss.setSpan(new StyleSpan(Typeface.BOLD), curPos,
								nextPos, 0);
					if (italicCnt > 0)
						ss.setSpan(new StyleSpan(Typeface.ITALIC), curPos,
								nextPos, 0);
					// Sub- and superscript spans repeat once per nesting level, while bold and
					// italic are applied once however deeply nested.
					for (int i = 0; i < subscriptCnt; i++)
						ss.setSpan(new SubscriptSpan(), curPos, nextPos, 0);
					for (int i = 0; i < superscriptCnt; i++)
						ss.setSpan(new SuperscriptSpan(), curPos, nextPos, 0);
				}

				switch (state) {
				case TAG_BOLD_OPEN:
					strb.delete(0, 3); // remove <b>
					++boldCnt;
					break;
				case TAG_ITALIC_OPEN:
					strb.delete(0, 3); // remove <i>
					++italicCnt;
					break;
				case TAG_SUBSCRIPT_OPEN:
					strb.delete(0, 5); // remove <sub>
					++subscriptCnt;
					break;
				case TAG_SUPERSCRIPT_OPEN:
					++superscriptCnt;
					strb.delete(0, 5); // remove <sup>
					break;

				case TAG_BOLD_CLOSE:
					strb.delete(0, 4); // remove </b>
					--boldCnt;
					break;
				case TAG_ITALIC_CLOSE:
					strb.delete(0, 4); // remove </i>
					--italicCnt;
					break;
				case TAG_SUBSCRIPT_CLOSE:
					strb.delete(0, 6); // remove </sub>
					--subscriptCnt;
					break;
				case TAG_SUPERSCRIPT_CLOSE:
					--superscriptCnt;
					strb.delete(0, 6); // remove </sup>
					break;
				}

				curPos = nextPos;
				// Taken after the tag is removed, so the next length drop counts only text.
				strbLen = strb.length();
				state = getNextTag(strb);
			}
		} else {
			ss = new SpannableString(str);
		}

		// Spans are added to ss in place, so the returned value is not needed.
		wrapSpecialSymbols(ss, font);

		return ss;
	}

	/**
	 * Wraps each 0x0304 character in "<sup>" and "</sup>" and reports whether any was found.
	 */
	static boolean processDiacriticalMarks(StringBuffer strBuff) {
		boolean found = false;
		int i = 0;
		int len = strBuff.length();
		while (i < len) {
			if (strBuff.charAt(i) == 0x0304) {
				strBuff.insert(i, "<sup>");
				found = true;
				strBuff.insert(i + 5 + 1, "</sup>");
				// The mark now sits at i + 5 and the closing tag ends at i + 11, so i jumps there
				// and the mark is not wrapped again; len grows by the 11 inserted characters.
				i = i + 11;
				len = len + 11;
			} else
				i++;
		}
		return found;
	}

	/**
	 * Null yields an empty string, and text without "</" is returned untouched.
	 */
	public static String removeFormatting(String str) {
		if (str == null)
			return "";

		String oprStr;
		if (str.contains("</")) {
			StringBuilder sb = new StringBuilder(str);
			// cut every format symbols
			int ofs = sb.indexOf("<");
			while (ofs != -1) {
				int tagLen = -1;
				if (sb.length() >= ofs + 3
						&& (sb.substring(ofs, ofs + 3).equalsIgnoreCase("<b>") || sb
								.substring(ofs, ofs + 3).equalsIgnoreCase("<i>")))
					tagLen = 3;
				else if (sb.length() >= ofs + 4
						&& (sb.substring(ofs, ofs + 4).equalsIgnoreCase("</b>") || sb
								.substring(ofs, ofs + 4).equalsIgnoreCase("</i>")))
					tagLen = 4;
				else if (sb.length() >= ofs + 5
						&& (sb.substring(ofs, ofs + 5).equalsIgnoreCase("<sub>") || sb
								.substring(ofs, ofs + 5).equalsIgnoreCase("<sup>")))
					tagLen = 5;
				else if (sb.length() >= ofs + 6
						&& (sb.substring(ofs, ofs + 6).equalsIgnoreCase("</sub>") || sb
								.substring(ofs, ofs + 6).equalsIgnoreCase("</sup>")))
					tagLen = 6;

				// After a deletion ofs stays put, so a tag directly following is also caught; an
				// unknown '<' is stepped over.
				if (tagLen != -1)
					sb.delete(ofs, ofs + tagLen);
				else
					ofs = ofs + 1;
				ofs = sb.indexOf("<", ofs);
			}
			oprStr = sb.toString();
		} else
			oprStr = str;
		return oprStr;
	}

	/**
	 * Strips tags, then deletes the characters 0x304, 0x307 and 0x35E.
	 */
	public static String removeUnknownSymbols(String str) {
		StringBuffer strBuff = new StringBuffer(removeFormatting(str));

		for (int i = 0, len = strBuff.length(); i < len; i++) {
			if (strBuff.charAt(i) == 0x304
					|| strBuff.charAt(i) == 0x307
					|| strBuff.charAt(i) == 0x35E) {
				strBuff.deleteCharAt(i);
				// Stepping back rechecks the character that shifted into position i.
				i--;
				len--;
			}
		}

		return strBuff.toString();
	}

	/**
	 * With a null font nothing changes. Otherwise each match FindFirstOf returns, searching from
	 * ofs to the end, gets an MSDictFontStyle span over the symbol length GetNextSymbolLength
	 * reports, and the search resumes after that symbol.
	 */
	static Spannable wrapSpecialSymbols(SpannableString ss, Typeface font) {
		if (font != null) {
			// render every symbol missing in the default font with the given one
			int ofs = 0;
			int found;
			do {
				found = StringUtils.FindFirstOf(ss, ofs, ss.length() - ofs,
						MISSING_FONT_SYMBOLS);
				if (found != -1) {
					int symLen = StringUtils.GetNextSymbolLength(ss, found);
					ss.setSpan(new MSDictFontStyle(font), found, found + symLen,
							0);
					ofs = symLen + found;
				}
			} while (ofs < ss.length() && found >= 0);
			return ss;
		}
		return ss;
	}

	enum TAG_ID {
		TAG_NOT_FOUND, TAG_BOLD_OPEN, TAG_BOLD_CLOSE, TAG_ITALIC_OPEN, TAG_ITALIC_CLOSE, TAG_SUBSCRIPT_OPEN, TAG_SUBSCRIPT_CLOSE, TAG_SUPERSCRIPT_OPEN, TAG_SUPERSCRIPT_CLOSE
	}

	public static final int[] MISSING_FONT_SYMBOLS = new int[] { 124, 384,
			387, 390, 397, 398, 411, 447, 449, 483, 487, 491, 501, 503, 541,
			549, 563, 592, 593, 594, 595, 596, 601, 603, 609, 611, 616, 618,
			619, 626, 643, 650, 652, 654, 658, 660, 699, 711, 712, 716, 727,
			768, 769, 770, 771, 772, 773, 774, 775, 776, 777, 778, 779, 780,
			781, 782, 783, 784, 785, 786, 787, 788, 803, 807, 808, 809, 812,
			813, 814, 815, 816, 817, 818, 821, 823, 824, 856, 861, 862, 988,
			989, 990, 1123, 1193, 1456, 1474, 1488, 1489, 1490, 1491, 1492,
			1493, 1494, 1495, 1496, 1497, 1498, 1499, 1500, 1501, 1502, 1503,
			1504, 1505, 1506, 1507, 1508, 1509, 1510, 1511, 1512, 1513, 1514,
			5803, 5817, 7731, 7735, 7751, 7779, 7789, 8190, 8208, 8227, 8248,
			8257, 8258, 8267, 8304, 8309, 8310, 8315, 8325, 8326, 8327, 8328,
			8329, 8352, 8463, 8478, 8501, 8579, 8704, 8729, 8771, 8866, 8872,
			8873, 8898, 8899, 8910, 8942, 9169, 9170, 9171, 9172, 9173, 9416,
			9642, 9656, 9658, 9659, 9696, 9697, 9737, 9755, 9800, 9801, 9802,
			9803, 9804, 9805, 9806, 9807, 9808, 9809, 9810, 9811, 9830, 9838,
			10003, 10016, 10066, 10154, 10162, 11295, 11296, 11297, 119051,
			119056, 119057, 119070, 119073, 119074, 119082, 119083, 119093,
			119186, 119203, 119204, };
}
