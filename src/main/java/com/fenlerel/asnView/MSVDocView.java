/*
 * Lays a document tree out into lines and keeps the result for drawing, hit-testing and selection.
 * layout walks the tree depth first, gives each leaf a range of content offsets, cuts text into
 * word and space runs that commitWord and append place, and endLine closes them into Lines.
 * Queries then read _lines (ascending by offset and y), _leaves (ascending by offset) and _ranges
 * by binary search or scan. Layout is rebuilt only by SetDocument and Invalidate (SetSize calls
 * Invalidate on a width change), so queries reflect the last of these.
 */
package com.fenlerel.asnView;

import java.util.ArrayList;
import java.util.IdentityHashMap;

/**
 * Lays a document tree out in lines of the visible width and draws, hit-tests and selects in it.
 * All coordinates are layout units; offsets count leaf content in flow order.
 */
public class MSVDocView {
	/**
	 * A content range returned by the link and word lookups; szHref is null for a word.
	 */
	public static class TLink {
		public String szHref;
		public int nContentOffset;
		public int nContentLength;
	}

	/**
	 * BULLET is drawn in the LIST_INDENT space left of a list entry's first line; WHITE is the
	 * background and the back colour passed for selection colours.
	 */
	private static final char[] BULLET = { '\u2022' };
	private static final int LIST_INDENT = 16;
	private static final long WHITE = 0xFFFFFF;

	/** A piece of a line: text chars, an image, a break or a bullet (len 0). */
	private static class Run implements Cloneable {
		/**
		 * ofs and len are content offsets; a break has len 1 but no chars, and a bullet has len 0,
		 * so hit-testing and selection skip it.
		 */
		int ofs, len;
		/**
		 * txt is the text node's whole char array, shared by all its runs; txtOfs and n pick this
		 * run's chars.
		 */
		char[] txt;
		int txtOfs, n;
		IMSVImage img;
		/**
		 * x is the left edge within the line and w the measured width; shift moves the baseline,
		 * negative meaning up.
		 */
		int x, w, asc, desc, shift;
		int typeface, size, flags;
		long color;
		boolean underline;

		/**
		 * The clone is shallow, so txt and img stay shared with the prototype.
		 */
		Run copy() {
			try {
				return (Run) clone();
			} catch (CloneNotSupportedException e) {
				// Cannot happen, because Run implements Cloneable.
				throw new RuntimeException(e);
			}
		}
	}

	private static class Line {
		/**
		 * y is the line's top and asc the baseline's distance from it; start is the first placed
		 * run's offset, end the offset after the last; right is where the last word ended, used
		 * for the document width.
		 */
		int y, h, asc, start, end, right;
		/**
		 * Set once a word is placed; spaces arriving before that are dropped.
		 */
		boolean hasContent;
		ArrayList<Run> runs = new ArrayList<Run>();
	}

	private static class Leaf {
		MSVDocumentNode node;
		int start;
		/**
		 * Marks the first leaf after a block boundary; ExtractText puts a newline before it.
		 */
		boolean newBlock;
	}

	private final IMSVGraphicContext _gc;
	private final MSVRect _rect;
	private IMSVImageLoader _loader;
	private MSVDocumentNode _doc;
	private final ArrayList<Line> _lines = new ArrayList<Line>();
	private final ArrayList<Leaf> _leaves = new ArrayList<Leaf>();
	/**
	 * Each link and anchor maps to {start, end} offsets covering all its descendants.
	 */
	private final IdentityHashMap<MSVDocumentNode, int[]> _ranges = new IdentityHashMap<MSVDocumentNode, int[]>();
	/**
	 * _length counts every offset, block-end characters included; scroll values stay within 0 and
	 * the document size minus the view size.
	 */
	private int _length, _docW, _docH, _scrollX, _scrollY, _cursor, _selStart, _selLength;

	// layout state
	private Line _line;
	/**
	 * Pieces of the word being built; a word may span text nodes, e.g. "foo" followed by a bold
	 * "bar" stays together and wraps as one.
	 */
	private final ArrayList<Run> _word = new ArrayList<Run>();
	/**
	 * _x is the pen on the open line and _y the top of the next line; _left and _right bound the
	 * current block; _ofs is the next free offset.
	 */
	private int _wordW, _x, _y, _left, _right, _ofs;
	private boolean _bullet, _newBlock;

	/**
	 * Nothing is laid out until SetDocument or Invalidate runs.
	 */
	public MSVDocView(IMSVGraphicContext gc, MSVRect rect, IMSVImageLoader loader) {
		_gc = gc;
		_rect = rect;
		_loader = loader;
	}

	public void setImageLoader(IMSVImageLoader loader) {
		_loader = loader;
	}

	/**
	 * Only a width change moves line breaks, so a height change just re-clamps the scroll, which
	 * redraws only if the position changed.
	 */
	public void SetSize(int width, int height, boolean b) {
		boolean relayout = width != _rect.Width();
		_rect.SetSize(width, height);
		if (relayout)
			Invalidate();
		else
			scroll(_scrollX, _scrollY);
	}

	/**
	 * Moves the area keeping its size; neither lays out nor redraws.
	 */
	public void SetPosition(int x, int y) {
		int w = _rect.Width(), h = _rect.Height();
		_rect.left = x;
		_rect.top = y;
		_rect.SetSize(w, h);
	}

	/**
	 * With no lines left, Draw only clears the area.
	 */
	public void ClearContent() {
		SetDocument(null);
		Draw();
	}

	public void SetDocument(MSVDocumentNode doc) {
		SetDocument(doc, true);
	}

	/**
	 * Resets scroll, cursor and selection and lays out, but does not draw.
	 */
	public void SetDocument(MSVDocumentNode doc, boolean b) {
		_doc = doc;
		_scrollX = _scrollY = _cursor = _selStart = _selLength = 0;
		layout();
	}

	/** Lays out again, keeping the first visible offset at the top. */
	public void Invalidate() {
		// Read before layout, because layout replaces the lines the scroll position refers to.
		int first = FirstVisibleCharOffset();
		boolean atTop = _scrollY == 0;
		layout();
		if (!atTop && !_lines.isEmpty())
			_scrollY = _lines.get(lineOf(first)).y;
		// The new layout may be shorter; e.g. docH 1000 with view height 400 allows scrollY up to
		// 600, and a layout shorter than the view forces 0.
		_scrollX = clamp(_scrollX, _docW - _rect.Width());
		_scrollY = clamp(_scrollY, _docH - _rect.Height());
		Draw();
	}

	public int VisibleRectOffsetX() {
		return _scrollX;
	}

	public int VisibleRectOffsetY() {
		return _scrollY;
	}

	public int VisibleHeight() {
		return _rect.Height();
	}

	public int DocWidthInPixels() {
		return _docW;
	}

	public int DocHeightInPixels() {
		return _docH;
	}

	public int DocumentLength() {
		return _length;
	}

	public void ScrollHorTo(int x) {
		scroll(x, _scrollY);
	}

	public void ScrollVertTo(int y) {
		scroll(_scrollX, y);
	}

	public void ScrollVertBy(int dy) {
		scroll(_scrollX, _scrollY + dy);
	}

	/**
	 * The first line whose bottom is below the scroll top is the topmost one at least partly
	 * visible.
	 */
	public int FirstVisibleCharOffset() {
		for (Line l : _lines)
			if (l.y + l.h > _scrollY)
				return l.start;
		return _lines.isEmpty() ? 0 : _lines.get(_lines.size() - 1).start;
	}

	/** Scrolls so that the line holding docOffset is at the top. */
	public void MoveTo(int docOffset) {
		// scroll clamps, so a line near the end may stay below the top.
		if (!_lines.isEmpty())
			scroll(_scrollX, _lines.get(lineOf(docOffset)).y);
	}

	public int cursorPos() {
		return _cursor;
	}

	public int selectionStart() {
		return _selStart;
	}

	public int selectionLength() {
		return _selLength;
	}

	public void SetCursorPos(int pos, boolean b) {
		SetSelection(pos, pos, b);
	}

	/**
	 * Goes to the start of the target line, stopping at the first or last line; the column is not
	 * kept.
	 */
	public void MoveCursorUp(int lines, boolean b) {
		if (!_lines.isEmpty())
			SetCursorPos(_lines.get(Math.max(0, lineOf(_cursor) - lines)).start, b);
	}

	public void MoveCursorDown(int lines, boolean b) {
		if (!_lines.isEmpty())
			SetCursorPos(_lines.get(Math.min(_lines.size() - 1, lineOf(_cursor) + lines)).start, b);
	}

	/** Selects between a and b in any order; the cursor goes to b. */
	public void SetSelection(int a, int b, boolean c) {
		// Example: a 10 and b 4 give start 4, length 6, cursor 4. A redraw happens only when the
		// range changed and the old or new one is not empty.
		int start = Math.min(a, b), length = Math.abs(a - b);
		_cursor = b;
		if (start != _selStart || length != _selLength) {
			boolean redraw = length > 0 || _selLength > 0;
			_selStart = start;
			_selLength = length;
			if (redraw)
				Draw();
		}
	}

	public boolean SelectNextWord() {
		// With a selection, searching from one past its start skips the unit now selected.
		int from = _selLength > 0 ? _selStart + 1 : _cursor;
		for (int[] u : units())
			if (u[0] >= from)
				return select(u);
		return false;
	}

	public boolean SelectPrevWord() {
		int before = _selLength > 0 ? _selStart : _cursor;
		int[] found = null;
		for (int[] u : units()) {
			// Units come in offset order, so the scan stops at the first one at or after the
			// bound, leaving found as the last before it.
			if (u[0] >= before)
				break;
			found = u;
		}
		return found != null && select(found);
	}

	public String GetAttribute(int docOffset, int attrId) {
		Leaf l = leafAt(docOffset);
		// Walks up from the leaf, so an attribute such as ATTR_LANG on an enclosing element
		// applies.
		for (MSVDocumentNode n = l != null ? l.node : null; n != null; n = n.Parent())
			if (n.Attribute(attrId) != null)
				return n.Attribute(attrId);
		return null;
	}

	public TLink GetLinkByDocOffset(int docOffset) {
		Leaf l = leafAt(docOffset);
		MSVDocumentNode link = l != null ? linkOf(l.node) : null;
		if (link == null)
			return null;
		// The range spans the whole link, not only the leaf under the offset.
		int[] r = _ranges.get(link);
		return link(link.Attribute(MSVDocumentNode.ATTR_HREF), r[0], r[1] - r[0]);
	}

	public TLink GetWordByDocOffset(int docOffset) {
		Leaf l = leafAt(docOffset);
		if (l == null || l.node.Type() != MSVDocumentNode.TEXT)
			return null;
		char[] t = l.node.Text();
		// The search stays inside this text node; e.g. in "a well-known case" an offset on 'k'
		// yields "well-known", as hyphen and apostrophe count as word chars.
		int a = docOffset - l.start, b = a;
		if (!isWordChar(t[a]))
			return null;
		while (a > 0 && isWordChar(t[a - 1]))
			a--;
		while (b < t.length && isWordChar(t[b]))
			b++;
		return link(null, l.start + a, b - a);
	}

	/**
	 * The offset under the point (x, y), or -1; without exact the nearest one. The point is in the
	 * units Draw uses, where the layout starts at the rect's position.
	 */
	public int PointToDocOffset(int x, int y, boolean exact) {
		if (_lines.isEmpty())
			return -1;
		// Undoes the rect position and the scroll to reach layout units.
		x -= _rect.left - _scrollX;
		y -= _rect.top - _scrollY;
		Line line = null;
		for (Line l : _lines)
			if (y >= l.y && y < l.y + l.h) {
				line = l;
				break;
			}
		// A point above the layout takes the first line, any other miss the last.
		if (line == null) {
			if (exact)
				return -1;
			line = _lines.get(y < 0 ? 0 : _lines.size() - 1);
		}
		Run first = null;
		for (Run r : line.runs) {
			// first records the leftmost run with content for the fallback below.
			if (r.len == 0)
				continue;
			if (first == null)
				first = r;
			if (x < r.x || x >= r.x + r.w)
				continue;
			if (r.img != null)
				return r.ofs;
			// TextWidth depends on the font, so the run's font is set first.
			useFont(r);
			// Picks the char whose right edge is the first past x; e.g. "cat" at x 10 with prefix
			// widths 6 and 12: x 14 is left of 16, giving 'c'; x 20 is left of 22, giving 'a';
			// further right gives 't'.
			for (int i = 1; i < r.n; i++)
				if (x < r.x + _gc.TextWidth(r.txt, r.txtOfs, i))
					return r.ofs + i - 1;
			return r.ofs + r.n - 1;
		}
		if (exact)
			return -1;
		// Left of all content gives the line start, otherwise the line's last offset.
		return first == null || x < first.x ? line.start : line.end - 1;
	}

	/** Text of the range; breaks and block ends become '\n', images nothing. */
	public String ExtractText(int offset, int length, boolean b) {
		StringBuilder sb = new StringBuilder();
		int end = offset + length;
		for (Leaf l : _leaves) {
			int len = l.node.ContentLength();
			// Leaves ending before the range are skipped, and the scan stops at the first one
			// starting after it.
			if (l.start + len <= offset)
				continue;
			if (l.start >= end)
				break;
			// Newlines go only between pieces, so the result never starts with one.
			if (l.newBlock && sb.length() > 0)
				sb.append('\n');
			if (l.node.Type() == MSVDocumentNode.TEXT) {
				// Only the part inside the range is taken; e.g. "hello" at 10 with range 12..20
				// gives "llo".
				int a = Math.max(offset, l.start);
				sb.append(l.node.Text(), a - l.start, Math.min(end, l.start + len) - a);
			} else if (l.node.Type() == MSVDocumentNode.BREAK)
				sb.append('\n');
		}
		return sb.toString();
	}

	public int getOffsetByAnchorName(String name) {
		if (name == null)
			return -1;
		// Uses the range stored by the last layout, so it needs _doc laid out.
		for (MSVDocumentNode n = _doc; n != null; n = n.NextInFlow())
			if (n.Type() == MSVDocumentNode.ANCHOR && name.equals(n.Attribute(MSVDocumentNode.ATTR_NAME)))
				return _ranges.get(n)[0];
		return -1;
	}

	public void Draw() {
		IMSVGraphicContext gc = _gc;
		// Backup and restore confine the font, colour and clip changes made here to this redraw.
		gc.BackupState();
		int ox = _rect.left - _scrollX, oy = _rect.top - _scrollY, selEnd = _selStart + _selLength;
		gc.SetBrushColor(WHITE);
		gc.ClearRect(_rect.left, _rect.top, _rect.right, _rect.bottom);
		for (Line l : _lines) {
			// Lines are ordered by y: those above the view are skipped and the loop ends at the
			// first below it.
			if (l.y + l.h <= _scrollY)
				continue;
			if (l.y >= _scrollY + _rect.Height())
				break;
			int top = oy + l.y, bottom = top + l.h, base = top + l.asc;
			for (Run r : l.runs) {
				// a..b is the run's overlap with the selection, empty when b <= a.
				int x = ox + r.x, a = Math.max(r.ofs, _selStart), b = Math.min(r.ofs + r.len, selEnd);
				boolean sel = r.len > 0 && a < b;
				if (r.img != null) {
					if (sel) {
						gc.SetBrushColor(gc.GetSelectionBackColor(r.color, WHITE));
						gc.DrawRect(x, top, x + r.w, bottom);
					}
					// Images sit on the baseline with their top r.asc above it.
					gc.DrawImage(x, base - r.asc, r.img);
					continue;
				}
				if (r.n == 0)
					continue;
				useFont(r);
				int y = base + r.shift;
				gc.SetTextColor(r.color);
				gc.DrawText(r.txt, r.txtOfs, r.n, x, y);
				// The underline runs one unit below the shifted baseline across the run's width.
				if (r.underline) {
					gc.SetPenColor(r.color);
					gc.DrawLine(x, y + 1, x + r.w, y + 1);
				}
				// The selected part is covered across the full line height in the selection back
				// colour, then its chars are drawn again in the selection text colour at x offsets
				// measured from the run start.
				if (sel) {
					int i = a - r.ofs, j = b - r.ofs;
					int x1 = x + gc.TextWidth(r.txt, r.txtOfs, i), x2 = x + gc.TextWidth(r.txt, r.txtOfs, j);
					gc.SetBrushColor(gc.GetSelectionBackColor(r.color, WHITE));
					gc.DrawRect(x1, top, x2, bottom);
					gc.SetTextColor(gc.GetSelectionTextColor(r.color, WHITE));
					gc.DrawText(r.txt, r.txtOfs + i, j - i, x1, y);
				}
			}
		}
		gc.RestoreState();
	}

	private static boolean isWordChar(char c) {
		return Character.isLetterOrDigit(c) || c == '\'' || c == '-';
	}

	private static TLink link(String href, int offset, int length) {
		TLink t = new TLink();
		t.szHref = href;
		t.nContentOffset = offset;
		t.nContentLength = length;
		return t;
	}

	private static MSVDocumentNode linkOf(MSVDocumentNode n) {
		for (; n != null; n = n.Parent())
			if (n.Type() == MSVDocumentNode.LINK)
				return n;
		return null;
	}

	/**
	 * Values above max become max, negatives 0; a negative max also gives 0.
	 */
	private static int clamp(int v, int max) {
		return Math.max(0, Math.min(v, max));
	}

	private void scroll(int x, int y) {
		x = clamp(x, _docW - _rect.Width());
		y = clamp(y, _docH - _rect.Height());
		if (x != _scrollX || y != _scrollY) {
			_scrollX = x;
			_scrollY = y;
			Draw();
		}
	}

	/** Words outside links and whole links, as {offset, length}, in order. */
	private ArrayList<int[]> units() {
		ArrayList<int[]> u = new ArrayList<int[]>();
		MSVDocumentNode lastLink = null;
		for (Leaf l : _leaves) {
			MSVDocumentNode link = linkOf(l.node);
			// Each link is one unit over its whole range, added when its first leaf is met.
			if (link != null) {
				if (link != lastLink) {
					int[] r = _ranges.get(link);
					u.add(new int[] { r[0], r[1] - r[0] });
					lastLink = link;
				}
			} else if (l.node.Type() == MSVDocumentNode.TEXT) {
				char[] t = l.node.Text();
				// Words are cut within one text node, so a word spanning two nodes yields two
				// units.
				for (int i = 0; i < t.length;) {
					int j = i;
					while (j < t.length && isWordChar(t[j]))
						j++;
					if (j > i)
						u.add(new int[] { l.start + i, j - i });
					i = j + 1;
				}
			}
		}
		return u;
	}

	private boolean select(int[] u) {
		// Cursor at the unit start; the view then scrolls just enough to show the unit's first
		// line, aligning it to the top or bottom edge.
		SetSelection(u[0] + u[1], u[0], false);
		Line l = _lines.get(lineOf(u[0]));
		if (l.y < _scrollY)
			scroll(_scrollX, l.y);
		else if (l.y + l.h > _scrollY + _rect.Height())
			scroll(_scrollX, l.y + l.h - _rect.Height());
		return true;
	}

	private Leaf leafAt(int ofs) {
		// Finds the last leaf starting at or before ofs; starts ascend because layout adds leaves
		// as _ofs grows.
		int lo = 0, hi = _leaves.size() - 1, found = -1;
		while (lo <= hi) {
			int mid = (lo + hi) >>> 1;
			if (_leaves.get(mid).start <= ofs) {
				found = mid;
				lo = mid + 1;
			} else
				hi = mid - 1;
		}
		if (found < 0)
			return null;
		Leaf l = _leaves.get(found);
		// Offsets past that leaf's content, such as a block-end character, have no leaf.
		return ofs < l.start + l.node.ContentLength() ? l : null;
	}

	private int lineOf(int ofs) {
		int lo = 0, hi = _lines.size() - 1, found = 0;
		while (lo <= hi) {
			int mid = (lo + hi) >>> 1;
			if (_lines.get(mid).start <= ofs) {
				found = mid;
				lo = mid + 1;
			} else
				hi = mid - 1;
		}
		return found;
	}

	private void useFont(Run r) {
		_gc.UseFont(r.typeface, r.size, r.flags, 0);
	}

	// ---- layout ----

	private void layout() {
		_lines.clear();
		_leaves.clear();
		_ranges.clear();
		_word.clear();
		_line = null;
		_wordW = _x = _y = _ofs = _docW = _left = 0;
		_right = _rect.Width();
		_bullet = false;
		_newBlock = true;
		if (_doc != null)
			layoutNode(_doc);
		closeLine();
		_length = _ofs;
		_docH = _y;
		// The layout is never narrower than the view.
		_docW = Math.max(_docW, _rect.Width());
	}

	private void layoutNode(MSVDocumentNode node) {
		int type = node.Type(), start = _ofs, left = _left, right = _right;
		// Only these four types open blocks; spans, links and anchors stay inline.
		boolean block = type == MSVDocumentNode.DOCUMENT || type == MSVDocumentNode.PARAGRAPH
				|| type == MSVDocumentNode.LIST || type == MSVDocumentNode.LIST_ENTRY;
		MSVStyle st = node.GetStyle();
		boolean margins = block && st != null && (st.mask & MSVStyle.MASK_MARGINS) != 0;
		if (block) {
			closeLine();
			_newBlock = true;
			if (margins) {
				_y += st.topMargin;
				_left += st.leftMargin;
				_right -= st.rightMargin;
			}
			// Nested lists indent further, as _left accumulates until each block ends.
			if (type == MSVDocumentNode.LIST)
				_left += LIST_INDENT;
			_bullet = type == MSVDocumentNode.LIST_ENTRY;
		}
		int len = node.ContentLength();
		// A block end still takes one offset below but adds no leaf or run.
		if (len > 0 && type != MSVDocumentNode.BLOCK_END) {
			Leaf l = new Leaf();
			l.node = node;
			l.start = _ofs;
			l.newBlock = _newBlock;
			_newBlock = false;
			_leaves.add(l);
			Run r = newRun(node);
			r.ofs = _ofs;
			r.len = len;
			if (type == MSVDocumentNode.TEXT)
				addText(r, node.Text());
			else if (type == MSVDocumentNode.BREAK) {
				// Its run gives the line a font height even when the line holds nothing else.
				commitWord();
				append(r);
				endLine();
			} else
				addImage(r, node.Attribute(MSVDocumentNode.ATTR_SRC));
		}
		_ofs += len;
		for (MSVDocumentNode c = node.FirstChild(); c != null; c = c.NextSibling())
			layoutNode(c);
		if (block) {
			closeLine();
			_newBlock = true;
			if (margins)
				_y += st.bottomMargin;
			// Restored so content after the block uses the outer bounds.
			_left = left;
			_right = right;
			_bullet = false;
		}
		// Stored after the children, so the range ends after the node's last descendant.
		if (type == MSVDocumentNode.LINK || type == MSVDocumentNode.ANCHOR)
			_ranges.put(node, new int[] { start, _ofs });
	}

	/** A run with the leaf's font, colour and metrics. */
	private Run newRun(MSVDocumentNode node) {
		Run r = new Run();
		MSVStyle s = new MSVStyle();
		// Font style bits add up across ancestors; bold inside italic gives flags 6.
		node.GetMergedStyle(s, MSVStyle.MASK_FONT_STYLE | MSVStyle.MASK_FONT_SIZE | MSVStyle.MASK_FONT_FAMILY
				| MSVStyle.MASK_VERTICAL_ALIGN);
		int va = (s.mask & MSVStyle.MASK_VERTICAL_ALIGN) != 0 ? s.verticalAlign : 0;
		r.typeface = (s.mask & MSVStyle.MASK_FONT_FAMILY) != 0 ? s.fontFamily : 0;
		// Sub- and superscript use one size code smaller, not below 0; size 1 becomes 0.
		r.size = va == 1 || va == 2 ? Math.max(0, s.fontSize - 1) : s.fontSize;
		r.flags = s.fontStyle;
		// The nearest text colour wins, unless a link comes first, giving blue underlined text;
		// with neither, color stays 0.
		for (MSVDocumentNode n = node; n != null; n = n.Parent()) {
			MSVStyle ns = n.GetStyle();
			if (ns != null && (ns.mask & MSVStyle.MASK_TEXT_COLOR) != 0) {
				r.color = ns.textColor;
				break;
			}
			if (n.Type() == MSVDocumentNode.LINK) {
				r.color = 0x0000FF;
				r.underline = true;
				break;
			}
		}
		useFont(r);
		r.desc = _gc.FontDescent();
		r.asc = _gc.FontHeight() - r.desc;
		// Superscript rises by a third of the font height, subscript drops by a quarter; height 12
		// gives -4 and 3.
		if (va == 2)
			r.shift = -(r.asc + r.desc) / 3;
		else if (va == 1)
			r.shift = (r.asc + r.desc) / 4;
		return r;
	}

	private void addText(Run proto, char[] t) {
		proto.txt = t;
		// Cuts the text into alternating whitespace and non-whitespace runs, e.g. "to be" into
		// "to", " ", "be".
		for (int i = 0; i < t.length;) {
			boolean space = Character.isWhitespace(t[i]);
			int j = i;
			while (j < t.length && Character.isWhitespace(t[j]) == space)
				j++;
			Run r = proto.copy();
			r.txtOfs = i;
			r.n = r.len = j - i;
			r.ofs = proto.ofs + i;
			useFont(r);
			r.w = _gc.TextWidth(t, i, j - i);
			if (!space) {
				_word.add(r);
				_wordW += r.w;
			} else {
				commitWord();
				// spaces never wrap and are dropped at a line start
				if (_line != null && _line.hasContent)
					append(r);
			}
			i = j;
		}
	}

	private void addImage(Run r, String src) {
		IMSVImage img = null;
		try {
			if (_loader != null && src != null)
				img = _loader.GetImage(src);
		} catch (Exception e) {
		}
		// A missing or failing image still takes its offset, with zero size.
		r.asc = r.desc = r.shift = 0;
		if (img != null) {
			r.img = img;
			r.w = img.GetWidth();
			r.asc = img.GetHeight();
		}
		// The image forms a word alone, so it wraps on its own.
		commitWord();
		_word.add(r);
		_wordW = r.w;
		commitWord();
	}

	/** Places the pending word, wrapping first when it does not fit. */
	private void commitWord() {
		if (_word.isEmpty())
			return;
		// Wraps only when the line has content, so a word wider than the line sits alone and
		// overflows, widening the document through Line.right.
		if (_line != null && _line.hasContent && _x + _wordW > _right)
			endLine();
		for (Run r : _word)
			append(r);
		_line.hasContent = true;
		_line.right = _x;
		_word.clear();
		_wordW = 0;
	}

	private void append(Run r) {
		if (_line == null) {
			_line = new Line();
			_line.start = r.ofs;
			_x = _left;
			// The bullet goes 4 units left of the indent, clamped at 0, and does not move the pen.
			if (_bullet) {
				Run b = new Run();
				b.size = 1;
				b.txt = BULLET;
				b.n = 1;
				b.ofs = r.ofs;
				useFont(b);
				b.desc = _gc.FontDescent();
				b.asc = _gc.FontHeight() - b.desc;
				b.w = _gc.TextWidth(BULLET, 0, 1);
				b.x = Math.max(0, _left - b.w - 4);
				_line.runs.add(b);
				_bullet = false;
			}
		}
		r.x = _x;
		_x += r.w;
		_line.runs.add(r);
		_line.end = r.ofs + r.len;
	}

	private void closeLine() {
		commitWord();
		endLine();
	}

	private void endLine() {
		if (_line == null)
			return;
		int asc = 0, desc = 0;
		for (Run r : _line.runs) {
			// Shift counts in: a superscript with asc 9, desc 3 and shift -4 needs 13 above the
			// baseline.
			asc = Math.max(asc, r.asc - r.shift);
			desc = Math.max(desc, r.desc + r.shift);
		}
		_line.y = _y;
		_line.asc = asc;
		_line.h = asc + desc;
		// Lines stack without gaps except for block margins added to _y.
		_y += _line.h;
		_docW = Math.max(_docW, _line.right);
		_lines.add(_line);
		_line = null;
	}
}
