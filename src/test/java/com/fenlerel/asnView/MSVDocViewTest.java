/*
 * Tests the document reader and MSVDocView layout under Robolectric, using a graphics context
 * built as a dynamic proxy with fixed metrics. Documents are parsed from XML strings and laid out
 * in a view 100 pixels high of a given width. The checks cover node structure, text offsets,
 * anchors, links, words, wrapping, hit testing and word-by-word selection.
 */
package com.fenlerel.asnView;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MSVDocViewTest {
	int draws;

	// fixed metrics: every char 10 wide, font height 20
	IMSVGraphicContext gc = (IMSVGraphicContext) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] { IMSVGraphicContext.class }, (o, m, a) -> {
				String name = m.getName();
				if (name.equals("TextWidth"))
					return 10 * (Integer) a[2];
				if (name.equals("CharWidth"))
					return 10;
				if (name.equals("FontHeight"))
					return 20;
				if (name.equals("FontDescent"))
					return 4;
				// Counts drawing and clearing calls, so a test can see that a change of selection
				// repainted the view.
				if (name.startsWith("Draw") || name.equals("ClearRect"))
					draws++;
				Class<?> t = m.getReturnType();
				// Every other method returns the zero value of its return type, so callers that
				// unbox a primitive result get 0 or false instead of failing on null.
				return t == long.class ? 0L : t == int.class ? 0 : t == boolean.class ? false : null;
			});

	static MSVDocumentNode read(String xml) throws Exception {
		return MSVDocumentReader.read(new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}

	MSVDocView view(String xml, int width) throws Exception {
		MSVRect r = new MSVRect();
		r.SetSize(width, 100);
		MSVDocView v = new MSVDocView(gc, r, null);
		v.SetDocument(read(xml));
		return v;
	}

	static final String ARTICLE = "<article lang=\"en\">\n <p>Hello <b>big</b>\n world<br/><img src=\"x\"/></p>\n"
			+ " <a name=\"n1\"/><p><a href=\"l1\">Go there</a> end</p>\n</article>";

	@Test
	public void readerBuildsTree() throws Exception {
		MSVDocumentNode doc = read(ARTICLE);
		assertEquals(0, doc.Type());
		assertEquals("en", doc.Attribute(3));
		MSVDocumentNode p = doc.FirstChild();
		assertEquals(2, p.Type());
		MSVDocumentNode b = p.FirstChild().NextSibling();
		assertEquals(5, b.Type());
		assertEquals(2, b.GetStyle().fontStyle);
		assertEquals(" world", new String(b.NextSibling().Text()));
		assertEquals(3, b.NextSibling().NextSibling().Type());
		// a block ends with one character after its text or image, not after a break or a list
		assertEquals(MSVDocumentNode.BLOCK_END, p.LastChild().Type());
		assertEquals("x", p.LastChild().PrevSibling().Attribute(2));
		assertEquals(6, p.NextSibling().Type());

		MSVDocumentNode toc = read("<toc>\n<ul>\n <li><a href=\"u1\">T1</a>\n  <ul><li><a href=\"u2\">T2</a></li></ul>\n </li>\n</ul>\n</toc>");
		MSVDocumentNode li = toc.FirstChild().FirstChild();
		assertEquals(8, toc.FirstChild().Type());
		assertEquals(9, li.Type());
		assertEquals(7, li.FirstChild().Type());
		assertEquals("u1", li.FirstChild().Attribute(1));
		assertEquals("T1", new String(li.FirstChild().FirstChild().Text()));
		assertEquals(8, li.FirstChild().NextSibling().Type());
		assertEquals(8, li.LastChild().Type());
		assertEquals(MSVDocumentNode.BLOCK_END, li.LastChild().FirstChild().LastChild().Type());
		assertEquals(MSVDocumentNode.BREAK, read("<a><p>x<br/></p></a>").FirstChild().LastChild().Type());
	}

	@Test
	public void offsetsLinksWordsAnchors() throws Exception {
		MSVDocView v = view(ARTICLE, 1000);
		// Hello big world fills offsets 0 to 14. The break, the image and the paragraph end each
		// take one position, so the second paragraph, its anchor and its link start at 18. The
		// total of 31 counts positions that the extracted text does not show.
		assertEquals(31, v.DocumentLength());
		assertEquals("Hello big world\n\nGo there end", v.ExtractText(0, 31, false));
		assertEquals("big", v.ExtractText(6, 3, false));
		assertEquals(18, v.getOffsetByAnchorName("n1"));
		assertEquals(-1, v.getOffsetByAnchorName("zz"));
		assertEquals(-1, v.getOffsetByAnchorName(null));
		MSVDocView.TLink l = v.GetLinkByDocOffset(20);
		assertEquals("l1", l.szHref);
		assertEquals(18, l.nContentOffset);
		assertEquals(8, l.nContentLength);
		// Offset 27 lies in " end", after the 8-character link that covers 18 to 25.
		assertNull(v.GetLinkByDocOffset(27));
		l = v.GetWordByDocOffset(7);
		assertNull(l.szHref);
		assertEquals(6, l.nContentOffset);
		assertEquals(3, l.nContentLength);
		// Offset 5 is the space between Hello and big, which belongs to no word.
		assertNull(v.GetWordByDocOffset(5));
		assertEquals("en", v.GetAttribute(7, 3));
	}

	@Test
	public void wrapsAndHits() throws Exception {
		MSVDocView v = view("<article><p>aaaa bbbb cccc</p></article>", 100);
		// Each character is 10 pixels wide, so a line of 100 pixels holds aaaa bbbb and a space,
		// and cccc wraps to a second line of height 20.
		assertEquals(40, v.DocHeightInPixels());
		assertEquals(100, v.DocWidthInPixels());
		// y = 25 falls on the second line, whose first character is at offset 10. x = 95 on the
		// first line hits the space at offset 9, and y = 50 lies below the text.
		assertEquals(10, v.PointToDocOffset(5, 25, true));
		assertEquals(9, v.PointToDocOffset(95, 5, true));
		assertEquals(-1, v.PointToDocOffset(50, 50, true));
	}

	@Test
	public void selectsWordsAndLinksAsUnits() throws Exception {
		// one takes 0 to 2, the link two three takes 4 to 12, and four starts at 14.
		MSVDocView v = view("<article><p>one <a href=\"h\">two three</a> four</p></article>", 1000);
		v.SetCursorPos(0, false);
		draws = 0;
		assertTrue(v.SelectNextWord());
		assertTrue(draws > 0);
		assertEquals(0, v.selectionStart());
		assertEquals(3, v.selectionLength());
		assertTrue(v.SelectNextWord());
		assertEquals("two three", v.ExtractText(v.selectionStart(), v.selectionLength(), false));
		assertTrue(v.SelectNextWord());
		assertEquals(14, v.selectionStart());
		assertFalse(v.SelectNextWord());
		assertTrue(v.SelectPrevWord());
		assertEquals(4, v.selectionStart());
		assertEquals(9, v.selectionLength());
	}
}
