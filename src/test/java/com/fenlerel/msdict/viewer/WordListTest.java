/*
 * Tests the launcher word list against the English-Italian sample served by DictionaryServer. It
 * checks the 13 words and the title, how typing moves the selection, opening a word's article, and
 * the message shown when the server refuses connections.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlerel.msdict.viewer.views.ArticleView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class WordListTest extends AppHarness {

	@Test
	public void launcherShowsTheFirstDictionarysWords() throws Exception {
		ListActivity activity = startLauncher();
		ListView list = (ListView) activity.findViewById(R.id.list);
		assertEquals(13, list.getCount());
		assertEquals("ad hoc", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
		assertEquals("English-Italian Dictionary", activity.getTitle());
	}

	@Test
	public void typingMovesTheListToTheNearestWord() throws Exception {
		ListActivity activity = startLauncher();
		ListView list = (ListView) activity.findViewById(R.id.list);
		EditText edit = (EditText) activity.findViewById(R.id.edit);
		edit.setText("dog");
		// Each text change moves the selection after a delay: dog selects row 5, mo row 9, and
		// empty text row 0.
		waitFor(() -> list.getSelectedItemPosition() == 5);
		edit.setText("mo");
		waitFor(() -> list.getSelectedItemPosition() == 9);
		edit.setText("");
		waitFor(() -> list.getSelectedItemPosition() == 0);
	}

	@Test
	public void tappingAWordOpensItsArticle() throws Exception {
		ListActivity activity = startLauncher();
		ListView list = (ListView) activity.findViewById(R.id.list);
		// Row 6 is house, whose article starts with its part of speech and translation.
		list.performItemClick(null, 6, 6);
		ArticleActivity article = next(activity, ArticleActivity.class).setup().visible().get();
		ArticleView view = (ArticleView) article.findViewById(R.id.article);
		waitFor(() -> view.getDocumnetLength() > 0);
		assertTrue(view.getText(), view.getText().startsWith("house noun\ncasa, abitazione"));
		assertEquals("house - English-Italian Dictionary", article.getTitle());
	}

	@Test
	public void aRefusedConnectionReachesTheUser() throws Exception {
		// With the server stopped, the list's load fails, and the toast names the server address
		// that was tried.
		server.stop();
		server = null;
		Robolectric.buildActivity(ListActivity.class).setup();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("http://localhost:8765/"));
	}
}
