/*
 * Static how-it-works screen hosted as a BaseFragment; it only inflates its layout.
 */
package com.dorledor.global.fragments.tims;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorledor.global.R;
import com.dorledor.global.fragments.BaseFragment;

/**
 * TIMS "how it works" screen; the layout holds the static text.
 */
public class HowItWorksFragment extends BaseFragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container; attaching here as well would fail, since the view would already have a
        // parent.
        return inflater.inflate(R.layout.tims_fragment_how_it_works, container, false);
    }
}
