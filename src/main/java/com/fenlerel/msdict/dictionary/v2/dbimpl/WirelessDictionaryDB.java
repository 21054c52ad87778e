package com.fenlerel.msdict.dictionary.v2.dbimpl;

import com.fenlerel.asnView.MSVDocumentNode;
import com.fenlerel.asnView.MSVDocumentReader;
import com.fenlerel.tdict.base.TDictException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The pieces of one dictionary (words.txt, articles/N.xml, toc.xml, images/..., audio/...):
 * from the cache, else by HTTP GET from the dictionary server, then kept in the cache.
 */
public class WirelessDictionaryDB {

	public static class ServerConnectionException extends Exception {
		public ServerConnectionException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	/**
	 * Told around every fetch from the server (not for cache hits).
	 */
	public interface Listener {
		void fetchStarted();

		void fetchFinished();
	}

	private final String _server;
	private final String _id;
	private final FileSystemCache _cache;
	private Listener _listener;

	public WirelessDictionaryDB(String server, String id, FileSystemCache cache) {
		_server = server.endsWith("/") ? server : server + "/";
		_id = id;
		_cache = cache;
	}

	public void setListener(Listener listener) {
		_listener = listener;
	}

	/**
	 * A file name as a path segment of a piece, e.g. "images/" + fileName("heart.png").
	 */
	public static String fileName(String name) throws Exception {
		return URLEncoder.encode(name, "UTF-8").replace("+", "%20");
	}

	/**
	 * The piece, or null when the server does not have it (404).
	 */
	public byte[] get(String piece) throws Exception {
		String path = _id + "/" + piece;
		byte[] data = _cache.get(path);
		if (data != null)
			return data;
		if (_listener != null)
			_listener.fetchStarted();
		try {
			data = download(path);
		} finally {
			if (_listener != null)
				_listener.fetchFinished();
		}
		if (data != null)
			_cache.put(path, data);
		return data;
	}

	private byte[] download(String path) throws Exception {
		HttpURLConnection c;
		try {
			c = (HttpURLConnection) new URL(_server + path).openConnection();
			c.setConnectTimeout(10000);
			c.setReadTimeout(20000);
			c.connect();
		} catch (IOException e) {
			throw connectionError(e);
		}
		try {
			int code = c.getResponseCode();
			if (code == HttpURLConnection.HTTP_NOT_FOUND)
				return null;
			if (code != HttpURLConnection.HTTP_OK)
				throw new TDictException(8);
			InputStream in = c.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			in.close();
			return out.toByteArray();
		} catch (ConnectException e) {
			// a kept-alive connection was gone and connecting again failed
			throw connectionError(e);
		} catch (IOException e) {
			throw new TDictException(8);
		} finally {
			c.disconnect();
		}
	}

	private ServerConnectionException connectionError(IOException e) {
		return new ServerConnectionException("Cannot connect to the dictionary server at "
				+ _server, e);
	}

	/**
	 * The phrases in list order; TDictException(7) when the list is missing.
	 */
	public String[] getWords() throws Exception {
		byte[] data = get("words.txt");
		if (data == null)
			throw new TDictException(7);
		String text = new String(data, StandardCharsets.UTF_8);
		return text.length() == 0 ? new String[0] : text.split("\r?\n");
	}

	/**
	 * An article or table of contents, or null when not found; TDictException(5) when
	 * unreadable.
	 */
	public MSVDocumentNode getDocument(String piece) throws Exception {
		byte[] data = get(piece);
		if (data == null)
			return null;
		try {
			return MSVDocumentReader.read(new ByteArrayInputStream(data));
		} catch (Exception e) {
			throw new TDictException(5);
		}
	}

	/**
	 * The piece as a file (the cached one, else a temporary copy), or null when not found.
	 */
	public File getFile(String piece) throws Exception {
		byte[] data = get(piece);
		if (data == null)
			return null;
		File f = _cache.file(_id + "/" + piece);
		if (f == null || !f.isFile()) {
			f = File.createTempFile("piece", null);
			f.deleteOnExit();
			Files.write(f.toPath(), data);
		}
		return f;
	}
}
