/*
 * Drives MenuActivity's content screens under Robolectric and checks what each screen shows and
 * where its taps lead. Most tests begin with startWithLinks, so screens read the server's stored
 * links and texts rather than empty preferences. Small helpers do the rest: idle runs the
 * main-looper work a tap posts, shown returns the fragment held by the content container, tapRow
 * clicks a list row through its adapter, and web reaches the shadow of a WebView inside the shown
 * fragment. Activities the app starts elsewhere are read back one at a time from the activity's
 * shadow.
 */
package com.dorledor.global;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorledor.global.activities.MenuActivity;
import com.dorledor.global.datas.HomeFragmentData;
import com.dorledor.global.fragments.BrowserFragment;
import com.dorledor.global.fragments.EulaFragment;
import com.dorledor.global.fragments.HearItFromFragment;
import com.dorledor.global.fragments.HomeFragment;
import com.dorledor.global.fragments.HowItWorksFragment;
import com.dorledor.global.fragments.LoginFragment;
import com.dorledor.global.fragments.ShopOnlineFragment;
import com.dorledor.global.fragments.SpecialsFragment;
import com.dorledor.global.fragments.TermsFragment;
import com.dorledor.global.helpers.youtube.PlayerViewDemoActivity;
import com.dorledor.global.utils.SharedPreferenceHelper;
import com.google.android.youtube.player.YouTubePlayerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The content screens: offers, hear it from and the player, tech clinic, terms, EULA, how it works, shop online. */
public class ContentJobsTest extends JobTestBase {

    /** Starts the app; Home gets the server's links and constants. */
    private static MenuActivity startWithLinks() {
        final MenuActivity activity = launchApp();
        final ViewPager pager = (ViewPager) activity.findViewById(R.id.homePageSpecials);
        // All three conditions must hold before returning: the pager adapter shows Home has its
        // specials, and the two preferences show the server's links and constants were stored.
        // Tests that later compare URLs or texts would otherwise read empty strings.
        waitUntil(() -> pager.getAdapter() != null
                && SharedPreferenceHelper.loadStringFromPreference(activity, "SHOP_URL").length() > 0
                && SharedPreferenceHelper.loadStringFromPreference(activity, "DISCLAIMER_KEY").length() > 0);
        return activity;
    }

    private static void idle() {
        // Runs every task already queued on the main looper without moving the clock, so fragment
        // transactions and click handlers posted by a tap take effect before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Fragment shown(MenuActivity activity) {
        // Returns whatever fragment sits in the content container, or null if it is empty,
        // independent of what getCurrentFragment reports.
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_layout);
    }

    private static void tapRow(ListView list, int position) {
        // performItemClick needs a row view, so a fresh one is built from the adapter with no
        // convertView. The position also serves as the id, so the item listener runs as for a real
        // tap even though the list was never laid out.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    private static ShadowWebView web(MenuActivity activity, int id) {
        // Throws if the shown fragment has no view yet; the shadow records the last URL or data
        // loaded into that WebView.
        return shadowOf((WebView) shown(activity).getView().findViewById(id));
    }

    @Test
    public void collectionAndOffersListsTheSpecialsAndOpensThemAsTheirTargetSays() {
        MenuActivity activity = startWithLinks();
        tapDrawer(activity, R.string.collection_and_offers);
        assertTrue(activity.getCurrentFragment() instanceof SpecialsFragment);
        assertEquals(activity.getString(R.string.collection_and_offers).toUpperCase(), text(activity, R.id.tv_special_title));
        ListView list = (ListView) activity.findViewById(R.id.specials_list);
        // The server's specials have two entries with different targets. Row 1 leaves the app with
        // an ACTION_VIEW intent, and row 0 opens in the in-app BrowserFragment, so both paths are
        // covered.
        assertEquals(2, list.getAdapter().getCount());
        tapRow(list, 1);
        // getNextStartedActivity removes the intent from the shadow's queue, so each started
        // activity can be read only once.
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://shop.example.com/collection/outdoor", outside.getDataString());
        tapRow(list, 0);
        assertTrue(activity.getCurrentFragment() instanceof BrowserFragment);
        assertEquals("https://shop.example.com/collection/spring", web(activity, R.id.webview).getLastLoadedUrl());
    }

    @Test
    public void hearItFromListsThePlaylistAndThePlayerCuesTheTappedVideo() {
        MenuActivity activity = startWithLinks();
        tapDrawer(activity, R.string.hear_it);
        assertTrue(activity.getCurrentFragment() instanceof HearItFromFragment);
        assertEquals("WORDS FROM OUR PROS", text(activity, R.id.tv_special_title));
        ListView list = (ListView) activity.findViewById(R.id.specials_list);
        assertEquals(2, list.getAdapter().getCount());
        // The row is built straight from the adapter to read its title and description without a
        // layout pass.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Layering for the cold", ((TextView) row.findViewById(R.id.tv_special_item_title)).getText().toString());
        assertEquals("What to wear on a winter walk", ((TextView) row.findViewById(R.id.tv_special_item_desc)).getText().toString());
        tapRow(list, 1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerViewDemoActivity.class.getName(), intent.getComponent().getClassName());
        // The shadow only records the start request, so the captured intent is replayed into a
        // freshly built player; setup takes it through create, start and resume.
        PlayerViewDemoActivity player = Robolectric.buildActivity(PlayerViewDemoActivity.class, intent).setup().get();
        idle();
        // The cued video id must be the one carried by the tapped row 1, not by row 0.
        assertEquals("pro0000002", ((YouTubePlayerView) player.findViewById(R.id.youtube_view)).getCuedVideoId());
    }

    @Test
    public void techClinicOpensItsPageInTheAppFromTheDrawerAndFromHome() {
        MenuActivity activity = startWithLinks();
        tapDrawer(activity, R.string.tech_clinic);
        assertTrue(activity.getCurrentFragment() instanceof BrowserFragment);
        assertEquals("https://shop.example.com/techclinic", web(activity, R.id.webview).getLastLoadedUrl());

        activity.findViewById(R.id.iv_home).performClick();
        // Home binds the tech clinic tile only once its content is ready, so the test waits for
        // the view and its listener; a click before the listener is set would do nothing.
        waitUntil(() -> activity.findViewById(R.id.rl_tech_clinic) != null
                && activity.findViewById(R.id.rl_tech_clinic).hasOnClickListeners());
        activity.findViewById(R.id.rl_tech_clinic).performClick();
        idle();
        assertTrue(activity.getCurrentFragment() instanceof BrowserFragment);
        assertEquals("https://shop.example.com/techclinic", web(activity, R.id.webview).getLastLoadedUrl());
    }

    @Test
    public void termsAndEulaShowTheServerTextOrTheFallbackAndClose() {
        MenuActivity activity = startWithLinks();
        tapDrawer(activity, R.string.terms_conditions_text);
        assertTrue(shown(activity) instanceof TermsFragment);
        assertEquals("TERMS AND CONDITIONS", text(activity, R.id.tv_title));
        // The server's terms arrive as HTML data rather than a URL, so the check reads the data
        // given to loadDataWithBaseURL.
        assertTrue(web(activity, R.id.tv_description).getLastLoadDataWithBaseURL().data.startsWith("Terms and conditions."));
        activity.findViewById(R.id.ib_close).performClick();
        idle();
        // Closing returns to Home because the screen was opened from the drawer.
        assertTrue(shown(activity) instanceof HomeFragment);

        tapDrawer(activity, R.string.eula);
        assertTrue(shown(activity) instanceof EulaFragment);
        assertEquals("EULA", text(activity, R.id.tv_title));
        assertTrue(web(activity, R.id.tv_description).getLastLoadDataWithBaseURL().data.startsWith("End user licence agreement."));
        activity.findViewById(R.id.ib_close).performClick();
        idle();
        assertTrue(shown(activity) instanceof HomeFragment);

        // nothing fetched: the fallback text; from the login link, close goes back to the login
        waitForAnswers();
        // An empty stored text is the case in which TermsFragment shows R.string.terms_text
        // instead.
        SharedPreferenceHelper.storeStringInPreference(activity, "TERMS_AND_COND_KEY", "");
        // With two labels, tapDrawer picks the second entry inside the group named by the first.
        tapDrawer(activity, R.string.gomc, R.string.start_activity);
        assertTrue(shown(activity) instanceof LoginFragment);
        activity.findViewById(R.id.tv_terms_conditions).performClick();
        idle();
        assertTrue(shown(activity) instanceof TermsFragment);
        assertEquals(activity.getString(R.string.terms_text), web(activity, R.id.tv_description).getLastLoadDataWithBaseURL().data);
        activity.findViewById(R.id.ib_close).performClick();
        idle();
        // Opened from the login screen's link, close goes back to that screen rather than to Home.
        assertTrue(shown(activity) instanceof LoginFragment);
    }

    @Test
    public void howItWorksScreensShowTheirTextAndTheTimsDialogCloses() {
        MenuActivity activity = startWithLinks();
        tapDrawer(activity, R.string.gomc, R.string.how_it_works_gomc);
        assertTrue(shown(activity) instanceof HowItWorksFragment);
        // The GOMC how-it-works text is a local asset page, so no server value is involved.
        assertEquals("file:///android_asset/how_it_works.html", web(activity, R.id.tv_description).getLastLoadedUrl());

        tapDrawer(activity, R.string.tims, R.string.tims_how_it_works);
        // The TIMS screen is a different class with the same simple name, hence the full package
        // name.
        assertTrue(shown(activity) instanceof com.dorledor.global.fragments.tims.HowItWorksFragment);
        assertTrue(hasText(shown(activity).getView(), activity.getString(R.string.tims_how_it_works_first_title)));

        tapDrawer(activity, R.string.login_with_fb);
        activity.findViewById(R.id.tv_how_it_works).performClick();
        idle();
        // The TIMS explanation on the login screen opens as a dialog, not a fragment, so the
        // latest dialog from the shadow is inspected.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(hasText(dialog.getWindow().getDecorView(), activity.getString(R.string.tims_how_it_works_first_title)));
        dialog.findViewById(R.id.btn_close).performClick();
        idle();
        assertFalse(dialog.isShowing());
    }

    /**
     * Searches the whole view tree under view for views whose text contains wanted; an empty
     * result means no view shows it.
     */
    private static boolean hasText(View view, String wanted) {
        ArrayList<View> found = new ArrayList<>();
        view.findViewsWithText(found, wanted, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    @Test
    public void shopOnlineLoadsTheShopUrlAndItsButtonsActOnThePage() {
        MenuActivity activity = startWithLinks();
        tapDrawer(activity, R.string.shop_online);
        assertTrue(shown(activity) instanceof ShopOnlineFragment);
        ShadowWebView page = web(activity, R.id.wv_shop_online);
        assertEquals("https://shop.example.com/", page.getLastLoadedUrl());

        // the page shown, then a link followed in it
        page.pushEntryToHistory("https://shop.example.com/");
        page.pushEntryToHistory("https://shop.example.com/jackets");
        WebView view = (WebView) activity.findViewById(R.id.wv_shop_online);
        activity.findViewById(R.id.iv_back).performClick();
        // After back, getUrl follows the shadow's history index to the first entry; forward then
        // moves it to the second.
        assertEquals("https://shop.example.com/", view.getUrl());
        activity.findViewById(R.id.iv_forward).performClick();
        assertEquals("https://shop.example.com/jackets", view.getUrl());
        // Each button calls the WebView exactly once, as the invocation counts show.
        assertEquals(1, page.getGoBackInvocations());
        assertEquals(1, page.getGoForwardInvocations());
        activity.findViewById(R.id.iv_refresh).performClick();
        assertEquals(1, page.getReloadInvocations());
        activity.findViewById(R.id.iv_open_with_browser).performClick();
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        // The browser intent carries the page now shown, the followed link, not the URL first
        // loaded.
        assertEquals("https://shop.example.com/jackets", outside.getDataString());
    }

    @Test
    public void hearItFromOpensBeforeTheLinksCome() {
        // Clearing the static playlist item stops the fragment from reusing one left by an earlier
        // test.
        HomeFragmentData.youtubePlaylistItem = null;
        MenuActivity activity;
        // Launch and navigation run while this thread holds the store's monitor, so any server
        // code synchronizing on the store waits until the screen is already open.
        synchronized (server.store()) {
            activity = launchApp();
            tapDrawer(activity, R.string.hear_it);
        }
        assertTrue(activity.getCurrentFragment() instanceof HearItFromFragment);
        // With no playlist yet, the title stays empty instead of failing.
        assertEquals("", text(activity, R.id.tv_special_title));
    }
}
