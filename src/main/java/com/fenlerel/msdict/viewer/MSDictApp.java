/*
 * Holds the viewer's application-wide state. On creation it records itself as the singleton,
 * builds the MSDictEngine with itself as the engine callback, and picks a cache folder from the
 * external storage state. Engine events arrive here and are relayed to whichever Callback was last
 * installed with setCurrentCallback, so screens swap themselves in and out as listeners. When no
 * callback is installed, forwarding is skipped and errors are shown in a Toast. Static fields
 * share the engine, the current callback, the search text and the dictionary activity, whose
 * progress indicator follows network operations. History is persisted in a private
 * SharedPreferences file.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.widget.Toast;

import com.fenlerel.asnView.MSVDocumentNode;
import com.fenlerel.debug.DebugUtils;
import com.fenlerel.msdict.dictionary.v2.dbimpl.WirelessDictionaryDB;
import com.fenlerel.msdict.viewer.engine.MSDEngineCallback;
import com.fenlerel.msdict.viewer.engine.MSDictEngine;
import com.fenlerel.msdict.viewer.history.AndroidHistory;
import com.fenlerel.tdict.base.TDictException;

import java.io.InputStream;

public class MSDictApp extends Application implements MSDEngineCallback {
	public static final byte VIEWER_VERSION = 7; 

	public static final String PREFKEY_LAST_OPEN_DICT = "LastOpenDict";
	public static final String PREFKEY_TEXT_SIZE = "TextSize";
	public static final String PREFKEY_SHOW_LICENSE_AGREEMENT = "show_license_agreement";
	
	/**
	 * Set in onCreate and cleared in onTerminate; static helpers that call
	 * getApp().getApplicationContext() need onCreate to have run first.
	 */
	private static MSDictApp _instance = null;
	private static MSDictEngine _engine = null;
	/**
	 * The single listener that engine events are relayed to; it is replaced through
	 * setCurrentCallback and is null while no screen has installed one.
	 */
	private static Callback _currentCallback = null;
	static String _searchText = null;
	 static Activity _dictionaryActivity;
	
    /**
     * Reads versionCode from the package manager; any exception during the lookup is swallowed and
     * 0 is returned.
     */
    public int getMSDictVersion (){
    	int version = 0;
    	try {
    	  PackageInfo packageInfo = getPackageManager 
    	             ().getPackageInfo (getPackageName (), 0);
    	  version = packageInfo.versionCode;
    	} catch (Exception e){}
    	return version;
    }
    
	@Override
	public void onTerminate() {
		_instance = null;
		_engine.closeDictionary();
		_engine = null;
		super.onTerminate();
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Extends the engine callback with error handling, so a screen installed as the current
	 * callback receives both engine events and errors routed through handleError.
	 */
	interface Callback extends MSDEngineCallback {
		void handleError(Throwable ex);
		
		void canResubmitOperation();
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		_instance = this;
		DebugUtils.Init(false);
				
		// The application passes itself as both the context and the engine callback, so every
		// engine event enters through the relay methods below. _engine must be assigned here
		// before getEngine is used a few lines later.
		_engine = new MSDictEngine(this, this);

		int cacheFolder;
		String storage = Environment.getExternalStorageState();
		// Chooses cache folder 0 when external storage is mounted and 1 otherwise; the value is
		// handed to the engine unchanged.
		if (storage.equals(Environment.MEDIA_MOUNTED)) {
			cacheFolder = 0; 
		} else {
			cacheFolder = 1;
		}		
		
		getEngine().setCacheFolder(cacheFolder);
	}

	/**
	 * Returns a reference to the singleton application instance
	 */
	public static MSDictApp getApp() {
		return _instance;
	}

	/**
	 * Returns the engine instance;
	 */
	public static MSDictEngine getEngine() {
		return _engine;
	}
	
	/**
	 * Each relay method below forwards one engine event to the current callback and does nothing
	 * when none is installed.
	 */
	public void imageLoaded(String fileName, InputStream inStream) {
		if( _currentCallback!= null )
			_currentCallback.imageLoaded(fileName, inStream);
	}

	public void listUpdated() {
		if( _currentCallback!= null )
			_currentCallback.listUpdated();
	}

	public void loadDocument(String docTitle, MSVDocumentNode docNode,
			String relativeUrl) {
		if( _currentCallback!= null )
			_currentCallback.loadDocument(docTitle, docNode, relativeUrl);
	}

	/**
	 * Besides forwarding, the start and finish events switch the attached dictionary activity's
	 * indeterminate progress indicator on and off.
	 */
	public void networkOperationFinnished() {
		if (_dictionaryActivity != null) {
			_dictionaryActivity.setProgressBarIndeterminateVisibility(false);
		}

		if( _currentCallback!= null )
			_currentCallback.networkOperationFinnished();
	}

	public void networkOperationStarted() {
		if (_dictionaryActivity != null) {
			_dictionaryActivity.setProgressBarIndeterminateVisibility(true);
		}

		if( _currentCallback!= null )
			_currentCallback.networkOperationStarted();
	}
	
	public void operationCompleted() {
		if( _currentCallback!= null )
			_currentCallback.operationCompleted();
	}
	
	public void scrollList(int selOffset) {
		if( _currentCallback!= null )
			_currentCallback.scrollList(selOffset);
	}
	
	public void documentNotFound(String fileName) {
		if( _currentCallback!= null )
			_currentCallback.documentNotFound(fileName);
	}
	
	/**
	 * If there is a currently set Callback, this method passes the error (the Throwable instance)
	 * to its "handleError" method; if there is no currently set Callback, the error's description 
	 * is displayed in a Toast
	 * 
	 * @param e The Throwable instance containing information about the error
	 */
	public static void handleError(Throwable e) {
		if( _currentCallback != null )
			_currentCallback.handleError(e);
		else {
			showToastMsg(e);
		}
	}

	/**
	 * Sets the Callback interface for the current MSDEngineCallback
	 * 
	 * @param newCallback The new {@link Callback}
	 * 
	 * @return The previous {@link Callback}
	 */
	public static Callback setCurrentCallback(Callback newCallback) {
		// Returning the old value lets a screen restore the previous listener when it leaves.
		Callback oldCallback = _currentCallback;		
		_currentCallback = newCallback;
		return oldCallback;
	}
	
	/**
	 * Builds a message out of the error in the passed instance of Throwable
	 * and displays it in a Toast 
	 * 
	 * @param e The Throwable instance containing information about the error
	 */
	static void showToastMsg(Throwable e) {
		String toastMsg = null;
		String localizedMsg = e.getMessage();
		String errorMsg;

		// TDictException text comes from string resources by error id. Server connection errors
		// show their message alone, and other exceptions with a message are prefixed with their
		// simple class name.
		if( TDictException.class.isInstance(e) ) {
			errorMsg = getTDictExceptionText((TDictException) e);
		} else {
			if( localizedMsg == null || localizedMsg.length() <= 0 ) {
				errorMsg = localizedMsg;
			} else if( WirelessDictionaryDB.ServerConnectionException.class.isInstance(e) ) {
				errorMsg = localizedMsg;
			} else {
				// Class.toString yields "class " plus the full name, so an IllegalStateException
				// with message "boom" becomes "IllegalStateException: boom" after cutting at the
				// last dot.
				String className = e.getClass().toString();
				if( className.contains(".") ) {
					className = className.substring(className.lastIndexOf('.') + 1);
				}
				
				errorMsg = className + ": " + localizedMsg;			
			}
		}
		
		toastMsg = errorMsg;
		
		// in case no message was retrieved,
		// at least display the .toString() of the exception 
		if( toastMsg == null || toastMsg.length() == 0 ) 
			toastMsg = e.toString();		
				
		Toast msg = Toast.makeText(MSDictApp.getApp().getApplicationContext(), 
				toastMsg, 
				Toast.LENGTH_LONG);
		msg.show();		
	}
	

	/**
	 * Maps error ids 1 to 8 to string resource ids; any other id reaches DebugUtils.Assert(false)
	 * and returns 0.
	 */
	public static int getTDictExceptionResourceId(int id) {
		int retVal = 0;
		
		switch( id ) {
		case 1:
			retVal = R.string.msg_audioplayer_notinitialized;
			break;
		case 2:
			retVal = R.string.msg_module_notloaded;
			break;
		case 3:
			retVal = R.string.msg_cannotplaysound;
			break;
		case 4:
			retVal = R.string.msg_connection_error;
			break;
		case 5: 
			retVal = R.string.msg_invalidresponse;
			break;
		case 6:
			retVal = R.string.msg_invalidversion;
			break;
		case 7:  
			retVal = R.string.msg_getlistfailure;
			break;

		case 8:        
			retVal = R.string.msg_servererror; 
			break;
				
		default: 
			DebugUtils.Assert(false);
		}
		
		return retVal;
	}

	public static String getTDictExceptionText(TDictException tDictException) {
		return getApp().getApplicationContext().getString(
				getTDictExceptionResourceId(tDictException.getErrId())) ;
	}

	/**
	 * Uses the same private preferences file and empty key prefix as writeHistory. When
	 * readFromPrefs returns null, a newly constructed AndroidHistory is returned, so callers never
	 * receive null.
	 */
	public static AndroidHistory readHistory() {
		SharedPreferences prefs = getApp().getSharedPreferences(
				"com.fenlerel.msdict.viewer.MSDictApp#history", Context.MODE_PRIVATE);
		AndroidHistory h = AndroidHistory.readFromPrefs(prefs, "");
		return h!=null ? h : new AndroidHistory();
	}

	public static void writeHistory(AndroidHistory h) {
		SharedPreferences prefs = getApp().getSharedPreferences(
				"com.fenlerel.msdict.viewer.MSDictApp#history", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		h.writeToPrefs(editor, "");
		// commit writes the edits synchronously; its boolean result is not checked.
		editor.commit();
	}

	/**
	 * The text is kept in a static field, so getSearchText still returns it when no callback is
	 * installed.
	 */
	public void setSearchText(String text) {
		_searchText = text;
		if (_currentCallback != null) {
			_currentCallback.setSearchText(text);
		}
	}
	
	public static String getSearchText() {
		return _searchText;
	}

	public void dictionaryChanged() {
		if (_currentCallback != null) {
			_currentCallback.dictionaryChanged();
		}
	}

	/**
	 * Syncing the indicator with the engine's caching state means an activity attached mid-caching
	 * shows progress at once. Passing null detaches the activity, so later network events no
	 * longer touch it.
	 */
	public static void setCurrentActivity(DictionaryActivity activity) {
		_dictionaryActivity = activity;
		if (_dictionaryActivity != null) {
			_dictionaryActivity.setProgressBarIndeterminateVisibility(_engine.isCaching());
		}
        
	}

}
