package com.fenlerel.msdict.viewer.views;

import android.view.KeyEvent;

/**
 * Scrolls the article by a tenth of its visible height per D-pad key.
 */
class ArticleViewScrollKeyHandler implements IArticleViewKeyHandler {

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event, ArticleView view) {
		int step = view.getDocView().VisibleHeight() / 10;
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_DOWN:
			view.getDocView().ScrollVertBy(step);
			return true;
		case KeyEvent.KEYCODE_DPAD_UP:
			view.getDocView().ScrollVertBy(-step);
			return true;
		default:
			return false;
		}
	}
}
