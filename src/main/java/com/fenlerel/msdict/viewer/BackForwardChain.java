/*
 * Keeps a browser-style chain of URLs with a cursor _pos, where each entry also holds a scroll
 * offset. add appends after the cursor and drops anything past it. goBack and goForward only move
 * the cursor. url, offset and setOffset read the entry at the cursor, so they need a non-empty
 * chain, since _pos starts at -1 and clear resets it to -1.
 */
package com.fenlerel.msdict.viewer;

import java.util.ArrayList;

class BackForwardChain
{
	ArrayList<Entry> _array = new ArrayList<Entry>();
	int _pos = -1;
	
	class Entry
	{
		String url;
		int offset = 0;	
	}
	
	public void add(String url)
	{
		// the same url as the current entry is not added again
		if (_array.size() > 0 
			&& (url != null? url.equals(url()) : url() == null))
			return;
			
		// Example: with three entries and _pos 0, the cursor becomes 1 and the loop removes
		// entries 1 and 2, so forward history is lost and the new entry lands at index 1.
		++_pos;
		
		while (_array.size() > _pos)
		{
			_array.remove(_pos);
		}
			
		Entry entry = new Entry();
		entry.url = url;
		_array.add(entry);		
	}
	
	public boolean canGoBack()
	{
		return _pos > 0;
	}
	
	public boolean canGoForward()
	{
		return _pos + 1 < _array.size();
	}

	public void clear()
	{
		_array.clear();
		_pos = -1;
	}

	public void clearForward()
	{
		final int forwardPos = _pos+1;
		while (_array.size() > forwardPos)
		{
			_array.remove(forwardPos);
		}
	}

	public void goBack()
	{
		if (!canGoBack())
			throw new RuntimeException("OPSS");
			
		--_pos;
	}
	
	public void goForward()
	{
		if (!canGoForward())
			throw new RuntimeException("OPSS");

		++_pos;
	}
	
	public int offset()
	{
		return _array.get(_pos).offset;
	}
	
	public void setOffset(int off)
	{
		_array.get(_pos).offset = off;
	}
	
	public int size()
	{
		return _array.size();
	}

	public String url()
	{
		return _array.get(_pos).url;
	}
};
