/*
 * Shows the engine's dictionary names in a plain list, in the same order as _dictionaries, so a
 * tapped position picks the matching descriptor.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Lists the dictionaries and returns the chosen one's id as the result's data.
 */
public class ChangeDictionaryActivity extends Activity implements AdapterView.OnItemClickListener {
	private DictDescriptor[] _dictionaries;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.select_dictionary);
		// Read once at creation; list positions index into this array, so its order must match the
		// adapter's names.
		_dictionaries = MSDictApp.getEngine().getDictionaries();
		String[] names = new String[_dictionaries.length];
		for (int i = 0; i < names.length; i++)
			names[i] = _dictionaries[i].getName();
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener(this);
		setContentView(list);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The chosen id becomes the result Intent's data URI with RESULT_OK, and the screen closes
		// at once.
		setResult(RESULT_OK, new Intent().setData(Uri.parse(_dictionaries[position].getId())));
		finish();
	}
}
