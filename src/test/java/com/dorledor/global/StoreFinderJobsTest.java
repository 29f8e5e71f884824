package com.dorledor.global;

import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dorledor.global.activities.MenuActivity;
import com.dorledor.global.fragments.CatwalkMapFragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 11: the store finder (nearby stores, search, store details), the location fed through the LocationManager */
public class StoreFinderJobsTest extends JobTestBase {

    /** Store finder from Home's find-store button */
    private static GoogleMap openStoreFinder(MenuActivity activity) {
        waitUntil(() -> activity.findViewById(R.id.homePageFindStore) != null);
        activity.findViewById(R.id.homePageFindStore).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return feedFix(activity);
    }

    /** The network location answers with a fix in central Oslo */
    private static GoogleMap feedFix(MenuActivity activity) {
        assertTrue(activity.getCurrentFragment() instanceof CatwalkMapFragment);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(59.913);
        fix.setLongitude(10.75);
        fix.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(fix);
        return ((MapView) activity.findViewById(R.id.map)).getMap();
    }

    /** The drawable the marker is drawn with */
    private static int icon(Marker marker) throws Exception {
        Field icon = Marker.class.getDeclaredField("icon");
        icon.setAccessible(true);
        Object descriptor = icon.get(marker);
        Field id = descriptor.getClass().getDeclaredField("resourceId");
        id.setAccessible(true);
        return id.getInt(descriptor);
    }

    private static List<String> names(JsonObject answer) {
        List<String> names = new ArrayList<>();
        for (JsonElement e : answer.getAsJsonArray("data")) {
            names.add(e.getAsJsonObject().get("name").getAsString());
        }
        return names;
    }

    @Test
    public void nearbyStores() throws Exception {
        MenuActivity activity = launchApp();
        GoogleMap map = openStoreFinder(activity);
        JsonArray nearby = server.store().nearbyStores(59.913, 10.75).getAsJsonArray("data");
        waitUntil(() -> map.getMarkers().size() == nearby.size());
        for (Marker marker : map.getMarkers()) {
            JsonObject store = nearby.get(Integer.parseInt(marker.getTitle())).getAsJsonObject();
            assertEquals(store.get("latitude").getAsDouble(), marker.getPosition().latitude, 1e-6);
            assertEquals(store.get("brandstore").getAsInt() == 1 ? R.drawable.hh_marker : R.drawable.hh_marker_black, icon(marker));
            Point p = map.getProjection().toScreenLocation(marker.getPosition());
            View mapView = activity.findViewById(R.id.map);
            assertTrue(p.x >= 0 && p.x <= mapView.getWidth() && p.y >= 0 && p.y <= mapView.getHeight());
        }
    }

    private static List<String> markerNames(GoogleMap map, JsonArray stores) {
        List<String> names = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            names.add(stores.get(Integer.parseInt(marker.getTitle())).getAsJsonObject().get("name").getAsString());
        }
        return names;
    }

    private static void search(MenuActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.search_field)).setText(text);
        activity.findViewById(R.id.search_icon).performClick();
    }

    private static String alertText(View alert, int id) {
        return ((TextView) alert.findViewById(id)).getText().toString();
    }

    @Test
    public void searchStores() {
        MenuActivity activity = launchApp();
        GoogleMap map = openStoreFinder(activity);
        JsonArray nearby = server.store().nearbyStores(59.913, 10.75).getAsJsonArray("data");
        waitUntil(() -> map.getMarkers().size() == nearby.size());

        JsonArray found = server.store().searchStores("bergen").getAsJsonArray("data");
        search(activity, "bergen");
        waitUntil(() -> map.getMarkers().size() == found.size());
        assertEquals(names(server.store().searchStores("bergen")), markerNames(map, found));

        search(activity, "");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(nearby.size(), map.getMarkers().size());

        search(activity, "bergen");
        waitUntil(() -> map.getMarkers().size() == found.size());
        activity.findViewById(R.id.gps_arrow).performClick();
        assertEquals(nearby.size(), map.getMarkers().size());

        search(activity, "no such store anywhere");
        waitUntil(() -> !alerts(activity).isEmpty());
        assertEquals(activity.getString(R.string.no_store_found), alertText(alerts(activity).get(0), R.id.alert_title));
    }

    /** Taps the marker of the named store: its alert must tell the store's details, the camera centres on it */
    private static void tapStore(MenuActivity activity, GoogleMap map, JsonArray shown, String name) {
        for (Marker marker : map.getMarkers()) {
            JsonObject store = shown.get(Integer.parseInt(marker.getTitle())).getAsJsonObject();
            if (store.get("name").getAsString().equals(name)) {
                int before = alerts(activity).size();
                map.performMarkerClick(marker);
                List<View> now = alerts(activity);
                assertEquals(before + 1, now.size());
                View alert = now.get(now.size() - 1);
                assertEquals(name, alertText(alert, R.id.alert_title));
                String details = alertText(alert, R.id.alert_description);
                for (String key : new String[] {"adress", "city", "postcode", "phone", "url", "season"}) {
                    if (store.has(key)) {
                        assertTrue(details + " lacks " + key, details.contains(store.get(key).getAsString()));
                    }
                }
                assertEquals(marker.getPosition().latitude, map.getCameraTarget().latitude, 1e-9);
                assertEquals(marker.getPosition().longitude, map.getCameraTarget().longitude, 1e-9);
                return;
            }
        }
        throw new AssertionError("no marker for " + name);
    }

    @Test
    public void storeDetails() {
        MenuActivity activity = launchApp();
        tapDrawer(activity, R.string.store_finder);
        GoogleMap map = feedFix(activity);
        JsonArray nearby = server.store().nearbyStores(59.913, 10.75).getAsJsonArray("data");
        waitUntil(() -> map.getMarkers().size() == nearby.size());
        tapStore(activity, map, nearby, "Catwalk Brand Store Oslo");
        String details = alertText(alerts(activity).get(0), R.id.alert_description);
        assertTrue(details, details.contains("Karl Johans gate 10, Oslo 0154"));
        assertTrue(details, details.contains(activity.getString(R.string.website) + ": https://shop.example.com/stores/oslo"));
    }

    @Test
    public void markersAfterSearchAndBack() {
        MenuActivity activity = launchApp();
        GoogleMap map = openStoreFinder(activity);
        JsonArray nearby = server.store().nearbyStores(59.913, 10.75).getAsJsonArray("data");
        waitUntil(() -> map.getMarkers().size() == nearby.size());
        JsonArray found = server.store().searchStores("oslo").getAsJsonArray("data");
        search(activity, "oslo");
        waitUntil(() -> map.getMarkers().size() == found.size());
        tapStore(activity, map, found, "Sport Grunerlokka");
        // gps_arrow brings the nearby stores back while the search text stays
        activity.findViewById(R.id.gps_arrow).performClick();
        tapStore(activity, map, nearby, "Fjellsport Trondheim");
        // a search without match leaves the markers as they were, and they still answer
        search(activity, "no such store anywhere");
        waitUntil(() -> alerts(activity).size() == 3);
        tapStore(activity, map, nearby, "Catwalk Brand Store Bergen");
    }

    /** The fix LocationService stores while a walk runs (prefs latitude, longitude, locationTime), in Bergen */
    private static void storedFix(MenuActivity activity, long age) {
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("latitude", "60.39")
                .putString("longitude", "5.32").putLong("locationTime", System.currentTimeMillis() - age).apply();
    }

    @Test
    public void nearbyFromRecentFixOnly() {
        MenuActivity activity = launchApp();
        storedFix(activity, 9 * 60000);
        tapDrawer(activity, R.string.store_finder);
        GoogleMap map = ((MapView) activity.findViewById(R.id.map)).getMap();
        JsonArray nearBergen = server.store().nearbyStores(60.39, 5.32).getAsJsonArray("data");
        waitUntil(() -> map.getMarkers().size() == nearBergen.size());
        tapStore(activity, map, nearBergen, "Catwalk Brand Store Bergen");

        storedFix(activity, 11 * 60000);
        tapDrawer(activity, R.string.store_finder);
        GoogleMap later = ((MapView) activity.findViewById(R.id.map)).getMap();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(later.getMarkers().isEmpty());
        feedFix(activity);
        JsonArray nearOslo = server.store().nearbyStores(59.913, 10.75).getAsJsonArray("data");
        waitUntil(() -> later.getMarkers().size() == nearOslo.size());
        tapStore(activity, later, nearOslo, "Sport Grunerlokka");
        assertEquals("59.913", PreferenceManager.getDefaultSharedPreferences(activity).getString("latitude", ""));
    }
}
