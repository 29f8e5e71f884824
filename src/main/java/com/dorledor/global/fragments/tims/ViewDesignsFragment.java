/*
 * Hosts a web design tool in a WebView and drives its in-page back navigation through a
 * screen-name cookie. On creation it clears all cookies, posts the session access token to the
 * tool URL, and answers HTTP auth for the tool's host with credentials from string resources.
 * Shortly after creation it asks for the publish permission if the session lacks it. On back press
 * it reads the TIMS_screen cookie, rewrites it to the screen that precedes it and reposts the
 * page, or leaves for the dashboard. onActivityResult forwards request code 111, the code used by
 * the permission request, to the session.
 */
package com.dorledor.global.fragments.tims;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.facebook.Session;
import com.dorledor.global.R;
import com.dorledor.global.fragments.BaseFragment;

import java.util.Arrays;
import java.util.List;

import org.apache.http.util.EncodingUtils;

public class ViewDesignsFragment extends BaseFragment
{
    private WebView webView;
    private CookieManager cookieManager = CookieManager.getInstance();
    private String url = "https://www.brand.example/thisismystyle/designtool";
    private String baseUrl = "www.brand.example";
    /**
     * Last parsed TIMS_screen value. It keeps its previous value whenever a later read finds no
     * such cookie.
     */
    private String cookie;
    private String fullCookie;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.tims_fragment_view_designs, container, false);
        webView = (WebView) view.findViewById(R.id.ww_view_designs);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(true);

        checkForPublishPermission();

        // Cleared before the first load, so the tool starts without a screen cookie left over from
        // an earlier visit.
        cookieManager.removeAllCookie();


        // The from-app fragment is added only on this first load; back navigation reposts the bare
        // url.
        setUrlForWebView(url + "#from-app");

        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onReceivedHttpAuthRequest(WebView view,
                                                  HttpAuthHandler handler, String host, String realm) {
                // Credentials are supplied only when the requesting host equals baseUrl, ignoring
                // case. Every other host gets the default handling.
                if (baseUrl.equalsIgnoreCase(host))
                {
                    handler.proceed(getString(R.string.HTTP_AUTH_USER), getString(R.string.HTTP_AUTH_PASSWORD));
                }
                else
                {
                    super.onReceivedHttpAuthRequest(view, handler, host, realm);
                }
            }


            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {

                // Returns the default result, so links the page opens load inside this WebView.
                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        return view;
    }

    /**
     * Every load here is a POST whose body carries the current session token, so each reload sends
     * the token again.
     */
    private void setUrlForWebView(String url)
    {
        String postData = "access_token=" + Session.getActiveSession().getAccessToken();
        webView.postUrl(url, EncodingUtils.getBytes(postData, "base64"));
    }



    // Reads the value of the TIMS_screen cookie, which tracks the current screen of the design tool
    private void updateCurrentCookie()
    {
        // For a header such as "a=1; TIMS_screen=gallery; b=2", the code finds the name, then the
        // next '=', then the next ';', and extracts "gallery". If no ';' follows, the value runs
        // to the end of the string.
        fullCookie =  cookieManager.getCookie(baseUrl);
        if (fullCookie != null && !fullCookie.trim().equals("") && fullCookie.contains("TIMS_screen"))
        {
            final int indexOfTimsScreen =  fullCookie.indexOf("TIMS_screen");
            final int indexOfEqual = fullCookie.indexOf("=", indexOfTimsScreen);
            int indexOfSemicolon = fullCookie.indexOf(";", indexOfEqual);
            if (indexOfSemicolon == -1)
            {
                cookie = fullCookie.substring(indexOfEqual + 1);
            }
            else
            {
                cookie = fullCookie.substring(indexOfEqual + 1, indexOfSemicolon);
            }

        }
    }

    /**
     * Runs 300 ms later on the calling thread's looper. The getActivity check skips the request if
     * the fragment has been detached by then. Request code 111 must match the one checked in
     * onActivityResult.
     */
    public void checkForPublishPermission()
    {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run()
            {
                if(getActivity() != null && !(Session.getActiveSession().getPermissions().contains("publish_actions")))
                {
                    List<String> publishPermissions = Arrays.asList("publish_actions");
                    Session.NewPermissionsRequest reauthRequest = new Session.NewPermissionsRequest(getActivity(), publishPermissions).setRequestCode(111);
                    Session.getActiveSession().requestNewPublishPermissions(reauthRequest);
                }
            }
        }, 300);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The cookie is read and synced before the branch below uses it.
        updateCurrentCookie();
        final String currentUrl = webView.getUrl();


        CookieSyncManager.getInstance().sync();
        // The page is on one of the share sites. If the tool was on the nice-tights screen, that
        // screen is restored and the tool reloaded; otherwise the WebView steps back in its own
        // history.
        if (currentUrl != null && (currentUrl.contains("twitter") || currentUrl.contains("pinterest") || currentUrl.contains("facebook.com")))
        {
            if (cookie != null && cookie.equals("nice-tights"))
            {
                cookieManager.setCookie(baseUrl, "TIMS_screen=nice-tights");
                CookieSyncManager.getInstance().sync();
                setUrlForWebView(url);
            }
            else
            {
                webView.goBack();
            }
        }
        else if (cookie != null)
        {

            // Each tool screen maps to the one before it. In-progress, saved and gallery go back
            // to from-app, and save-design goes back to in-progress. Session cookies are removed
            // before the new screen cookie is set and synced, and the page is then posted again.
            if (cookie.equals("run-in-progress-design") || cookie.equals("saved-designs") || cookie.equals("gallery"))
            {
                cookieManager.setAcceptCookie(true);
                cookieManager.removeSessionCookie();
                cookieManager.setCookie(baseUrl, "TIMS_screen=from-app");
                CookieSyncManager.getInstance().sync();
                setUrlForWebView(url);
            }
            else if (cookie.equals("save-design-screen"))
            {
                cookieManager.setAcceptCookie(true);
                cookieManager.removeSessionCookie();
                cookieManager.setCookie(baseUrl, "TIMS_screen=run-in-progress-design");
                CookieSyncManager.getInstance().sync();
                setUrlForWebView(url);
            }
            else if (cookie.equals("design-detail"))
            {
                cookieManager.setAcceptCookie(true);
                cookieManager.removeSessionCookie();
                boolean fromGallery = false;
                // A detail URL without "?view=" is treated as opened from the gallery. With
                // "?view=" it is treated as opened from saved designs.
                if (!currentUrl.contains("?view="))
                {
                    fromGallery = true;
                }

                if (fromGallery)
                {
                    cookieManager.setCookie(baseUrl, "TIMS_screen=gallery");
                }
                else
                {
                    cookieManager.setCookie(baseUrl, "TIMS_screen=saved-designs");
                }

                CookieSyncManager.getInstance().sync();
                setUrlForWebView(url);
            }
            else if (cookie.equals("from-app"))
            {
                menuActivityCommunicator.setContent(DashBoardFragment.class, true, null, false);
            }
            else if (!cookie.equals("nice-tights"))
            {
                menuActivityCommunicator.setContent(DashBoardFragment.class, true, null , false);
            }

        }
        else if (webView.canGoBack())
        {
            webView.goBack();
        }
        else
        {
            menuActivityCommunicator.setContent(DashBoardFragment.class, true, null, false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the permission request's code is forwarded, so the session can finish that request.
        if (requestCode == 111)
        {
            Session.getActiveSession().onActivityResult(getActivity(), requestCode, resultCode, data);
        }
    }

}
