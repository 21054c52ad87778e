package com.fenlerel.tdict.base;

import android.media.MediaPlayer;

/**
 * Plays the sounds of a dictionary.
 */
public class MSTalkingDictionaryManager {
	public enum EWordState { NOT_LOADED, LOADED, MISSING }

	private static MediaPlayer _player;

	/**
	 * Plays a sound file; the previous sound is stopped. Throws TDictException(3) when the file
	 * cannot be played.
	 */
	public static synchronized void play(String path) throws TDictException {
		MediaPlayer player = new MediaPlayer();
		try {
			player.setDataSource(path);
			player.prepare();
		} catch (Exception e) {
			player.release();
			throw new TDictException(3);
		}
		if (_player != null)
			_player.release();
		_player = player;
		player.start();
	}
}
