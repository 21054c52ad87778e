package com.fenlerel.asnView;

import java.util.HashMap;

/**
 * A node of an article document. Containers carry styles and children; text, break and image
 * nodes are leaves.
 */
public class MSVDocumentNode {
	public static final int DOCUMENT = 0;
	public static final int TEXT = 1;
	public static final int PARAGRAPH = 2;
	public static final int BREAK = 3;
	public static final int IMAGE = 4;
	public static final int SPAN = 5;
	public static final int ANCHOR = 6;
	public static final int LINK = 7;
	public static final int LIST = 8;
	public static final int LIST_ENTRY = 9;
	/** Ends a block's last line: one character, laid out as nothing. */
	public static final int BLOCK_END = 10;

	public static final int ATTR_HREF = 1;
	public static final int ATTR_SRC = 2;
	public static final int ATTR_LANG = 3;
	public static final int ATTR_NAME = 4;

	private final int _type;
	private MSVDocumentNode _parent, _firstChild, _lastChild, _next, _prev;
	private char[] _text;
	private MSVStyle _style;
	private HashMap<Integer, String> _attributes;

	private MSVDocumentNode(int type) {
		_type = type;
	}

	public static MSVDocumentNode Create(int type) {
		return new MSVDocumentNode(type);
	}

	public MSVDocumentNode AppendChild(int type) {
		MSVDocumentNode n = new MSVDocumentNode(type);
		n._parent = this;
		n._prev = _lastChild;
		if (_lastChild != null)
			_lastChild._next = n;
		else
			_firstChild = n;
		_lastChild = n;
		return n;
	}

	public int Type() {
		return _type;
	}

	public MSVDocumentNode Parent() {
		return _parent;
	}

	public MSVDocumentNode FirstChild() {
		return _firstChild;
	}

	public MSVDocumentNode LastChild() {
		return _lastChild;
	}

	public MSVDocumentNode NextSibling() {
		return _next;
	}

	public MSVDocumentNode PrevSibling() {
		return _prev;
	}

	/**
	 * The next node in document order: first child, else next sibling, else the nearest
	 * ancestor's next sibling.
	 */
	public MSVDocumentNode NextInFlow() {
		if (_firstChild != null)
			return _firstChild;
		for (MSVDocumentNode n = this; n != null; n = n._parent)
			if (n._next != null)
				return n._next;
		return null;
	}

	public char[] Text() {
		return _text != null ? _text : new char[0];
	}

	public void SetText(String text) {
		_text = text.toCharArray();
	}

	public String Attribute(int id) {
		return _attributes != null ? _attributes.get(id) : null;
	}

	public void SetAttribute(int id, String value) {
		if (_attributes == null)
			_attributes = new HashMap<Integer, String>();
		_attributes.put(id, value);
	}

	public MSVStyle GetStyle() {
		return _style;
	}

	public void SetStyle(MSVStyle style) {
		_style = style;
	}

	/**
	 * The node's own characters: its text, 1 for a break, an image or a block end, 0 for a
	 * container.
	 */
	public int ContentLength() {
		switch (_type) {
		case TEXT:
			return _text != null ? _text.length : 0;
		case BREAK:
		case IMAGE:
		case BLOCK_END:
			return 1;
		default:
			return 0;
		}
	}

	/**
	 * Fills the fields of mask from the nearest styled node, this one first, then its ancestors.
	 */
	public void GetMergedStyle(MSVStyle merged, int mask) {
		for (MSVDocumentNode n = this; n != null; n = n._parent)
			if (n._style != null)
				merged.Merge(n._style, mask);
	}
}
