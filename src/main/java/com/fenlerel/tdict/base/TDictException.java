package com.fenlerel.tdict.base;

/**
 * An error of the dictionary code; the id picks the message shown to the user (1-8, see
 * MSDictApp.getTDictExceptionResourceId).
 */
public class TDictException extends Exception {
	private final int _errId;

	public TDictException(int errId) {
		super("Dictionary error " + errId);
		_errId = errId;
	}

	public int getErrId() {
		return _errId;
	}
}
