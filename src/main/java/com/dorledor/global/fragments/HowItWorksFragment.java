/*
 * Shows the how-it-works page by loading a bundled HTML asset into the WebView of the about_screen
 * layout, and reports a screen view to the analytics tracker on each resume.
 */
package com.dorledor.global.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dorledor.global.R;
import com.dorledor.global.utils.CatwalkApplication;

public class HowItWorksFragment extends BaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.about_screen, container, false);
        WebView webView = (WebView) view.findViewById(R.id.tv_description);
        webView.loadUrl("file:///android_asset/how_it_works.html");
        // A transparent background lets the layout's own background show behind the page.
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setHorizontalScrollBarEnabled(false);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        Tracker t = ((CatwalkApplication) getActivity().getApplication()).getTracker();
        // Screen name under which the tracker records this view.
        t.setScreenName("How it works screen");
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
