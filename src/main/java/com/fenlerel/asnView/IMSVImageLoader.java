package com.fenlerel.asnView;

/**
 * Resolves an image source (the src attribute of an image node) to an image, or null.
 */
public interface IMSVImageLoader {
	IMSVImage GetImage(String fileName) throws Exception;
}
