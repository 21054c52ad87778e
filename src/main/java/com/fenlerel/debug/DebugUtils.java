package com.fenlerel.debug;

public class DebugUtils {
	private static boolean _enabled;

	public static void Init(boolean enabled) {
		_enabled = enabled;
	}

	/**
	 * Fails only when debugging is enabled.
	 */
	public static void Assert(boolean condition) {
		if (_enabled && !condition)
			throw new AssertionError();
	}
}
