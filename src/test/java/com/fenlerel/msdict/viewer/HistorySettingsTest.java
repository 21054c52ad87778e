/*
 * Drives the history, settings and cache screens by opening articles from the launcher list and
 * checking what gets recorded, removed, cleared and redrawn. Small helpers chain the steps: open
 * clicks a list row and waits until the article view has content, menu clicks an options item and
 * brings up the activity it started, and tap and confirm pick a settings row and press its
 * dialog's positive button. Each of these steps drains the main looper with run, so queued work
 * lands before the asserts. Results from a finished screen are handed back with receiveResult. The
 * last test checks History and AndroidHistory directly, with no activity.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.fenlerel.msdict.viewer.history.AndroidHistory;
import com.fenlerel.msdict.viewer.history.History;
import com.fenlerel.msdict.viewer.views.ArticleView;
import com.fenlerel.stubs.DictionaryServer;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * History and settings screens on articles of the sample dictionaries.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class HistorySettingsTest extends AppHarness {
	private static ArticleView view(Activity a) {
		return (ArticleView) a.findViewById(R.id.article);
	}

	private static ActivityController<ArticleActivity> open(Activity from) {
		ActivityController<ArticleActivity> c = next(from, ArticleActivity.class).setup().visible();
		// The article text arrives after setup returns, so this polls until the document length is
		// above zero. Callers read the title or history only after that.
		waitFor(() -> view(c.get()).getDocumnetLength() > 0);
		return c;
	}

	/**
	 * Clicking the row makes the list start ArticleActivity, which open then brings up and waits
	 * on.
	 */
	private static ArticleActivity open(ListActivity list, int row) {
		((ListView) list.findViewById(R.id.list)).performItemClick(null, row, row);
		return open(list).get();
	}

	private static <T extends Activity> ActivityController<T> menu(Activity from, int id, Class<T> type) {
		shadowOf(from).clickMenuItem(id);
		return next(from, type).setup().visible();
	}

	private static void run() {
		shadowOf(Looper.getMainLooper()).runToEndOfTasks();
	}

	/**
	 * Taps a row of the settings list and returns the dialog it shows.
	 */
	private static AlertDialog tap(SettingsActivity s, int row) {
		// The row index is passed as both position and id, with no view.
		s.getListView().performItemClick(null, row, row);
		run();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void confirm(SettingsActivity s, int row) {
		tap(s, row).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		run();
	}

	@Test
	public void recordAndOpenFromHistory() throws Exception {
		ListActivity list = startLauncher();
		open(list, 1);
		ArticleActivity article = open(list, 2);
		HistoryActivity h = menu(article, R.id.history, HistoryActivity.class).get();
		ListView rows = (ListView) h.findViewById(android.R.id.list);
		// Two different words were opened, so there are two history rows.
		assertEquals(2, rows.getCount());
		screenshot(h, "history");
		rows.performItemClick(null, 1, 1);
		// The history's result is passed back to the article, which then opens the picked entry.
		// History lists the newest entry first, so row 1 is the first word opened, apple.
		shadowOf(article).receiveResult(h.getIntent(), shadowOf(h).getResultCode(), shadowOf(h).getResultIntent());
		assertEquals("apple - English-Italian Dictionary", open(article).get().getTitle().toString());
	}

	@Test
	public void removeAndClearHistory() throws Exception {
		ListActivity list = startLauncher();
		open(list, 1);
		open(list, 2);
		HistoryActivity h = menu(list, R.id.history, HistoryActivity.class).get();
		ListView rows = (ListView) h.findViewById(android.R.id.list);
		run();
		// Long-pressing the newest row and picking item 1 of its dialog removes that entry, which
		// leaves apple.
		rows.getChildAt(0).performLongClick();
		run();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
		run();
		assertEquals(1, rows.getCount());
		assertEquals("apple", MSDictApp.readHistory().displayTextAt(0));
		shadowOf(h).clickMenuItem(R.id.clear_history);
		assertEquals(0, MSDictApp.readHistory().size());
		// The stored history is empty right after the click, but the list view drops its rows only
		// once queued tasks run.
		run();
		assertEquals(0, rows.getChildCount());
		assertEquals(View.VISIBLE, h.findViewById(android.R.id.empty).getVisibility());
		screenshot(h, "history_empty");
	}

	@Test
	public void textSizeApplied() throws Exception {
		ListActivity list = startLauncher();
		((ListView) list.findViewById(R.id.list)).performItemClick(null, 1, 1);
		ActivityController<ArticleActivity> c = open(list);
		// The height before the change is the baseline the larger text must exceed.
		int height = view(c.get()).getDocView().DocHeightInPixels();
		SettingsActivity s = menu(c.get(), R.id.settings, SettingsActivity.class).get();
		// The article is paused and stopped while settings is on top, so the later restart and
		// resume take the return path that must pick up the new size.
		c.pause().stop();
		// Row 0 opens the text size choice, and item 2 of its list gives the Large summary.
		tap(s, 0).getListView().performItemClick(null, 2, 2);
		run();
		assertEquals("Large", s.findPreference("TextSize").getSummary());
		screenshot(s, "settings");
		s.finish();
		c.restart().resume();
		waitFor(() -> view(c.get()).getDocView().DocHeightInPixels() > height);
		screenshot(c.get(), "article_large");
	}

	@Test
	public void clearCache() throws Exception {
		ListActivity list = startLauncher();
		open(list, 1);
		int fetched = DictionaryServer.requestCount();
		open(list, 1);
		// A second open of the same word makes no server request, so the article comes from cache.
		assertEquals(fetched, DictionaryServer.requestCount());
		ActivityController<SettingsActivity> c = menu(list, R.id.settings, SettingsActivity.class);
		SettingsActivity s = c.get();
		confirm(s, 1);
		s.finish();
		c.pause();
		// The intent that settings started is delivered to the running list through onNewIntent,
		// and the test waits for the list's reload to finish.
		list.onNewIntent(shadowOf(s).getNextStartedActivity());
		waitFor(() -> !list.isWaitingResult());
		fetched = DictionaryServer.requestCount();
		open(list, 1);
		assertTrue(DictionaryServer.requestCount() > fetched);
	}

	@Test
	public void clearHistory() throws Exception {
		ListActivity list = startLauncher();
		open(list, 1);
		SettingsActivity s = menu(open(list, 2), R.id.settings, SettingsActivity.class).get();
		// Row 2 clears the stored history and also empties the back and forward chain of article
		// navigation.
		confirm(s, 2);
		assertEquals(0, MSDictApp.readHistory().size());
		assertEquals(0, ArticleController._backForwardChain.size());
		// Confirming again on an empty history keeps it at zero.
		confirm(s, 2);
		assertEquals(0, MSDictApp.readHistory().size());
	}

	@Test
	public void historyKeepsBoundAndOneCopy() {
		// With a bound of 2, the adds go [a], [b,a], then [a,b], because re-adding a moves it to
		// the front instead of duplicating it, and finally [c,a], as c pushes out b.
		History h = new History(2);
		h.add("a");
		h.add("b");
		h.add("a");
		h.add("c");
		assertEquals(2, h.size());
		assertEquals("c", h.entryAt(0));
		assertEquals("a", h.entryAt(1));
		AndroidHistory a = new AndroidHistory();
		a.addStored(Uri.parse("enit?i=1"), "apple");
		// Uris that differ only in letter case count as one entry, so the size stays 1.
		a.addStored(Uri.parse("ENIT?I=1"), "apple");
		assertEquals(1, a.size());
		a.clearBackChain();
		assertNull(a.uriAtCurrentEntry());
		a.add(Uri.parse("enit?i=1"), "apple");
		a.add(Uri.parse("enit?i=2"), "bank");
		a.goBack();
		// After going back from bank to apple, addEmpty makes an entry with no uri and drops bank
		// as the forward entry, so the next goBack returns to apple.
		a.addEmpty();
		assertNull(a.uriAtCurrentEntry());
		assertFalse(a.canGoForward());
		a.goBack();
		assertEquals("enit?i=1", a.uriAtCurrentEntry().toString());
	}
}
