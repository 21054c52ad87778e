/*
 * Receives the engine's results: list and dictionary changes, loaded documents and images, URLs
 * that were not found, search text and list moves, network start and finish, and the end of each
 * queued operation.
 */
package com.fenlerel.msdict.viewer.engine;

import com.fenlerel.asnView.MSVDocumentNode;

import java.io.InputStream;

/**
 * What the engine reports; every call comes on the main thread.
 */
public interface MSDEngineCallback {
	void imageLoaded(String fileName, InputStream inStream);

	void listUpdated();

	void loadDocument(String docTitle, MSVDocumentNode docNode, String url);

	void networkOperationFinnished();

	void networkOperationStarted();

	void operationCompleted();

	void scrollList(int selOffset);

	void documentNotFound(String url);

	void setSearchText(String text);

	void dictionaryChanged();
}
