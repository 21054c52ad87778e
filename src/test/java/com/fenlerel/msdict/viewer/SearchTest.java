/*
 * Covers the search entry points. SearchActivity takes a search intent, finishes at once and hands
 * over to ListActivity. The suggestions provider answers a search_suggest_query uri. A view intent
 * opens a suggestion's article. The dictionary search action sent to ArticleActivity also gives
 * way to the list. relay runs the first hop and waits for the list to finish loading before the
 * asserts.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import com.fenlerel.msdict.viewer.views.ArticleView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class SearchTest extends AppHarness {
	private static ListActivity relay(Intent intent) {
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
		// SearchActivity must finish itself during setup. The list it started is then built and
		// awaited.
		assertTrue(search.isFinishing());
		ListActivity list = next(search, ListActivity.class).setup().get();
		waitFor(() -> !list.isWaitingResult());
		return list;
	}

	@Test
	public void searchLandsOnTheNearestWord() throws Exception {
		String[] queries = { "moon", "mz", "" };
		// Each query is paired with the list row it should select: moon gives row 9, mz the next
		// row, 10, and the empty query row 0.
		int[] positions = { 9, 10, 0 };
		for (int i = 0; i < queries.length; i++) {
			ListActivity list = relay(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, queries[i]));
			assertEquals(queries[i], ((EditText) list.findViewById(R.id.edit)).getText().toString());
			assertEquals(positions[i], ((ListView) list.findViewById(R.id.list)).getSelectedItemPosition());
		}
	}

	private static String suggest(String text) {
		String authority = RuntimeEnvironment.getApplication().getString(R.string.sugguest_autority);
		String found = "";
		// Queries the provider with the text both in the uri path and as the selection argument.
		// Each returned row is joined as text=intent data followed by a semicolon, and the result
		// is empty when nothing matches, as for x.
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
				Uri.parse("content://" + authority + "/search_suggest_query/" + text), null, " ? ",
				new String[] { text }, null)) {
			while (c.moveToNext())
				found += c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)) + "="
						+ c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA)) + ";";
		}
		return found;
	}

	@Test
	public void suggestionsOpenTheirArticles() throws Exception {
		// Only the two b words come back, each with its article link as intent data.
		assertEquals("bank=enit?i=2&a=0&o=1;book=enit?i=3&a=0&o=1;", suggest("b"));
		assertEquals("", suggest("x"));

		ListActivity list = relay(new Intent(Intent.ACTION_VIEW, Uri.parse("enit?i=3&a=0&o=1")));
		ArticleActivity article = next(list, ArticleActivity.class).setup().get();
		ArticleView view = (ArticleView) article.findViewById(R.id.article);
		waitFor(() -> view.getDocumnetLength() > 0);
		assertEquals("book - English-Italian Dictionary", article.getTitle());
	}

	@Test
	public void dictionarySearchGoesToTheList() throws Exception {
		// Only create runs, because ArticleActivity finishes during onCreate for this action and
		// starts the list for the dictionary in the uri, selecting row 11.
		ArticleActivity article = Robolectric.buildActivity(ArticleActivity.class,
				new Intent("com.fenlerel.msdict.intent.action.DICTIONARY_SEARCH", Uri.parse("iten?t=luna&o=0"))).create().get();
		assertTrue(article.isFinishing());
		ListActivity list = next(article, ListActivity.class).setup().get();
		waitFor(() -> !list.isWaitingResult());
		assertEquals("Italian-English Dictionary", list.getTitle());
		assertEquals(11, ((ListView) list.findViewById(R.id.list)).getSelectedItemPosition());
	}
}
