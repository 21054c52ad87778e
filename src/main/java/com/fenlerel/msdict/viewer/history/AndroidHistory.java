package com.fenlerel.msdict.viewer.history;

import android.content.SharedPreferences;
import android.net.Uri;

import java.util.ArrayList;

public class AndroidHistory extends History {
	protected static final int HISTORY_SIZE = 50;
	/**
	 * The back chain is static, so every AndroidHistory instance shares one chain and position;
	 * only the history kept by the superclass is per instance.
	 */
	private static ArrayList<HistoryEntry> backArray = new ArrayList<HistoryEntry>(
			HISTORY_SIZE);
	private static int backPosition = -1;

	public AndroidHistory() {
		super(HISTORY_SIZE);
	}

	/**
	 * Reads the keys writeToPrefs writes, highest index first: with prefix "h" and size 2 these
	 * are "hsize", "h1URI", "h1displayText", "h0URI", "h0displayText". Returns null when the size
	 * is 0 or any key is missing.
	 */
	public static AndroidHistory readFromPrefs(SharedPreferences preferences,
			String prefix) {
		StringBuilder subPrefix = new StringBuilder(prefix);
		subPrefix.append("size");
		int sz = preferences.getInt(subPrefix.toString(), 0);
		if (sz != 0) {
			AndroidHistory ret = new AndroidHistory();
			while (sz > 0) {
				--sz;
				subPrefix.delete(prefix.length(), subPrefix.length());
				subPrefix.append(sz);
				int ofs = subPrefix.length();
				subPrefix.append("URI");
				String uri = preferences.getString(subPrefix.toString(), null);
				if (uri == null)
					return null;
				subPrefix.replace(ofs, subPrefix.length(), "displayText");
				String displayText = preferences.getString(subPrefix.toString(),
						null);
				if (displayText == null)
					return null;
				ret.addStored(Uri.parse(uri), displayText);
			}
			return ret;
		} else
			return null;
	}

	public void add(Uri uri, String displayText) {
		HistoryEntry e = new HistoryEntry(uri, displayText);
		super.add(e); // add it also to the "real" history
		addToBackArray(e);
	}

	public void add(HistoryEntry e) {
		super.add(e); // add it also to the "real" history
		addToBackArray(e);
	}

	public void addEmpty() {
		HistoryEntry e = new HistoryEntry(null, null);
		backPosition++;
		// forward entries go, as in addToBackArray, so the placeholder stands at the position
		backArray.subList(backPosition, backArray.size()).clear();
		backArray.add(e);
	}

	public void addStored(Uri uri, String displayText) {
		HistoryEntry e = new HistoryEntry(uri, displayText);
		// add it only to the "real" history, not to the back chain
		super.add(e);
	}

	/**
	 * An entry equal to the current one is skipped. Otherwise all forward entries are dropped
	 * first: [A, B, C] at position 0 plus D gives [A, D] at position 1.
	 */
	protected void addToBackArray(HistoryEntry e) {
		// if it previously contained an entry and the entry is the same as the
		// currently added one, it cannot be added again
		boolean canAdd = true;
		if (backPosition >= 0) {
			if (eq(e, backArray.get(backPosition)))
				canAdd = false;
		}

		if (canAdd) {
			// if we are not at the last entry in the backArray, we also need to
			// clear all entries after the current
			backPosition += 1;

			if (backArray.size() > backPosition) {
				// remove all elements that go after the current position
				for (int i = backArray.size() - 1; i >= backPosition; i--)
					backArray.remove(i);
			}
			backArray.add(e);
		}
	}

	public boolean canGoBack() {
		if (backPosition > 0)
			return true;
		return false;
	}

	public boolean canGoForward() {
		if (backPosition < backArray.size() - 1)
			return true;
		return false;
	}

	public void clearBackChain() {
		backPosition = -1;
		backArray.clear();
	}

	public String displayTextAt(int index) {
		return ((HistoryEntry) super.entryAt(index)).getDisplayText();
	}

	@Override
	protected boolean eq(Object o1, Object o2) {
		return HistoryEntry.eq((HistoryEntry) o1, (HistoryEntry) o2);
	}

	/**
	 * Requires a non-empty chain. A null-URI placeholder at the current position is removed before
	 * stepping back, and the reached entry is added to the history again.
	 */
	public void goBack() {
		HistoryEntry e;
		if (backArray.get(backPosition).getUri() == null)
			backArray.remove(backPosition);

		if (backPosition > 0)
			--backPosition;
		e = backArray.get(backPosition);

		if (e != null)
			super.add(e);
	}

	public void goForward() {
		HistoryEntry e;
		if (backPosition < backArray.size() - 1)
			backPosition += 1;
		e = backArray.get(backPosition);
		if (e != null)
			super.add(e);
	}

	@Override
	public Uri open(int i) {
		return ((HistoryEntry) super.open(i)).getUri();
	}

	public Uri uriAtCurrentEntry() {
		HistoryEntry e = null;
		if (backPosition >= 0 && backPosition < backArray.size())
			e = backArray.get(backPosition);
		if (e != null)
			return backArray.get(backPosition).getUri();
		else
			return null;
	}

	/**
	 * Every entry must have a URI, since its string form is written for each index.
	 */
	public void writeToPrefs(SharedPreferences.Editor editor, String prefix) {
		StringBuilder subPrefix = new StringBuilder(prefix);
		int sz = size();
		subPrefix.append("size");
		editor.putInt(subPrefix.toString(), sz);
		while (sz > 0) {
			--sz;
			subPrefix.delete(prefix.length(), subPrefix.length());
			subPrefix.append(sz);
			int ofs = subPrefix.length();
			HistoryEntry entry = (HistoryEntry) entryAt(sz);
			subPrefix.append("URI");
			editor.putString(subPrefix.toString(),
					entry.getUri().toString());
			subPrefix.replace(ofs, subPrefix.length(), "displayText");
			editor.putString(subPrefix.toString(),
					entry.getDisplayText());
		}
	}

}
