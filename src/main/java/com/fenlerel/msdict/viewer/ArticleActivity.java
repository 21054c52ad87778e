/*
 * Android screen that shows one dictionary article and passes document loading, images, context
 * menus and back/forward navigation to an ArticleController created in onCreate. An intent with
 * the dictionary search action is passed on to ListActivity instead. For any other intent, the
 * data URL goes to processURL from onStart, and also from canResubmitOperation while a result is
 * pending. The options menu can reopen the list, step forward, or open HistoryActivity for a
 * result, and the URL that activity returns is followed like a link.
 */
package com.fenlerel.msdict.viewer;

import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.fenlerel.asnView.MSVDocumentNode;
import com.fenlerel.msdict.viewer.views.ArticleView;
import com.fenlerel.tdict.base.MSTalkingDictionaryManager;

import java.io.InputStream;

public class ArticleActivity extends DictionaryActivity {

	private ArticleController _articleController;

	@Override
	public void loadDocument(String searchText, MSVDocumentNode rootNode, String url) {
		this._articleController.loadDocument(searchText, rootNode, url);
	}
	
	/**
	 * Replays the intent's URL only while isWaitingResult reports true; an intent without data
	 * does nothing.
	 */
	@Override
	public void canResubmitOperation() {

		if (isWaitingResult()) {
			Intent srcIntent = getIntent();
			Uri uri = srcIntent.getData();
			if (uri != null)
				processURL(uri.toString());
		}
	}

	/**
	 * Returning false makes the controller start new instances of this activity for links and
	 * forward steps, and finish this one on back, instead of reloading in place.
	 */
	@Override
	boolean isReusableArticleActivity() {
		return false;
	}

	@Override
	public void setSearchText(String searchText) {
	}

	
	@Override
	public void listUpdated() {		
	}
	
	
	@Override
	public void documentNotFound(String url) {
		this._articleController.documentNotFound(MSDictApp.getSearchText(),
				url);
	}

	@Override
	public void imageLoaded(String fileName, InputStream in) {
		this._articleController.imageLoaded(fileName, in);
	}

	@Override
	public void scrollList(int step) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {

		// Request code 2 matches the HistoryActivity request in onOptionsItemSelected, so the
		// chosen history URI is handled as a clicked link.
		if (resultCode == RESULT_OK && requestCode == 2) {
			this._articleController.onLink(data.getData().toString());
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		return this._articleController.onContextItemSelected(item) ? true
				: super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Intent srcIntent = getIntent();
		// On this path the activity finishes and passes the same data URI to ListActivity, so no
		// layout is set and the controller stays null.
		if (srcIntent.getAction().equals("com.fenlerel.msdict.intent.action.DICTIONARY_SEARCH")) {
			this.finish();
			Uri uri =  srcIntent.getData();
			Intent i = new Intent(this, ListActivity.class);
	        i.setData(uri);
	        startActivity(i);			
		} else {
			this.setContentView(R.layout.article);

			ArticleView view = (ArticleView) this.findViewById(R.id.article);
			_articleController = new ArticleController(this, view);
			view.requestFocus();

			// Makes the hardware volume keys control the music stream while this screen is in
			// front.
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			checkTrialExpiration();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		this._articleController.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		super.onCreateOptionsMenu(menu);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.article_menu, menu);

		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		this._articleController = null;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back walks the controller's history first; the default back handling runs only when
		// canGoBack is false.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& this._articleController.canGoBack()) {
			this._articleController.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.list:
		case R.id.index:
			activateList(MSDictApp.getSearchText());
			return true;
		case R.id.forward:
			this._articleController.goForward();
			return true;
		case R.id.history:
			startActivityForResult(new Intent(this, HistoryActivity.class), 2);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		this._articleController.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		menu.findItem(R.id.forward).setEnabled(
				this._articleController.canGoForward());
		// List and index are alternatives: supportsTOC picks exactly one of the two to show, and
		// both open the list with the current search text.
		menu.findItem(R.id.list).setVisible(!supportsTOC());
		menu.findItem(R.id.index).setVisible(supportsTOC());

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
		super.onResume();
		this._articleController.onResume();
	}

	/**
	 * onStop clears the view's content, so the article is reloaded from the intent URL each time
	 * the screen becomes visible again.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		Intent srcIntent = getIntent();
		Uri uri = srcIntent.getData();
		if (uri != null)
			processURL(uri.toString());
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Order matters: the scroll offset is recorded into the history chain before ClearContent
		// empties the view.
		this._articleController.saveInstanceState();
		ArticleView view = (ArticleView) this.findViewById(R.id.article);
		view.ClearContent();
	}

	public void audioStateLoaded(String text, MSTalkingDictionaryManager.EWordState state) {
	}

}
