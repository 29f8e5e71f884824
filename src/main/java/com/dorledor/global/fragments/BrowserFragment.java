/*
 * Shows a web page inside the fragment: it inflates the layout, enables JavaScript, installs a
 * client that keeps link navigation in this WebView, and only then loads the URL passed in the
 * "url" argument.
 */
package com.dorledor.global.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorledor.global.R;

/**
 * BrowserFragment shows the page of the "url" argument in a WebView; links stay in the app.
 */
public class BrowserFragment extends BaseFragment {

    private WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_browser, container, false);

        webView = (WebView) view.findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // Set before loadUrl so that redirects of the first page are handled here too.
        webView.setWebViewClient(new MyWebView());
        // Requires arguments carrying "url"; a fragment created without arguments gets null here
        // and throws.
        webView.loadUrl(getArguments().getString("url"));

        return view;
    }

    class MyWebView extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets this WebView load the link itself.
            return false;
        }
    }
}
