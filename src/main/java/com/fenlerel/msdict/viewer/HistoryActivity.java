/*
 * Lists the saved history and lets the user open an entry, remove one or clear them all, writing
 * each change back through MSDictApp.writeHistory. The history is reread and a new adapter is set
 * on every onResume, so the list matches the store each time the activity comes to the front.
 * Opening an entry doesn't start ArticleActivity here. It sets an ACTION_VIEW intent for it as the
 * activity result and finishes, so the caller acts on it.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlerel.msdict.viewer.history.AndroidHistory;
import com.fenlerel.msdict.viewer.listActivity.localisation.SpecialSymbols;

/**
 * The activity lists the history loaded in onResume through its HistoryAdapter.
 */
public class HistoryActivity extends Activity implements AdapterView.OnItemClickListener
{
	/**
	 * Assigned in onResume. The adapter and the menu callbacks read it, so they rely on onResume
	 * having run.
	 */
	private AndroidHistory androidHistory;
	private Typeface _typefaceMSSYMB;
	/**
	 * Context-menu item ids, 1 and 2, told apart in onContextItemSelected.
	 */
	final static int ID_OPEN_ITEM = 1;
	final static int ID_REMOVE_ITEM = ID_OPEN_ITEM + 1;

	private ListView list;

	/**
	 * The activity can't be the adapter itself: on SDK 35 ContextWrapper and Adapter declare
	 * getAutofillOptions() with clashing return types.
	 */
	private class HistoryAdapter implements ListAdapter
	{
	@Override
    public boolean areAllItemsEnabled() 
	{
		return true;
	}


	@Override
    public boolean isEnabled(int position) 
	{
		return true;
	}


    @Override
	public int getCount() 
	{
		// Read live on each call, so deletions show as soon as the list redraws.
		return androidHistory.size();
	}

    @Override
	public Object getItem(int position) 
	{
		return null;
	}

    @Override
	public long getItemId(int position) 
	{
		// The id is the position, so after a removal the same id names a different entry.
		return position;
	}

    @Override
	public boolean hasStableIds() 
	{
		return true;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		// A recycled row is reused as it is. A new one is inflated from simple_list_item_1, whose
		// root is the TextView cast here.
		TextView textView = (TextView) ((convertView == null) ? View.inflate(HistoryActivity.this, android.R.layout.simple_list_item_1, null) : convertView);

		// The display text may hold special symbols, drawn with the font loaded in onResume.
		Spannable spannable = SpecialSymbols.makeSpannable(androidHistory.displayTextAt(position), _typefaceMSSYMB);
		textView.setText(spannable);
		return textView;
	}


    @Override
	public int getItemViewType(int position) 
	{
		return 0;
	}


	@Override
	public int getViewTypeCount() 
	{
		return 1;
	}


	@Override
	public boolean isEmpty() 
	{
		return getCount() == 0;
	}


	/**
	 * Observers are not kept, so the list is never told about changes. The activity redraws the
	 * ListView itself after edits.
	 */
	@Override
	public void registerDataSetObserver(DataSetObserver observer) 
	{
	}


	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) 
	{
	}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.history);
		
		list = (ListView) findViewById(android.R.id.list);
		// Fails fast if the layout lacks the standard list id, which every later call uses.
		if (list == null)
			throw new AssertionError();
		list.setOnItemClickListener(this);
		registerForContextMenu(list);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		super.onCreateOptionsMenu(menu);
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.history_menu, menu);

        return true;
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		
		androidHistory = MSDictApp.readHistory();
		_typefaceMSSYMB = Typeface.createFromAsset(getAssets(), "fonts/" + "MSANDRSYM" + ".ttf");
		
		list.setAdapter(new HistoryAdapter());
		
		View empty_view = findViewById(android.R.id.empty);
		// INVISIBLE rather than GONE keeps the empty view's space when the list has entries.
		empty_view.setVisibility(androidHistory.size() == 0 ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) 
		{
			case R.id.clear_history:
				// Clearing is persisted at once, then the list is relaid out and the empty view
				// shown.
				androidHistory.deleteAll();
				MSDictApp.writeHistory(androidHistory);
				list.requestLayout();
				View empty_view = findViewById(android.R.id.empty);
				empty_view.setVisibility(View.VISIBLE);
	    		return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		openHistoryItem(position);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	{
		AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;

        menu.setHeaderTitle(SpecialSymbols.makeSpannable(androidHistory.displayTextAt(adapterMenuInfo.position), _typefaceMSSYMB));
        menu.add(0, ID_OPEN_ITEM, 0, R.string.menu_open_article);
        menu.add(0, ID_REMOVE_ITEM, 0, R.string.menu_remove_from_history);
	}


	@Override
	public boolean onContextItemSelected(MenuItem menuItem) 
	{
		AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo)menuItem.getMenuInfo();

		boolean ret = false;
	    switch (menuItem.getItemId()) 
        {
	        case ID_OPEN_ITEM:
	        	openHistoryItem(adapterMenuInfo.position);
	        	ret = true;
	        	break;
	        case ID_REMOVE_ITEM:
	    		// The position comes from the long-pressed row. The removal is saved, rows are
	    		// redrawn, and the empty view appears once the last entry goes.
	    		androidHistory.delete(adapterMenuInfo.position);
	    		MSDictApp.writeHistory(androidHistory);
	    		list.invalidateViews();
	    		if (androidHistory.size() == 0)
	    		{
	    			View emptyView = findViewById(android.R.id.empty);
	    			emptyView.setVisibility(View.VISIBLE);
	    		}
	    		ret = true;
	    		break;
	    	default:
	    		ret = super.onContextItemSelected(menuItem);
	    		break;
        }
	    return ret;
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		// Clear is disabled when there is nothing to clear.
		menu.findItem(R.id.clear_history).setEnabled(androidHistory.size() > 0);
		return super.onPrepareOptionsMenu(menu);
	}
	
	void openHistoryItem(int position)
	{
		// The history is written after open(position), so any change open makes to it is kept.
		Intent intent = new Intent(Intent.ACTION_VIEW, androidHistory.open(position), this.getApplicationContext(), ArticleActivity.class);
		setResult(RESULT_OK, intent);
		MSDictApp.writeHistory(androidHistory);
		finish();
	}
	
}
