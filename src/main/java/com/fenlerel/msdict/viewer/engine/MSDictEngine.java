/*
 * Reads the list of dictionaries from an XML resource once, then serves it by id and by language
 * pair. Opening dictionaries, queries and full downloads are queued on one daemon worker, so they
 * run one at a time in call order. The worker keeps its own open dictionary and publishes it to
 * the main thread by posting. Each queued exec or download posts operationCompleted after its
 * result or its error. Pieces come from WirelessDictionaryDB objects that share one file cache.
 */
package com.fenlerel.msdict.viewer.engine;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.fenlerel.asnView.MSVDocumentNode;
import com.fenlerel.msdict.dictionary.v2.dbimpl.FileSystemCache;
import com.fenlerel.msdict.dictionary.v2.dbimpl.WirelessDictionaryDB;
import com.fenlerel.msdict.dictionary.v2.url.Query;
import com.fenlerel.msdict.dictionary.v2.url.QueryParser;
import com.fenlerel.msdict.viewer.BuildConfiguration;
import com.fenlerel.msdict.viewer.DictDescriptor;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.listActivity.localisation.SpecialSymbols;
import com.fenlerel.tdict.base.MSTalkingDictionaryManager;
import com.fenlerel.tdict.base.TDictException;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs dictionary URLs ([id][?query][#fragment], see DESIGN "Queries") on one background worker
 * and reports through the callback on the main thread.
 */
public class MSDictEngine {

	/**
	 * Called on the main thread. During a download the total grows as media pieces are found, so
	 * done/total is not a steady fraction.
	 */
	public interface DownloadListener {
		void downloadProgress(int done, int total);
	}

	/** Cache piece "<id>/.complete" marks a fully downloaded dictionary. */
	static final String COMPLETE_MARKER = ".complete";

	/**
	 * All fields are final and set in the constructor, so the worker can hand the same instance to
	 * the main thread. plain holds the phrases without formatting at the same indexes; matching
	 * and nearest use plain.
	 */
	private static class OpenDict {
		final DictDescriptor descr;
		final String[] phrases;
		final String[] plain;

		OpenDict(DictDescriptor descr, String[] phrases) {
			this.descr = descr;
			this.phrases = phrases;
			plain = new String[phrases.length];
			for (int i = 0; i < phrases.length; i++)
				plain[i] = SpecialSymbols.removeFormatting(phrases[i]);
		}
	}

	private final Context _context;
	private final MSDEngineCallback _callback;
	private final Handler _handler = new Handler(Looper.getMainLooper());
	/**
	 * With one thread, queued tasks run in submission order and only that thread touches
	 * _workerOpen, so it needs no lock. The daemon flag keeps the thread from holding the process
	 * alive.
	 */
	private final ExecutorService _worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "MSDictEngine");
			t.setDaemon(true);
			return t;
		}
	});
	private final DictDescriptor[] _dictionaries;
	private final String _server;
	private volatile String _cacheFolder;
	private volatile boolean _caching;
	/** The open dictionary as the main thread sees it. */
	private volatile OpenDict _open;
	/** The open dictionary as the worker sees it. */
	private OpenDict _workerOpen;
	private volatile DownloadListener _downloadListener;

	/**
	 * _caching changes at once on the fetching thread, while the callback is posted. isCaching can
	 * therefore turn true before networkOperationStarted arrives.
	 */
	private final WirelessDictionaryDB.Listener _fetchListener = new WirelessDictionaryDB.Listener() {
		public void fetchStarted() {
			_caching = true;
			post(new Runnable() {
				public void run() {
					_callback.networkOperationStarted();
				}
			});
		}

		public void fetchFinished() {
			_caching = false;
			post(new Runnable() {
				public void run() {
					_callback.networkOperationFinnished();
				}
			});
		}
	};

	/**
	 * Runs on the calling thread. The dictionaries tag sets the server, and each dictionary tag
	 * adds one descriptor; product and site default to 0, and toc and specialized default to
	 * false. Any parse error becomes a RuntimeException, so no engine is built from a half-read
	 * list.
	 */
	public MSDictEngine(Context context, MSDEngineCallback callback) {
		_context = context;
		_callback = callback;
		ArrayList<DictDescriptor> list = new ArrayList<DictDescriptor>();
		String server = null;
		XmlResourceParser xml = context.getResources().getXml(R.xml.dictionary);
		try {
			for (int ev = xml.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = xml.next()) {
				if (ev != XmlPullParser.START_TAG)
					continue;
				if (xml.getName().equals("dictionaries")) {
					server = xml.getAttributeValue(null, "server");
				} else if (xml.getName().equals("dictionary")) {
					list.add(new DictDescriptor(xml.getAttributeValue(null, "id"),
							xml.getAttributeValue(null, "name"),
							xml.getAttributeValue(null, "description"),
							xml.getAttributeValue(null, "source"),
							xml.getAttributeValue(null, "target"),
							xml.getAttributeValue(null, "publisher"),
							(short) xml.getAttributeIntValue(null, "product", 0),
							(short) xml.getAttributeIntValue(null, "site", 0),
							xml.getAttributeBooleanValue(null, "toc", false),
							xml.getAttributeBooleanValue(null, "specialized", false)));
				}
			}
		} catch (Exception e) {
			throw new RuntimeException("Cannot read res/xml/dictionary.xml", e);
		} finally {
			xml.close();
		}
		_server = server;
		_dictionaries = list.toArray(new DictDescriptor[list.size()]);
	}

	public DictDescriptor[] getDictionaries() {
		return _dictionaries;
	}

	/**
	 * Linear and case-insensitive. A null or unknown id gives null.
	 */
	public DictDescriptor getDictionary(String id) {
		for (DictDescriptor d : _dictionaries)
			if (d.getId().equalsIgnoreCase(id))
				return d;
		return null;
	}

	/**
	 * The dictionary with source and target language swapped, or null.
	 */
	public DictDescriptor findRelatedDictionary(String id) {
		// For an en-GB to fr dictionary, this returns the first other one with source fr and
		// target en. The r != d test stops a dictionary whose source and target are equal from
		// matching itself.
		DictDescriptor d = getDictionary(id);
		if (d == null)
			return null;
		for (DictDescriptor r : _dictionaries)
			if (r != d && sameLanguage(r.getSourceLanguage(), d.getTargetLanguage())
					&& sameLanguage(r.getTargetLanguage(), d.getSourceLanguage()))
				return r;
		return null;
	}

	/**
	 * A dictionary to look up a word of language lang seen in dictionary id: null when lang is
	 * id's source language, else one whose source language is lang (the related one first).
	 */
	public DictDescriptor findRelatedDictionary(String id, String lang) {
		// Example: for an en to fr id, lang fr passes the first test and returns the fr to en
		// dictionary if one exists, else the first with source fr. lang en-US returns null,
		// because en matches.
		DictDescriptor d = getDictionary(id);
		if (d != null && sameLanguage(d.getSourceLanguage(), lang))
			return null;
		DictDescriptor related = findRelatedDictionary(id);
		if (related != null && sameLanguage(related.getSourceLanguage(), lang))
			return related;
		for (DictDescriptor r : _dictionaries)
			if (sameLanguage(r.getSourceLanguage(), lang))
				return r;
		return null;
	}

	/** Compares the primary language subtags, e.g. "en" and "en-GB" are the same. */
	private static boolean sameLanguage(String a, String b) {
		if (a == null || b == null)
			return false;
		return a.split("[-_]")[0].equalsIgnoreCase(b.split("[-_]")[0]);
	}

	public boolean hasOpenDictionary() {
		return _open != null;
	}

	public String getDictionaryId() {
		// The volatile field is read once into a local, so a clear between the test and the use
		// cannot cause a null dereference.
		OpenDict d = _open;
		return d != null ? d.descr.getId() : null;
	}

	public int phraseCount() {
		OpenDict d = _open;
		return d != null ? d.phrases.length : 0;
	}

	public String getPhrase(int index) {
		// This reads _open directly, so a dictionary must be open and index must lie between 0 and
		// phraseCount()-1.
		return _open.phrases[index];
	}

	public short getDictProductId() {
		OpenDict d = _open;
		return d != null ? d.descr.getProductId() : 0;
	}

	public short getDictSiteId() {
		OpenDict d = _open;
		return d != null ? d.descr.getSiteId() : 0;
	}

	/**
	 * The words of a dictionary, from the cache or the server, on the calling thread.
	 */
	public String[] getPhrases(String id) throws Exception {
		// Runs on the caller's thread. A matching open dictionary returns its own array. Otherwise
		// a database is built without the fetch listener, so a fetch here neither sets isCaching
		// nor reaches the callback.
		OpenDict d = _open;
		if (d != null && d.descr.getId().equalsIgnoreCase(id))
			return d.phrases;
		DictDescriptor descr = getDictionary(id);
		if (descr == null)
			throw new TDictException(2);
		return new WirelessDictionaryDB(_server, descr.getId(), new FileSystemCache(_cacheFolder))
				.getWords();
	}

	public boolean showAds() {
		return !BuildConfiguration.COMMERCIAL;
	}

	/**
	 * 0: "cache" in the external files folder (none when external storage is not mounted);
	 * 1: "cache" in the internal files folder.
	 */
	public void setCacheFolder(int folder) {
		// Any other folder value, or folder 0 without mounted storage, leaves the folder null.
		File dir = null;
		if (folder == 0) {
			File ext = _context.getExternalFilesDir(null);
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
					&& ext != null)
				dir = new File(ext, "cache");
		} else if (folder == 1) {
			dir = new File(_context.getFilesDir(), "cache");
		}
		if (dir != null)
			dir.mkdirs();
		_cacheFolder = dir != null ? dir.getPath() : null;
	}

	public String getCacheFolder() {
		return _cacheFolder;
	}

	/** True while a piece is being fetched from the server. */
	public boolean isCaching() {
		return _caching;
	}

	/**
	 * download writes this marker only after its last piece, so a download that stopped midway
	 * leaves this false.
	 */
	public boolean isDictionaryDownloaded(String id) {
		return new FileSystemCache(_cacheFolder).contains(id + "/" + COMPLETE_MARKER);
	}

	public void setDownloadListener(DownloadListener listener) {
		_downloadListener = listener;
	}

	/**
	 * _open is cleared at once for the main thread. The worker clears _workerOpen only after the
	 * tasks queued before it, then clears _open again by posting. An earlier open task may post
	 * _open = d after the first clear; this later post is queued behind it and undoes that.
	 */
	public void closeDictionary() {
		_open = null;
		_worker.execute(new Runnable() {
			public void run() {
				_workerOpen = null;
				post(new Runnable() {
					public void run() {
						_open = null;
					}
				});
			}
		});
	}

	/**
	 * The URL's path picks the dictionary, which is opened even when there is no query.
	 * operationCompleted is posted after the result or the error.
	 */
	public void exec(final String url) {
		_worker.execute(new Runnable() {
			public void run() {
				try {
					Query q = new Query(url);
					OpenDict d = open(q.getPath());
					String query = q.getQuery();
					if (query != null && query.length() > 0)
						runQuery(d, url, query, q.getFragment());
				} catch (Exception e) {
					postError(e);
				}
				postCompleted();
			}
		});
	}

	/**
	 * Fetches every piece of the dictionary into the cache, then marks it downloaded.
	 */
	public void downloadDictionary(final String id) {
		_worker.execute(new Runnable() {
			public void run() {
				try {
					download(id);
				} catch (Exception e) {
					postError(e);
				}
				postCompleted();
			}
		});
	}

	private void post(Runnable r) {
		_handler.post(r);
	}

	private void postCompleted() {
		post(new Runnable() {
			public void run() {
				_callback.operationCompleted();
			}
		});
	}

	private void postError(final Exception e) {
		post(new Runnable() {
			public void run() {
				MSDictApp.handleError(e);
			}
		});
	}

	private void postNotFound(final String url) {
		post(new Runnable() {
			public void run() {
				_callback.documentNotFound(url);
			}
		});
	}

	/**
	 * Each call builds a new database over the shared cache folder. The fetch listener is attached
	 * so that network work shows through isCaching and the callback.
	 */
	private WirelessDictionaryDB db(String id) {
		WirelessDictionaryDB db = new WirelessDictionaryDB(_server, id,
				new FileSystemCache(_cacheFolder));
		db.setListener(_fetchListener);
		return db;
	}

	/**
	 * Worker: the dictionary named by the path (null: the open one, else the last used or the
	 * first), opened if it is not open yet.
	 */
	private OpenDict open(String id) throws Exception {
		// With an empty dictionary list, the id stays unknown and TDictException(2) is thrown.
		// Descriptors are compared by identity, which holds because getDictionary returns the
		// instances stored in _dictionaries.
		if (id == null) {
			if (_workerOpen != null)
				return _workerOpen;
			id = PreferenceManager.getDefaultSharedPreferences(_context).getString(
					MSDictApp.PREFKEY_LAST_OPEN_DICT, null);
			if (getDictionary(id) == null && _dictionaries.length > 0)
				id = _dictionaries[0].getId();
		}
		DictDescriptor descr = getDictionary(id);
		if (descr == null)
			throw new TDictException(2);
		if (_workerOpen != null && _workerOpen.descr == descr)
			return _workerOpen;
		// changed is true only when another dictionary is being replaced, so the first open sends
		// no dictionaryChanged. The word list is fetched before anything is published.
		final boolean changed = _workerOpen != null;
		final OpenDict d = new OpenDict(descr, db(descr.getId()).getWords());
		_workerOpen = d;
		post(new Runnable() {
			public void run() {
				_open = d;
				_callback.listUpdated();
				if (changed)
					_callback.dictionaryChanged();
			}
		});
		return d;
	}

	/**
	 * A query that QueryParser rejects becomes documentNotFound. fullUrl is rebuilt from the
	 * descriptor's id, so a URL with no path such as ?q#f is reported as <id>?q#f.
	 */
	private void runQuery(OpenDict d, final String url, String query, String fragment)
			throws Exception {
		QueryParser p = new QueryParser();
		if (!p.Parse(query)) {
			postNotFound(url);
			return;
		}
		WirelessDictionaryDB db = db(d.descr.getId());
		String fullUrl = d.descr.getId() + "?" + query
				+ (fragment != null && fragment.length() > 0 ? "#" + fragment : "");
		final String text = p.text();
		String name = WirelessDictionaryDB.fileName(text != null ? text : "");

		// Types 1, 2 and 3 load the contents page, an image or a sound, and then stop. Any other
		// type goes on to the operation switch. A missing image is dropped with no message, while
		// a missing sound throws TDictException(3).
		switch (p.articleType()) {
		case 1:
			loadDocument(db, "toc.xml", null, url, fullUrl);
			return;
		case 2:
			final byte[] image = db.get("images/" + name);
			if (image != null) {
				post(new Runnable() {
					public void run() {
						_callback.imageLoaded(url, new ByteArrayInputStream(image));
					}
				});
			}
			return;
		case 3:
			File sound = db.getFile("audio/" + name);
			if (sound == null)
				throw new TDictException(3);
			final String path = sound.getPath();
			// Playback runs on the main thread, so its error is handled there and does not reach
			// exec's catch.
			post(new Runnable() {
				public void run() {
					try {
						MSTalkingDictionaryManager.play(path);
					} catch (TDictException e) {
						MSDictApp.handleError(e);
					}
				}
			});
			return;
		}

		int index = -1;
		// Operation 0 only moves the list: to the nearest phrase for non-empty text, else to the
		// parsed index raised to at least 0. setSearchText is sent before scrollList.
		switch (p.operation()) {
		case 0:
			final int pos = text != null && text.length() > 0 ? nearest(d, text)
					: Math.max(p.index(), 0);
			post(new Runnable() {
				public void run() {
					if (text != null)
						_callback.setSearchText(text);
					_callback.scrollList(pos);
				}
			});
			return;
		case 1:
			index = p.index();
			break;
		// Matches the trimmed text exactly against the plain phrases, ignoring case; the first
		// match wins. With no text, index stays -1, and an unknown operation also leaves it at -1.
		case 2:
			for (int i = 0; text != null && i < d.plain.length; i++) {
				if (d.plain[i].equalsIgnoreCase(text.trim())) {
					index = i;
					break;
				}
			}
			break;
		}
		if (index < 0 || index >= d.phrases.length) {
			// the page's title names the word that was looked for
			if (text != null)
				post(new Runnable() {
					public void run() {
						_callback.setSearchText(text);
					}
				});
			postNotFound(url);
		} else
			loadDocument(db, "articles/" + index + ".xml", d.phrases[index], url, fullUrl);
	}

	/** The first phrase not before text, ignoring case and formatting; else the last one. */
	private static int nearest(OpenDict d, String text) {
		// Example with plain apple, banana, cherry: text b gives 1, text zebra gives 2, and an
		// empty list gives 0.
		for (int i = 0; i < d.plain.length; i++)
			if (d.plain[i].compareToIgnoreCase(text) >= 0)
				return i;
		return Math.max(d.plain.length - 1, 0);
	}

	/**
	 * A piece the database cannot return becomes documentNotFound. title is null for the contents
	 * page.
	 */
	private void loadDocument(WirelessDictionaryDB db, String piece, final String title,
			String url, final String fullUrl) throws Exception {
		final MSVDocumentNode doc = db.getDocument(piece);
		if (doc == null) {
			postNotFound(url);
			return;
		}
		post(new Runnable() {
			public void run() {
				_callback.loadDocument(title, doc, fullUrl);
			}
		});
	}

	/**
	 * Example: 100 words and a contents page give 101 documents, so progress starts at 1 of 102.
	 * After each document the total adds the media found so far, and each media fetch adds one to
	 * done. The values returned by db.get are unused; those calls fill the cache. The marker is
	 * written last, so any exception leaves the dictionary unmarked.
	 */
	private void download(String id) throws Exception {
		DictDescriptor descr = getDictionary(id);
		if (descr == null)
			throw new TDictException(2);
		WirelessDictionaryDB db = db(descr.getId());
		String[] words = db.getWords();
		ArrayList<String> documents = new ArrayList<String>();
		for (int i = 0; i < words.length; i++)
			documents.add("articles/" + i + ".xml");
		if (descr.hasTOC())
			documents.add("toc.xml");
		Set<String> media = new LinkedHashSet<String>();
		int done = 1;
		progress(done, 1 + documents.size());
		for (String piece : documents) {
			MSVDocumentNode doc = db.getDocument(piece);
			if (doc != null)
				collectMedia(doc, descr.getId(), media);
			progress(++done, 1 + documents.size() + media.size());
		}
		for (String piece : media) {
			db.get(piece);
			progress(++done, 1 + documents.size() + media.size());
		}
		new FileSystemCache(_cacheFolder).put(descr.getId() + "/" + COMPLETE_MARKER, new byte[0]);
	}

	/** Adds the image and sound pieces that the document's images and links ask for. */
	private static void collectMedia(MSVDocumentNode doc, String id, Set<String> media)
			throws Exception {
		// Walks the nodes in flow order. A reference counts only if its scheme is absent or
		// msdict, its path is absent or this id, and its query parses with text, so a relative
		// ?query counts. The LinkedHashSet drops repeats and keeps the order they were found in.
		for (MSVDocumentNode n = doc; n != null; n = n.NextInFlow()) {
			String ref = null;
			if (n.Type() == MSVDocumentNode.IMAGE)
				ref = n.Attribute(MSVDocumentNode.ATTR_SRC);
			else if (n.Type() == MSVDocumentNode.LINK)
				ref = n.Attribute(MSVDocumentNode.ATTR_HREF);
			if (ref == null)
				continue;
			Query q = new Query(ref);
			QueryParser p = new QueryParser();
			if ((q.getScheme() != null && !q.getScheme().equalsIgnoreCase("msdict"))
					|| (q.getPath() != null && !q.getPath().equalsIgnoreCase(id))
					|| q.getQuery() == null || !p.Parse(q.getQuery()) || p.text() == null)
				continue;
			if (p.articleType() == 2)
				media.add("images/" + WirelessDictionaryDB.fileName(p.text()));
			else if (p.articleType() == 3)
				media.add("audio/" + WirelessDictionaryDB.fileName(p.text()));
		}
	}

	/**
	 * The listener is read when the post runs, so a listener replaced or removed in the meantime
	 * does not get the call.
	 */
	private void progress(final int done, final int total) {
		post(new Runnable() {
			public void run() {
				DownloadListener l = _downloadListener;
				if (l != null)
					l.downloadProgress(done, total);
			}
		});
	}
}
