package com.fenlerel.msdict.viewer;

import android.os.Handler;

import com.fenlerel.msdict.dictionary.v2.FilterUtils;
import com.fenlerel.msdict.viewer.listActivity.localisation.SpecialSymbols;

import java.util.Vector;

/**
 * Advanced Filtering class.
 * It supports 3 filtering modes:
 * 	 - FUZZY 
 * 	 - KEYWORD
 *   - WILDCARD 
 */
class MSDictFilter {
	/**
	 * Observer interface
	 */
	public interface Observer {	
		/**
		 * onUpdate fires whenever the match list changes. onFilteringFinnished fires when a scan
		 * ends, is stopped or is cancelled.
		 */
		void onFilteringFinnished();
		void onUpdate();
	}
	
	public interface DataProvider {
		int getItemsCount();
		String getItemText(int itemNumber);		
	}
	
	//Filter modes
	static final int FUZZY = 1;
	static final int KEYWORD = 2;
	static final int WILDCARD = 3;
	
	Observer _observer;
	Handler _handler; 
	int _mode;
	
	DataProvider _dataProvider;	
	
	//Stores the matching item indexes.
	Vector<Integer> _vector = new Vector<Integer>();
	//Runnable job. Checkes items 100 by 100 and restarts itself after 
	//a delay of 10 miliseconds
	FilterRunnable _runnable;
	
	public MSDictFilter(DataProvider dataProvider, Observer observer, int mode) {
		_handler = new Handler();
		_dataProvider = dataProvider;
		_observer = observer;
		_mode = mode;
	}
	
	public int getMode() {
		return _mode;
	}

	
	public void cancel() {
		if (_runnable != null) {
			_handler.removeCallbacks(_runnable);
			_vector.removeAllElements();
			_runnable = null;
			_observer.onUpdate();
			_observer.onFilteringFinnished();
		}
	}
	
	/**
	 * While a runnable exists, even a finished one, position indexes the match list and must be
	 * below getCount().
	 */
	public int convertPosition(int position) {
		if (_runnable != null){
			//A filter is in progress
			return _vector.get(position);
		}
		else {
			//No filter enabled				
			return position;
		}
	}
	
	/**
	 * Invokes the FilterRunnable deferred filtering method.
	 * 
	 * @param text
	 *            String  Filter to be applied
	 */
	public void filter(String text) {
		String filter = text.trim();
		if (_runnable != null) {
			_handler.removeCallbacks(_runnable);
			_runnable = null;
		}
		// An empty filter, or a lone "*" in WILDCARD mode, matches everything, so no scan starts
		// and getCount() stays -1.
		if (filter.length() != 0 && !(_mode == WILDCARD && filter.equals("*"))) {
			_vector.removeAllElements();
			_observer.onUpdate();
			_runnable = new FilterRunnable(filter);
			// The 500 ms delay debounces typing, because each call first removes any pending
			// runnable.
			_handler.postDelayed(_runnable, 500);
		}
		else {
			_observer.onUpdate();
			_observer.onFilteringFinnished();
		}
	}

	public boolean isFiltering() {
		return _runnable != null ? !_runnable.isFinnished() : false;
	}
	
	public void pause() {
		if (_runnable != null) {
			_handler.removeCallbacks(_runnable);
		}
	}
		
	public boolean resume() {
		if (_runnable != null && !_runnable.isFinnished()) {
			// Removing first prevents the runnable from being queued twice.
			_handler.removeCallbacks(_runnable);
			_handler.post(_runnable);
			return true;
		}
		else 
			return false;
	}	
	
	/**
	 * Returns the filtered items count. -1 if no filter is enabled.
	 * 
	 * @return int Filtered items count
	 */
	public int getCount() {
		// -1 means no filter; 0 means a filter with no matches.
		return _runnable != null ? _vector.size() : -1;
	}

	
	public void setMode(int mode) {
		if (_mode != mode){
			_mode = mode;
			// A mode change drops results without notifying the observer.
			_vector.clear();
			if (_runnable != null) 
				_handler.removeCallbacks(_runnable);
			_runnable = null;
		}
	}

	
	public void stop(){
		_handler.removeCallbacks(_runnable);
		_runnable.stop();
		_observer.onFilteringFinnished();
	}
	
	class FilterRunnable implements Runnable {
		int _position = 0;
		String _filter;
		
		/**
		 * Creates a Runnable object that checks each item against the
		 * filter.
		 * 
		 * @param filter
		 *            String Filter to test for
		 */
		public FilterRunnable(String filter) {
			_filter = filter;
		}
		
		boolean isFinnished() {
			return _position >= _dataProvider.getItemsCount();
		}
	
		/**
		 * Processes a batch of up to 100 items. Stops at the first match and
		 * notifies the observer; notifies that we're finished once the last
		 * item has been checked.
		 */
		public void run() {
			if (!isFinnished()) {
				String filter = _filter;
				// Checks at most 100 items per pass, then reposts after 10 ms to keep the handler
				// thread responsive.
				for (int batchEnd = _position + 100; _position < batchEnd; ) { 
					String text = _dataProvider.getItemText(_position);
					text = SpecialSymbols.removeFormatting(text);
					// A null item text ends this pass without reposting, leaving the scan
					// unfinished.
					if (text == null) {
						return;
					}
					boolean filterMatched = false;
					switch (_mode) {
					case FUZZY:
						filterMatched = FilterUtils.correspondToFuzzyFilter(text,filter);
						break;							
					case WILDCARD:
						filterMatched = FilterUtils.correspondToWildCardFilter(text, filter);
						break;
					case KEYWORD:
						filterMatched = FilterUtils.correspondToWordFilter(text, filter);
						break;
					default:					
						throw new RuntimeException("Invalid fiter Mode");
					}
					// After a match the runnable is not reposted. Scanning continues only when
					// resume() posts it again.
					if (filterMatched) {
						_vector.add(_position);
						_position++;
						_observer.onUpdate();
						if (isFinnished())
							_observer.onFilteringFinnished();
						return;
					}
					_position++;
					if (isFinnished()) {
						_observer.onFilteringFinnished();
						return;
					}
				}
				_handler.postDelayed(this, 10);
			}
		}
	
		void stop() {
			// Marks the scan finished by jumping to the end. Matches found so far are kept.
			_position = _dataProvider.getItemsCount();
		}
}
}
