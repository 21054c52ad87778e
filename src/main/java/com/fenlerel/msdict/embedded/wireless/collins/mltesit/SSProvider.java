/*
 * Reuses the inherited search suggestions provider unchanged under this package's class name.
 */
package com.fenlerel.msdict.embedded.wireless.collins.mltesit;

import com.fenlerel.msdict.viewer.SearchSugguestionsProvider;

public class SSProvider extends SearchSugguestionsProvider {

}
