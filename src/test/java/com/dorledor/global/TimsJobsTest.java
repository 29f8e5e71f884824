/*
 * Drives the run-tracking screens end to end under Robolectric, against a local server whose store
 * the tests fill and read directly. Each test launches the app, signs in and moves through the
 * screens with clicks, drawer taps and waits. GPS fixes, network loss and notifier runs are fed in
 * by hand through the helpers. Before each test the tracker singletons are reset by reflection,
 * and the tracker's periodic notifier is taken off its executor so tick() can run it on demand.
 * After each test the notifier is scheduled again at its 10 s rate. Server-side checks go through
 * openRun() and the store's walk list; screen checks go through view text and visibility.
 */
package com.dorledor.global;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorledor.global.activities.MenuActivity;
import com.dorledor.global.activityrecognitionlibrary.ActivityRecognizer;
import com.dorledor.global.fragments.GomcWalkFragment;
import com.dorledor.global.fragments.HomeFragment;
import com.dorledor.global.fragments.tims.DashBoardFragment;
import com.dorledor.global.fragments.tims.ViewDesignsFragment;
import com.dorledor.global.fragments.tims.WalkHistoryFragment;
import com.dorledor.global.fragments.tims.WalkOverviewWithMapFragment;
import com.dorledor.global.fragments.tims.WalkingSessionFragment;
import com.dorledor.global.manager.WalkTracker;
import com.dorledor.global.utils.SharedPreferenceHelper;
import com.facebook.Session;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import server.ServerStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * TIMS run tracker: dashboard, walking session, overview with map, view designs, running history.
 * Each test is a fresh process for the trackers (WalkTracker, ActivityRecognizer), and WalkTracker's 10-s
 * notifier is run by the test (tick) instead of by the clock. The locale is en_US, so distances are in miles.
 */
@Config(shadows = TimsJobsTest.PostingWebView.class)
public class TimsJobsTest extends JobTestBase {

    /** Robolectric's WebView keeps loadUrl calls only; this one keeps postUrl calls too, with their body. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * Static, so it holds the body of the last postUrl from any WebView and keeps it across
         * tests until the next post overwrites it.
         */
        static String lastPostBody;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            // Decoded with the platform default charset; the view-designs test compares it with a
            // plain "access_token=" form body.
            lastPostBody = new String(postData);
            // Handing the URL on to loadUrl records it, so getLastLoadedUrl also reports posted
            // URLs.
            loadUrl(url);
        }
    }

    /**
     * A fresh instance of the tracker's notifier task, built in freshTrackers and run by tick().
     * restoreNotifier checks it for null in case setup failed before it was built.
     */
    private Runnable notifierTick;

    /**
     * WalkTracker and ActivityRecognizer are process-wide singletons that outlive each test, so
     * their run flags, last location, listeners and context are put back to a not-started state
     * here.
     */
    @Before
    public void freshTrackers() throws Exception {
        set(WalkTracker.getInstance(), "trainingStarted", false);
        set(WalkTracker.getInstance(), "isGPSFix", false);
        set(WalkTracker.getInstance(), "isPausedManually", false);
        set(WalkTracker.getInstance(), "lastLocation", null);
        WalkTracker.getInstance().setWalkStateListener(null);
        // The recognizer is read from its static field named instance. If that field is null, the
        // set call below throws, because set calls getClass on the object.
        Field instance = ActivityRecognizer.class.getDeclaredField("instance");
        instance.setAccessible(true);
        ActivityRecognizer recognizer = (ActivityRecognizer) instance.get(null);
        set(recognizer, "context", null);
        recognizer.clearListeners();
        recognizer.lastUserActivity = null;
        ((ScheduledThreadPoolExecutor) get(WalkTracker.getInstance(), "notifier")).getQueue().clear();
        // The executor's queue has just been emptied, so the scheduled notifier no longer runs.
        // WalkTracker$1, the first anonymous class in WalkTracker, is taken to be that notifier
        // task.
        Constructor<?> tick = Class.forName(WalkTracker.class.getName() + "$1").getDeclaredConstructors()[0];
        tick.setAccessible(true);
        // An inner class's constructor takes its enclosing instance as its first argument, so the
        // tracker is passed in to build a task bound to it.
        notifierTick = (Runnable) tick.newInstance(WalkTracker.getInstance());
        // a device's WebView allows CookieSyncManager.getInstance() when it is built; Robolectric's needs this
        CookieSyncManager.createInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * The notifier is put back on its executor with a 10 s first delay and a 10 s fixed rate,
     * because freshTrackers emptied the queue and the singleton carries over to whatever runs
     * next. trainingStarted is cleared before that.
     */
    @After
    public void restoreNotifier() throws Exception {
        set(WalkTracker.getInstance(), "trainingStarted", false);
        if (notifierTick != null) {
            ((ScheduledThreadPoolExecutor) get(WalkTracker.getInstance(), "notifier"))
                    .scheduleAtFixedRate(notifierTick, 10000, 10000, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Reads a field declared on the object's own class, ignoring access. A field inherited from a
     * superclass is not found and gives NoSuchFieldException.
     */
    private static Object get(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Writes a field in the same way as get: only fields declared on the object's own class are
     * found.
     */
    private static void set(Object o, String name, Object value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    /** One run of WalkTracker's notifier, on a thread of its own as its scheduler runs it. */
    private void tick() throws Exception {
        // join waits until the task ends, so whatever it posted to the main looper is already
        // queued when idle() runs it. Without the idle, the screen updates would not have happened
        // by the next assertion.
        Thread t = new Thread(notifierTick);
        t.start();
        t.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The shadow of the activity's LocationManager, through which fixes, first-fix status and
     * provider state are fed in.
     */
    private static ShadowLocationManager gps(MenuActivity activity) {
        return shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
    }

    /** A GPS fix one second after the last one. */
    private static void fix(MenuActivity activity, double lat, double lng, float speed) {
        // Idling the paused main looper for a second moves the Robolectric clock on and first runs
        // any work due in that second. Each fix's elapsed realtime therefore lies 1 s after the
        // previous one.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setSpeed(speed);
        l.setTime(System.currentTimeMillis());
        // Elapsed time is taken from SystemClock, which the idle above has advanced, while the
        // wall time comes from System.currentTimeMillis.
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // Delivers the location to the registered listeners; the idle after it runs what they
        // post.
        gps(activity).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean shown(MenuActivity activity, int id) {
        // Throws NullPointerException when the current layout has no view with that id.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** A finished run logged on the server before the test: distance in m, duration in s, created at date. */
    private ServerStore.Walk loggedRun(double meters, long seconds, String date) {
        // Fills the store directly: syncRun gives the run its distance and duration, finishRun
        // closes it, and the last entry of walks() is taken as that run before its created_date is
        // overwritten. For example, 1200 m and 615 s later show in the history as 0.75 MI and
        // 10:15 MINUTES.
        ServerStore store = server.store();
        ServerStore.User user = store.userByFbId(com.facebook.StandInAccount.id);
        JsonObject body = new JsonObject();
        body.addProperty("distance", meters);
        body.addProperty("duration", seconds);
        store.syncRun(user, body);
        store.finishRun(user);
        List<ServerStore.Walk> walks = store.walks();
        ServerStore.Walk run = walks.get(walks.size() - 1);
        run.created_date = date;
        return run;
    }

    /** The user's open TIMS run on the server. */
    private ServerStore.Walk openRun() {
        // Returns the first TIMS walk in the store's order that is not FINISHED, or null when
        // there is none. The GOMC test relies on the null after the alert is refused.
        for (ServerStore.Walk w : server.store().walks()) {
            if (w.target.equals(ServerStore.TIMS) && w.state != ServerStore.FINISHED) {
                return w;
            }
        }
        return null;
    }

    /** The executors' threads (pool-N-thread-M) alive now */
    private static Set<Thread> pools() {
        // Executors' default thread factory names its threads pool-N-thread-M. The set is a
        // snapshot that a later call can be compared with.
        Set<Thread> pools = new HashSet<>(Thread.getAllStackTraces().keySet());
        pools.removeIf(t -> !t.getName().startsWith("pool-"));
        return pools;
    }

    /** Dashboard → Start running: the session shows the server's stats; the first sync's answer finds no GPS fix yet. */
    private void startRunning(MenuActivity activity) {
        // Waits for two signs: the unlocked-elements count gets text once the server's stats
        // arrive, and the connection error layout shows because no GPS fix has come yet. Callers
        // expect the session to be paused at this point.
        activity.findViewById(R.id.tims_btn_start_running).performClick();
        waitUntil(() -> text(activity, R.id.tv_tims_unlocked_elements_count).length() > 0);
        waitUntil(() -> shown(activity, R.id.connection_error_layout));
    }

    /** The GPS gets its fix at a walking pace; the notifier then resumes the run. */
    private void walk(MenuActivity activity) throws Exception {
        // Tells GNSS status listeners of a first fix after 1000 ms. The first location then serves
        // as the start point, and tick() lets the notifier see the fix and resume the run.
        gps(activity).simulateGnssStatusFirstFix(1000);
        fix(activity, 59.9139, 10.7522, 1.4f);
        tick();
        // The next two fixes each move 0.0001° of latitude north (about 11.1 m each), so the run's
        // distance comes to about 22.3 m. That is 0.0139 mi, shown as 0.01 MI.
        fix(activity, 59.9140, 10.7522, 1.4f);
        fix(activity, 59.9141, 10.7522, 1.4f);
        // Coordinates are stored longitude first, so the last fix reads "10.7522,59.9141". Waiting
        // on it means the server has synced the whole route.
        waitUntil(() -> openRun().coordinates.endsWith("10.7522,59.9141"));
    }

    @Test
    public void dashboardCountsRunsAndOpensItsScreens() {
        MenuActivity activity = launchApp();
        signIn(activity);
        waitUntil(() -> text(activity, R.id.tv_tims_dashboard_text).length() > 0);
        assertEquals("You have not logged a run yet", text(activity, R.id.tv_tims_tv_dashboard_middle_text));
        assertEquals("", text(activity, R.id.tv_tims_logged_runs));
        assertEquals(activity.getString(R.string.tims_dashboard_middle_text_zero_runs), text(activity, R.id.tv_tims_dashboard_text));

        loggedRun(1200, 600, "2026-03-01T12:00:00.000Z");
        tapDrawer(activity, R.string.tims, R.string.start_activity);
        waitUntil(() -> text(activity, R.id.tv_tims_logged_runs).length() > 0);
        assertEquals("1 RUN", text(activity, R.id.tv_tims_logged_runs));
        assertEquals(activity.getString(R.string.tims_dashboard_middle_text_one_run), text(activity, R.id.tv_tims_dashboard_text));

        loggedRun(3000, 1200, "2026-03-02T12:00:00.000Z");
        tapDrawer(activity, R.string.start_activity);
        waitUntil(() -> text(activity, R.id.tv_tims_logged_runs).equals("2 RUNS"));
        assertEquals(activity.getString(R.string.tims_dashboard_middle_text_many_runs), text(activity, R.id.tv_tims_dashboard_text));

        activity.findViewById(R.id.tv_tims_running_history).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getCurrentFragment() instanceof WalkHistoryFragment);
        activity.onBackPressed();
        activity.findViewById(R.id.tims_btn_view_gallery).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getCurrentFragment() instanceof ViewDesignsFragment);
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getCurrentFragment() instanceof DashBoardFragment);
        waitUntil(() -> text(activity, R.id.tv_tims_logged_runs).length() > 0);
        startRunning(activity);
        assertTrue(activity.getCurrentFragment() instanceof WalkingSessionFragment);
    }

    @Test
    public void walkingSessionShowsTheRunAndSyncsIt() throws Exception {
        // A logged 1500 m run exists before launch, so the session opens showing one unlocked
        // element and the distance still to go to the next one.
        loggedRun(1500, 900, "2026-03-01T12:00:00.000Z");
        MenuActivity activity = launchApp();
        signIn(activity);
        // Snapshot of the pool threads before the session starts, used later to check that leaving
        // the session leaves no extra ones alive.
        Set<Thread> pools = pools();
        startRunning(activity);
        assertTrue(text(activity, R.id.tv_tims_duration).startsWith("00:00:"));
        assertEquals("0.00 MI", text(activity, R.id.tv_tims_distance));
        assertEquals("1", text(activity, R.id.tv_tims_unlocked_elements_count));
        assertEquals("0.93 MI", text(activity, R.id.tv_tims_remaining_distance_to_unlock));
        assertEquals(ServerStore.WALKING, openRun().state);
        assertEquals("No GPS signal", text(activity, R.id.connection_error_arrow));
        // With no GPS fix yet the tracker is paused, even though the server run is already
        // WALKING.
        assertTrue(WalkTracker.getInstance().isPaused());

        walk(activity);
        assertFalse(WalkTracker.getInstance().isPaused());
        assertFalse(shown(activity, R.id.connection_error_layout));
        // 22.3 m within 0.1: the two 11.1 m steps of walk(), with the first fix only as the start
        // point.
        assertEquals(22.3, openRun().distance, 0.1);
        assertEquals(ServerStore.WALKING, openRun().state);
        waitUntil(() -> text(activity, R.id.tv_tims_distance).equals("0.01 MI"));
        waitUntil(() -> text(activity, R.id.tv_tims_remaining_distance_to_unlock).equals("0.91 MI"));

        activity.findViewById(R.id.tims_btn_pause_run).performClick();
        assertTrue(shown(activity, R.id.tims_btn_resume_run));
        waitUntil(() -> openRun().state == ServerStore.PAUSED);
        // A fix that comes while paused must not add to the distance, which is checked on the
        // tracker itself rather than on the server.
        fix(activity, 59.9142, 10.7522, 1.4f);
        assertEquals(22.3, WalkTracker.getInstance().getWalkDistance(), 0.1);

        activity.findViewById(R.id.tims_btn_resume_run).performClick();
        assertTrue(shown(activity, R.id.tims_btn_pause_run));
        fix(activity, 59.9143, 10.7522, 1.4f);
        // A distance above 30 m shows that the fix after resuming was counted.
        waitUntil(() -> openRun().state == ServerStore.WALKING && openRun().distance > 30);

        // away to Home (the session pauses and tells the server) and back through the drawer: the run goes on
        tapDrawer(activity, R.string.home);
        waitUntil(() -> openRun().state == ServerStore.PAUSED);
        // Waits until every pool thread alive now was already alive before the session, meaning
        // the session's executors have ended after it was left.
        waitUntil(() -> pools.containsAll(pools()));
        tapDrawer(activity, R.string.tims, R.string.start_activity);
        assertTrue(activity.getCurrentFragment() instanceof WalkingSessionFragment);
        // 0.03 MI fits 44.6 m: 22.3 m plus the 22.3 m from 59.9141 to 59.9143, which is 0.0277 mi.
        // The fix taken while paused therefore did not become the start of a segment.
        assertEquals("0.03 MI", text(activity, R.id.tv_tims_distance));
        assertFalse(WalkTracker.getInstance().isPaused());
        fix(activity, 59.9144, 10.7522, 1.4f);
        // One more 11.1 m step brings the run to about 55.7 m, past the 50 m waited for.
        waitUntil(() -> openRun().state == ServerStore.WALKING && openRun().distance > 50);
    }

    @Test
    public void saveShowsTheOverviewWithTheUnlockedFeatureAndTheRoute() throws Exception {
        // The 990 m logged beforehand, plus the walk, give the single unlocked feature expected
        // below.
        loggedRun(990, 600, "2026-03-01T12:00:00.000Z");
        MenuActivity activity = launchApp();
        signIn(activity);
        startRunning(activity);
        walk(activity);
        waitUntil(() -> text(activity, R.id.tv_tims_unlocked_elements_count).equals("1"));

        activity.findViewById(R.id.tims_btn_save_run).performClick();
        waitUntil(() -> activity.getCurrentFragment() instanceof WalkOverviewWithMapFragment);
        shadowOf(Looper.getMainLooper()).idle();
        // Index 1 is the run just saved; index 0 is the one filled in before launch.
        ServerStore.Walk run = server.store().walks().get(1);
        assertEquals(ServerStore.FINISHED, run.state);
        // the route: 22.3 m (0.01385 mi), run in the few seconds the run took on the real clock
        assertEquals("0.01", text(activity, R.id.tims_map_screen_distance));
        // The expectation is "00:00:0" plus the seconds, so it holds only while the run took under
        // 10 s on the real clock.
        assertEquals("00:00:0" + run.duration, text(activity, R.id.tims_map_screen_duration));
        // 49.84 is about the route's 0.01385 mi times 3600, so dividing by the duration in seconds
        // gives miles per hour. For example, 4 s gives 12.46 MI/H, and a zero duration expects
        // 0.00.
        assertEquals(run.duration == 0 ? "0.00 MI/H" : String.format("%.2f MI/H", 49.84 / run.duration),
                text(activity, R.id.tims_map_screen_average_pace) + " " + text(activity, R.id.tims_map_screen_speed_unit));
        assertEquals("1", text(activity, R.id.tims_map_screen_unlocked_features));
        assertTrue(shown(activity, R.id.tims_features_dialog));
        assertEquals("You unlocked City lights.", text(activity, R.id.tims_unlocked_dialog_content));
        assertEquals("CITY LIGHTS", text(activity, R.id.tims_popup_feature_name_1));
        assertNotNull(((ImageView) activity.findViewById(R.id.tims_iv_unlocked_feature_1)).getDrawable());

        // The map fragment is a child of the overview fragment, so it is looked up through that
        // fragment's child manager.
        SupportMapFragment map = (SupportMapFragment) activity.getCurrentFragment().getChildFragmentManager().findFragmentById(R.id.map_content);
        LatLng center = map.getMap().getCameraTarget();
        assertEquals(10.7522, center.longitude, 1e-6);
        // Reads the route view's private points list. The three fixes share one x, and the first y
        // is greater than the last because the route runs north and screen y grows downward.
        List<PointF> route = (List<PointF>) get(activity.findViewById(R.id.route_drawer), "points");
        assertEquals(3, route.size());
        assertEquals(route.get(0).x, route.get(2).x, 0);
        assertTrue(route.get(0).y > route.get(2).y);
        assertTrue(((ImageView) activity.findViewById(R.id.map_replacement)).getDrawable() != null);

        activity.findViewById(R.id.tims_features_dialog_okay).performClick();
        assertFalse(shown(activity, R.id.tims_features_dialog));
        activity.findViewById(R.id.btn_map_screen_home).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getCurrentFragment() instanceof DashBoardFragment);
        waitUntil(() -> text(activity, R.id.tv_tims_logged_runs).equals("2 RUNS"));
    }

    @Test
    public void twoUnlockedFeaturesArePagedAsAPair() throws Exception {
        loggedRun(5990, 3000, "2026-03-01T12:00:00.000Z");
        MenuActivity activity = launchApp();
        signIn(activity);
        startRunning(activity);
        walk(activity);
        waitUntil(() -> text(activity, R.id.tv_tims_unlocked_elements_count).equals("4"));
        activity.findViewById(R.id.tims_btn_save_run).performClick();
        waitUntil(() -> activity.getCurrentFragment() instanceof WalkOverviewWithMapFragment);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("4", text(activity, R.id.tims_map_screen_unlocked_features));
        assertEquals(activity.getString(R.string.tims_unlocked_dialog_content_many_features), text(activity, R.id.tims_unlocked_dialog_content));
        assertFalse(shown(activity, R.id.tims_layout_one_feature));
        assertFalse(shown(activity, R.id.tims_popup_cycles));
        ViewPager pager = (ViewPager) activity.findViewById(R.id.tims_popup_viewpager);
        // The pager has a single page, which holds the two feature names and images checked next.
        // The one-feature layout and the cycles view stay hidden.
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals("MIRRORING", text(activity, R.id.tims_popup_feature_name1));
        assertEquals("MOUNTAIN LINE", text(activity, R.id.tims_popup_feature_name2));
        assertNotNull(((ImageView) activity.findViewById(R.id.tims_iv_unlocked_feature1)).getDrawable());
        assertNotNull(((ImageView) activity.findViewById(R.id.tims_iv_unlocked_feature2)).getDrawable());

        // the system destroys the app left on the overview, then makes it again from its saved state
        Bundle saved = new Bundle();
        // The controller takes the activity through pause, stop and saving its state before
        // destroying it, in the order the system uses.
        launched.pause().stop().saveInstanceState(saved).destroy();
        // Writing the Bundle to a Parcel and reading it back puts every saved value through
        // parceling, as after a process death. The test's class loader is passed so that saved
        // Parcelables can be read back.
        Parcel parcel = Parcel.obtain();
        saved.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        MenuActivity again = Robolectric.buildActivity(MenuActivity.class, launched.getIntent()).setup(parcel.readBundle(getClass().getClassLoader())).get();
        shadowOf(Looper.getMainLooper()).idle();
        // The rebuilt activity opens at the home screen, not at the overview it was left on.
        assertTrue(again.getCurrentFragment() instanceof HomeFragment);
    }

    @Test
    public void aGomcWalkUnderWayIsFinishedFirst() {
        MenuActivity activity = launchApp();
        signIn(activity);
        tapDrawer(activity, R.string.gomc, R.string.start_activity);
        activity.findViewById(R.id.btn_start_your_activity).performClick();
        waitUntil(() -> activity.getCurrentFragment() instanceof GomcWalkFragment);
        // A GOMC walk is started first; index 0 is its server walk, whose state is checked after
        // each answer to the alert.
        ServerStore.Walk gomcWalk = server.store().walks().get(0);

        tapDrawer(activity, R.string.tims, R.string.start_activity);
        waitUntil(() -> text(activity, R.id.tv_tims_dashboard_text).length() > 0);
        activity.findViewById(R.id.tims_btn_start_running).performClick();
        waitUntil(() -> text(activity, R.id.tv_tims_unlocked_elements_count).length() > 0);
        assertEquals(activity.getString(R.string.you_have_walk_in_cw), text(activity, R.id.alert_description));
        // Refusing leaves no TIMS run on the server, training not started, and the GOMC walk
        // paused.
        activity.findViewById(R.id.negative_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(WalkTracker.getInstance().isTrainingStarted());
        assertEquals(null, openRun());
        assertEquals(ServerStore.PAUSED, gomcWalk.state);

        activity.onBackPressed();
        waitUntil(() -> text(activity, R.id.tv_tims_dashboard_text).length() > 0);
        activity.findViewById(R.id.tims_btn_start_running).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting finishes the GOMC walk and opens the TIMS run, which then waits for a GPS fix
        // like any new session.
        activity.findViewById(R.id.positive_button).performClick();
        waitUntil(() -> gomcWalk.state == ServerStore.FINISHED && openRun() != null);
        waitUntil(() -> shown(activity, R.id.connection_error_layout));
        assertEquals(3, SharedPreferenceHelper.loadIntFromPreference(activity, "WALK_STATE"));
        assertTrue(WalkTracker.getInstance().isTrainingStarted());
    }

    @Test
    public void viewDesignsPostsTheTokenAndStepsBack() {
        MenuActivity activity = launchApp();
        signIn(activity);
        tapDrawer(activity, R.string.tims, R.string.view_designs);
        shadowOf(Looper.getMainLooper()).idle();
        WebView web = (WebView) activity.findViewById(R.id.ww_view_designs);
        // The WebView got this address through postUrl, so the shadow records it by way of
        // PostingWebView.
        assertEquals("https://www.brand.example/thisismystyle/designtool#from-app", shadowOf(web).getLastLoadedUrl());
        // The form body carries the active session's access token.
        assertEquals("access_token=" + Session.getActiveSession().getAccessToken(), PostingWebView.lastPostBody);
        // After 300 ms of looper time the screen has asked for publish_actions, which the session
        // grants at once.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertTrue(Session.getActiveSession().getPermissions().contains("publish_actions"));

        // the tool's gallery page marks its screen; back returns to the tool's start
        CookieManager.getInstance().setCookie("www.brand.example", "TIMS_screen=gallery");
        // With the gallery cookie set, back reloads the tool's start page and the fragment stays.
        // A second back then leaves to the dashboard.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getCurrentFragment() instanceof ViewDesignsFragment);
        assertEquals("https://www.brand.example/thisismystyle/designtool", shadowOf(web).getLastLoadedUrl());
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getCurrentFragment() instanceof DashBoardFragment);
    }

    @Test
    public void runningHistoryListsTheRunsNewestFirst() {
        // Runs are filled in out of date order, so the newest-first listing must come from the
        // dates and not from insertion order. 5000 m is 3.107 mi, shown as 3.11, and 1830 s is
        // 30:30; 3000 m is 1.864 mi, shown as 1.86, and 1200 s is 20:00.
        loggedRun(1200, 615, "2026-03-01T12:00:00.000Z");
        loggedRun(5000, 1830, "2026-05-01T12:00:00.000Z");
        loggedRun(3000, 1200, "2026-04-01T12:00:00.000Z");
        MenuActivity activity = launchApp();
        signIn(activity);
        tapDrawer(activity, R.string.tims, R.string.running_history);
        ListView list = (ListView) activity.findViewById(R.id.walk_list);
        waitUntil(() -> list.getAdapter().getCount() == 3);
        String[][] expected = {
                {"01 MAY 2026", "3.11 MI", "30:30 MINUTES"},
                {"01 APR 2026", "1.86 MI", "20:00 MINUTES"},
                {"01 MAR 2026", "0.75 MI", "10:15 MINUTES"}};
        for (int i = 0; i < 3; i++) {
            // getView with a null convertView builds each row afresh, so rows off screen are
            // checked too.
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(expected[i][0], ((TextView) row.findViewById(R.id.tv_date)).getText().toString());
            assertEquals(expected[i][1], ((TextView) row.findViewById(R.id.tv_distance)).getText().toString());
            assertEquals(expected[i][2], ((TextView) row.findViewById(R.id.tv_duration)).getText().toString());
        }
    }

    @Test
    public void tooFastAndLostConnectionPauseTheRun() throws Exception {
        MenuActivity activity = launchApp();
        signIn(activity);
        startRunning(activity);
        walk(activity);

        // 12 m/s is about 26.8 mph, and this fix lies about 100 m north of the last one taken a
        // second earlier. The tick after it pauses the run with the fast-moving error.
        fix(activity, 59.9150, 10.7522, 12f);
        tick();
        assertTrue(WalkTracker.getInstance().isPaused());
        assertTrue(shown(activity, R.id.activity_error_layout));
        assertEquals(GomcWalkFragment.FAST_MOVING_ERROR, text(activity, R.id.activity_error_arrow));
        assertTrue(shown(activity, R.id.tims_btn_resume_run));
        // A walking-pace fix and a tick resume the run.
        fix(activity, 59.9151, 10.7522, 1.4f);
        tick();
        assertFalse(WalkTracker.getInstance().isPaused());

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be put back after the offline check.
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the next tick pauses the run, shows the connection error and
        // disables saving.
        shadowOf(cm).setActiveNetworkInfo(null);
        tick();
        assertTrue(WalkTracker.getInstance().isPaused());
        assertTrue(shown(activity, R.id.connection_error_layout));
        assertEquals("No internet connection", text(activity, R.id.connection_error_arrow));
        assertFalse(activity.findViewById(R.id.tims_btn_save_run).isEnabled());
        shadowOf(cm).setActiveNetworkInfo(network);
        tick();
        assertTrue(activity.findViewById(R.id.tims_btn_save_run).isEnabled());
        assertFalse(WalkTracker.getInstance().isPaused());

        // With the GPS provider turned off, the next tick pauses the run with the GPS error, even
        // though the network is back.
        gps(activity).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        tick();
        assertTrue(WalkTracker.getInstance().isPaused());
        assertEquals("No GPS signal", text(activity, R.id.connection_error_arrow));

        // the server can't be reached: the pause's sync fails
        gps(activity).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        fix(activity, 59.9152, 10.7522, 1.4f);
        tick();
        assertFalse(WalkTracker.getInstance().isPaused());
        // Stopping the server makes the sync that the pause sends fail, and the error text changes
        // to show that the server is not reachable.
        server.stop();
        activity.findViewById(R.id.tims_btn_pause_run).performClick();
        waitUntil(() -> text(activity, R.id.connection_error_arrow).equals("Server not reachable"));
    }
}
