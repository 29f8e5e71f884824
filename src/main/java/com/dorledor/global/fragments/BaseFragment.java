package com.dorledor.global.fragments;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.dorledor.global.activities.MenuActivity;
import com.dorledor.global.interfaces.MenuActivityInterface;
import com.dorledor.global.utils.CatwalkApplication;

/**
 * Fragment which all others should extend, it keeps
 * the menu activity up to date and has extra "features"
 */

public class BaseFragment extends Fragment {
    /*
        ACTIVITY INTERFACE
     */
    protected MenuActivityInterface menuActivityCommunicator;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Hosts must implement MenuActivityInterface, or this cast throws ClassCastException on
        // attach. The same reference is also stored statically on CatwalkApplication so that code
        // outside fragments can reach the activity.
        menuActivityCommunicator = (MenuActivityInterface)activity;
        CatwalkApplication.menuActivityCommunicator = menuActivityCommunicator;
    }

    @Override
    public void onResume() {
        // After the host's own resume, the menu is refreshed and the menu item and action bar are
        // chosen by the concrete subclass, so each screen needs its own entry there.
        super.onResume();
        ((MenuActivity)getActivity()).getMenuFragment().update();
        ((MenuActivity)getActivity()).getMenuFragment().onFragmentSelected(getClass());
        ((MenuActivity)getActivity()).updateActionBar(getClass());
    }

    /*
        FEATURES
     */
    protected boolean isGoingToClear;

    /**
     * The flag is only ever set here, never cleared; subclasses decide what it means.
     */
    public void goingToClear() {
        isGoingToClear = true;
    }

    public void onBackPressed() {
        // override to implement back behaviour in fragment
    }
}
