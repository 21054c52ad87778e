package com.fenlerel.msdict.viewer.history;

import java.util.ArrayList;

/**
 * Bounded list of entries, most recent first. An entry equal (by eq) to one already held replaces
 * it at the top; past the bound the oldest entry is dropped.
 */
public class History {
	private final int _maxSize;
	private final ArrayList<Object> _entries = new ArrayList<Object>();

	public History(int maxSize) {
		_maxSize = maxSize;
	}

	public void add(Object entry) {
		for (int i = 0; i < _entries.size(); i++)
			if (eq(entry, _entries.get(i))) {
				_entries.remove(i);
				break;
			}
		_entries.add(0, entry);
		if (_entries.size() > _maxSize)
			_entries.remove(_maxSize);
	}

	public Object entryAt(int index) {
		return _entries.get(index);
	}

	/**
	 * Moves the entry to the top and returns it.
	 */
	public Object open(int index) {
		Object entry = _entries.remove(index);
		_entries.add(0, entry);
		return entry;
	}

	public int size() {
		return _entries.size();
	}

	public void delete(int index) {
		_entries.remove(index);
	}

	public void deleteAll() {
		_entries.clear();
	}

	protected boolean eq(Object o1, Object o2) {
		return o1.equals(o2);
	}
}
