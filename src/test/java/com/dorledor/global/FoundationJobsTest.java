/*
 * Checks what the walk features rely on: GyroService turning GPS speeds into activity states it
 * broadcasts, GPS status events reaching ActivityRecognizer listeners, and GiftHelper keeping gift
 * locations with their zone flags across server reloads. ActivityRecognizer is a per-process
 * singleton, so the first test clears its listeners and last state before use and removes
 * listeners after each service run. The second test changes data through the fake server and the
 * Home button, then reads the kept locations back through GiftHelper.
 */
package com.dorledor.global;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.SensorEvent;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.dorledor.global.activities.MenuActivity;
import com.dorledor.global.activityrecognitionlibrary.ActivityRecognitionListener;
import com.dorledor.global.activityrecognitionlibrary.ActivityRecognizer;
import com.dorledor.global.activityrecognitionlibrary.UserActivity;
import com.dorledor.global.datas.giftLocationDatas.GiftLocationData;
import com.dorledor.global.datas.giftLocationDatas.GiftLocationsParentData;
import com.dorledor.global.helpers.GiftHelper;
import com.dorledor.global.services.GyroService;
import com.dorledor.global.utils.CatwalkApplication;
import com.dorledor.global.utils.SharedPreferenceHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** What the jobs rest on: activity from GPS fixes and the kept gift locations. */
public class FoundationJobsTest extends JobTestBase {

    /**
     * Only the speed varies between readings. Each is stamped with the current elapsed realtime,
     * which the loop below advances by a second between readings.
     */
    private static Location fix(float speed) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(59.9127);
        location.setLongitude(10.7461);
        location.setSpeed(speed);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    @Test
    public void gpsFixesAreClassifiedStandingWalkingRunningTooFastAndUnknownWithoutGps() {
        final MenuActivity activity = launchApp();
        // The speed thresholds come from the server, so no reading is sent until they are stored.
        waitUntil(() -> SharedPreferenceHelper.loadStringFromPreference(activity, "WALK_MAX_SPEED").length() > 0);
        final List<String> seen = new ArrayList<>();
        // The receiver appends each broadcast state in arrival order, so the final list also
        // checks the order.
        activity.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent.getStringExtra("USER_ACTIVITY_STATE"));
            }
        }, new IntentFilter(GyroService.ACTIVITY_RECEIVER));
        // the recognizer is one per process: forget what earlier screens told it
        ActivityRecognizer.getInstance().clearListeners();
        ActivityRecognizer.getInstance().lastUserActivity = null;
        // a phone lying still is not shaking
        ActivityRecognizer.getInstance().init(activity);
        assertFalse(ActivityRecognizer.getInstance().isShaking());

        // Flags 0 and start id 1. The same helper builds a second instance later, with start id 2.
        ServiceController<GyroService> service = Robolectric.buildService(GyroService.class).create().startCommand(0, 1);
        ShadowLocationManager gps = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // speeds in m/s against the server's WALK_MIN_SPEED 0.5 and WALK_MAX_SPEED 8 (walking up to 1.9)
        for (float speed : new float[]{0.3f, 1.2f, 3.5f, 12f}) {
            gps.simulateLocation(fix(speed));
            // Advancing the clock a second lets each reading be handled on its own before the next
            // arrives.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // Turning the provider off produces the fifth state, UNKNOWN, once the looper runs.
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("STANDING", "WALKING", "RUNNING", "VEHICLE", "UNKNOWN"), seen);

        // the GPS status reaches the recognizer's listeners as GpsStatus events (TIMS waits for the first fix)
        final List<Integer> events = new ArrayList<>();
        // Only onGpsStatusChanged records anything; the other callbacks are required by the
        // interface and left empty.
        ActivityRecognizer.getInstance().addListener(new ActivityRecognitionListener() {
            public void onGpsStatusChanged(int event) {
                events.add(event);
            }

            public void onLocationChanged(Location location) { }
            public void onAccelerometerSensorEvent(SensorEvent sensorEvent) { }
            public void onUserActivityChanged(UserActivity oldActivity, UserActivity userActivity) { }
        });
        // A first satellite lock after 1200 ms must reach the listener as exactly one
        // GPS_EVENT_FIRST_FIX.
        gps.simulateGnssStatusFirstFix(1200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(GpsStatus.GPS_EVENT_FIRST_FIX), events);
        // Destroying the service before starting another keeps two instances from both
        // broadcasting for the same reading.
        service.destroy();
        ActivityRecognizer.getInstance().clearListeners();

        // started with no screen current, the service reads the same speeds
        CatwalkApplication.activity = null;
        seen.clear();
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        service = Robolectric.buildService(GyroService.class).create().startCommand(0, 2);
        gps.simulateLocation(fix(0.3f));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("STANDING"), seen);
        service.destroy();
        ActivityRecognizer.getInstance().clearListeners();
    }

    /**
     * Reloads the stored data on every call, so each check sees the latest saved state; returns
     * null when no location has the id.
     */
    private static GiftLocationData location(Context context, String id) {
        GiftLocationsParentData data = GiftHelper.loadGiftData(context);
        for (GiftLocationData l : data.getData()) {
            if (l.getId().equals(id)) {
                return l;
            }
        }
        return null;
    }

    @Test
    public void giftLocationsAreKeptWithTheirZoneStateAndDroppedWhenGoneOrClaimed() {
        final MenuActivity activity = launchApp();
        waitUntil(() -> GiftHelper.loadGiftData(activity) != null);
        assertNotNull(location(activity, "loc-oslo"));
        assertNotNull(location(activity, "loc-bergen"));

        // the walker stands in the Bergen zone, having passed the Oslo one
        GiftLocationsParentData data = GiftHelper.loadGiftData(activity);
        // Setting both flags on every location stands for a walker who has entered each zone.
        for (GiftLocationData l : data.getData()) {
            l.setEnteredGiftZone(true);
            l.setEnteredGiftCheckInZone(true);
        }
        GiftHelper.storeGiftData(activity, data);
        // These three preferences describe the walker's current selection, which must be reset if
        // its location disappears.
        SharedPreferenceHelper.storeStringInPreference(activity, "GIFT_LOCATION_ID", "loc-bergen");
        SharedPreferenceHelper.storeIntInPreference(activity, "GIFT_ZONE_TYPE", 1);
        SharedPreferenceHelper.storeIntInPreference(activity, "CHOSEN_GIFT_POSITION_IN_LIST", 0);

        // another walker takes the only Bergen gift; Home fetches the locations again
        server.store().validateGift(server.store().users().get(0), "gift-bergen-1", "loc-bergen");
        activity.findViewById(R.id.iv_home).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitUntil(() -> location(activity, "loc-bergen") == null);
        // The Oslo location survives the reload and keeps the check-in flag set before it.
        assertTrue(location(activity, "loc-oslo").isEnteredGiftCheckInZone());
        // The selection pointed at the dropped Bergen location, so it returns to empty id, zone
        // type 0 and position -1.
        assertEquals("", SharedPreferenceHelper.loadStringFromPreference(activity, "GIFT_LOCATION_ID"));
        assertEquals(0, SharedPreferenceHelper.loadIntFromPreference(activity, "GIFT_ZONE_TYPE"));
        assertEquals(-1, SharedPreferenceHelper.loadIntFromPreference(activity, "CHOSEN_GIFT_POSITION_IN_LIST"));

        // a new start forgets the zones entered; a claimed location is dropped
        GiftHelper.reset(activity);
        assertFalse(location(activity, "loc-oslo").isEnteredGiftZone());
        GiftHelper.removeLocationById(activity, "loc-oslo");
        // Bergen is already gone, so removing Oslo leaves the list empty rather than null.
        assertTrue(GiftHelper.loadGiftData(activity).getData().isEmpty());
    }
}
