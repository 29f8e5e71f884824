package com.dorledor.global.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorledor.global.R;

/**
 * EulaFragment shows the EULA the server gave (stored by HomeFragment), on the terms layout.
 */
public class EulaFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return TermsFragment.createTextView(this, inflater, container, R.string.eula, "DISCLAIMER_KEY");
    }
}
