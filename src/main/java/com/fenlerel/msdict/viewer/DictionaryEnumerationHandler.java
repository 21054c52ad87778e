/*
 * Answers the dictionary-enumeration broadcast by adding this app's dictionaries to three parallel
 * string lists kept in the broadcast's result extras. Each receiver that runs extends the lists it
 * finds there, so ids, display names and package names stay aligned by index across apps. Nothing
 * is added when the engine reports no dictionary array or the app's own label can't be read.
 */
package com.fenlerel.msdict.viewer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;

public class DictionaryEnumerationHandler extends BroadcastReceiver
{
  private static final String ACTION_ENUMERATE_DICTS = "com.fenlerel.msdict.intent.action.ENUMERATE_DICTS";

  private static final String EXTRA_DICT_IDS = "com.fenlerel.msdict.intent.extra.DICT_IDS";

  private static final String EXTRA_DICT_NAMES = "com.fenlerel.msdict.intent.extra.DICT_NAMES";

  private static final String EXTRA_DICT_PACKAGES = "com.fenlerel.msdict.intent.extra.DICT_PACKAGES";

	@Override
	public void onReceive(Context context, Intent intent)
	{
	  // Other actions are ignored, and so is a null descriptor array from the engine.
	  if (ACTION_ENUMERATE_DICTS.equals(intent.getAction())) {
      DictDescriptor[] dictDescriptors = MSDictApp.getEngine().getDictionaries();
	    if (dictDescriptors != null) {
	      final String packageName = context.getPackageName();
	      final String applicationName;

        try {
          PackageManager packageManager = context.getPackageManager();
          ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);

          applicationName = applicationInfo.loadLabel(packageManager).toString();
        } catch (PackageManager.NameNotFoundException e) {
          e.printStackTrace();
          return;
        }

        // Passing true makes an empty Bundle when no earlier receiver left one, so result is never
        // null here.
        Bundle result = getResultExtras(true);

        ArrayList<String> dictIds = result.getStringArrayList(EXTRA_DICT_IDS);
        ArrayList<String> dictNames = result.getStringArrayList(EXTRA_DICT_NAMES);
        ArrayList<String> dictPackages = result.getStringArrayList(EXTRA_DICT_PACKAGES);

        // A list is put into the bundle before it is filled, so the adds below go into the list
        // the bundle holds.
        if (dictIds == null) {
          dictIds = new ArrayList<String>(dictDescriptors.length);
          result.putStringArrayList(EXTRA_DICT_IDS, dictIds);
        }
        if (dictNames == null) {
          dictNames = new ArrayList<String>(dictDescriptors.length);
          result.putStringArrayList(EXTRA_DICT_NAMES, dictNames);
        }
        if (dictPackages == null) {
          dictPackages = new ArrayList<String>(dictDescriptors.length);
          result.putStringArrayList(EXTRA_DICT_PACKAGES, dictPackages);
        }

        // A single dictionary is listed under the bare app label. With several, each name becomes
        // "Label (Dictionary name)" so they can be told apart, while every entry repeats this
        // package name.
        if (dictDescriptors.length == 1) {
          dictIds.add(dictDescriptors[0].getId());
          dictNames.add(applicationName);
          dictPackages.add(packageName);
	      } else {
          for (DictDescriptor dictDescriptor : dictDescriptors) {
            dictIds.add(dictDescriptor.getId());
            dictNames.add(applicationName + " (" + dictDescriptor.getName() + ")");
            dictPackages.add(packageName);
	        }
	      }
    }
  }
}
}
