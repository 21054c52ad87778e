/*
 * Forwards each incoming intent to ListActivity and then closes. A search intent's query goes
 * through QueryBuilder, and "?" plus its string form becomes the data URI of a view intent. Any
 * other action keeps its own action and data. The launch clears the activities above ListActivity.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.fenlerel.msdict.dictionary.v2.url.QueryBuilder;

public class SearchActivity extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The launch intent takes the same path as intents delivered later, so both are forwarded
		// in the same way.
		onNewIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		final Intent initIntent;
		if (intent.getAction().equals(Intent.ACTION_SEARCH))
		{
			final String query = intent.getStringExtra(SearchManager.QUERY);
			final QueryBuilder builder = new QueryBuilder();
			builder.setText(query);
			builder.setOperation((byte) 0);
			builder.setArticleType((byte) 0);
			initIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("?" + builder.toString()),
					SearchActivity.this,
					ListActivity.class
				);
		}
		else
		{
			/* it is possible that a different process ask us to open a given url */
			initIntent = new Intent(intent.getAction(), intent.getData(),
					SearchActivity.this, ListActivity.class
				);
		}
		
		final Intent startIntent = new Intent(initIntent.getAction(), initIntent.getData(),
				SearchActivity.this, ListActivity.class);
		               
		// Clear anything above ListActivity so it is brought up with this URL.
		startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		startActivity(startIntent);
		
		// Finishing straight after the launch keeps this activity, which sets no content view, off
		// the back stack.
		finish();
	}
}
