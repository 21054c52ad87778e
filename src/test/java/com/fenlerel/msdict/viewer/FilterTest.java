/*
 * Tests the launcher's list filter. The mode is picked through the options menu, text is typed
 * into the edit box, the main looper runs for one second so the filtering can take place, and the
 * visible rows are read back as one ";"-separated string. A tap on a filtered row has to open that
 * row's article.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlerel.msdict.viewer.views.ArticleView;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;

public class FilterTest extends AppHarness {
	/**
	 * Asks the adapter for each row's TextView and joins their texts, each followed by ";".
	 */
	private static String shown(ListActivity activity) {
		ListView list = (ListView) activity.findViewById(R.id.list);
		String words = "";
		for (int i = 0; i < list.getCount(); i++)
			words += ((TextView) list.getAdapter().getView(i, null, list)).getText() + ";";
		return words;
	}

	private static String filter(ListActivity activity, int mode, String text) {
		// Picks the mode, then prepares the menu and checks that only that mode's item is checked.
		activity.onOptionsItemSelected(new RoboMenuItem(mode));
		Menu menu = shadowOf(activity).getOptionsMenu();
		activity.onPrepareOptionsMenu(menu);
		for (int id : new int[] { R.id.filter_fuzzy, R.id.filter_keyword, R.id.filter_wildcard, R.id.filter_off })
			assertEquals(id == mode, menu.findItem(id).isChecked());
		((EditText) activity.findViewById(R.id.edit)).setText(text);
		// A second of looper time lets the filtering queued after typing run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return shown(activity);
	}

	@Test
	public void filterNarrowsTheListAndATapOpensTheMatch() throws Exception {
		ListActivity activity = startLauncher();
		View indicator = activity.findViewById(R.id.FilterIndicator);
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.filter_wildcard));
		((EditText) activity.findViewById(R.id.edit)).setText("*e");
		// The indicator is visible while the filter is still pending and gone once the list has
		// been narrowed.
		assertEquals(View.VISIBLE, indicator.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("apple;house;white;", shown(activity));
		assertEquals(View.GONE, indicator.getVisibility());

		((ListView) activity.findViewById(R.id.list)).performItemClick(null, 1, 1);
		ArticleActivity article = next(activity, ArticleActivity.class).setup().get();
		ArticleView view = (ArticleView) article.findViewById(R.id.article);
		waitFor(() -> view.getDocumnetLength() > 0);
		assertEquals("house - English-Italian Dictionary", article.getTitle());
	}

	@Test
	public void eachModeKeepsItsMatchesAndOffBringsAllBack() throws Exception {
		ListActivity activity = startLauncher();
		String all = shown(activity);
		// Fuzzy "ae" keeps only entries that have an a followed later by an e; "qqq" leaves none
		// and empty text brings all back.
		assertEquals("apple;water;", filter(activity, R.id.filter_fuzzy, "ae"));
		assertEquals("", filter(activity, R.id.filter_fuzzy, "qqq"));
		assertEquals(all, filter(activity, R.id.filter_fuzzy, ""));
		// Keyword "hoc" matches only where it is a whole word.
		assertEquals("ad hoc;", filter(activity, R.id.filter_keyword, "hoc"));
		// Each question mark is one letter, so "b??k" keeps four-letter words from b to k.
		assertEquals("bank;book;", filter(activity, R.id.filter_wildcard, "b??k"));
		assertEquals(all, filter(activity, R.id.filter_wildcard, "*"));
		// Turning filtering off shows every entry even though "qqq" is still in the box.
		filter(activity, R.id.filter_keyword, "qqq");
		assertEquals(all, filter(activity, R.id.filter_off, "qqq"));
	}
}
