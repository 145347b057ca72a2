/*
 * A fragment whose view is just the multimedia index layout, with no data bound to it and no app
 * section.
 */
package com.selsaria.viewerplus.application.multi_index.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.ui.fragments.VPFragment;

public class FragmentMultimediaIndex extends VPFragment {

    public FragmentMultimediaIndex() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated with no parent, so the layout params of the layout's root are not applied.
        return inflater.inflate(R.layout.fragment_multi_index_multimedia, null);
    }

    @Override
    public VPAppSection getSectionName() {
        return null;
    }

    @Override
    public String getName() {
        // The simple class name serves as this fragment's name.
        return FragmentMultimediaIndex.class.getSimpleName();
    }


}
