/*
 * Tests the start of the app and its shell. It covers the hand-off from SplashActivity to
 * MenuActivity and the registration values it stores, the first-run news dialog, the drawer and
 * its entries, Home's server-fed links and constants, and the folding error bars. Small helpers
 * step the paused main looper by exact amounts, draw frames so the drawer's slide advances, find
 * the news dialog among the fragments, render a drawer row through the list adapter, and send raw
 * touch pairs. The last tests check that constants stored late are kept and that the menu's
 * background executor is shut down on destroy.
 */
package com.dorledor.global;

import android.animation.AnimationHandler;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dorledor.global.activities.MenuActivity;
import com.dorledor.global.activities.SplashActivity;
import com.dorledor.global.fragments.BrowserFragment;
import com.dorledor.global.fragments.HomeFragment;
import com.dorledor.global.fragments.ShopOnlineFragment;
import com.dorledor.global.fragments.tims.NewsAndUpdatesDialogFragment;
import com.dorledor.global.helpers.youtube.PlayerViewDemoActivity;
import com.dorledor.global.utils.SharedPreferenceHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The start and the shell: Splash with GCM, the first-run dialog, the drawer, Home and the error bars. */
public class ShellJobsTest extends JobTestBase {

    /**
     * The main looper's clock only moves when told to, so delays and animations can be stepped by
     * exact amounts of milliseconds.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Draws the screen frame by frame for a second, as the display would (the drawer slides while drawn). */
    private static void showFrames(MenuActivity activity) {
        // The 320×480 bitmap is only an off-screen target. Sixty frames of 16 ms make about 960
        // ms, roughly one second at sixty frames per second.
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 60; i++) {
            idle(16);
            activity.getWindow().getDecorView().draw(canvas);
        }
    }

    private static Fragment newsDialog(MenuActivity activity) {
        // Returns the first NewsAndUpdatesDialogFragment among the manager's fragments, or null.
        // It is used both to check that the dialog shows and that it is gone.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof NewsAndUpdatesDialogFragment) {
                return f;
            }
        }
        return null;
    }

    private static String drawerLabel(MenuActivity activity, int position, boolean selected) {
        ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.menu_list);
        // A fresh row is built for the flat position, with no recycled view, so its state comes
        // from the adapter alone.
        View row = list.getAdapter().getView(position, null, list);
        // The selection line must be visible exactly when this row is the selected one.
        assertEquals(selected, row.findViewById(R.id.selected_line).getVisibility() == View.VISIBLE);
        return ((TextView) row.findViewById(R.id.item_text_view)).getText().toString();
    }

    private static void tap(View view) {
        // A down and up pair at (10, 10) goes through the view's touch handling, unlike
        // performClick.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    @Test
    public void appStartRegistersWithGcmOnceAndOpensTheMenuWithItsExtrasAndTheFirstRunDialogOnce() {
        Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("OPEN_GOMC_WALK_FRAGMENT", "1");
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // A one-element array lets the lambda store the intent, because a lambda may only capture
        // effectively final locals.
        final Intent[] next = new Intent[1];
        // getNextStartedActivity consumes the intent, so the one found is kept in next[0] for the
        // checks below.
        waitUntil(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        assertEquals(MenuActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, next[0].getAction());
        assertEquals("1", next[0].getStringExtra("OPEN_GOMC_WALK_FRAGMENT"));
        assertTrue(splash.isFinishing());
        SharedPreferences gcm = splash.getSharedPreferences(splash.getPackageName(), Context.MODE_PRIVATE);
        String key = splash.getString(R.string.KEY_REGISTRATION_ID);
        String regId = gcm.getString(key, "");
        // After the first start, the stored app version is 1.
        assertEquals(1, gcm.getInt(splash.getString(R.string.KEY_APP_VERSION), 0));
        // A menu built from the forwarded intent shows the first-run dialog.
        assertNotNull(newsDialog(Robolectric.buildActivity(MenuActivity.class, next[0]).setup().get()));

        // the second start keeps the id and opens the menu after the splash delay, without the first-run dialog
        SplashActivity again = Robolectric.buildActivity(SplashActivity.class, new Intent()).setup().get();
        idle(2900);
        assertNull(shadowOf(again).getNextStartedActivity());
        // Nothing has started at 2900 ms, and the menu has started by 3000 ms.
        idle(100);
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, shadowOf(again).getNextStartedActivity()).setup().get();
        // idle(0) runs the tasks already due without moving the clock.
        idle(0);
        assertTrue(menu.getCurrentFragment() instanceof HomeFragment);
        assertNull(newsDialog(menu));
        assertEquals(regId, gcm.getString(key, ""));

        // an id stored by another app version is registered anew
        gcm.edit().putInt(splash.getString(R.string.KEY_APP_VERSION), 0).commit();
        final SplashActivity upgraded = Robolectric.buildActivity(SplashActivity.class, new Intent()).setup().get();
        waitUntil(() -> shadowOf(upgraded).getNextStartedActivity() != null);
        // A new registration id replaces the old one.
        assertNotEquals(regId, gcm.getString(key, ""));
    }

    @Test
    public void firstRunShowsTheNewsDialogAndItCloses() {
        MenuActivity activity = launchApp();
        NewsAndUpdatesDialogFragment dialog = (NewsAndUpdatesDialogFragment) newsDialog(activity);
        assertTrue(dialog.getDialog().isShowing());
        // The close button is looked up in the dialog's own view tree, not the activity's.
        dialog.getDialog().findViewById(R.id.btn_close).performClick();
        idle(0);
        assertNull(newsDialog(activity));
    }

    @Test
    public void drawerOpensClosesShowsItsEntriesAndHomeComesBack() {
        MenuActivity activity = launchApp();
        assertTrue(activity.getCurrentFragment() instanceof HomeFragment);
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer);
        // The same button opens and closes the drawer. showFrames lets the slide finish.
        activity.findViewById(R.id.iv_drawer).performClick();
        showFrames(activity);
        assertTrue(drawer.isDrawerOpen(GravityCompat.END));
        // The labels in drawer order. Only Home, at index 1, is expected to be selected.
        int[] labels = {R.string.menu, R.string.home, R.string.tims, R.string.gomc, R.string.shop,
                R.string.collection_and_offers, R.string.shop_online, R.string.store_finder, R.string.hear_it,
                R.string.tech_clinic, R.string.terms_conditions_text, R.string.login_with_fb, R.string.eula};
        for (int i = 0; i < labels.length; i++) {
            assertEquals(activity.getString(labels[i]), drawerLabel(activity, i, i == 1));
        }
        activity.findViewById(R.id.iv_drawer).performClick();
        showFrames(activity);
        assertFalse(drawer.isDrawerOpen(GravityCompat.END));

        tapDrawer(activity, R.string.shop_online);
        assertTrue(activity.getCurrentFragment() instanceof ShopOnlineFragment);
        // Shop online, at index 6, is now the selected row.
        drawerLabel(activity, 6, true);
        activity.findViewById(R.id.iv_home).performClick();
        idle(0);
        assertTrue(activity.getCurrentFragment() instanceof HomeFragment);
        // Home comes back with an empty back stack.
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());

        signIn(activity);
        // After signing in, row 11 (login_with_fb before) reads logout and is not selected.
        assertEquals(activity.getString(R.string.logout), drawerLabel(activity, 11, false));
    }

    @Test
    public void homeShowsTheServerLinksKeepsItsConstantsAndOpensEachTarget() {
        final MenuActivity activity = launchApp();
        final ViewPager pager = (ViewPager) activity.findViewById(R.id.homePageSpecials);
        // The pager gets its adapter only once the server has answered.
        waitUntil(() -> pager.getAdapter() != null);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(2, ((ViewGroup) activity.findViewById(R.id.homePageSpecialsPagerCycles)).getChildCount());
        assertEquals("How to keep your shell jacket waterproof", text(activity, R.id.techclinicDescription));
        waitUntil(() -> SharedPreferenceHelper.loadStringFromPreference(activity, "TERMS_AND_COND_KEY").length() > 0
                && SharedPreferenceHelper.loadStringFromPreference(activity, "SHOP_URL").length() > 0);
        // The entries alternate key and expected value, so the loop steps by two.
        String[] constants = {"SHOP_URL", "https://shop.example.com/", "GIFT_ZONE", "200", "GIFT_CHECKIN_ZONE", "50",
                "WALK_MAX_HOURS", "72000", "WALK_MIN_SPEED", "0.5", "WALK_MAX_SPEED", "8"};
        for (int i = 0; i < constants.length; i += 2) {
            assertEquals(constants[i + 1], SharedPreferenceHelper.loadStringFromPreference(activity, constants[i]));
        }
        assertEquals(4, SharedPreferenceHelper.loadIntFromPreference(activity, "duel_duration"));
        assertTrue(SharedPreferenceHelper.loadStringFromPreference(activity, "TERMS_AND_COND_KEY").startsWith("Terms and conditions."));
        assertTrue(SharedPreferenceHelper.loadStringFromPreference(activity, "DISCLAIMER_KEY").startsWith("End user licence agreement."));

        // each promotion opens as its target says: outside, or ("app", a watch URL) in the YouTube player
        int[] promotions = {R.id.promotions_promotion_1, R.id.promotions_promotion_2, R.id.promotions_promotion_4};
        String[] urls = {"https://shop.example.com/women", "https://shop.example.com/men", "https://shop.example.com/sale"};
        for (int i = 0; i < 3; i++) {
            activity.findViewById(promotions[i]).performClick();
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(urls[i], view.getDataString());
        }
        activity.findViewById(R.id.promotions_promotion_3).performClick();
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerViewDemoActivity.class.getName(), player.getComponent().getClassName());
        // Promotion 3 opens the player with the id in its video_path extra.
        assertEquals("kids000001", player.getStringExtra("video_path"));
        // the specials: "external" opens outside, "app" in the in-app browser
        for (int i = pager.getChildCount() - 1; i >= 0; i--) {
            pager.getChildAt(i).performClick();
        }
        // One special starts an outside view of its URL. The other replaces the current fragment,
        // which idle(0) below commits.
        assertEquals("https://shop.example.com/collection/outdoor", shadowOf(activity).getNextStartedActivity().getDataString());
        idle(0);
        assertTrue(activity.getCurrentFragment() instanceof BrowserFragment);
        assertEquals("https://shop.example.com/collection/spring", activity.getCurrentFragment().getArguments().getString("url"));
    }

    @Test
    public void errorBarsSlideInFoldedToTheirTitleUnfoldOnATapAndGoAway() {
        MenuActivity activity = launchApp();
        tapDrawer(activity, R.string.shop_online);
        View bar = activity.findViewById(R.id.activity_error_layout);
        // The layout params are kept so the bottom margin can be read after each slide.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) bar.getLayoutParams();
        activity.showActivityError("Too fast", "You move too fast", false);
        idle(1000);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("Too fast", text(activity, R.id.activity_error_arrow));
        assertEquals("You move too fast", text(activity, R.id.activity_error_description));
        // A negative bottom margin holds the bar partly off-screen, so only its title shows.
        assertTrue("only the title shows", lp.bottomMargin < 0);
        TextView title = (TextView) activity.findViewById(R.id.activity_error_arrow);
        // Index 2 of the compound drawables is the right-hand one, the arrow. The reference is
        // kept to compare identity.
        Drawable arrow = title.getCompoundDrawables()[2];
        tap(bar);
        idle(500);
        // Unfolded, the bar sits at a bottom margin of 0.
        assertEquals(0, lp.bottomMargin);
        assertNotSame(arrow, title.getCompoundDrawables()[2]);
        // folding again: the arrow is drawn anew also when the slide is cancelled
        arrow = title.getCompoundDrawables()[2];
        tap(bar);
        // Running animators are read from AnimationHandler's private callback list. The list is
        // copied before iterating because cancelling can change it during the loop.
        List<?> running = ReflectionHelpers.getField(AnimationHandler.getInstance(), "mAnimationCallbacks");
        for (Object animator : new ArrayList<>(running)) {
            if (animator instanceof ValueAnimator) {
                ((ValueAnimator) animator).cancel();
            }
        }
        assertNotSame(arrow, title.getCompoundDrawables()[2]);
        activity.hideActivityError();
        idle(1000);
        // One second after hiding, the bar is GONE.
        assertEquals(View.GONE, bar.getVisibility());

        View connection = activity.findViewById(R.id.connection_error_layout);
        activity.showConnectionError("No internet", "Check your connection");
        idle(1000);
        assertEquals("Check your connection", text(activity, R.id.connection_error_description));
        activity.hideConnectionError();
        idle(1000);
        // The connection bar shows and hides the same way.
        assertEquals(View.GONE, connection.getVisibility());
    }

    @Test
    public void constantsThatComeAfterHomeIsLeftAreKept() {
        MenuActivity activity;
        // The launch and the move to the GOMC page happen while this thread holds the store's
        // monitor. Server code that synchronizes on the same store can answer only after the block
        // ends, so the constants arrive after Home has been left.
        synchronized (server.store()) {
            activity = launchApp();
            tapDrawer(activity, R.string.gomc, R.string.how_it_works_gomc);
        }
        waitForAnswers();
        assertEquals("https://shop.example.com/", SharedPreferenceHelper.loadStringFromPreference(activity, "SHOP_URL"));
        // Constants that arrive after Home has been left are still stored.
        assertTrue(SharedPreferenceHelper.loadStringFromPreference(activity, "TERMS_AND_COND_KEY").startsWith("Terms and conditions."));
    }

    @Test
    public void closedMenuStopsItsBackgroundChecker() {
        launchApp();
        // The executor is read before destroy, while the activity still holds it.
        ExecutorService checker = ReflectionHelpers.getField(launched.get(), "backgroundChecker");
        // The lifecycle is run down in the platform's order: pause, stop, destroy.
        launched.pause().stop().destroy();
        assertTrue(checker.isShutdown());
    }
}
