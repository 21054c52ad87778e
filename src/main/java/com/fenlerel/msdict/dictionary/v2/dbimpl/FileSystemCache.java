package com.fenlerel.msdict.dictionary.v2.dbimpl;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Keeps fetched dictionary pieces as files under a folder, by their server path. Without a
 * folder nothing is kept.
 */
public class FileSystemCache {
	private final File _folder;

	public FileSystemCache(String folder) {
		_folder = folder != null ? new File(folder) : null;
	}

	public File file(String path) {
		return _folder != null ? new File(_folder, path) : null;
	}

	public boolean contains(String path) {
		File f = file(path);
		return f != null && f.isFile();
	}

	/**
	 * The cached piece, or null when it is not in the cache.
	 */
	public byte[] get(String path) throws IOException {
		return contains(path) ? Files.readAllBytes(file(path).toPath()) : null;
	}

	public void put(String path, byte[] data) throws IOException {
		File f = file(path);
		if (f == null)
			return;
		f.getParentFile().mkdirs();
		// written aside and renamed, so a half-written piece is never taken as cached
		File tmp = File.createTempFile("piece", ".part", f.getParentFile());
		Files.write(tmp.toPath(), data);
		if (!tmp.renameTo(f))
			throw new IOException("Cannot write " + f);
	}

	/**
	 * Deletes everything under the folder.
	 */
	public static void clear(String folder) {
		File[] files = new File(folder).listFiles();
		if (files == null)
			return;
		for (File f : files) {
			if (f.isDirectory())
				clear(f.getPath());
			f.delete();
		}
	}
}
