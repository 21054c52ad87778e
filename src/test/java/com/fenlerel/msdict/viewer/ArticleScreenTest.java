/*
 * Uses the article screen as a person would, by sending real touch, key and menu events to
 * ArticleActivity under native graphics at 360×640 dp. open taps a launcher row and returns the
 * started ArticleActivity; show creates it and waits until the engine has delivered a document. at
 * finds the screen point of a text or link href, and tap, touch, pinch and key build the input
 * events from it. Each test then checks the started intent's URL, the title, the scroll position
 * or the clipboard. down is shared across the gesture helpers, so touch has to send ACTION_DOWN
 * before pinch uses it.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.fenlerel.asnView.MSVDocView;
import com.fenlerel.msdict.viewer.engine.MSDEngineCallback;
import com.fenlerel.msdict.viewer.engine.MSDictEngine;
import com.fenlerel.msdict.viewer.views.ArticleView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;

/**
 * The article screen used as a reader would: taps, keys, menus and gestures on the sample articles.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class ArticleScreenTest extends AppHarness {
	/**
	 * Down time of the current gesture: touch sets it on ACTION_DOWN, and later move, up and pinch
	 * events reuse it so Android treats them as one gesture.
	 */
	private static long down;

	/** Taps row of the launcher's list. */
	private static ActivityController<ArticleActivity> open(int row) throws Exception {
		// Each call starts a new launcher, so a test should call open only once.
		ListActivity list = startLauncher();
		((ListView) list.findViewById(R.id.list)).performItemClick(null, row, row);
		return next(list, ArticleActivity.class);
	}

	private static ArticleActivity show(ActivityController<ArticleActivity> c) {
		ArticleActivity a = c.setup().visible().get();
		// A document length above zero is the sign that the article text has come back from the
		// engine thread.
		waitFor(() -> view(a).getDocumnetLength() > 0);
		return a;
	}

	private static ArticleView view(Activity a) {
		return (ArticleView) a.findViewById(R.id.article);
	}

	private static void useDictionary(String id) {
		// commit writes synchronously, so the dictionary choice is in place before the launcher
		// reads it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(MSDictApp.PREFKEY_LAST_OPEN_DICT, id).commit();
	}

	/** View point on the last occurrence of text, or on the link with that href. */
	private static int[] at(ArticleView v, String text) {
		// Walks the whole document in 2-pixel steps and takes the character offset under each
		// point. A point is kept only when its offset is higher than any match so far, so the
		// result is the match that comes last in the document. The point is shifted from document
		// to view coordinates and moved 2 pixels inward. When nothing matches it returns null, and
		// the touch helpers would then fail on it.
		MSVDocView d = v.getDocView();
		int[] p = null;
		int last = -1;
		for (int y = 0; y < d.DocHeightInPixels(); y += 2)
			for (int x = 0; x < d.DocWidthInPixels(); x += 2) {
				// A point matches either when the text starts at its offset or when it lies on a
				// link whose href is that text; this is how the sound test finds a link by its
				// href.
				int o = d.PointToDocOffset(x, y, true);
				MSVDocView.TLink l = d.GetLinkByDocOffset(o);
				if (o > last && (d.ExtractText(o, text.length(), false).equals(text) || l != null && text.equals(l.szHref))) {
					last = o;
					p = new int[] { x + 2 - d.VisibleRectOffsetX(), y + 2 - d.VisibleRectOffsetY() };
				}
			}
		return p;
	}

	private static void touch(View v, int action, int[] p, long ms) {
		long now = SystemClock.uptimeMillis();
		if (action == MotionEvent.ACTION_DOWN)
			down = now;
		// The event uses the gesture's down time and the current time, at the given point, with no
		// meta state.
		v.dispatchTouchEvent(MotionEvent.obtain(down, now, action, p[0], p[1], 0));
		// Moving the looper clock forward by ms makes the hold last that long: tap uses 700 to get
		// a long press and 150 to get a plain tap, and the 400 after lifting lets delayed tap
		// handling run before the next step.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Taps text, or long-presses it with hold = 700. */
	private static void tap(Activity a, String text, int hold) {
		int[] p = at(view(a), text);
		touch(view(a), MotionEvent.ACTION_DOWN, p, hold);
		touch(view(a), MotionEvent.ACTION_UP, p, 400);
	}

	/** Two fingers at distance d. */
	private static void pinch(View v, int action, int d) {
		// Pointer 0 sits at (0,0) and pointer 1 at (d,0), so the span between the fingers equals
		// d.
		MotionEvent.PointerCoords[] c = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		c[1].x = d;
		v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 2, new int[] { 0, 1 }, c, 0, 1, 1, 0, 0, 0, 0));
	}

	/** Long-presses text and picks the context menu item titled item; returns the titles offered. */
	private static String menu(Activity a, String text, String item) {
		tap(a, text, 700);
		ListView l = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		String titles = "";
		// Going from the last item to the first and putting each title in front rebuilds the
		// menu's order, each title followed by ";". The chosen item is clicked during the loop,
		// which keeps going so that all titles are collected.
		for (int i = l.getCount() - 1; i >= 0; i--) {
			String t = ((MenuItem) l.getItemAtPosition(i)).getTitle().toString();
			titles = t + ";" + titles;
			if (t.equals(item))
				l.performItemClick(null, i, i);
		}
		return titles;
	}

	private static void key(Activity a, int code) {
		// Down and then up, as a real key press delivers them.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	private static String url(Activity a) {
		// The article URL is the data of the intent that opened the activity.
		return a.getIntent().getDataString();
	}

	@Test
	public void linkToMissingArticleShowsWordNotFound() throws Exception {
		ArticleActivity apple = show(open(1));
		// In the apple article "pear" is a link to an article the dictionary does not have.
		tap(apple, "pear", 150);
		ArticleActivity pear = next(apple, ArticleActivity.class).setup().visible().get();
		waitFor(() -> view(pear).getText().equals("Word not found"));
		screenshot(pear, "pear_not_found");
		// the query-only link took the path of the article it was in
		assertEquals("enit?t=pear&o=2", url(pear));
		// The title is the word, then " - ", then the dictionary name.
		assertEquals("pear - English-Italian Dictionary", pear.getTitle());
		key(pear, KeyEvent.KEYCODE_BACK);
		// Back from the first article this activity showed closes it.
		assertTrue(pear.isFinishing());
	}

	@Test
	@Config(qualifiers = "w360dp-h320dp")
	public void anchorScrollsAndBackReturns() throws Exception {
		// At 320 dp high the article is taller than the view, so jumping to an anchor scrolls it.
		ArticleActivity bank = show(open(2));
		// Tapping a link to an anchor in the same article scrolls rather than starting an
		// activity.
		tap(bank, "2. side", 150);
		screenshot(bank, "bank_sense2");
		assertTrue(view(bank).getScrollY() > 0);
		assertNull(shadowOf(bank).getNextStartedActivity());
		key(bank, KeyEvent.KEYCODE_BACK);
		// Back undoes the jump: the article is at the top again and the activity stays open.
		assertEquals(0, view(bank).getScrollY());
		assertFalse(bank.isFinishing());
	}

	@Test
	@Config(qualifiers = "w360dp-h320dp")
	public void sameDocumentLinkReducesToFragment() throws Exception {
		ArticleActivity bank = show(open(2));
		// Instead of working the history screen, the test hands back a result that carries the
		// current URL plus #sense2.
		shadowOf(bank).clickMenuItem(R.id.history);
		shadowOf(bank).receiveResult(shadowOf(bank).getNextStartedActivity(), Activity.RESULT_OK, new Intent(Intent.ACTION_VIEW, Uri.parse(url(bank) + "#sense2")));
		// Path and query match the open article, so only the fragment is used: it scrolls and
		// nothing is started.
		assertTrue(view(bank).getScrollY() > 0);
		assertNull(shadowOf(bank).getNextStartedActivity());
	}

	@Test
	public void otherSchemeGoesToSystem() throws Exception {
		// Row 11 opens the water article, which has a web link.
		ArticleActivity water = show(open(11));
		tap(water, "example.org", 150);
		Intent i = shadowOf(water).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("http://example.org/", i.getDataString());
		// No component is set, so the system decides what handles the http link.
		assertNull(i.getComponent());
	}

	@Test
	public void wordLooksUpInRelatedDictionary() throws Exception {
		ArticleActivity house = show(open(6));
		// "casa" is a plain word, not a link; tapping it looks it up in the Italian-English
		// dictionary, as the URL shows.
		tap(house, "casa", 150);
		ArticleActivity casa = show(next(house, ArticleActivity.class));
		screenshot(casa, "word_casa");
		assertEquals("iten?t=casa&o=2", url(casa));
	}

	@Test
	public void linkOpensArticleThenBackAndForward() throws Exception {
		ArticleActivity apple = show(open(1));
		tap(apple, "mela", 150);
		ArticleActivity mela = show(next(apple, ArticleActivity.class));
		screenshot(mela, "link_mela");
		assertEquals("iten?t=mela&o=2", url(mela));
		key(mela, KeyEvent.KEYCODE_BACK);
		assertTrue(mela.isFinishing());
		// After back, the forward menu item opens mela again.
		shadowOf(apple).clickMenuItem(R.id.forward);
		assertEquals("mela - Italian-English Dictionary", show(next(apple, ArticleActivity.class)).getTitle());
	}

	@Test
	public void backAtFirstEntryFinishes() throws Exception {
		ArticleActivity apple = show(open(1));
		key(apple, KeyEvent.KEYCODE_BACK);
		assertTrue(apple.isFinishing());
	}

	@Test
	public void historyOpensChosenArticle() throws Exception {
		ArticleActivity apple = show(open(1));
		tap(apple, "mela", 150);
		ArticleActivity mela = show(next(apple, ArticleActivity.class));
		shadowOf(mela).clickMenuItem(R.id.history);
		// peek leaves the intent in the queue for next to claim, and the test keeps it as the
		// request to answer.
		Intent request = shadowOf(mela).peekNextStartedActivity();
		HistoryActivity history = next(mela, HistoryActivity.class).setup().get();
		((ListView) history.findViewById(android.R.id.list)).performItemClick(null, 1, 1);
		// The history screen's result code and intent are delivered to mela by hand, the way
		// Android returns an activity result.
		shadowOf(mela).receiveResult(request, shadowOf(history).getResultCode(), shadowOf(history).getResultIntent());
		assertEquals("apple - English-Italian Dictionary", show(next(mela, ArticleActivity.class)).getTitle());
	}

	@Test
	public void listMenuReturnsToListWithSearchText() throws Exception {
		ArticleActivity apple = show(open(1));
		// The list menu item goes back to the launcher list with the current word typed in.
		shadowOf(apple).clickMenuItem(R.id.list);
		ListActivity list = next(apple, ListActivity.class).setup().get();
		waitFor(() -> ((EditText) list.findViewById(R.id.edit)).getText().toString().equals("apple"));
	}

	@Test
	public void contextMenuOpensSearchesAndCopies() throws Exception {
		ArticleActivity house = show(open(6));
		ClipboardManager clip = (ClipboardManager) house.getSystemService(Context.CLIPBOARD_SERVICE);
		// On "abitazione" the long press offers three items; Copy puts only that word on the
		// clipboard.
		assertEquals("Open article;Copy;Copy all;", menu(house, "abitazione", "Copy"));
		screenshot(house, "context_menu");
		assertEquals("abitazione", clip.getText().toString());
		// Copy all puts the whole article text on the clipboard.
		menu(house, "White", "Copy all");
		assertEquals(view(house).getText(), clip.getText().toString());
		menu(house, "White", "Open article");
		// "White" opens in the English-Italian dictionary in lower case, and "abitazione" opens in
		// the Italian-English one, so the dictionary depends on the word.
		assertEquals("enit?t=white&o=2", url(show(next(house, ArticleActivity.class))));
		menu(house, "abitazione", "Open article");
		assertEquals("iten?t=abitazione&o=2", shadowOf(house).getNextStartedActivity().getDataString());
	}

	@Test
	public void doubleTapAndPinchZoom() throws Exception {
		ArticleActivity apple = show(open(1));
		MSVDocView d = view(apple).getDocView();
		// h is the visible height in document pixels and w the document width, both before any
		// zoom.
		int h = d.VisibleHeight(), w = d.DocWidthInPixels();
		int[] p = { 50, 50 };
		// Two taps 50 ms apart count as a double tap, which halves the visible height, that is a
		// zoom of 2.
		touch(view(apple), MotionEvent.ACTION_DOWN, p, 50);
		touch(view(apple), MotionEvent.ACTION_UP, p, 50);
		touch(view(apple), MotionEvent.ACTION_DOWN, p, 50);
		touch(view(apple), MotionEvent.ACTION_UP, p, 400);
		screenshot(apple, "zoom_2");
		assertEquals(h / 2.0, d.VisibleHeight(), 1);
		// The second finger goes down at span 200 and moves to 150, a ratio of 0.75, so the zoom
		// goes from 2 to 1.5 and the visible height becomes h/1.5.
		touch(view(apple), MotionEvent.ACTION_DOWN, p, 0);
		// The pointer index 1 is packed into the action above ACTION_POINTER_INDEX_SHIFT, which
		// tells Android the second finger went down.
		pinch(view(apple), MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200);
		pinch(view(apple), MotionEvent.ACTION_MOVE, 150);
		pinch(view(apple), MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 150);
		touch(view(apple), MotionEvent.ACTION_UP, p, 0);
		assertEquals(h / 1.5, d.VisibleHeight(), 1);
		// a new text size resets the zoom, and the article fills the view again
		view(apple).setTextSize(ArticleView.TEXT_SIZE_LARGE);
		screenshot(apple, "zoom_text_large");
		assertEquals(h, d.VisibleHeight());
		assertEquals(w, d.DocWidthInPixels());
	}

	@Test
	public void textSizeFromPreference() throws Exception {
		// The controller is kept so that pause and resume can make the activity read the new text
		// size.
		ActivityController<ArticleActivity> c = open(1);
		ArticleActivity apple = show(c);
		int h = view(apple).getDocView().DocHeightInPixels();
		PreferenceManager.getDefaultSharedPreferences(apple).edit().putString(MSDictApp.PREFKEY_TEXT_SIZE, "large").commit();
		c.pause().resume();
		screenshot(apple, "text_large");
		// Large text has to make the document more than 30% taller.
		assertTrue(view(apple).getDocView().DocHeightInPixels() > h * 1.3);
		// measured at a sixth of its width, the article wraps to more lines
		ArticleView v = view(apple);
		// A height spec of 0 means UNSPECIFIED, so at a sixth of the width the view reports the
		// full height of the rewrapped text, which is more than the current document height.
		v.measure(View.MeasureSpec.makeMeasureSpec(v.getWidth() / 6, View.MeasureSpec.EXACTLY), 0);
		assertTrue(v.getMeasuredHeight() > v.getDocView().DocHeightInPixels());
	}

	/**
	 * Checks pixels row by row and returns at the first one with red above 150 and green below 80;
	 * the test expects no such pixel before the image loads and one after.
	 */
	private static boolean showsRed(View v) {
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		for (int i = 0; i < v.getWidth() * v.getHeight(); i++) {
			int c = b.getPixel(i % v.getWidth(), i / v.getWidth());
			if (Color.red(c) > 150 && Color.green(c) < 80)
				return true;
		}
		return false;
	}

	@Test
	public void imageShowsPlaceholderThenLoads() throws Exception {
		// Row 9 of the medical dictionary opens the heart article.
		useDictionary("medical");
		ActivityController<ArticleActivity> c = open(9);
		// the loaded image waits until the placeholder has been seen
		MSDictEngine engine = MSDictApp.getEngine();
		// Through reflection the engine's _callback is replaced by a proxy. It holds back
		// imageLoaded calls in images (ArrayList.add returns true, so it returns null) and sends
		// every other call on to the app's own callback.
		Field callback = MSDictEngine.class.getDeclaredField("_callback");
		callback.setAccessible(true);
		MSDEngineCallback app = (MSDEngineCallback) callback.get(engine);
		ArrayList<Object[]> images = new ArrayList<>();
		callback.set(engine, Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { MSDEngineCallback.class },
				(p, m, a) -> m.getName().equals("imageLoaded") && images.add(a) ? null : m.invoke(app, a)));
		ArticleActivity heart = show(c);
		screenshot(heart, "heart_placeholder");
		assertFalse(showsRed(view(heart)));
		waitFor(() -> !images.isEmpty());
		// The held-back image is delivered to the real callback only after the placeholder has
		// been checked.
		app.imageLoaded((String) images.get(0)[0], (InputStream) images.get(0)[1]);
		waitFor(() -> showsRed(view(heart)));
		screenshot(heart, "heart_image");
	}

	@Test
	public void soundLinkPlaysSound() throws Exception {
		useDictionary("medical");
		ArrayList<ShadowMediaPlayer> players = new ArrayList<>();
		// Keeps the shadow of each MediaPlayer the app creates, so the second attempt can be
		// inspected.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		ArticleActivity heart = show(open(9));
		// at finds the sound link by its href.
		tap(heart, "?t=heart.wav&a=3", 150);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		// No media info has been registered for the file yet, so playback fails and a toast shows.
		assertEquals(heart.getString(R.string.msg_cannotplaysound), ShadowToast.getTextOfLatestToast());
		// The sound is expected under the engine's cache folder at medical/audio/heart.wav;
		// registering a 1000 ms duration lets the next player start.
		DataSource sound = DataSource.toDataSource(MSDictApp.getEngine().getCacheFolder() + "/medical/audio/heart.wav");
		ShadowMediaPlayer.addMediaInfo(sound, new ShadowMediaPlayer.MediaInfo(1000, 0));
		tap(heart, "?t=heart.wav&a=3", 150);
		// The second tap makes a second player, which has to reach STARTED with that file as its
		// source.
		waitFor(() -> players.size() == 2 && players.get(1).getState() == ShadowMediaPlayer.State.STARTED);
		assertEquals(sound, players.get(1).getDataSource());
	}

	@Test
	public void keysSelectWordsAndOpenThem() throws Exception {
		ArticleActivity apple = show(open(1));
		// Down and then right select the word "noun", and Enter looks it up in the same
		// dictionary.
		key(apple, KeyEvent.KEYCODE_DPAD_DOWN);
		key(apple, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals("noun", view(apple).getSelectedText());
		key(apple, KeyEvent.KEYCODE_ENTER);
		assertEquals("enit?t=noun&o=2", shadowOf(apple).getNextStartedActivity().getDataString());
		// One more down moves to the next item, and DPAD center opens it as the mela article.
		key(apple, KeyEvent.KEYCODE_DPAD_DOWN);
		key(apple, KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals("mela - Italian-English Dictionary", show(next(apple, ArticleActivity.class)).getTitle());
	}

	@Test
	@Config(qualifiers = "w360dp-h120dp")
	public void keysScrollSpecializedArticle() throws Exception {
		useDictionary("medical");
		ArticleActivity anatomy = show(open(1));
		// In the medical dictionary DPAD down scrolls instead of selecting a word, so nothing is
		// selected.
		key(anatomy, KeyEvent.KEYCODE_DPAD_DOWN);
		screenshot(anatomy, "anatomy_scrolled");
		assertTrue(view(anatomy).getScrollY() > 0);
		assertNull(view(anatomy).getSelectedText());
		// no word search in a specialized dictionary
		assertEquals("Copy;Copy all;", menu(anatomy, "structure", "Copy"));
	}

	@Test
	@Config(qualifiers = "w800dp-h600dp-large")
	public void twoPanesShowArticlesInPlace() throws Exception {
		ListActivity list = startLauncher();
		assertTrue(list.isReusableArticleActivity());
		((ListView) list.findViewById(R.id.list)).performItemClick(null, 1, 1);
		waitFor(() -> view(list).getText().startsWith("apple"));
		tap(list, "mela", 150);
		waitFor(() -> view(list).getText().startsWith("mela"));
		screenshot(list, "two_panes");
		// Back goes to the previous article in the same pane and starts no activity.
		key(list, KeyEvent.KEYCODE_BACK);
		waitFor(() -> view(list).getText().startsWith("apple"));
		assertNull(shadowOf(list).getNextStartedActivity());
		// with the trial over, the screen showing articles in place says so first
		list.getSharedPreferences("license", 0).edit().putLong("trial_start", 1).commit();
		// A fresh ListActivity reads the expired trial and shows the no-trial message; the
		// negative button has to close it.
		ListActivity expired = Robolectric.buildActivity(ListActivity.class).setup().get();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(list.getString(R.string.about_no_trial), shadowOf(d).getMessage());
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor(expired::isFinishing);
	}
}
