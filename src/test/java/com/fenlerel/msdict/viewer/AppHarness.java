/*
 * Base class for the viewer tests. Before each test it starts a DictionaryServer on port 8765 from
 * stubs/dictionaries and clears ArticleController's history, and after each test it stops the
 * server. Subclasses drive the app with the helpers: waitFor idles the main looper until an
 * asynchronous result shows, startLauncher opens the launcher activity and waits for its list,
 * next builds whatever activity a screen started, and screenshot saves a PNG of a window.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.fenlerel.stubs.DictionaryServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

/**
 * Runs the app under Robolectric against the dictionary server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
	/**
	 * This stays null if start threw, which is why stopServer checks for null first.
	 */
	protected DictionaryServer server;

	@Before
	public void startServer() throws Exception {
		server = DictionaryServer.start(8765, new File("stubs/dictionaries"));
		// History is cleared through a static method, so it outlives any single activity and has
		// to be reset so one test's navigation cannot affect the next.
		ArticleController.clearHistory();
	}

	@After
	public void stopServer() {
		if (server != null)
			server.stop();
	}

	/**
	 * Idles the main looper until the condition holds (engine work runs on another thread).
	 */
	protected static void waitFor(BooleanSupplier condition) {
		// The deadline is 10 seconds. Each pass runs the main looper's pending tasks so results
		// posted from the engine thread get handled, then checks the condition, then sleeps 10 ms
		// so the other thread can move on.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("timed out");
	}

	/**
	 * The launcher activity, resolved from the manifest and created as Android does.
	 */
	protected static ListActivity startLauncher() throws Exception {
		// The launch intent comes from the manifest, so the test starts from the app's real entry
		// point; the cast assumes that entry point is ListActivity.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		ListActivity list = (ListActivity) Robolectric
				.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
				.setup().visible().get();
		ListView view = (ListView) list.findViewById(R.id.list);
		// The list rows arrive asynchronously, so the caller gets the activity only once at least
		// one row exists.
		waitFor(() -> view.getCount() > 0);
		return list;
	}

	/**
	 * Draws the activity's window into target/screenshots/NAME.png.
	 */
	protected static File screenshot(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's size, so the activity has to be laid out already (made
		// visible); a width or height of zero would make createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screenshots/" + name + ".png");
		// Creates target/screenshots when it does not exist yet.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/**
	 * Creates the activity the given one started last, with its intent.
	 */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
		// getNextStartedActivity removes the intent from Robolectric's queue, so each started
		// activity can be claimed once; a missing intent or one for another class fails the test.
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !intent.getComponent().getClassName().equals(type.getName()))
			fail("did not start " + type.getSimpleName() + ": " + intent);
		// The controller comes back not yet created, so the caller has to call setup and, if
		// needed, visible.
		return Robolectric.buildActivity(type, intent);
	}
}
