/*
 * Exercises the table of contents, changing dictionary, switching direction, whole-dictionary
 * download and the cache storage prompt. start writes the last-open dictionary preference before
 * the launcher comes up, and remembered reads that preference back to check what a change stored.
 * change walks the menu item and ChangeDictionaryActivity, then passes the result back to the
 * calling screen. toc opens the contents and waits for rows. visible rebuilds the options menu and
 * runs onPrepareOptionsMenu, so item visibility reflects the current dictionary.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlerel.msdict.viewer.views.ArticleView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Table of contents, change dictionary, switch direction, whole download, storage choice.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class TocDictionaryTest extends AppHarness {
	private static ListView rows(Activity a) {
		// ListActivity keeps its rows under list and TOCListActivity under list1.
		return (ListView) a.findViewById(a instanceof ListActivity ? R.id.list : R.id.list1);
	}

	private static void click(ListView v, int position) {
		v.performItemClick(null, position, position);
	}

	private static <T extends Activity> T open(Activity from, Class<T> type) {
		return next(from, type).setup().visible().get();
	}

	private static String title(Activity a) {
		return a.getTitle().toString();
	}

	private static String remembered() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.getString(MSDictApp.PREFKEY_LAST_OPEN_DICT, null);
	}

	private static ListActivity start(String dictionary) throws Exception {
		// The preference is stored before the launcher starts, so the launcher opens this
		// dictionary.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(MSDictApp.PREFKEY_LAST_OPEN_DICT, dictionary).commit();
		return startLauncher();
	}

	/** Menu item, then the row in ChangeDictionaryActivity, its result back to the screen. */
	private static void change(Activity from, int position) {
		shadowOf(from).clickMenuItem(R.id.change_dictionary);
		// The intent is peeked rather than taken, so open can still build the same started
		// activity; the request is kept to pair it with the result.
		Intent request = shadowOf(from).peekNextStartedActivity();
		ChangeDictionaryActivity ch = open(from, ChangeDictionaryActivity.class);
		// The chooser's rows are a ListView, the first child of the content view. Position 2 is
		// the Medical Glossary in these tests.
		click((ListView) ((ViewGroup) ch.findViewById(android.R.id.content)).getChildAt(0), position);
		shadowOf(from).receiveResult(request, shadowOf(ch).getResultCode(), shadowOf(ch).getResultIntent());
	}

	private static TOCListActivity toc(Activity from) {
		shadowOf(from).clickMenuItem(R.id.toc);
		TOCListActivity toc = open(from, TOCListActivity.class);
		waitFor(() -> rows(toc).getCount() > 0);
		return toc;
	}

	private static boolean visible(Activity a, int id) {
		a.invalidateOptionsMenu();
		// Idles the looper so the invalidation takes effect, then calls onPrepareOptionsMenu
		// directly so visibility is set for the current state.
		shadowOf(Looper.getMainLooper()).idle();
		Menu menu = shadowOf(a).getOptionsMenu();
		a.onPrepareOptionsMenu(menu);
		return menu.findItem(id).isVisible();
	}

	private static String article(Activity from) {
		ArticleView view = (ArticleView) open(from, ArticleActivity.class).findViewById(R.id.article);
		// Waits on the text itself, since callers check how the article begins.
		waitFor(() -> view.getText().length() > 0);
		return view.getText();
	}

	@Test
	public void drillDownAndOpenEntry() throws Exception {
		TOCListActivity toc = toc(start("medical"));
		assertEquals("Table of contents - Medical Glossary", title(toc));
		// The glossary's contents have 5 top rows and no direction to switch.
		assertEquals(5, rows(toc).getCount());
		assertFalse(visible(toc, R.id.switch_direction));
		click(rows(toc), 1);
		TOCListActivity sub = open(toc, TOCListActivity.class);
		waitFor(() -> rows(sub).getCount() == 5);
		assertEquals("Cardiology - Medical Glossary", title(sub));
		// a third level: Artery's list, not the one under Anatomy's entry at the same row
		click(rows(sub), 1);
		TOCListActivity third = open(sub, TOCListActivity.class);
		waitFor(() -> rows(third).getCount() > 0);
		assertEquals("Artery - Medical Glossary", title(third));
		assertEquals(1, rows(third).getCount());
		assertEquals("Pulse", ((TextView) rows(third).getChildAt(0).findViewById(R.id.text)).getText().toString());
		// Row 3 of Cardiology opens an article instead of another level.
		click(rows(sub), 3);
		assertTrue(article(sub).startsWith("pulse"));
		shadowOf(sub).clickMenuItem(R.id.index);
		// The index item leads back to the word list, whose uri path names the dictionary.
		Intent list = next(sub, ListActivity.class).getIntent();
		assertEquals("medical", list.getData().getPath());
	}

	@Test
	public void changeDictionary() throws Exception {
		ListActivity list = startLauncher();
		change(list, 2);
		waitFor(() -> title(list).equals("Medical Glossary"));
		// After the reload, the first row is the glossary's first word.
		assertEquals("abdomen", ((TextView) rows(list).getChildAt(0)).getText().toString());
		assertEquals("medical", remembered());
		TOCListActivity toc = toc(list);
		change(toc, 2);
		// the open one: kept, not loaded again
		assertFalse(toc.isWaitingResult());
		assertEquals(5, rows(toc).getCount());
		// Position 0 reloads the contents for English-Italian, which has no rows, and the
		// preference follows the change.
		change(toc, 0);
		waitFor(() -> title(toc).equals("Table of contents - English-Italian Dictionary"));
		assertEquals(0, rows(toc).getCount());
		assertEquals("enit", remembered());
	}

	@Test
	public void switchDirection() throws Exception {
		ListActivity list = startLauncher();
		// The two-way English-Italian dictionary offers the switch.
		assertTrue(visible(list, R.id.switch_direction));
		shadowOf(list).clickMenuItem(R.id.switch_direction);
		waitFor(() -> title(list).equals("Italian-English Dictionary"));
		assertEquals("iten", remembered());
		change(list, 2);
		waitFor(() -> title(list).equals("Medical Glossary"));
		TOCListActivity toc = toc(list);
		change(toc, 1);
		// Visibility depends on the dictionary loaded after the change, so the test polls.
		waitFor(() -> visible(toc, R.id.switch_direction));
		// three dictionaries: change dictionary stays beside it
		assertTrue(visible(toc, R.id.change_dictionary));
		shadowOf(toc).clickMenuItem(R.id.switch_direction);
		waitFor(() -> title(toc).equals("Table of contents - English-Italian Dictionary"));
		assertEquals("enit", remembered());
	}

	@Test
	public void downloadThenReadOffline() throws Exception {
		ListActivity list = start("medical");
		shadowOf(list).clickMenuItem(R.id.download_whole_dict);
		// The download shows a progress dialog at once, and the test then waits for it to close.
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		waitFor(() -> !dialog.isShowing());
		// words, 14 articles, contents, image, sound
		assertEquals(19, dialog.getMax());
		assertEquals(19, dialog.getProgress());
		// Once everything is downloaded, the menu no longer offers the download.
		assertFalse(visible(list, R.id.download_whole_dict));
		// With the server stopped, row 9's article must come from the downloaded copy, and no
		// error toast is shown.
		server.stop();
		click(rows(list), 9);
		assertTrue(article(list).startsWith("heart"));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void storageChoice() throws Exception {
		ListActivity list = start("medical");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// Because external storage is reported removed and the cache folder is reset with
		// setCacheFolder(0), opening the contents shows a storage choice.
		MSDictApp.getEngine().setCacheFolder(0);
		shadowOf(list).clickMenuItem(R.id.toc);
		TOCListActivity toc = open(list, TOCListActivity.class);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// the card is missing: asked again
		shadowOf(dialog).clickOnItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(dialog.isShowing());
		// Item 1 is accepted: the contents load and the cache folder ends in files/cache.
		shadowOf(dialog).clickOnItem(1);
		waitFor(() -> rows(toc).getCount() == 5);
		assertTrue(MSDictApp.getEngine().getCacheFolder().endsWith("files/cache"));
	}
}
