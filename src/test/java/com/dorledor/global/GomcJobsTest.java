package com.dorledor.global;

import android.app.AlarmManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorledor.global.activities.MenuActivity;
import com.dorledor.global.fragments.FillInTheFormWalkGiftFragment;
import com.dorledor.global.fragments.GomcActivityFragment;
import com.dorledor.global.fragments.GomcWalkFragment;
import com.dorledor.global.fragments.HistoryFragment;
import com.dorledor.global.fragments.ShopOnlineFragment;
import com.dorledor.global.fragments.WalkGiftShareFragment;
import com.dorledor.global.services.GyroService;
import com.dorledor.global.services.LocationService;
import com.facebook.widget.WebDialog;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.List;
import java.util.concurrent.TimeUnit;

import server.ServerStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * GOMC walks: start, walk in progress, pause/resume/finish, history, the walk gift.
 * Services the app starts are run as the system would (see runServices); GPS fixes come through the LocationManager.
 */
public class GomcJobsTest extends JobTestBase {

    /**
     * Current latitude of the simulated walker. JUnit builds a new instance per test, so each test
     * starts here. walk() moves it, and the path assertions compare the stored coordinates against
     * its final value.
     */
    private double latitude = 59.9;
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    /**
     * The application's LocationManager; its Robolectric shadow lets the tests inject fixes and
     * switch providers on and off.
     */
    private static LocationManager gps() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /** One GPS fix a second, each `speed` meters north of the last, for `seconds` seconds */
    private void walk(int seconds, float speed) {
        for (int i = 0; i < seconds; i++) {
            // One degree of latitude is about 111195 m (Earth radius 6371 km × π/180), so speed
            // 1.5 adds about 0.0000135° and puts each fix 1.5 m north of the last.
            latitude += speed / 111195.0;
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(latitude);
            fix.setLongitude(10.75);
            fix.setSpeed(speed);
            // A 5 m accuracy with both time stamps set per fix, so each fix is fresh and accurate.
            fix.setAccuracy(5);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            // Delivers the fix to whatever listeners the app's services registered for the GPS
            // provider.
            shadowOf(gps()).simulateLocation(fix);
            // One second of looper time per fix: walk(70, 1.5f) advances the walk clock to
            // 00:01:10.
            idle(1000);
        }
    }

    private void idle(long millis) {
        // Runs the main looper's tasks due within this span, moving its clock forward by that
        // much.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        // Afterwards, so services the tasks just started or stopped are created or destroyed
        // before the next fix.
        runServices();
    }

    private static String pref(Context context, String key) {
        // String.valueOf turns any stored type into text, so ints, floats, booleans and strings
        // all compare as strings; a missing key gives "null".
        return String.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getAll().get(key));
    }

    private static boolean shown(MenuActivity activity, int id) {
        // Only VISIBLE counts; INVISIBLE and GONE both give false.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Signed in, drawer GOMC ▸ Start activity */
    private MenuActivity openStartActivity() {
        MenuActivity activity = launchApp();
        signIn(activity);
        openStartActivity(activity);
        return activity;
    }

    private MenuActivity startWalk() {
        MenuActivity activity = launchApp();
        signIn(activity);
        startWalk(activity);
        return activity;
    }

    /**
     * Start from the start screen: a new GOMC walk is created on the server and its id kept on the
     * device.
     */
    @Test
    public void startYourActivity() {
        MenuActivity activity = openStartActivity();
        assertTrue(activity.getCurrentFragment() instanceof GomcActivityFragment);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.vp_latest_catwalks);
        // The pager's adapter is set only later, so poll until it exists before counting pages.
        waitUntil(() -> pager.getAdapter() != null);
        assertEquals(3, pager.getAdapter().getCount());

        activity.findViewById(R.id.btn_start_your_activity).performClick();
        waitUntil(() -> activity.getCurrentFragment() instanceof GomcWalkFragment);
        List<ServerStore.Walk> walks = server.store().walks();
        assertEquals(1, walks.size());
        assertEquals(ServerStore.GOMC, walks.get(0).target);
        // The device keeps the very id the server created.
        assertEquals(walks.get(0)._id, pref(activity, "WALK_ID"));
        // "2" is also the state kept when Resume fails without GPS (walkRules); a successful
        // Resume sets "1".
        assertEquals("2", pref(activity, "WALK_STATE"));
        // The default locale here shows miles; walkInProgress switches to UK to get kilometres.
        assertEquals("DISTANCE: 0.0 mi", text(activity, R.id.tv_distance));
    }

    @Test
    public void walkInProgress() {
        Locale.setDefault(Locale.UK);
        MenuActivity activity = startWalk();
        // 70 fixes 1.5 m apart: 69 steps of 1.5 m is about 103.5 m, shown as 0.1 km.
        walk(70, 1.5f);
        assertEquals("00:01:10", text(activity, R.id.tv_time));
        assertEquals("DISTANCE: 0.1 km", text(activity, R.id.tv_distance));

        // 12 m/s is 43.2 km/h, above the 29 km/h limit in the message, so the walk stops and the
        // clock stays at 70 s.
        walk(3, 12f);
        assertTrue(shown(activity, R.id.activity_error_layout));
        assertEquals(GomcWalkFragment.FAST_MOVING_ERROR, text(activity, R.id.activity_error_arrow));
        assertEquals("You’re moving too fast! You must move faster than 2 km/h and slower than 29 km/h.",
                text(activity, R.id.activity_error_description));
        assertTrue(shown(activity, R.id.ll_stopped_state));
        assertEquals("00:01:10", text(activity, R.id.tv_time));

        // 1.5 m/s is 5.4 km/h, inside the range: the walk goes on by itself and four fixes add
        // four seconds.
        walk(4, 1.5f);
        assertEquals("00:01:14", text(activity, R.id.tv_time));
        // Disabling the provider, then 3 s without fixes, raises the connection error and freezes
        // the clock.
        shadowOf(gps()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        idle(3000);
        assertTrue(shown(activity, R.id.connection_error_layout));
        assertEquals(GomcWalkFragment.ACTIVITY_ERROR_DESC, text(activity, R.id.connection_error_description));
        assertTrue(shown(activity, R.id.ll_stopped_state));
        assertEquals("00:01:14", text(activity, R.id.tv_time));
    }

    @Test
    public void pauseResumeFinish() {
        MenuActivity activity = startWalk();
        walk(10, 1.5f);
        activity.findViewById(R.id.btn_stop).performClick();
        // Waits for the pause request to be answered, then runServices stops what the pause
        // stopped.
        waitForAnswers();
        runServices();
        ServerStore.Walk walk = server.store().walks().get(0);
        assertEquals(ServerStore.PAUSED, walk.state);
        // Ten one-second fixes make 10 s; nine 1.5 m steps make 13.5 m, with 3 m of slack.
        assertEquals(10, walk.duration);
        assertEquals(10, walk.total_elapsed_time);
        assertEquals(13.5, walk.distance, 3);
        // the path: each fix after the first, "lat,lng" in turn
        assertEquals(18, walk.coordinates.split(",").length);
        // The last pair is the final fix, whose latitude walk() left in the field.
        assertTrue(walk.coordinates.endsWith("," + latitude + ",10.75"));
        assertTrue(shown(activity, R.id.ll_stopped_state));
        // After the pause only the location service keeps running.
        assertEquals("[" + LocationService.class.getName() + "]", services.keySet().toString());

        activity.findViewById(R.id.btn_resume).performClick();
        // Resume restarts the gyro service and sets WALK_STATE to "1".
        idle(0);
        assertTrue(services.containsKey(GyroService.class.getName()));
        assertEquals("1", pref(activity, "WALK_STATE"));
        walk(5, 1.5f);
        assertTrue(shown(activity, R.id.ll_walking_state));
        activity.findViewById(R.id.btn_stop).performClick();
        waitForAnswers();
        activity.findViewById(R.id.btn_finish).performClick();
        waitUntil(() -> activity.getCurrentFragment() instanceof HistoryFragment);
        runServices();
        // Reads the Walk fetched before the pause, so it expects the store to update that same
        // object.
        assertEquals(ServerStore.FINISHED, walk.state);
        // 10 + 5 fixes give 15 s; five more 1.5 m steps give 13.5 + 7.5 = 21 m; 9 + 5 fixes give
        // 14 pairs, 28 numbers.
        assertEquals(15, walk.duration);
        assertEquals(21, walk.distance, 3);
        assertEquals(28, walk.coordinates.split(",").length);
        assertTrue(walk.coordinates.endsWith("," + latitude + ",10.75"));
        // Finishing clears the walk id to an empty string and stops every service.
        assertEquals("", pref(activity, "WALK_ID"));
        assertTrue(services.isEmpty());
        ListView list = (ListView) activity.findViewById(R.id.lv_history);
        waitUntil(() -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("00:00:15", text(activity, R.id.tv_time));
    }

    @Test
    public void history() {
        // Two finished walks: 2500 m in 1800 s, then 1200.5 m in 3725 s.
        serverWalk(ServerStore.FINISHED, 2500, 1800, 1800);
        serverWalk(ServerStore.FINISHED, 1200.5, 3725, 5525);
        MenuActivity activity = launchApp();
        signIn(activity);
        tapDrawer(activity, R.string.gomc, R.string.history);
        ListView list = (ListView) activity.findViewById(R.id.lv_history);
        waitUntil(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        // Row 0 is the walk created last: 1200.5 m ÷ 1609.344 ≈ 0.75 mi, and 3725 s is 01:02:05.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(new Date()),
                ((TextView) row.findViewById(R.id.tv_date)).getText().toString());
        assertEquals("0.75 mi", ((TextView) row.findViewById(R.id.tv_distance)).getText().toString());
        assertEquals("01:02:05", ((TextView) row.findViewById(R.id.tv_time)).getText().toString());
        // Totals: 3700.5 m ≈ 2.30 mi, and 1800 + 3725 = 5525 s = 01:32:05.
        assertEquals("2.30 mi", text(activity, R.id.tv_distance));
        assertEquals("01:32:05", text(activity, R.id.tv_time));

        activity.findViewById(R.id.btn_shop).performClick();
        // Runs the fragment change that the Shop tap queued.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getCurrentFragment() instanceof ShopOnlineFragment);
    }

    @Test
    public void walkGift() {
        // 71990 s of total time is 19 h 59 min 50 s, shown as hours.minutes "19.59"; the gift
        // comes at 20 h = 72000 s.
        serverWalk(ServerStore.PAUSED, 100, 600, 71990);
        MenuActivity activity = openStartActivity();
        // With a paused walk open, Start activity goes straight to the walk screen.
        assertTrue(activity.getCurrentFragment() instanceof GomcWalkFragment);
        assertEquals("19.59 HRS", text(activity, R.id.tv_tet));
        activity.findViewById(R.id.btn_resume).performClick();
        idle(0);
        // Fifteen seconds carry 71990 s past 72000 s: the push alert, the after-progress view and
        // "20.00 HRS".
        walk(15, 1.5f);
        String push = activity.getString(R.string.gear_20hours_push);
        assertNotNull(alert(activity, push));
        assertTrue(shown(activity, R.id.ll_after_progress));
        assertEquals("20.00 HRS", text(activity, R.id.tv_total));
        assertEquals("true", pref(activity, "IS_GIFT_AVAILABLE_FOR_USER"));
        tapAlert(activity, push, R.id.positive_button);
        assertTrue(activity.getCurrentFragment() instanceof FillInTheFormWalkGiftFragment);
        assertEquals("true", pref(activity, "WALK_GIFT_ALERT_SHOWN"));

        // An empty name and then an invalid email: neither reaches the server, as the empty claims
        // list shows.
        send(activity, "", "test.user@example.com");
        send(activity, "Test User", "test.user@");
        assertNotNull(alert(activity, "Please provide a valid email."));
        assertTrue(server.store().claims().isEmpty());
        send(activity, "Test User", "test.user@example.com");
        // The thank-you alert appears only after the claim's answer is handled.
        waitUntil(() -> null != alert(activity, activity.getString(R.string.thank_you_message_body)));
        ServerStore.Claim claim = server.store().claims().get(0);
        assertEquals("walk_gift", claim.type);
        assertEquals("Test User", claim.user_data.get("name").getAsString());
        assertEquals("test.user@example.com", claim.user_data.get("email").getAsString());
        assertEquals("true", pref(activity, "WALK_GIFT_SHOWN"));
        assertEquals("false", pref(activity, "IS_GIFT_AVAILABLE_FOR_USER"));

        tapAlert(activity, activity.getString(R.string.thank_you_message_body), R.id.positive_button);
        assertTrue(activity.getCurrentFragment() instanceof WalkGiftShareFragment);
        activity.findViewById(R.id.btn_share).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The share posts a Facebook feed whose description is the 20-hour share text.
        assertEquals(activity.getString(R.string.gear_20hours_share), WebDialog.getLastFeedParams().getString("description"));
        // Start activity, which for the walk still open is the walk screen; the gift is not offered again
        assertTrue(activity.getCurrentFragment() instanceof GomcWalkFragment);
        // Three more fixes on the still-open walk: the gift bar stays hidden and the gift stays
        // unavailable.
        idle(0);
        walk(3, 1.5f);
        assertTrue(!shown(activity, R.id.ll_walk_gift_white_bar));
        assertEquals("false", pref(activity, "IS_GIFT_AVAILABLE_FOR_USER"));
    }

    /** Past the limit at open: the bar; the alert once, Skip keeps the bar; the bar opens the form */
    @Test
    public void walkGiftSkipped() {
        // 72100 s is already past 72000 s at open, so the bar and the after-progress view show at
        // once.
        serverWalk(ServerStore.PAUSED, 100, 600, 72100);
        MenuActivity activity = openStartActivity();
        assertTrue(activity.getCurrentFragment() instanceof GomcWalkFragment);
        assertTrue(shown(activity, R.id.ll_walk_gift_white_bar));
        assertTrue(shown(activity, R.id.ll_after_progress));
        activity.findViewById(R.id.btn_resume).performClick();
        idle(0);
        walk(2, 1.5f);
        String push = activity.getString(R.string.gear_20hours_push);
        // The negative button is Skip: the alert counts as shown, but the bar stays.
        tapAlert(activity, push, R.id.negative_button);
        assertEquals("true", pref(activity, "WALK_GIFT_ALERT_SHOWN"));
        assertTrue(shown(activity, R.id.ll_walk_gift_white_bar));

        // Leaving for History hides the bar; after returning, three more fixes bring no second
        // alert.
        tapDrawer(activity, R.string.history);
        assertTrue(!shown(activity, R.id.ll_walk_gift_white_bar));
        tapDrawer(activity, R.string.start_activity);
        runServices();
        walk(3, 1.5f);
        assertNull(alert(activity, push));
        assertTrue(shown(activity, R.id.ll_walk_gift_white_bar));
        activity.findViewById(R.id.ll_walk_gift_white_bar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getCurrentFragment() instanceof FillInTheFormWalkGiftFragment);
    }

    /**
     * Two walks in one app session: the second counts on walking fixes alone, each fix once after the restart alarm,
     * goes on without Resume after a lost connection, and passes the walk-gift limit with the first walk's screen gone.
     */
    @Test
    public void secondWalkInOneSession() throws Exception {
        // 71980 s total: the resumed first walk adds 5 s, leaving 15 s for the second walk to
        // cross 72000 s.
        serverWalk(ServerStore.PAUSED, 100, 71980, 71980);
        MenuActivity activity = openStartActivity();
        activity.findViewById(R.id.btn_resume).performClick();
        idle(0);
        walk(5, 1.5f);
        activity.findViewById(R.id.btn_stop).performClick();
        waitForAnswers();
        finishAndStartAnotherWalk(activity);
        runServices();
        tapDrawer(activity, R.string.home);
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // Fires the next scheduled alarm's PendingIntent directly, as the system would when it
        // comes due.
        shadowOf(alarms).peekNextScheduledAlarm().operation.send();
        PhotoJobsTest.gomcMenu(activity, R.string.start_activity);
        runServices();
        // The same 4 s that startWalk waits for the location updates to begin.
        idle(4000);
        walk(10, 1.5f);
        // Ten fixes show nine seconds here, whereas seventy fixes showed seventy seconds in
        // walkInProgress.
        assertEquals("00:00:09", text(activity, R.id.tv_time));

        // Connection lost for 3 s and then back; no Resume tap follows, yet the next fixes still
        // count.
        ReceiverJobsTest.setConnected(false);
        idle(3000);
        ReceiverJobsTest.setConnected(true);
        idle(0);
        walk(10, 1.5f);
        assertEquals("00:00:18", text(activity, R.id.tv_time));
        // 71985 + 18 s passes 72000 s, so the gift alert appears on the second walk.
        assertNotNull(alert(activity, activity.getString(R.string.gear_20hours_push)));
        activity.findViewById(R.id.btn_stop).performClick();
        waitForAnswers();
        // Twenty fixes 1.5 m apart make the 30 m, within 1 m.
        assertEquals(30, server.store().walks().get(1).distance, 1);
    }

    /** A GPS jump farther than the max speed adds no distance; Resume needs GPS and Finish the internet */
    @Test
    public void walkRules() {
        MenuActivity activity = startWalk();
        walk(3, 1.5f);
        // A 50 m jump with no fix between: the next fix lies 51.5 m off after one second, far
        // above the speed limit.
        latitude += 50 / 111195.0;
        walk(3, 1.5f);
        // the first fix only starts the walk, the one after the jump only sets the new point: three steps count
        assertEquals(4.5, Float.parseFloat(pref(activity, "WALK_DISTANCE")), 1);
        activity.findViewById(R.id.btn_stop).performClick();
        waitForAnswers();
        runServices();
        // With GPS off, Resume leaves WALK_STATE at "2" and starts no gyro service.
        shadowOf(gps()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        activity.findViewById(R.id.btn_resume).performClick();
        idle(0);
        assertEquals("2", pref(activity, "WALK_STATE"));
        assertTrue(!services.containsKey(GyroService.class.getName()));

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network means offline: Finish leaves the server walk PAUSED and the walk
        // screen open.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity.findViewById(R.id.btn_finish).performClick();
        waitForAnswers();
        assertEquals(ServerStore.PAUSED, server.store().walks().get(0).state);
        assertTrue(activity.getCurrentFragment() instanceof GomcWalkFragment);
    }

    /** Finish ▸ History, then Start activity ▸ Start: the new walk's screen */
    private void finishAndStartAnotherWalk(MenuActivity activity) {
        // Services are run after each screen change so the first walk's services stop before the
        // new walk starts its own.
        activity.findViewById(R.id.btn_finish).performClick();
        waitUntil(() -> activity.getCurrentFragment() instanceof HistoryFragment);
        runServices();
        tapDrawer(activity, R.string.start_activity);
        runServices();
        activity.findViewById(R.id.btn_start_your_activity).performClick();
        waitUntil(() -> activity.getCurrentFragment() instanceof GomcWalkFragment);
    }

    /**
     * Fills the form and taps Send, then runs the looper once so a validation alert or the
     * request's start happens; it does not wait for an answer.
     */
    private static void send(MenuActivity activity, String name, String email) {
        ((TextView) activity.findViewById(R.id.et_name)).setText(name);
        ((TextView) activity.findViewById(R.id.et_email)).setText(email);
        activity.findViewById(R.id.btn_send).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The walk gift's claim fails: the gift stays offered */
    @Test
    public void walkGiftClaimFails() {
        serverWalk(ServerStore.PAUSED, 100, 600, 72100);
        MenuActivity activity = openStartActivity();
        activity.findViewById(R.id.ll_walk_gift_white_bar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With the server down, the claim fails, the try-later alert shows, and the gift stays
        // available.
        server.stop();
        send(activity, "Test User", "test.user@example.com");
        waitUntil(() -> null != alert(activity, activity.getString(R.string.please_try_later)));
        assertEquals("true", pref(activity, "IS_GIFT_AVAILABLE_FOR_USER"));
    }

    /** Back before the walk gift's claim answers: the claim counts, the gift is not offered again */
    @Test
    public void walkGiftFormLeftBeforeTheAnswer() {
        serverWalk(ServerStore.PAUSED, 100, 600, 72100);
        MenuActivity activity = openStartActivity();
        activity.findViewById(R.id.ll_walk_gift_white_bar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((TextView) activity.findViewById(R.id.et_name)).setText("Test User");
        ((TextView) activity.findViewById(R.id.et_email)).setText("test.user@example.com");
        activity.findViewById(R.id.btn_send).performClick();
        // Back comes before the looper runs the send's answer; waitForAnswers then lets the
        // request finish anyway.
        activity.onBackPressed();
        waitForAnswers();
        assertEquals(1, server.store().claims().size());
        assertEquals("false", pref(activity, "IS_GIFT_AVAILABLE_FOR_USER"));
    }

    /** The walk screen back from Share catwalk leaves nothing behind once closed: a second walk passes the gift limit */
    @Test
    public void walkScreenBackFromShare() {
        PhotoJobsTest.addCameras();
        // 71990 s total; twenty fixes on the new walk must still cross 72000 s after the shared
        // walk screen has closed.
        serverWalk(ServerStore.PAUSED, 100, 71990, 71990);
        MenuActivity activity = openStartActivity();
        activity.findViewById(R.id.btn_share_catwalk).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.onBackPressed();
        runServices();
        waitForAnswers();
        finishAndStartAnotherWalk(activity);
        // Lets the new walk's location updates begin, as startWalk does.
        idle(4000);
        walk(20, 1.5f);
        assertNotNull(alert(activity, activity.getString(R.string.gear_20hours_push)));
    }

    /** Home before the new walk's answer: the app still keeps the walk the server made */
    @Test
    public void homeBeforeTheNewWalkAnswers() {
        MenuActivity activity = openStartActivity();
        // Holding the store's lock keeps any server code that synchronizes on it waiting, so Start
        // and Home are both tapped before the new walk's answer can arrive.
        synchronized (server.store()) {
            activity.findViewById(R.id.btn_start_your_activity).performClick();
            activity.findViewById(R.id.iv_home).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        waitUntil(() -> activity.getCurrentFragment() instanceof GomcWalkFragment);
        // The id kept on the device is the one the server made, though Home was tapped first.
        assertEquals(server.store().walks().get(0)._id, pref(activity, "WALK_ID"));
    }
}
