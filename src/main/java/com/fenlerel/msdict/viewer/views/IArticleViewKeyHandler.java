package com.fenlerel.msdict.viewer.views;

import android.view.KeyEvent;

/**
 * D-pad handling of an ArticleView; returns true when it used the key.
 */
interface IArticleViewKeyHandler {
	boolean onKeyDown(int keyCode, KeyEvent event, ArticleView view);
}
