/*
 * Drives the app through the broadcasts the system would send rather than through its screens.
 * setConnected changes the shadow ConnectivityManager and broadcasts CONNECTIVITY_ACTION. The
 * restart alarm is fired by sending its scheduled PendingIntent directly. walking() builds a
 * running walk by feeding twelve GPS fixes, one per simulated second, with runServices() after
 * each. The tests check visible layouts, the shadow application's queues of started and stopped
 * services, and the server store's pictures and walks. getNextStartedService and
 * getNextStoppedService each take the next entry off their queue, so every check reads the next
 * event in the order it happened.
 */
package com.dorledor.global;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;

import com.dorledor.global.activities.MenuActivity;
import com.dorledor.global.fragments.GomcWalkFragment;
import com.dorledor.global.fragments.HistoryFragment;
import com.dorledor.global.fragments.TakePhotoFragment;
import com.dorledor.global.services.GyroService;
import com.dorledor.global.services.LocationService;
import com.dorledor.global.services.LocationServiceStarter;
import com.dorledor.global.utils.CatwalkApplication;
import com.dorledor.global.utils.SharedPreferenceHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;

import server.ServerStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The connectivity receiver and the restart alarm, with the broadcasts the system delivers. */
public class ReceiverJobsTest extends JobTestBase {

    /**
     * setConnected fetches this same application instance, so the broadcasts it sends and the
     * service queues read here share one context.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void losingConnectionPausesWalkAndReturnResumesDetection() {
        // Cameras are added before the walk starts, because the last step of this test expects the
        // share button to open TakePhotoFragment.
        PhotoJobsTest.addCameras();
        MenuActivity activity = walking();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_walking_state).getVisibility());
        // walking() idles one second for each of its twelve fixes, and the first two are still,
        // which leaves ten seconds of moving time.
        assertEquals("00:00:10", text(activity, R.id.tv_time));

        setConnected(false);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_stopped_state).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.connection_error_layout).getVisibility());
        // Losing the connection also ends the gyro service, and that is the next stop in the
        // shadow queue.
        assertEquals(GyroService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Three more seconds pass but the clock still reads ten seconds, which shows the walk
        // timer is paused.
        assertEquals("00:00:10", text(activity, R.id.tv_time));
        activity.findViewById(R.id.btn_share_catwalk).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // While offline, the share button leaves the walk screen in place.
        assertTrue(activity.getCurrentFragment() instanceof GomcWalkFragment);

        setConnected(true);
        // Getting the connection back starts the gyro service again.
        assertEquals(GyroService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // One simulated second gives the error bar time to hide.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, activity.findViewById(R.id.connection_error_layout).getVisibility());
        activity.findViewById(R.id.btn_share_catwalk).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getCurrentFragment() instanceof TakePhotoFragment);
    }

    @Test
    public void shareScreenUploadsWhenConnectionReturns() {
        PhotoJobsTest.addCameras();
        MenuActivity activity = launchApp();
        signIn(activity);
        // The count is taken first so the later checks do not depend on what the server already
        // holds.
        int before = server.store().pictures().size();
        // The connection is dropped before the photo is taken, so the share happens offline.
        setConnected(false);
        PhotoJobsTest.openTakePhoto(activity);
        PhotoJobsTest.capture(activity, 640, 480);
        activity.findViewById(R.id.btn_use).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) activity.findViewById(R.id.et_share_desc)).setText("Offline walk");
        activity.findViewById(R.id.btn_share).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // One second after sharing offline, nothing has reached the server.
        assertEquals(before, server.store().pictures().size());

        setConnected(true);
        // The upload happens only after the connection returns, and waitUntil polls until it does.
        // The new picture is expected at index before, the position the next appended entry takes.
        waitUntil(() -> server.store().pictures().size() == before + 1);
        assertEquals("Offline walk", server.store().pictures().get(before).description);
    }

    @Test
    public void restartAlarmStartsLocationServiceWhileWalkExists() throws Exception {
        MenuActivity activity = walking();
        tapDrawer(activity, R.string.home);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // peekNextScheduledAlarm leaves the alarm in place, and its PendingIntent is sent twice
        // further down.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(LocationServiceStarter.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // the system ends the location service
        services.remove(LocationService.class.getName()).destroy();
        // Services are run before the alarm fires, so the stop above takes effect first.
        runServices();
        // Sending the operation delivers its intent the way the alarm going off would.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        // Services run a second time so the start the broadcast caused is processed before the
        // check.
        runServices();
        assertTrue(services.containsKey(LocationService.class.getName()));

        PhotoJobsTest.gomcMenu(activity, R.string.start_activity);
        activity.findViewById(R.id.btn_stop).performClick();
        // The walk must be PAUSED on the server before finish is pressed; waitForAnswers then lets
        // the pending replies arrive.
        waitUntil(() -> server.store().walks().get(0).state == ServerStore.PAUSED);
        waitForAnswers();
        activity.findViewById(R.id.btn_finish).performClick();
        waitUntil(() -> activity.getCurrentFragment() instanceof HistoryFragment);
        runServices();
        // The same alarm fires again, after the walk has ended.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // With no walk, the starter stops LocationService and starts nothing.
        assertNull(shadowOf(app).getNextStartedService());

        tapDrawer(activity, R.string.home);
        // Going Home during the walk scheduled this alarm. Going Home after the walk ended leaves
        // none scheduled.
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    @Test
    public void restartAlarmAfterTheProcessDiedStartsServiceForStoredWalk() {
        // A stored WALK_ID with no activity left is how a walk looks after its process died.
        SharedPreferenceHelper.storeStringInPreference(app, "WALK_ID", "walk-left-running");
        CatwalkApplication.activity = null;
        // An explicit broadcast to LocationServiceStarter, as the alarm's PendingIntent would
        // send.
        app.sendBroadcast(new Intent(app, LocationServiceStarter.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /** Signed in, GOMC ▸ Start activity ▸ Start, then ten seconds at walking speed (after a still start). */
    private MenuActivity walking() {
        MenuActivity activity = launchApp();
        signIn(activity);
        startWalk(activity);
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Twelve fixes: two still ones (i = 0 and 1), then ten at 1.5 m/s.
        for (int i = 0; i < 12; i++) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            // Each step of 0.00002 degrees of latitude is about 2.2 m.
            fix.setLatitude(59.91 + i * 0.00002);
            fix.setLongitude(10.75);
            fix.setSpeed(i < 2 ? 0 : 1.5f);
            fix.setAccuracy(5);
            fix.setTime(System.currentTimeMillis());
            // A Location carries both a wall-clock time and an elapsed-realtime time, so both are
            // stamped with now.
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(locations).simulateLocation(fix);
            // One simulated second per fix, then runServices so the services handle it before the
            // next fix.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            runServices();
        }
        return activity;
    }

    /** The system's connectivity changes and it broadcasts CONNECTIVITY_ACTION. */
    static void setConnected(boolean connected) {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The detailed state and the plain state are set to match, CONNECTED or DISCONNECTED
        // together.
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        // When disconnected there is no active network, so getActiveNetworkInfo returns null.
        shadowOf(connectivity).setActiveNetworkInfo(connected ? mobile : null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling the main looper delivers the broadcast to the registered receivers before this
        // method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void wifiWithoutMobileRadioKeepsTheWalkGoing() {
        MenuActivity activity = walking();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The mobile entry is removed completely instead of being marked disconnected, and the
        // active network info is left unchanged.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // With wifi connected and no mobile radio, the walking state stays on screen.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_walking_state).getVisibility());
    }
}
