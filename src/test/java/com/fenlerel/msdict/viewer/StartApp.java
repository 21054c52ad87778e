/*
 * Starts the launcher and prints its title, every word of the list, and the path of a saved
 * screenshot, so the word list can be checked by eye.
 */
package com.fenlerel.msdict.viewer;

import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: the launcher's word list, printed and drawn.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp extends AppHarness {
	@Test
	public void start() throws Exception {
		ListActivity activity = startLauncher();
		ListView list = (ListView) activity.findViewById(R.id.list);
		ListAdapter adapter = list.getAdapter();
		System.out.println(activity.getTitle());
		for (int i = 0; i < adapter.getCount(); i++)
			System.out.println(((TextView) adapter.getView(i, null, list)).getText());
		System.out.println("Screenshot: " + screenshot(activity, "list").getAbsolutePath());
	}
}
