/*
 * Tests the featured-word home screen widget and the license check. The Widgets shadow makes an
 * update pushed for the provider reach the widget that addWidget created, and records each text it
 * showed. update runs the service the widget started, waits until the service stops itself, and
 * returns the widget's text with its spans. tapWord clicks the word and returns the intent it
 * started. The license test seeds the license preferences before the launcher starts.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.ArrayList;
import java.util.List;

@Config(shadows = WidgetLicenseTest.Widgets.class)
public class WidgetLicenseTest extends AppHarness {
	/** Pushes a provider's views to its widgets, as Android does; records each text shown. */
	@Implements(AppWidgetManager.class)
	public static class Widgets extends ShadowAppWidgetManager {
		/**
		 * The list is static, so its texts outlive any one shadow; addWidget clears it for each
		 * test.
		 */
		static List<String> texts = new ArrayList<>();

		@Implementation
		protected void updateAppWidget(ComponentName c, RemoteViews v) {
			// Applies the views to every widget of the provider and reads the text back from the
			// first, so the provider must have at least one widget.
			int[] ids = getAppWidgetIds(c);
			updateAppWidget(ids, v);
			texts.add(((TextView) getViewFor(ids[0]).findViewById(R.id.featured_word)).getText().toString());
		}
	}

	Application app = RuntimeEnvironment.getApplication();
	View widget;

	/** Runs the update the widget or its button started; returns the text shown. */
	Spanned update() {
		// The next started service must be the update service. startCommand then runs it with
		// start id 1.
		Intent i = shadowOf(app).getNextStartedService();
		assertEquals(FeaturedWordsWidget.UpdateService.class.getName(), i.getComponent().getClassName());
		FeaturedWordsWidget.UpdateService s = Robolectric.buildService(FeaturedWordsWidget.UpdateService.class, i)
				.create().startCommand(0, 1).get();
		waitFor(() -> shadowOf(s).isStoppedBySelf());
		return (Spanned) ((TextView) widget.findViewById(R.id.featured_word)).getText();
	}

	void addWidget() {
		ShadowAppWidgetManager m = shadowOf(AppWidgetManager.getInstance(app));
		widget = m.getViewFor(m.createWidget(FeaturedWordsWidget.class, R.layout.featured_words_widget));
		Widgets.texts.clear();
	}

	Intent tapWord() {
		widget.findViewById(R.id.featured_word).performClick();
		return shadowOf(app).getNextStartedActivity();
	}

	/**
	 * Returns the text a span covers; for example, a subscript over 2 gives "2".
	 */
	String covered(Spanned t, Object span) {
		return t.subSequence(t.getSpanStart(span), t.getSpanEnd(span)).toString();
	}

	@Test
	public void updateShowsPreviewWithSpansAndLink() throws Exception {
		ListActivity list = startLauncher();
		addWidget();
		int sub = 0, sup = 0;
		Intent open = null;
		// Updates up to 100 times, stopping once both a subscript and a superscript have been
		// seen.
		for (int n = 0; n < 100 && sub * sup == 0; n++) {
			Spanned t = update();
			// the displaced list was told to resubmit, and reopened its dictionary
			waitFor(() -> !list.isWaitingResult() && "enit".equals(MSDictApp.getEngine().getDictionaryId()));
			StyleSpan head = t.getSpans(0, t.length(), StyleSpan.class)[0];
			assertEquals(Typeface.BOLD, head.getStyle());
			assertEquals(0, t.getSpanStart(head));
			assertTrue(t.toString(), t.toString().trim().contains("\n"));
			// An expected span adds 1 and any other span adds 100, so the final check fails if any
			// single span covered unexpected text.
			for (Object o : t.getSpans(0, t.length(), SubscriptSpan.class))
				sub += covered(t, o).equals("2") ? 1 : 100;
			for (Object o : t.getSpans(0, t.length(), SuperscriptSpan.class))
				sup += covered(t, o).matches("-?\\d\\+?") ? 1 : 100;
			open = tapWord();
			assertEquals(ListActivity.class.getName(), open.getComponent().getClassName());
			// Tapping the word opens the list with the shown word's article link in one of the
			// three dictionaries.
			assertTrue(open.getDataString(), open.getDataString().matches("(enit|iten|medical)\\?i=\\d+&a=0&o=1"));
			// The update button starts the next service run, which the following round takes.
			widget.findViewById(R.id.button_update).performClick();
		}
		assertTrue(sub < 100 && sup < 100 && sub * sup > 0);
		// The loading message was shown at least once before a word.
		assertTrue(Widgets.texts.contains(app.getString(R.string.msg_loading)));
		ListActivity shown = Robolectric.buildActivity(ListActivity.class, open).setup().get();
		waitFor(() -> !shown.isWaitingResult());
		// Opening the tapped intent ends on an article with the same uri.
		assertEquals(open.getData(), next(shown, ArticleActivity.class).getIntent().getData());
	}

	@Test
	public void serverDownShowsWidgetError() {
		server.stop();
		addWidget();
		// With no server, the widget shows its error message and the tap opens the list with no
		// uri.
		assertEquals(app.getString(R.string.msg_widget_error), update().toString());
		assertNull(tapWord().getData());
	}

	@Test
	public void expiredTrialOffersBuyAndWidgetDropsLink() throws Exception {
		// The license preference is written before the launcher starts, so the first article open
		// shows the no-trial dialog.
		app.getSharedPreferences("license", 0).edit().putLong("trial_start", 1).commit();
		ListActivity list = startLauncher();
		ListView words = (ListView) list.findViewById(R.id.list);
		words.performItemClick(null, 1, 1);
		ArticleActivity article = next(list, ArticleActivity.class).setup().get();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.about_no_trial), shadowOf(d).getMessage());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The positive button starts an activity whose link is checked below and finishes the
		// article.
		waitFor(article::isFinishing);
		assertTrue(shadowOf(article).getNextStartedActivity().getDataString()
				.contains("?PID=101&Version=7&SiteID=1&Platform=Android&IMEI="));
		addWidget();
		update();
		assertNull(tapWord().getData());
	}
}
