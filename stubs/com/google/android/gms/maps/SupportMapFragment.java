// Stand-in for Google Play services maps (a device service): a support-library fragment showing a GoogleMap.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new MapView(getActivity(), map);
    }

    /** The map of this fragment; never null. */
    public GoogleMap getMap() {
        // Unlike Play services, ready before onCreateView.
        return map;
    }
}
