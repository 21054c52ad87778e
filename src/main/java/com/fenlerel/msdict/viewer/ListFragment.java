/*
 * A fragment whose view is the list layout, using the ads variant when the engine's showAds() is
 * true. attachToRoot is false so the framework adds the view to the container itself.
 */
package com.fenlerel.msdict.viewer;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ListFragment extends Fragment
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		if (MSDictApp.getEngine().showAds())
			return inflater.inflate(R.layout.list_fragment_with_ads, container, false);
		else
			return inflater.inflate(R.layout.list_fragment, container, false);
	}
}
