/*
 * Covers three app-level behaviours. For the ENUMERATE_DICTS ordered broadcast, the app adds its
 * dictionary ids, names and package to lists already present in the result extras. The about
 * dialog follows whichever dictionary is current. Each TDictException code from 1 to 8 reaches the
 * user as its own toast text.
 */
package com.fenlerel.msdict.viewer;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.fenlerel.asnView.MSVDocumentNode;
import com.fenlerel.msdict.viewer.engine.MSDictEngine;
import com.fenlerel.msdict.viewer.views.ArticleView;
import com.fenlerel.tdict.base.TDictException;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EnumerationAboutErrorTest extends AppHarness {
	/**
	 * Prefix of the three result-extra keys: IDS, NAMES and PACKAGES.
	 */
	static final String X = "com.fenlerel.msdict.intent.extra.DICT_";
	Application app = RuntimeEnvironment.getApplication();

	/** Sends the ordered broadcast with one earlier receiver's entry; returns ids, names, packages. */
	List<List<String>> enumerate() {
		// The starting extras already hold "other" in each list, as if an earlier receiver had
		// added them, so the app has to append to the lists and not replace them.
		Bundle start = new Bundle();
		for (String k : new String[] { "IDS", "NAMES", "PACKAGES" })
			start.putStringArrayList(X + k, new ArrayList<>(asList("other")));
		List<List<String>> out = new ArrayList<>();
		// The final receiver runs after every other receiver and reads the three lists, in key
		// order, from the accumulated result extras.
		app.sendOrderedBroadcast(new Intent("com.fenlerel.msdict.intent.action.ENUMERATE_DICTS"), null,
				new BroadcastReceiver() {
					public void onReceive(Context c, Intent i) {
						for (String k : new String[] { "IDS", "NAMES", "PACKAGES" })
							out.add(getResultExtras(false).getStringArrayList(X + k));
					}
				}, null, 0, null, start);
		// Delivery is asynchronous, so the test waits until the final receiver has run.
		waitFor(() -> !out.isEmpty());
		return out;
	}

	@Test
	public void enumerationAppendsDictionaries() throws Exception {
		String p = app.getPackageName(), l = app.getString(R.string.app_name);
		// Each name is the app label followed by the dictionary name in parentheses, and each
		// package is the app's own package.
		assertEquals(asList(asList("other", "enit", "iten", "medical"),
				asList("other", l + " (English-Italian Dictionary)", l + " (Italian-English Dictionary)", l + " (Medical Glossary)"),
				asList("other", p, p, p)), enumerate());
		MSDictEngine engine = MSDictApp.getEngine();
		// Through reflection the engine is left with only dictionary 2 (medical); with one
		// dictionary the name is the app label alone.
		Field f = MSDictEngine.class.getDeclaredField("_dictionaries");
		f.setAccessible(true);
		f.set(engine, new DictDescriptor[] { engine.getDictionaries()[2] });
		assertEquals(asList(asList("other", "medical"), asList("other", l), asList("other", p)), enumerate());
	}

	static ArticleView about() {
		return (ArticleView) ShadowDialog.getLatestDialog().findViewById(R.id.about_dict);
	}

	@Test
	public void aboutDialogStartsWithLogo() throws Exception {
		ListActivity list = startLauncher();
		shadowOf(list).clickMenuItem(R.id.about_this_dictionary);
		// The attribute at offset 0 is the src of the first node, the logo.
		assertEquals("Collins", about().getDocView().GetAttribute(0, MSVDocumentNode.ATTR_SRC));
		assertTrue(about().getText().contains("English-Italian Dictionary"));
		// shown again after a change of dictionary, it tells of the new one
		ShadowDialog.getLatestDialog().dismiss();
		// Switching direction moves to the Italian-English dictionary; isWaitingResult stays true
		// until the engine has finished.
		shadowOf(list).clickMenuItem(R.id.switch_direction);
		waitFor(() -> !list.isWaitingResult());
		shadowOf(list).clickMenuItem(R.id.about_this_dictionary);
		assertTrue(about().getText().contains("Italian-English Dictionary"));
		// processURL with a bare dictionary id changes to that dictionary.
		list.processURL("medical");
		waitFor(() -> !list.isWaitingResult());
		shadowOf(list).clickMenuItem(R.id.about_this_dictionary);
		assertEquals("Example Medical Press", about().getDocView().GetAttribute(0, MSVDocumentNode.ATTR_SRC));
		assertTrue(about().getText().contains("Medical Glossary"));
	}

	@Test
	public void errorsReachTheUserAsMessages() throws Exception {
		Set<String> texts = new HashSet<>();
		// Every code from 1 to 8 has to give a different toast text, so the set ends up with eight
		// entries, one of them the server error message.
		for (int i = 1; i <= 8; i++) {
			MSDictApp.handleError(new TDictException(i));
			texts.add(ShadowToast.getTextOfLatestToast());
		}
		assertEquals(8, texts.size());
		assertTrue(texts.contains(app.getString(R.string.msg_servererror)));
	}
}
