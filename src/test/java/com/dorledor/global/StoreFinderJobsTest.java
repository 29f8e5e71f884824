/*
 * Exercises the store finder map. It is opened from Home's button or from the drawer, and the
 * network provider is fed a fix through the shadow LocationManager. The map's markers are read
 * back as latitudes in drawing order and compared with expected lists, so order and contents are
 * checked together. tapStore clicks a marker by its exact latitude, checks the alert's title and
 * the camera, and returns the alert's details. One test writes the fix preferences directly, with
 * a chosen age, to see when a stored fix is used.
 */
package com.dorledor.global;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.dorledor.global.activities.MenuActivity;
import com.dorledor.global.fragments.CatwalkMapFragment;
import com.dorledor.global.fragments.HomeFragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The store finder (nearby stores, search, store details), the location fed through the LocationManager */
public class StoreFinderJobsTest extends JobTestBase {

    /** The seed's stores by latitude, nearest first from central Oslo */
    private static final List<Double> NEAR_OSLO = Arrays.asList(59.9118, 59.9226, 60.3929, 63.4305, 59.3326, 51.5115);

    /** Store finder from Home's find-store button */
    private static GoogleMap openStoreFinder(MenuActivity activity) {
        // The find-store button may appear only after Home has loaded, so the test waits for it.
        waitUntil(() -> activity.findViewById(R.id.homePageFindStore) != null);
        activity.findViewById(R.id.homePageFindStore).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Opening the finder is not enough; the fix fed here is what the nearby list starts from.
        return feedFix(activity);
    }

    /** The network location answers with a fix in central Oslo */
    private static GoogleMap feedFix(MenuActivity activity) {
        // feedFix requires the map fragment to be on screen.
        assertTrue(activity.getCurrentFragment() instanceof CatwalkMapFragment);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(59.913);
        fix.setLongitude(10.75);
        fix.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(fix);
        // The same map object is returned, so its markers can be read later.
        return ((MapView) activity.findViewById(R.id.map)).getMap();
    }

    /** The latitudes of the markers, in the order they were drawn */
    private static List<Double> latitudes(GoogleMap map) {
        // Markers are collected in the order they were drawn, so equals() checks order as well as
        // contents.
        List<Double> latitudes = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            latitudes.add(marker.getPosition().latitude);
        }
        return latitudes;
    }

    private static void search(MenuActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.search_field)).setText(text);
        activity.findViewById(R.id.search_icon).performClick();
    }

    /** Taps the marker at this latitude: its alert must name the store, the camera centres on it. Answers the alert's details. */
    private static String tapStore(MenuActivity activity, GoogleMap map, double latitude, String name) {
        for (Marker marker : map.getMarkers()) {
            // Exact == works here because callers pass the same literals the markers hold, as in
            // NEAR_OSLO.
            if (marker.getPosition().latitude == latitude) {
                // The count is taken first, so the new alert is the one at index before.
                int before = alerts(activity).size();
                map.performMarkerClick(marker);
                List<View> now = alerts(activity);
                assertEquals(before + 1, now.size());
                assertEquals(name, text(now.get(before), R.id.alert_title));
                // The camera must centre on the store, within 1e-9 of a degree.
                assertEquals(latitude, map.getCameraTarget().latitude, 1e-9);
                return text(now.get(before), R.id.alert_description);
            }
        }
        // Failing to find the marker is a test failure that names the latitude.
        throw new AssertionError("no marker at " + latitude);
    }

    @Test
    public void nearbyStoresAndTheirDetails() {
        MenuActivity activity = launchApp();
        GoogleMap map = openStoreFinder(activity);
        // Stores are listed nearest first from the fed fix.
        waitUntil(() -> latitudes(map).equals(NEAR_OSLO));
        assertEquals("-\nKarl Johans gate 10, Oslo 0154\n" + activity.getString(R.string.telephone) + ": +47 22 00 00 01\n-\n"
                        + activity.getString(R.string.website) + ": https://shop.example.com/stores/oslo\n-\n"
                        + activity.getString(R.string.collection) + ": SS15",
                tapStore(activity, map, 59.9118, "Catwalk Brand Store Oslo"));
    }

    /** A search shows what it found; gps_arrow brings the nearby stores back; a search without match leaves the markers, which still answer */
    @Test
    public void searchAndBackToNearby() {
        MenuActivity activity = launchApp();
        GoogleMap map = openStoreFinder(activity);
        waitUntil(() -> latitudes(map).equals(NEAR_OSLO));
        search(activity, "oslo");
        // "oslo" matches two stores.
        waitUntil(() -> latitudes(map).equals(Arrays.asList(59.9118, 59.9226)));
        tapStore(activity, map, 59.9226, "Sport Grunerlokka");
        search(activity, "");
        shadowOf(Looper.getMainLooper()).idle();
        // An empty search brings the nearby list back after one idle, with no polling.
        assertEquals(NEAR_OSLO, latitudes(map));

        search(activity, "bergen");
        waitUntil(() -> latitudes(map).equals(Arrays.asList(60.3929)));
        activity.findViewById(R.id.gps_arrow).performClick();
        // gps_arrow brings the nearby list back at once, without idling.
        assertEquals(NEAR_OSLO, latitudes(map));
        // a store without address or website
        assertEquals("-\n, Trondheim 7011\n" + activity.getString(R.string.telephone) + ": +47 73 00 00 04\n-\n"
                        + activity.getString(R.string.collection) + ": FW14",
                tapStore(activity, map, 63.4305, "Fjellsport Trondheim"));

        search(activity, "no such store anywhere");
        // A search with no match shows the no_store_found alert.
        waitUntil(() -> activity.getString(R.string.no_store_found).equals(alertTitle(activity)));
        assertEquals(NEAR_OSLO, latitudes(map));
        // The markers left from before still open their alerts.
        tapStore(activity, map, 60.3929, "Catwalk Brand Store Bergen");
    }

    /** The fix LocationService stores while a walk runs (prefs latitude, longitude, locationTime), in Bergen */
    private static void storedFix(MenuActivity activity, long age) {
        // The values are written under the keys LocationService uses, with locationTime set age
        // milliseconds in the past.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("latitude", "60.39")
                .putString("longitude", "5.32").putLong("locationTime", System.currentTimeMillis() - age).apply();
    }

    @Test
    public void nearbyFromRecentFixOnly() {
        MenuActivity activity = launchApp();
        storedFix(activity, 9 * 60000);
        tapDrawer(activity, R.string.store_finder);
        GoogleMap map = ((MapView) activity.findViewById(R.id.map)).getMap();
        // A fix nine minutes old is used, so the Bergen store (60.3929) comes first.
        waitUntil(() -> latitudes(map).equals(Arrays.asList(60.3929, 59.9118, 59.9226, 63.4305, 59.3326, 51.5115)));

        storedFix(activity, 11 * 60000);
        tapDrawer(activity, R.string.store_finder);
        GoogleMap later = ((MapView) activity.findViewById(R.id.map)).getMap();
        shadowOf(Looper.getMainLooper()).idle();
        // With the fix eleven minutes old, no markers appear until a fresh fix is fed.
        assertTrue(later.getMarkers().isEmpty());
        feedFix(activity);
        waitUntil(() -> latitudes(later).equals(NEAR_OSLO));
        // The fed fix replaces the stored latitude.
        assertEquals("59.913", PreferenceManager.getDefaultSharedPreferences(activity).getString("latitude", ""));
    }

    /** Home before a search without match answers */
    @Test
    public void homeBeforeTheSearchAnswers() {
        MenuActivity activity = launchApp();
        openStoreFinder(activity);
        // As before, holding the store's monitor delays any answer that needs it until Home has
        // been opened.
        synchronized (server.store()) {
            search(activity, "no such store anywhere");
            activity.findViewById(R.id.iv_home).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        waitForAnswers();
        // When the late answer arrives, it does not take the user away from Home.
        assertTrue(activity.getCurrentFragment() instanceof HomeFragment);
    }
}
