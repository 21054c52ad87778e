/*
 * Fragment whose view is the article layout, inflated into the given container without attaching,
 * since the fragment manager attaches it.
 */
package com.fenlerel.msdict.viewer;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ArticleFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.article, container, false);
    }
}
