package com.fenlerel.msdict.viewer.engine;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Trial licence: the trial starts on first use and lasts TRIAL_DAYS days. There is no
 * registration, so no product is ever registered.
 */
public class LicenseManager {
	static final int TRIAL_DAYS = 15;
	static final String PREFS_NAME = "license";
	static final String KEY_TRIAL_START = "trial_start";
	private static final long DAY = 24L * 60 * 60 * 1000;

	private final SharedPreferences _prefs;

	public LicenseManager(Context context) {
		_prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Starts the trial on first use.
	 */
	public void load() {
		if (!_prefs.contains(KEY_TRIAL_START))
			_prefs.edit().putLong(KEY_TRIAL_START, System.currentTimeMillis()).commit();
	}

	public boolean isRegistered(short productId, short siteId) {
		return false;
	}

	/**
	 * Days left of the trial, 0 once it is over (or when the clock is before its start).
	 */
	public int getValidityPeriod(short productId, short siteId) {
		load();
		long elapsed = System.currentTimeMillis() - _prefs.getLong(KEY_TRIAL_START, 0);
		if (elapsed < 0)
			return 0;
		return (int) Math.max(0, TRIAL_DAYS - elapsed / DAY);
	}
}
