package com.fenlerel;

/**
 * A mutable number passed by reference.
 */
public class IntRef {
	public long value;
}
