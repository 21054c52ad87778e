/*
 * Handles D-pad keys in an article view by moving the selection through the document view, one
 * word or one whole link per step. On center or enter, the selection opens as a link if one sits
 * at its start, or else as a word through the article view.
 */
package com.fenlerel.msdict.viewer.views;

import android.view.KeyEvent;

import com.fenlerel.asnView.MSVDocView;

/**
 * Moves the selection word by word (a link is one step) and opens the selected link or word.
 */
class ArticleViewWordSelectionHandler implements IArticleViewKeyHandler {

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event, ArticleView view) {
		MSVDocView docView = view.getDocView();
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			return docView.SelectNextWord();
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_LEFT:
			return docView.SelectPrevWord();
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			// With nothing selected, the key is reported as unused so it can be handled elsewhere.
			if (docView.selectionLength() == 0)
				return false;
			int start = docView.selectionStart();
			MSVDocView.TLink link = docView.GetLinkByDocOffset(start);
			// Only the link at the selection's start is checked. Without it, the selected text is
			// opened together with the view's attribute 3 at that offset.
			if (link != null && link.szHref != null)
				view.openLink(link.szHref);
			else
				view.openWord(docView.ExtractText(start, docView.selectionLength(), false), docView.GetAttribute(start, 3));
			return true;
		default:
			return false;
		}
	}
}
