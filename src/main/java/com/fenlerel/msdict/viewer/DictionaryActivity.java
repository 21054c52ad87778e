/*
 * Shared base of the viewer screens: processURL registers the screen as MSDictApp's current
 * callback and hands the URL to the engine, and operationCompleted or handleError clear
 * _waitingResult. When no cache folder exists, the URL waits in _pendingUrl while the storage
 * dialog is up, and the choice resumes it through cacheFolderSelected. onResume and onDestroy keep
 * the current activity and callback pointing at the visible screen. The options menu, the
 * download, storage, trial and about dialogs, and the remembered last dictionary are handled here
 * for every subclass.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;

import com.fenlerel.asnView.MSVDocumentNode;
import com.fenlerel.asnView.MSVStyle;
import com.fenlerel.msdict.dictionary.v2.url.QueryBuilder;
import com.fenlerel.msdict.viewer.engine.LicenseManager;
import com.fenlerel.msdict.viewer.engine.MSDictEngine;
import com.fenlerel.msdict.viewer.views.ArticleView;

/**
 * Base of the screens that run engine operations: it sends URLs to the engine with itself as the
 * current callback, and holds the menu items, dialogs and checks the screens share.
 */
public abstract class DictionaryActivity extends Activity implements MSDictApp.Callback {
	/**
	 * Ids for showDialog and onCreateDialog; a managed dialog is built once per id and reused
	 * until removeDialog, which is why the about dialog is removed before being shown.
	 */
	static final int DIALOG_DOWNLOAD = 102;
	static final int DIALOG_STORAGE = 103;
	static final int DIALOG_TRIAL_EXPIRED = 104;
	static final int DIALOG_ABOUT = 105;

	/**
	 * True from processURL until the engine completes or fails the operation.
	 */
	boolean _waitingResult = false;
	/**
	 * Consumed and cleared by cacheFolderSelected, so a parked URL runs at most once.
	 */
	private String _pendingUrl;
	/**
	 * Null until DIALOG_DOWNLOAD is first created, hence the null checks before dismissing it.
	 */
	private ProgressDialog _downloadDialog;

	/**
	 * True when this activity shows articles itself; false makes the controller start new
	 * activities for them.
	 */
	abstract boolean isReusableArticleActivity();

	boolean isWaitingResult() {
		return _waitingResult;
	}

	/**
	 * Runs the URL in the engine; without a cache folder the user first chooses the storage.
	 */
	void processURL(String url) {
		// Here the engine is not called and _waitingResult stays false; a second call before the
		// choice replaces the parked URL.
		if (MSDictApp.getEngine().getCacheFolder() == null) {
			_pendingUrl = url;
			showDialog(DIALOG_STORAGE);
			return;
		}
		_waitingResult = true;
		// Set before exec, so this screen is the callback however soon the engine reports.
		MSDictApp.setCurrentCallback(this);
		MSDictApp.getEngine().exec(url);
	}

	/**
	 * Carries on the operation that waited for the storage choice.
	 */
	void cacheFolderSelected() {
		// Cleared before the call, so when the chosen storage is still missing processURL can park
		// the URL again and show the dialog anew.
		String url = _pendingUrl;
		_pendingUrl = null;
		if (url != null)
			processURL(url);
	}

	/**
	 * Brings the word list up at the given search text.
	 */
	void activateList(String searchText) {
		QueryBuilder qb = new QueryBuilder();
		if (searchText != null)
			qb.setText(searchText);
		// Operation and article type are always written, so without search text the query is
		// "a=0&o=0", and with "casa" it is "t=casa&a=0&o=0".
		qb.setOperation((byte) 0);
		qb.setArticleType((byte) 0);
		String id = getDictionaryId();
		// With no dictionary open the URI has nothing before the '?'.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse((id != null ? id : "") + "?" + qb.toString()), this,
				ListActivity.class);
		// Closes the activities above an existing ListActivity in the task instead of stacking
		// another list on top.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	static String lastDictionaryId(Context context) {
		DictDescriptor[] d = MSDictApp.getEngine().getDictionaries();
		// Falls back to the first listed dictionary when none was remembered, and to null when the
		// engine lists none.
		return PreferenceManager.getDefaultSharedPreferences(context).getString(MSDictApp.PREFKEY_LAST_OPEN_DICT,
				d.length > 0 ? d[0].getId() : null);
	}

	DictDescriptor getDictionary() {
		String id = getDictionaryId();
		// Null when no dictionary is open; the name, specialized, TOC and download checks below
		// treat that as absent or false.
		return id != null ? MSDictApp.getEngine().getDictionary(id) : null;
	}

	String getDictionaryId() {
		return MSDictApp.getEngine().getDictionaryId();
	}

	String getDictionaryName() {
		DictDescriptor d = getDictionary();
		return d != null ? d.getName() : null;
	}

	boolean isDictionarySpecialized() {
		DictDescriptor d = getDictionary();
		return d != null && d.isSpecialized();
	}

	boolean supportsTOC() {
		DictDescriptor d = getDictionary();
		return d != null && d.hasTOC();
	}

	boolean canDownloadDictionary() {
		String id = getDictionaryId();
		return id != null && !MSDictApp.getEngine().isDictionaryDownloaded(id);
	}

	/**
	 * Screens whose title follows the open dictionary override this.
	 */
	protected void updateTitle() {
	}

	/**
	 * When the trial is over and the product is not registered, the user is told so and may buy
	 * it or close the screen.
	 */
	void checkTrialExpiration() {
		LicenseManager lm = new LicenseManager(this);
		lm.load();
		MSDictEngine engine = MSDictApp.getEngine();
		short productId = engine.getDictProductId();
		short siteId = engine.getDictSiteId();
		// Expired only when the open dictionary's product and site are unregistered and their
		// validity period is zero or less.
		if (!lm.isRegistered(productId, siteId) && lm.getValidityPeriod(productId, siteId) <= 0)
			showDialog(DIALOG_TRIAL_EXPIRED);
	}

	private void rememberDictionary() {
		String id = getDictionaryId();
		// Kept for lastDictionaryId; commit writes the preference synchronously.
		if (id != null)
			PreferenceManager.getDefaultSharedPreferences(this).edit()
					.putString(MSDictApp.PREFKEY_LAST_OPEN_DICT, id).commit();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MSDictApp.setCurrentActivity(this);
		MSDictApp.setCurrentCallback(this);
	}

	@Override
	protected void onDestroy() {
		// setCurrentCallback returns the callback it replaced; if that was another screen it is
		// put back, so destroying a background screen does not unhook the visible one.
		MSDictApp.Callback current = MSDictApp.setCurrentCallback(null);
		if (current != this)
			MSDictApp.setCurrentCallback(current);
		super.onDestroy();
	}

	public void operationCompleted() {
		_waitingResult = false;
		rememberDictionary();
		// Title and menu are refreshed because both read the open dictionary from the engine.
		updateTitle();
		invalidateOptionsMenu();
		// Dismissed only when it exists and is showing, since dismissDialog throws for an id that
		// was never shown.
		if (_downloadDialog != null && _downloadDialog.isShowing())
			dismissDialog(DIALOG_DOWNLOAD);
	}

	public void dictionaryChanged() {
		rememberDictionary();
		updateTitle();
	}

	public void handleError(Throwable ex) {
		_waitingResult = false;
		if (_downloadDialog != null && _downloadDialog.isShowing())
			dismissDialog(DIALOG_DOWNLOAD);
		MSDictApp.showToastMsg(ex);
	}

	public void canResubmitOperation() {
	}

	public void networkOperationStarted() {
	}

	public void networkOperationFinnished() {
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Items are looked up, as a subclass's menu may lack them; a missing item is skipped.
		MenuItem toc = menu.findItem(R.id.toc);
		if (toc != null)
			toc.setVisible(supportsTOC());
		MenuItem download = menu.findItem(R.id.download_whole_dict);
		if (download != null)
			download.setVisible(canDownloadDictionary());
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.settings:
			startActivity(new Intent(this, SettingsActivity.class));
			return true;
		case R.id.toc:
			startActivity(new Intent(this, TOCListActivity.class));
			return true;
		case R.id.about_this_dictionary:
			// made anew, so it tells of the dictionary open now
			removeDialog(DIALOG_ABOUT);
			showDialog(DIALOG_ABOUT);
			return true;
		case R.id.download_whole_dict:
			// The download starts before the dialog shows; the first showDialog creates the dialog
			// and registers its progress listener.
			MSDictApp.getEngine().downloadDictionary(getDictionaryId());
			showDialog(DIALOG_DOWNLOAD);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_DOWNLOAD:
			_downloadDialog = new ProgressDialog(this);
			_downloadDialog.setTitle(R.string.downloading);
			_downloadDialog.setMessage(getString(R.string.download_whole_dict));
			_downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// Not cancelable: it closes only through operationCompleted or handleError.
			_downloadDialog.setCancelable(false);
			MSDictApp.getEngine().setDownloadListener(new MSDictEngine.DownloadListener() {
				public void downloadProgress(int done, int total) {
					// The maximum is reset on every report, so the bar follows the engine's latest
					// total.
					_downloadDialog.setMax(total);
					_downloadDialog.setProgress(done);
				}
			});
			return _downloadDialog;
		case DIALOG_STORAGE:
			return new AlertDialog.Builder(this).setTitle(R.string.select_dictionary_storage)
					.setItems(new CharSequence[] { getString(R.string.dict_storage_card), getString(R.string.dict_storage_phone) },
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// 0 is the card and 1 the phone, as the engine numbers its folders.
									MSDictApp.getEngine().setCacheFolder(which);
									// Posted to run after the dialog closes, so it can show again when that
									// storage is missing.
									getWindow().getDecorView().post(new Runnable() {
										public void run() {
											cacheFolderSelected();
										}
									});
								}
							}).create();
		case DIALOG_TRIAL_EXPIRED:
			return new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(R.string.about_no_trial)
					.setCancelable(false).setPositiveButton(R.string.btn_buy, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							MSDictEngine engine = MSDictApp.getEngine();
							// The purchase URL fills its format template with product id, viewer
							// version, site id, platform name, device id, device and manufacturer,
							// in that order.
							String url = String.format(BuildConfiguration.PRODUCT_BUY_URL, engine.getDictProductId(),
									MSDictApp.VIEWER_VERSION, engine.getDictSiteId(), BuildConfiguration.ANDROID_PLATFORM_NAME,
									Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID), Build.DEVICE,
									Build.MANUFACTURER);
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
							// Both buttons finish the screen and the dialog cannot be cancelled,
							// so an expired screen is not left open for use.
							finish();
						}
					}).setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).create();
		case DIALOG_ABOUT:
			Dialog dialog = new Dialog(this);
			dialog.setTitle(R.string.about_this_dictionary);
			dialog.setContentView(R.layout.about_dict);
			ArticleView view = (ArticleView) dialog.findViewById(R.id.about_dict);
			// One PublisherLogoFactory, built for the default display, serves as both the image
			// loader and the image drawer of the about view.
			PublisherLogoFactory logos = new PublisherLogoFactory(getWindowManager().getDefaultDisplay());
			view.setImageLoader(logos);
			view.setImageDrawer(logos);
			view.setDocument(aboutDocument());
			return dialog;
		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * The publisher's logo, then the dictionary's name in bold and its description.
	 */
	private MSVDocumentNode aboutDocument() {
		MSVDocumentNode doc = MSVDocumentNode.Create(MSVDocumentNode.DOCUMENT);
		DictDescriptor d = getDictionary();
		// With no open dictionary the dialog shows an empty document.
		if (d == null)
			return doc;
		doc.AppendChild(MSVDocumentNode.IMAGE).SetAttribute(MSVDocumentNode.ATTR_SRC, d.getPublisher());
		MSVDocumentNode name = doc.AppendChild(MSVDocumentNode.PARAGRAPH);
		MSVStyle bold = new MSVStyle();
		bold.fontStyle = 2;
		// The mask must include MASK_FONT_STYLE, or Merge ignores fontStyle; the value 2 marks
		// bold.
		bold.mask = MSVStyle.MASK_FONT_STYLE;
		name.SetStyle(bold);
		name.AppendChild(MSVDocumentNode.TEXT).SetText(d.getName());
		doc.AppendChild(MSVDocumentNode.PARAGRAPH).AppendChild(MSVDocumentNode.TEXT).SetText(d.getDescription());
		return doc;
	}
}
