/*
 * A preference screen that shows the chosen text size as its summary and offers two confirmation
 * dialogs. One empties the dictionary's cache folder and the other deletes the saved history.
 * Either confirmed wipe sets _clean. When the screen then finishes, onPause restarts ListActivity
 * with clear-top so the list picks up the emptied state.
 */
package com.fenlerel.msdict.viewer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.fenlerel.msdict.dictionary.v2.dbimpl.FileSystemCache;
import com.fenlerel.msdict.viewer.history.AndroidHistory;
import com.fenlerel.msdict.viewer.views.ArticleView;

public class SettingsActivity extends PreferenceActivity
	implements Preference.OnPreferenceChangeListener
{
	static final int	CLEAR_CACHE_DIALOG = 1;
	static final int	CLEAR_HISTORY_DIALOG = 2;

	/**
	 * Set by a confirmed wipe and read by onPause to decide whether ListActivity must be
	 * restarted.
	 */
	boolean				_clean = false;

	protected void clearCache()
	{
		/* make sure we don't use the dict while cleaning the cache */
		MSDictApp.getEngine().closeDictionary();
		String cacheFolder = MSDictApp.getEngine().getCacheFolder();
		// With no cache folder nothing is cleared and _clean is left unchanged, but the dictionary
		// has already been closed.
		if (cacheFolder != null)
		{
			FileSystemCache.clear(cacheFolder);
			_clean = true;
		}
	}
	
	public void onClick(DialogInterface dialog, int which)
	{
		if (which == DialogInterface.BUTTON_POSITIVE)
		{
			clearCache();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.settings);

		Preference pref = findPreference(MSDictApp.PREFKEY_TEXT_SIZE);
		pref.setOnPreferenceChangeListener(this);
		// Calling the listener once with the stored value, or the normal size if none is stored,
		// fills in the summary before any change.
		onPreferenceChange(pref,
				getPreferenceManager().getSharedPreferences().getString(MSDictApp.PREFKEY_TEXT_SIZE,
						ArticleView.TEXT_SIZE_NORMAL));
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch(id)
		{
		case CLEAR_CACHE_DIALOG:
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.clear_cache_dialog_title);
			builder.setMessage(R.string.clear_cache_dialog_description);
			builder.setCancelable(true);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					if (which == DialogInterface.BUTTON_POSITIVE)
					{
						clearCache();
					}
				}
			});
			builder.setNeutralButton(android.R.string.cancel, null);
			dialog = builder.create();
		}
		break;

		case CLEAR_HISTORY_DIALOG:
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.clear_history_dialog_title);
			builder.setMessage(R.string.clear_history_dialog_description);
			builder.setCancelable(true);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					AndroidHistory history = MSDictApp.readHistory();
				
					if (which == DialogInterface.BUTTON_POSITIVE)
					{
						// The emptied history is saved first, then the controller's history is
						// cleared as well.
						history.deleteAll();
						MSDictApp.writeHistory(history);
						ArticleController.clearHistory();
						_clean = true;
					}
				}
			});
			builder.setNeutralButton(android.R.string.cancel, null);
			dialog = builder.create();
		}
		break;

		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	protected void onPause()
	{
		// Runs only when leaving for good, not on a temporary pause, and only after a wipe.
		if (isFinishing() && _clean)
		{
			Intent i = new Intent(this, ListActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra("called_from_outer_space", false);
			startActivity(i);
		}
		super.onPause();
	}

	public boolean onPreferenceChange(Preference preference,
        Object newValue)
	{
		// This cast holds because the text-size preference is the only one given this listener.
		ListPreference listPref = (ListPreference)preference;
		listPref.setValue((String) newValue);
		// getEntry returns the label for the value just set, so the summary shows the readable
		// choice.
		listPref.setSummary(listPref.getEntry());
		return true;
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
		Preference preference)
	{
		boolean consumed;
		// The two wipe entries are matched by key and open their confirmation dialog instead of
		// the default click handling.
		if (preference.getKey().equals("clear_cache"))
		{
			showDialog(CLEAR_CACHE_DIALOG);
			consumed = true;
		}
		else if (preference.getKey().equals("clear_history"))
		{
			showDialog(CLEAR_HISTORY_DIALOG);
			consumed = true;
		}
		else
			consumed = super.onPreferenceTreeClick(preferenceScreen, preference);

		return consumed;
	}
}
