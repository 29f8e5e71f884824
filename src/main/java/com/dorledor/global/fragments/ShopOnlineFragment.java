/*
 * Shows the shop page stored under "SHOP_URL" in an embedded WebView with back, forward, refresh
 * and open-in-browser controls. The menu activity's HH icon is hidden while this screen is resumed
 * and shown again on pause.
 */
package com.dorledor.global.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dorledor.global.R;
import com.dorledor.global.utils.CatwalkApplication;
import com.dorledor.global.utils.SharedPreferenceHelper;

/**
 * ShopOnlineFragment contains 4 buttons which enable navigating the web page.
 */
public class ShopOnlineFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Element of interface. WebView and ImageView.
	 */
	private WebView webView;
	/**
	 * Navigation buttons, all handled by onClick and switched on view id.
	 */
	private ImageView ivBack, ivForward, ivRefresh, ivOpenWithBrowser;
	private String url;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.shop_online_screen, null);
		LinearLayout llGOMC = (LinearLayout) view.findViewById(R.id.ll_content);
		llGOMC.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		webView = (WebView) view.findViewById(R.id.wv_shop_online);
		ivBack = (ImageView) view.findViewById(R.id.iv_back);
		ivForward = (ImageView) view.findViewById(R.id.iv_forward);
		ivRefresh = (ImageView) view.findViewById(R.id.iv_refresh);
		ivOpenWithBrowser = (ImageView) view.findViewById(R.id.iv_open_with_browser);
		
		ivBack.setOnClickListener(this);
		ivForward.setOnClickListener(this);
		ivRefresh.setOnClickListener(this);
		ivOpenWithBrowser.setOnClickListener(this);

		url = SharedPreferenceHelper.loadStringFromPreference(getActivity(), "SHOP_URL");
		// JavaScript is enabled for the shop page.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new MyWebView());
		webView.loadUrl(url);

		// Hidden here as well as in onResume, so the icon is already gone when the view is first
		// built.
		menuActivityCommunicator.hideHHIcon();
		return view;
	}

	class MyWebView extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning false keeps every link loading inside this WebView instead of handing it
			// to another app.
			return false;
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// Opening previous web page.
		case R.id.iv_back:
			if (webView.canGoBack()) {
				webView.goBack();
			}
			break;
		// Opening next web page.
		case R.id.iv_forward:
			if (webView.canGoForward()) {
				webView.goForward();
			}
			break;
		// Reloading current page.
		case R.id.iv_refresh:
			webView.reload();
			break;
		// Initiate implicit intent for opening url in browser.
		case R.id.iv_open_with_browser:
			Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(webView.getUrl() != null ? webView.getUrl() : url));
			startActivity(intent);
			break;
		}
	}

	@Override
	public void onPause() {
		// Restores the icon that onCreateView and onResume hid.
		menuActivityCommunicator.showHHIcon();
		super.onPause();
	}

	@Override
	public void onResume() {

		super.onResume();
		menuActivityCommunicator.hideHHIcon();
		Tracker t = ((CatwalkApplication) getActivity().getApplication()).getTracker();
		t.setScreenName("Shop online screen");
		t.send(new HitBuilders.ScreenViewBuilder().build());
	}
}
