/*
 * Builds a document tree from XML with a pull parser, keeping cur as the node that receives new
 * children. Start tags append a node chosen by element name, end tags give a block a block-end
 * node where needed and step back to the parent, and text is appended with whitespace collapsed.
 * The first element becomes the document node whatever its name.
 */
package com.fenlerel.asnView;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

import android.util.Xml;

/**
 * Reads an article or table of contents XML into a document tree; the root element becomes the
 * document node.
 */
public class MSVDocumentReader {
	public static MSVDocumentNode read(InputStream in) throws Exception {
		XmlPullParser p = Xml.newPullParser();
		p.setInput(in, null);
		MSVDocumentNode root = null, cur = null;
		for (int ev = p.next(); ev != XmlPullParser.END_DOCUMENT; ev = p.next()) {
			if (ev == XmlPullParser.START_TAG) {
				if (root == null)
					cur = root = MSVDocumentNode.Create(MSVDocumentNode.DOCUMENT);
				else
					cur = element(cur, p);
				// Copied from any element, the root included.
				String lang = p.getAttributeValue(null, "lang");
				if (lang != null)
					cur.SetAttribute(MSVDocumentNode.ATTR_LANG, lang);
			} else if (ev == XmlPullParser.END_TAG) {
				// The deepest last descendant is checked, so text in a trailing span counts; in
				// <ul><li>x</li></ul> the li gets the block end, and the ul, whose last leaf is
				// now that block end, does not.
				MSVDocumentNode last = cur;
				while (last.LastChild() != null)
					last = last.LastChild();
				// a block whose last line holds text or an image ends it with one character
				if ((cur.Type() == MSVDocumentNode.PARAGRAPH || cur.Type() == MSVDocumentNode.LIST
						|| cur.Type() == MSVDocumentNode.LIST_ENTRY)
						&& (last.Type() == MSVDocumentNode.TEXT || last.Type() == MSVDocumentNode.IMAGE))
					cur.AppendChild(MSVDocumentNode.BLOCK_END);
				// After the root closes cur is null, so later text is ignored.
				cur = cur.Parent();
			} else if (ev == XmlPullParser.TEXT && cur != null) {
				String t = p.getText();
				// indentation between elements is dropped
				if (t.matches("\\s*") && t.indexOf('\n') >= 0)
					continue;
				// Example: "a \n  b" becomes "a b"; a lone space between inline elements is kept.
				cur.AppendChild(MSVDocumentNode.TEXT).SetText(t.replaceAll("\\s+", " "));
			}
		}
		return root;
	}

	private static MSVDocumentNode element(MSVDocumentNode parent, XmlPullParser p) {
		MSVDocumentNode n;
		// Names match case-sensitively; unknown names become plain spans, so their content is
		// still kept.
		switch (p.getName()) {
		case "p":
			return parent.AppendChild(MSVDocumentNode.PARAGRAPH);
		case "br":
			return parent.AppendChild(MSVDocumentNode.BREAK);
		case "ul":
			return parent.AppendChild(MSVDocumentNode.LIST);
		case "li":
			return parent.AppendChild(MSVDocumentNode.LIST_ENTRY);
		case "img":
			n = parent.AppendChild(MSVDocumentNode.IMAGE);
			n.SetAttribute(MSVDocumentNode.ATTR_SRC, p.getAttributeValue(null, "src"));
			return n;
		case "a":
			String href = p.getAttributeValue(null, "href");
			if (href != null) {
				n = parent.AppendChild(MSVDocumentNode.LINK);
				n.SetAttribute(MSVDocumentNode.ATTR_HREF, href);
			} else {
				// Without href the element is an anchor, whose name may be null.
				n = parent.AppendChild(MSVDocumentNode.ANCHOR);
				n.SetAttribute(MSVDocumentNode.ATTR_NAME, p.getAttributeValue(null, "name"));
			}
			return n;
		case "b":
			return span(parent, MSVStyle.MASK_FONT_STYLE, 2, 0);
		case "i":
			return span(parent, MSVStyle.MASK_FONT_STYLE, 4, 0);
		case "sub":
			return span(parent, MSVStyle.MASK_VERTICAL_ALIGN, 0, 1);
		case "sup":
			return span(parent, MSVStyle.MASK_VERTICAL_ALIGN, 0, 2);
		default:
			return span(parent, 0, 0, 0);
		}
	}

	private static MSVDocumentNode span(MSVDocumentNode parent, int mask, int fontStyle, int verticalAlign) {
		MSVDocumentNode n = parent.AppendChild(MSVDocumentNode.SPAN);
		if (mask != 0) {
			MSVStyle s = new MSVStyle();
			s.mask = mask;
			s.fontStyle = fontStyle;
			s.verticalAlign = verticalAlign;
			n.SetStyle(s);
		}
		return n;
	}
}
