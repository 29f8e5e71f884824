/*
 * Runs the app through Facebook sign-in from both the TIMS and GOMC sides, failed sign-ins, logout
 * from the drawer, a restarted server that refuses the stored token, and a fresh start of the
 * process. After each step it checks the current fragment, the Facebook session, the preferences
 * and the server's data. Every test calls launchApp, and most call signIn, both from JobTestBase,
 * and reads server data through server.store(). A test that stops the server and then needs it
 * again starts a new one and assigns it to the server field, so that later calls reach the running
 * server. The shadow main looper is idled before fragment checks so that posted UI work has run.
 */
package com.dorledor.global;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.android.volley.RequestQueue;

import com.dorledor.global.activities.MenuActivity;
import com.dorledor.global.activities.SplashActivity;
import com.dorledor.global.fragments.HistoryFragment;
import com.dorledor.global.fragments.HomeFragment;
import com.dorledor.global.fragments.LoginFragment;
import com.dorledor.global.fragments.tims.DashBoardFragment;
import com.dorledor.global.fragments.tims.GetStartedFragment;
import com.dorledor.global.models.User;
import com.dorledor.global.network.RequestManager;
import com.dorledor.global.utils.CatwalkApplication;
import com.facebook.Session;
import com.facebook.StandInAccount;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import server.CatwalkServer;
import server.ServerStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Facebook login (TIMS and GOMC), failing login, logout from the drawer, the server's refusal of a token */
public class LoginJobsTest extends JobTestBase {

    /**
     * The walk is paused on the server before launch and must be copied into the preferences after
     * sign-in: 1.5 is the distance, 600 the elapsed time and 900 the total time, as the last
     * checks read them back.
     */
    @Test
    public void timsLogin() {
        ServerStore.Walk walk = serverWalk(ServerStore.PAUSED, 1.5, 600, 900);
        MenuActivity activity = launchApp();
        signIn(activity);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertTrue(activity.getCurrentFragment() instanceof DashBoardFragment);
        // containsAll lets the session hold more permissions, but it must hold all three.
        assertTrue(Session.getActiveSession().getPermissions().containsAll(Arrays.asList("email", "public_profile", "publish_actions")));
        ServerStore.User user = server.store().userByFbId(StandInAccount.id);
        // The token saved under Access-Token must resolve on the server to the same user that
        // StandInAccount's id maps to.
        assertEquals(user, server.store().userForToken(prefs.getString("Access-Token", "")));
        // The registration id is read from the private preferences file named after the package,
        // not from the default one. The "-" default keeps a missing entry from passing as an empty
        // id.
        assertEquals(activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE)
                .getString(activity.getString(R.string.KEY_REGISTRATION_ID), "-"), user.registration_id);
        assertEquals(user._id, User.CurrentUser.getUserId());
        assertTrue(prefs.getString("USER_ITEM", "").contains(user._id));
        assertEquals(walk._id, prefs.getString("WALK_ID", ""));
        assertEquals(ServerStore.PAUSED, prefs.getInt("WALK_STATE", 0));
        // The distance is stored as a float, so it is compared with a 0.01 tolerance. Each value
        // is read with the getter for its stored type, because SharedPreferences throws
        // ClassCastException when the types differ; this is why total time uses getInt and elapsed
        // time uses getLong.
        assertEquals(1.5f, prefs.getFloat("WALK_DISTANCE", 0), 0.01);
        assertEquals(900, prefs.getInt("WALK_TOTAL_ELAPSED_TIME", 0));
        assertEquals(600, prefs.getLong("WALK_ELAPSED_TIME", 0));
    }

    @Test
    public void gomcLogin() {
        // The flag is cleared first, so the last assert proves that the GOMC sign-in sets it
        // again.
        CatwalkApplication.canCheckForGifts = false;
        MenuActivity activity = launchApp();
        tapDrawer(activity, R.string.gomc, R.string.history);
        assertTrue(activity.getCurrentFragment() instanceof LoginFragment);
        activity.findViewById(R.id.login_fragment_connect_facebook).performClick();
        // The first click starts the Facebook login. The same button then reads CONTINUE, and only
        // a second click moves on to History.
        waitUntil(() -> "CONTINUE".equals(text(activity, R.id.login_fragment_connect_facebook)));
        activity.findViewById(R.id.login_fragment_connect_facebook).performClick();
        // Runs the fragment transactions posted by the click before the fragment is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getCurrentFragment() instanceof HistoryFragment);
        assertTrue(CatwalkApplication.canCheckForGifts);
    }

    /** Drawer Login, Get started: the TIMS login screen, with no bar left up */
    private static void openTimsLogin(MenuActivity activity) {
        tapDrawer(activity, R.string.login_with_fb);
        activity.findViewById(R.id.btn_get_started).performClick();
        // Waiting for GONE matters: a bar still up from the previous failed attempt would
        // otherwise satisfy the next connectAndWaitForBar at once.
        waitUntil(() -> activity.findViewById(R.id.connection_error_layout).getVisibility() == View.GONE);
    }

    /**
     * Clicks connect, then waits until the error bar shows the given string resource as its title
     * and the spinner is gone, so that the attempt has fully ended.
     */
    private static void connectAndWaitForBar(MenuActivity activity, int title) {
        activity.findViewById(R.id.tims_btn_connect).performClick();
        waitUntil(() -> activity.findViewById(R.id.connection_error_layout).getVisibility() == View.VISIBLE
                && text(activity, R.id.connection_error_arrow).equals(activity.getString(title))
                && activity.findViewById(R.id.ll_progress_bar).getVisibility() == View.GONE);
    }

    @Test
    public void loginFails() throws Exception {
        MenuActivity activity = launchApp();
        openTimsLogin(activity);
        // StandInAccount reads this flag on the next login, so this attempt must end with the
        // no-internet title.
        StandInAccount.failNextLogin = true;
        connectAndWaitForBar(activity, R.string.walk_no_internet_connection_title);
        assertTrue(activity.getCurrentFragment() instanceof LoginFragment);

        openTimsLogin(activity);
        // This time the Facebook login succeeds but the server is down, so the bar must name the
        // server instead.
        server.stop();
        connectAndWaitForBar(activity, R.string.walk_no_server_title);
        assertTrue(activity.getCurrentFragment() instanceof LoginFragment);

        // The new server is assigned to the field so that the listener below and later calls reach
        // it.
        server = CatwalkServer.start();
        openTimsLogin(activity);
        // The queue is a private field of RequestManager; reflection exposes it so the test can
        // watch requests as they are queued.
        RequestQueue queue = ReflectionHelpers.getField(RequestManager.getManager(), "queue");
        queue.addRequestEventListener((request, event) -> {
            // Stops the server the moment the /walk/current request is queued. Sign-in must still
            // reach the Dashboard even though that lookup fails.
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED && request.getUrl().endsWith("/walk/current")) {
                server.stop();
            }
        });
        activity.findViewById(R.id.tims_btn_connect).performClick();
        waitUntil(() -> activity.getCurrentFragment() instanceof DashBoardFragment);
    }

    @Test
    public void logoutFromDrawer() {
        // The walk is left in WALKING so the test can see logout change it on the server.
        String walkId = serverWalk(ServerStore.WALKING, 1.5, 600, 900)._id;
        MenuActivity activity = launchApp();
        signIn(activity);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        String token = prefs.getString("Access-Token", "");

        tapDrawer(activity, R.string.logout);
        List<View> shown = alerts(activity);
        assertEquals(1, shown.size());
        assertEquals(activity.getString(R.string.logout_alert_title), text(shown.get(0), R.id.alert_title));
        // The negative button cancels the logout: the fragment, the token and the open session
        // must all stay as they were.
        shown.get(0).findViewById(R.id.negative_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getCurrentFragment() instanceof DashBoardFragment);
        assertEquals(token, prefs.getString("Access-Token", ""));
        assertTrue(Session.getActiveSession().isOpened());

        tapDrawer(activity, R.string.logout);
        assertEquals(1, alerts(activity).size());
        alerts(activity).get(0).findViewById(R.id.positive_button).performClick();
        // Confirming logout must pause the server-side walk; the test waits for that before
        // checking the local state.
        waitUntil(() -> server.store().walk(walkId).state == ServerStore.PAUSED);
        assertTrue(activity.getCurrentFragment() instanceof HomeFragment);
        assertTrue(Session.getActiveSession().isClosed());
        assertEquals("", prefs.getString("Access-Token", ""));
        assertEquals("", prefs.getString("WALK_ID", ""));
        // alreadyRan survives logout, while the token, WALK_ID and user id are cleared. The login
        // entry then opens GetStartedFragment.
        assertTrue(prefs.getBoolean("alreadyRan", false));
        assertNull(User.CurrentUser.getUserId());
        tapDrawer(activity, R.string.login_with_fb);
        assertTrue(activity.getCurrentFragment() instanceof GetStartedFragment);
    }

    /** The LOGOUT_RECEIVER_IF broadcasts sent so far */
    private static long refusals(MenuActivity activity) {
        // Counts every broadcast the shadow application has recorded since the test began, so the
        // number only grows.
        return shadowOf(activity.getApplication()).getBroadcastIntents().stream()
                .filter(i -> (activity.getPackageName() + ".LOGOUT_RECEIVER_IF").equals(i.getAction())).count();
    }

    @Test
    public void refusedToken() throws Exception {
        MenuActivity activity = launchApp();
        signIn(activity);
        server.stop();
        server = CatwalkServer.start();
        // the restarted server knows no token: History's request and another one are refused
        tapDrawer(activity, R.string.gomc, R.string.history);
        RequestManager.getManager().getWalkHistory(null);
        // Two refusals are expected, one for each request, yet the checks below expect one alert.
        waitUntil(() -> refusals(activity) == 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getCurrentFragment() instanceof HomeFragment);
        assertTrue(Session.getActiveSession().isClosed());
        List<View> shown = alerts(activity);
        // Two refused requests must still produce a single alert.
        assertEquals(1, shown.size());
        assertEquals("Authorization error", text(shown.get(0), R.id.alert_title));
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(activity).getString("Access-Token", ""));
        assertNull(User.CurrentUser.getUserId());

        shown.get(0).findViewById(R.id.positive_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(alerts(activity).isEmpty());
        assertTrue(activity.getCurrentFragment() instanceof HomeFragment);
        // The default is true, so this proves the flag was stored as false once the alert was
        // dismissed.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("IS_AUTH_ERROR_CALLED", true));
    }

    @Test
    public void stillSignedInAfterRestart() {
        MenuActivity activity = launchApp();
        signIn(activity);
        // a new process: no session in memory, the app starts again
        Session.setActiveSession(null);
        User.CurrentUser = null;
        // Idling 3 seconds lets Splash's delayed start run. The menu is then built from the intent
        // Splash started, as a new process would receive it.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        MenuActivity again = Robolectric.buildActivity(MenuActivity.class, shadowOf(splash).getNextStartedActivity())
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Logout is offered and then cancelled; afterwards both the GOMC and TIMS screens must
        // open as they do for a signed-in user.
        tapDrawer(again, R.string.logout);
        assertEquals(1, alerts(again).size());
        alerts(again).get(0).findViewById(R.id.negative_button).performClick();
        tapDrawer(again, R.string.gomc, R.string.history);
        assertTrue(again.getCurrentFragment() instanceof HistoryFragment);
        tapDrawer(again, R.string.tims, R.string.start_activity);
        assertTrue(again.getCurrentFragment() instanceof DashBoardFragment);
    }
}
