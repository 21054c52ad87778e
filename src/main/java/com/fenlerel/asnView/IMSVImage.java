package com.fenlerel.asnView;

/**
 * An image placed in a document; its size is in layout units.
 */
public interface IMSVImage {
	int GetWidth();

	int GetHeight();
}
