/*
 * Drives an ArticleView by registering itself as the view's link listener, image loader and image
 * drawer, and shows the documents the activity hands in. Navigation history lives in a static
 * BackForwardChain shared by every controller, so it outlives single activity instances. The
 * static _notInHistory flag marks content that is not the chain's current entry, such as a
 * not-found message or a cleared view, and it changes how back and forward behave. Links inside
 * the current article scroll to anchors. Other links go to processURL when the activity is
 * reusable; otherwise they start a new instance. Images come from an ImageCache: fixed icons from
 * resources, and query images fetched through processURL and filled in by imageLoaded.
 */
package com.fenlerel.msdict.viewer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.fenlerel.asnView.IMSVImage;
import com.fenlerel.asnView.IMSVImageLoader;
import com.fenlerel.asnView.MSVDocumentNode;
import com.fenlerel.asnView.MSVStyle;
import com.fenlerel.msdict.dictionary.v2.url.Query;
import com.fenlerel.msdict.dictionary.v2.url.QueryBuilder;
import com.fenlerel.msdict.dictionary.v2.url.QueryParser;
import com.fenlerel.msdict.viewer.history.AndroidHistory;
import com.fenlerel.msdict.viewer.listActivity.localisation.SpecialSymbols;
import com.fenlerel.msdict.viewer.views.ArticleView;

import java.io.InputStream;

class ArticleController implements ArticleView.OnLinkListener, IMSVImageLoader,
		ArticleView.ImageDrawer {
	private static final String A_BULLET = "A";
	private static final String E_BULLET = "E";
	private static final String I_BULLET = "I";

	private static final String UK_SOUND = "AUK";
	private static final String US_SOUND = "AUS";
	private static final String ARTICLE_SOUND = "Play";

	final static int ID_MENU_OPEN = 0;
	final static int ID_MENU_SEARCH = 1;
	final static int ID_MENU_COPY = 2;
	final static int ID_MENU_COPY_ALL = 3;

	/**
	 * Static, so the back/forward history is shared by all controllers and survives activity
	 * restarts; clearHistory empties it.
	 */
	static BackForwardChain _backForwardChain = new BackForwardChain();
	/**
	 * True while the shown content is not the chain's current entry: at start, after
	 * documentNotFound and after clearContent. loadDocument sets it false.
	 */
	static boolean _notInHistory = true;
	ImageCache _images = new ImageCache(4 * 1024 * 1024);
	/**
	 * Set false by getImageInt before an inline fetch, so the next imageLoaded skips one relayout
	 * and then sets it back to true.
	 */
	private boolean _updateScreen = true;

	DictionaryActivity _activity;
	ArticleView _view;

	public ArticleController(DictionaryActivity activity, ArticleView view) {

		this._activity = activity;
		this._view = view;
		view.setOnLinkListener(this);
		view.setImageLoader(this);
		view.setImageDrawer(this);
		view.setZoomEnabled(true);

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this._activity);
		view.setTextSize(prefs.getString(MSDictApp.PREFKEY_TEXT_SIZE, ArticleView.TEXT_SIZE_NORMAL));
		this._activity.registerForContextMenu(view);
	}

	public static void clearHistory() {
		_backForwardChain.clear();
	}

	/**
	 * Two URIs count as the same article when their query, path and scheme do not conflict,
	 * compared case-insensitively. A part that is null or empty on either side is not compared,
	 * and fragments are ignored, so "?a=1" equals "dict?A=1#x".
	 */
	private boolean equalInQuery(Uri u1, Uri u2) {

		if (u1.getQuery() != null && u1.getQuery().length() > 0
				&& u2.getQuery() != null && u2.getQuery().length() > 0
				&& !u1.getQuery().equalsIgnoreCase(u2.getQuery()))
			return false;
		if (u1.getPath() != null && u1.getPath().length() > 0
				&& u2.getPath() != null && u2.getPath().length() > 0
				&& !u1.getPath().equalsIgnoreCase(u2.getPath()))
			return false;
		if (u1.getScheme() != null && u1.getScheme().length() > 0
				&& u2.getScheme() != null && u2.getScheme().length() > 0
				&& !u1.getScheme().equalsIgnoreCase(u2.getScheme()))
			return false;
		return true;
	}

	/**
	 * Decodes a drawable and records its size as row bytes times height; for example, a 20x20
	 * ARGB_8888 bitmap gives 80 * 20 = 1600.
	 */
	private CachedMSVImage getCachedMSVImage(int res) {
		int width, height, size;

		Bitmap b = BitmapFactory.decodeResource(this._activity.getResources(),
				res);

		width = b.getWidth();
		height = b.getHeight();
		size = b.getRowBytes() * height;
		return new CachedMSVImage(b, width, height, size, null);
	}

	/**
	 * Decodes the missing-image placeholder once; later calls find the stored default and do
	 * nothing.
	 */
	private void setDefaultBitmap() {

		if (CachedMSVImage.GetDefaultImage() == null) {
			Bitmap b = BitmapFactory.decodeResource(
					this._activity.getResources(), R.drawable.missing_image);

			CachedMSVImage.SetDefaultImage(b, b.getWidth(), b.getHeight());
		}
	}

	/**
	 * A query image that is marked downloaded but has no bitmap is fetched again with
	 * getImageInt(now=false) under the key "?" plus its query, then read from the cache. Any error
	 * is shown as a toast, and nothing is drawn while the bitmap is still null.
	 */
	@Override
	public void DrawImage(Canvas c, Paint p, int x, int y, IMSVImage image) {

		CachedMSVImage aImage = (CachedMSVImage) image;
		Bitmap b = (Bitmap) aImage.getImage();

		if (b == null && aImage.isDownloaded()
				&& aImage.getQuery() != null) {
			try {
				getImageInt("?" + aImage.getQuery(),false);
				CachedMSVImage i = this._images.getCachedImage("?" + aImage.getQuery());
				b = (Bitmap) i.getImage();
			} catch (Exception e) {
				Toast.makeText(this._activity, e.toString(), Toast.LENGTH_SHORT)
						.show();
			}
		}
		if (b != null) {

			c.drawBitmap(b, x, y, p);
		}
	}

	@Override
	public IMSVImage GetImage(String fileName) throws Exception {
		return getImageInt(fileName, true);
	}

	/**
	 * With off-history content, back is possible whenever the chain has any entry, because goBack
	 * then shows the current entry again instead of stepping.
	 */
	public boolean canGoBack() {
		if (_notInHistory)
			return _backForwardChain.size() > 0;
		else
			return _backForwardChain.canGoBack();
	}

	public boolean canGoForward() {
		return _backForwardChain.canGoForward();
	}

	public void clearContent() {
		_notInHistory = true;
		this._view.ClearContent();
	}

	/**
	 * Shows a single grey text node, with margins of 2 on each side, holding the not-found string.
	 * It marks the content as off-history and titles the window "searchText - dictionary", or just
	 * the dictionary name or the app name.
	 */
	public void documentNotFound(String searchText, String articleName) {

		MSVStyle style = new MSVStyle();

		style.rightMargin = 2;
		style.leftMargin = 2;
		style.topMargin = 2;
		style.bottomMargin = 2;
		style.textColor = 0x808080L;
		style.mask = MSVStyle.MASK_MARGINS | MSVStyle.MASK_TEXT_COLOR;

		MSVDocumentNode parentNode = MSVDocumentNode
				.Create(MSVDocumentNode.DOCUMENT);
		parentNode.SetStyle(style);
		MSVDocumentNode node = parentNode
				.AppendChild(MSVDocumentNode.TEXT);

		String message = this._activity
				.getString(R.string.word_not_found);
		node.SetText(message);
		this._view.setDocument(parentNode);
		_notInHistory = true;
		_backForwardChain.clearForward();

		String title = this._activity.getDictionaryName();
		if (title == null)
			title = this._activity
					.getString(R.string.app_short_name);
		if (searchText != null && searchText.length() > 0) {
			title = searchText + " - " + title;
		}
		this._activity.setTitle(title);
	}

	/**
	 * Resolves an image name to a cache entry. A cached entry is returned if it already has a
	 * bitmap, or when now is true even without one. For a '?' query of article type 2, a
	 * placeholder is cached under the full name and the fetch runs through processURL. When now is
	 * true the fetch is posted, otherwise it runs inline. Other names must match one of six fixed
	 * icon names. An unparsable query, another article type or an unknown name returns null.
	 */
	public IMSVImage getImageInt(String fileName, boolean now)
			throws Exception {

		CachedMSVImage image;
		
		if (this._images.containsKey(fileName)) {
			image = this._images.getCachedImage(fileName);
			if (image != null && (image.getImage() != null || now)) {
				return image;
			}
		}
		// length() > 1 rejects a bare "?", which has no query to parse.
		if (fileName.length() > 1 && fileName.charAt(0) == '?') {
			QueryParser p = new QueryParser();
			if (p.Parse(fileName.substring(1))) {
				// article type 2 is an image
				if (p.articleType() == 2) {
					setDefaultBitmap();
					CachedMSVImage queryImage = this._images
							.getCachedImage(fileName);
					// Reuses an existing placeholder, so repeated requests for one query share a
					// single cache entry.
					if (queryImage == null) {
						queryImage = new CachedMSVImage(fileName.substring(1));
						this._images.addImage(fileName, queryImage);
					}
					if (now) {
						// load the image later, after the current layout pass
						class Executor implements Runnable {

							String _url;

							public Executor(String url) {
								_url = url;
							}

							public void run() {
								ArticleController.this._activity
										.processURL(_url);
							}

						}
						// new Handler() binds to the calling thread's looper, so this path must
						// run on a thread that has one, such as the UI thread.
						Handler handler = new Handler();
						handler.post(new Executor(fileName));						
					} else {
						// If processURL leads to imageLoaded, that call skips its relayout and
						// resets this flag.
						ArticleController.this._updateScreen = false;
						ArticleController.this._activity
								.processURL(fileName);
					}
					return queryImage;
				}
			}
		} else {
			// Each icon is decoded from resources whenever it is missing from the cache, then
			// cached under its name.
			if (fileName.equals(A_BULLET)) {
				image = getCachedMSVImage(R.drawable.a);
				this._images.addImage(fileName, image);
				return image;
			} else if (fileName.equals(E_BULLET)) {
				image = getCachedMSVImage(R.drawable.e);
				this._images.addImage(fileName, image);
				return image;
			} else if (fileName.equals(I_BULLET)) {
				image = getCachedMSVImage(R.drawable.i);
				this._images.addImage(fileName, image);
				return image;
			} else if (fileName.equals(UK_SOUND)) {
				image = getCachedMSVImage(R.drawable.auk);
				this._images.addImage(fileName, image);
				return image;
			} else if (fileName.equals(US_SOUND)) {
				image = getCachedMSVImage(R.drawable.aus);
				this._images.addImage(fileName, image);
				return image;
			} else if (fileName.equals(ARTICLE_SOUND)) {
				image = getCachedMSVImage(R.drawable.play);
				this._images.addImage(fileName, image);
				return image;
			}
		}
		return null;
	}

	/**
	 * Returns null while the content is off-history, so the chain's current entry is not taken for
	 * what is shown.
	 */
	String getUrl() {
		return _notInHistory ? null : _backForwardChain.url();
	}

	/**
	 * With off-history content, the chain's current entry is shown again without stepping.
	 * Otherwise the offset is saved, the chain steps back, and if the earlier entry is the same
	 * article only its scroll offset is restored. With nothing to go back to, a non-reusable
	 * activity finishes; it also finishes instead of reloading when the step needs a different
	 * article.
	 */
	public void goBack() {
		if (!_notInHistory) {
			saveInstanceState();

			if (!_backForwardChain.canGoBack()) {
				if (!this._activity.isReusableArticleActivity()) {
					this._activity.finish();
				}
				return;
			}

			Uri uri = Uri.parse(_backForwardChain.url());
			_backForwardChain.goBack();
			Uri newUri = Uri.parse(_backForwardChain.url());
			if (equalInQuery(newUri, uri)) {
				this._view.MoveTo(_backForwardChain.offset());
				return;
			}
		} else {
			if (_backForwardChain.size() == 0) {
				if (!this._activity.isReusableArticleActivity()) {
					this._activity.finish();
				}
				return;
			}
		}
		_notInHistory = false;
		if (this._activity.isReusableArticleActivity()) {
			String url = _backForwardChain.url();
			this._activity.processURL(url);
		} else {
			this._activity.finish();
		}
	}

	/**
	 * Works like goBack: a step within the same article only scrolls, and any other step loads the
	 * new entry through processURL or a new activity instance. From off-history content the chain
	 * steps forward without saving an offset.
	 */
	void goForward() {
		if (!_notInHistory) {
			saveInstanceState();

			Uri uri = Uri.parse(_backForwardChain.url());
			_backForwardChain.goForward();
			Uri newUri = Uri.parse(_backForwardChain.url());
			if (equalInQuery(newUri, uri)) {
				this._view.MoveTo(_backForwardChain.offset());
				return;
			}
		} else {
			_backForwardChain.goForward();
		}
		_notInHistory = false;
		String url = _backForwardChain.url();

		if (this._activity.isReusableArticleActivity()) {
			this._activity.processURL(url);
		} else {
			Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(url),
					this._activity.getApplicationContext(),
					this._activity.getClass());
			this._activity.startActivity(intent);
		}
	}

	/**
	 * Stores the bitmap under "?" plus the URL's encoded query, the key form used by getImageInt
	 * and DrawImage; for example, "dict?x=1" fills the "?x=1" entry. The first visible offset is
	 * taken before relayout and restored after it, so the reader keeps their place.
	 */
	public void imageLoaded(String fileName, InputStream in) {

		Bitmap b = BitmapFactory.decodeStream(in);
		String url = Uri.parse(fileName).getEncodedQuery();
		url = "?" + url;
		this._images.setData(url, b, b.getWidth(), b.getHeight(), b
				.getRowBytes()
				* b.getHeight());
		_images.removeEmpryImage();
		if (_updateScreen) {
			int offset = _view.getDocView().FirstVisibleCharOffset();
			this._view.relayout();
			this._view.MoveTo(offset);
		}
		else _updateScreen = true;
	}

	/**
	 * If url equals the chain's current entry, as after back, forward or a reload, the saved
	 * offset is restored. Otherwise url is added to the chain and the view scrolls to its fragment
	 * anchor. A non-null searchText also becomes the app's search text and is added to the stored
	 * history with this URL.
	 */
	public void loadDocument(String searchText, MSVDocumentNode rootNode,
			String url) {

		this._view.enableWordScrolling(!this._activity
				.isDictionarySpecialized());
		this._view.setDocument(rootNode);
		_notInHistory = false;
		Uri u = Uri.parse(url);
		
		if (_backForwardChain.size() > 0 && url != null
				&& url.equals(_backForwardChain.url())) {
			int offset = _backForwardChain.offset();
			if (offset > 0) {
				this._view.MoveTo(offset);
			}
		} else {
			_backForwardChain.add(url);
			String ref = u.getFragment();
			if (ref != null) {
				int offset = _view.getDocView().getOffsetByAnchorName(ref);
				if (offset < 0) {
					// When the decoded fragment names no anchor, the still-escaped form is tried.
					ref = u.getEncodedFragment();
					offset = _view.getDocView().getOffsetByAnchorName(ref);
				}
				if (offset > 0) {
					System.err.println("Moving to fragment offset: " + offset);
					_view.MoveTo(offset);
				}
			}
		}

		String title = null;
		if (searchText != null) {
			// Formatting is removed for the title and the app's search text, but the history entry
			// keeps the original searchText.
			title = SpecialSymbols.removeFormatting(searchText);
			MSDictApp.getApp().setSearchText(title);
			AndroidHistory history = MSDictApp.readHistory();
			history.add(Uri.parse(url), searchText);
			MSDictApp.writeHistory(history);
			if (this._activity.getDictionaryName() != null)
				title += (" - " + this._activity.getDictionaryName());
		} else {
			if (this._activity.getDictionaryName() != null)
				title = this._activity.getDictionaryName();
			else
				title = this._activity
						.getString(R.string.app_short_name);
		}
		this._activity.setTitle(title);
	}

	/**
	 * Handles the four ids that onCreateContextMenu adds and returns false for any other, so the
	 * activity falls back to its default handling.
	 */
	public boolean onContextItemSelected(MenuItem item) {

		ClipboardManager cm = (ClipboardManager) this._activity
				.getSystemService(Context.CLIPBOARD_SERVICE);

		switch (item.getItemId()) {
		case ID_MENU_OPEN:
			onLink(this._view.getSelectedLink());
			return true;
		case ID_MENU_SEARCH:
			onWord(this._view.getSelectedText(), this._view
					.getSelectedLanguage());
			return true;
		case ID_MENU_COPY:
			cm.setText(this._view.getSelectedText());
			return true;
		case ID_MENU_COPY_ALL:
			cm.setText(this._view.getText());
			return true;
		default:
		}
		return false;
	}

	/**
	 * Only for the article view. With a selection, the header shows the selected text, and the
	 * menu offers open plus copy: open follows the link, or searches the word when the dictionary
	 * is not specialized. Copy-all is added whenever the document is non-empty.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		if (v == this._view) {

			ArticleView articleView = (ArticleView) v;

			String searchedText = articleView.getSelectedText();
			if (searchedText != null) {
				menu.setHeaderTitle(searchedText);
				if (articleView.getSelectedLink() != null) {
					menu.add(0, ID_MENU_OPEN, 0, R.string.menu_open_article);
				} else if (!this._activity.isDictionarySpecialized()) {
					menu.add(0, ID_MENU_SEARCH, 0, R.string.menu_open_article);					
				}
								
				menu.add(0, ID_MENU_COPY, 0, R.string.menu_copy);				
			} else {
				menu.setHeaderTitle(this._activity.getTitle());
			}

			if(articleView.getDocumnetLength()>0)
			menu.add(0, ID_MENU_COPY_ALL, 0, R.string.menu_copy_all);
		}
	}

	/**
	 * A scheme other than msdict goes to the system as ACTION_VIEW. A link to the current article
	 * is reduced to its fragment, or to "#" if it has none. Audio queries go straight to
	 * processURL. Other targets without a path borrow the current entry's path, so "?x=1" after
	 * "dictA?y=2" becomes "dictA?x=1".
	 */
	@Override
	public void onLink(String url) {

		saveInstanceState();
		Uri uri = Uri.parse(url);
		if (uri.getScheme() != null
				&& !uri.getScheme().equalsIgnoreCase("msdict")) {
			this._activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
		} else {
			String target = url;
			if (_backForwardChain.size() > 0
					&& equalInQuery(Uri.parse(_backForwardChain.url()), uri)) {
				if(uri.getFragment() != null)
					target = url.substring(url.indexOf('#'),url.length());
				else
					target = "#";
			}
			
			if (target.startsWith("#")) {
				String ref = null;
				try {
					// An unescape failure leaves ref null and is otherwise ignored.
					ref = QueryParser.unescapeText(target.substring(1));
				} catch (Exception e) {
				}
				int offset = _view.getDocView().getOffsetByAnchorName(ref);
				if (offset >= 0) {
					int oldOffs = _view.FirstVisibleCharOffset();
					_view.MoveTo(offset);
					// History only grows when the scroll position changed, so clicking an anchor
					// that is already in view adds no entry.
					if (_view.FirstVisibleCharOffset() != oldOffs
							&& _backForwardChain.size() > 0) {
						Uri u = Uri.parse(_backForwardChain.url());
						String fragmentUrl = u
								.buildUpon()
								.fragment(target.substring(1))
								.build()
								.toString();
						_backForwardChain.add(fragmentUrl);
					}
				}
			}  else if (Query.isAudioQuery(target)) {
				this._activity.processURL(uri.toString());
			} else {
				if ((uri.getEncodedPath() == null || uri.getEncodedPath().length() == 0)
						&& _backForwardChain.size() > 0) {
					Uri lastUri = Uri.parse(_backForwardChain.url());
					String path = lastUri.getEncodedPath();
					target = path + target;
				}
				if (this._activity.isReusableArticleActivity()) {
					this._activity.processURL(target);
				} else {
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(target),
							this._activity.getApplicationContext(),
							this._activity.getClass());
					this._activity.startActivity(intent);
				}
			}
		}

	}

	public void onPause() {
	}

	public void onResume() {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this._activity);

		String textSize = prefs.getString(MSDictApp.PREFKEY_TEXT_SIZE, ArticleView.TEXT_SIZE_NORMAL);
		this._view.setTextSize(textSize);
	}

	/**
	 * Uses the dictionary related to the given language, falling back to the current dictionary
	 * id. The URL is that id, if any, followed by "?" and a query with the word and operation 2.
	 */
	@Override
	public void onWord(String word, String language) {
		saveInstanceState();

		String dictName = this._activity.getDictionaryId();
		if (language != null) {
			DictDescriptor descr = MSDictApp.getEngine()
					.findRelatedDictionary(this._activity.getDictionaryId(),
							language);
			if (descr != null) {
				dictName = descr.getId();
			}
		}
		
		QueryBuilder qb = new QueryBuilder();
		qb.setText(word);
		qb.setOperation((byte) 2);
		
		String uriStr = "?" + qb.toString();		
		if (dictName != null) {
			uriStr = dictName + uriStr;
		}
				
		if (this._activity.isReusableArticleActivity()) {
			this._activity.processURL(uriStr);
		} else {
			Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(uriStr),
					this._activity.getApplicationContext(),
					this._activity.getClass());
			this._activity.startActivity(intent);
		}
	}

	/**
	 * Records the first visible character offset on the chain's current entry so back, forward and
	 * reload can restore it; an empty chain is left alone.
	 */
	public void saveInstanceState() {
		if (_backForwardChain.size() > 0)
			_backForwardChain.setOffset(this._view.getDocView()
					.FirstVisibleCharOffset());
	}
}
