/*
 * Offers search suggestions: it finds the words of a dictionary that start with the typed text and
 * returns them as rows for the search dialog. The text comes from the selection arguments or the
 * URI. The dictionary is the engine's open one, or else the one DictionaryActivity remembers, and
 * its phrases come from MSDictEngine.getPhrases. The provider is read-only, so it only answers
 * queries and its type.
 */
package com.fenlerel.msdict.viewer;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.fenlerel.msdict.dictionary.v2.url.QueryBuilder;
import com.fenlerel.msdict.viewer.listActivity.localisation.SpecialSymbols;

/**
 * Answers the search dialog with the words of the open (or last used) dictionary that begin with
 * the typed text; each suggestion's data is the URL of its article.
 */
public class SearchSugguestionsProvider extends ContentProvider {

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Search managers pass the typed text either as the first selection argument or as the
		// last path segment, so both are accepted.
		String text = selectionArgs != null && selectionArgs.length > 0 ? selectionArgs[0] : uri.getLastPathSegment();
		MatrixCursor cursor = new MatrixCursor(new String[] { BaseColumns._ID, SearchManager.SUGGEST_COLUMN_TEXT_1,
				SearchManager.SUGGEST_COLUMN_INTENT_DATA });
		// A bare suggestion path with no typed text leaves the last segment equal to the path name
		// itself; the cursor is then returned empty but still has its columns.
		if (text == null || text.trim().length() == 0 || SearchManager.SUGGEST_URI_PATH_QUERY.equals(text))
			return cursor;
		String prefix = text.trim().toLowerCase();
		String id = MSDictApp.getEngine().getDictionaryId();
		if (id == null)
			id = DictionaryActivity.lastDictionaryId(getContext());
		String[] phrases;
		// An unknown id or a failed fetch gives an empty cursor instead of an error in the search
		// dialog.
		try {
			phrases = MSDictApp.getEngine().getPhrases(id);
		} catch (Exception e) {
			return cursor;
		}
		// Linear scan over every phrase, matching case-insensitively on the text with its
		// formatting removed.
		for (int i = 0; i < phrases.length; i++) {
			String word = SpecialSymbols.removeFormatting(phrases[i]);
			if (word.toLowerCase().startsWith(prefix)) {
				QueryBuilder qb = new QueryBuilder();
				qb.setIndex(i);
				qb.setArticleType((byte) 0);
				qb.setOperation((byte) 1);
				// The row id is the phrase index. Article type 0 falls past the type cases in
				// MSDictEngine.runQuery, and operation 1 there opens the article at that index.
				cursor.addRow(new Object[] { i, word, id + "?" + qb.toString() });
			}
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return SearchManager.SUGGEST_MIME_TYPE;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
