/*
 * Follows the hidden-gift feature through a signed-in GOMC walk. Simulated GPS readings at set
 * distances north of the gift location move the walker in and out of its zones, and the test
 * checks alerts, the blue bar, the map, the gift list, sharing and the claim form. The launched
 * MenuActivity is kept in a field that all helpers use. fix turns metres into latitude and idles
 * the main looper a second before and after each reading, so every reading is handled after the
 * previous one. Results are checked on screen, in preferences and in the fake server's record of
 * taken gifts and claims.
 */
package com.dorledor.global;

import android.app.ActivityManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorledor.global.activities.MenuActivity;
import com.dorledor.global.activities.SplashActivity;
import com.dorledor.global.fragments.FillInTheFormFragment;
import com.dorledor.global.fragments.GiftDetailFragment;
import com.dorledor.global.fragments.GiftFragment;
import com.dorledor.global.fragments.GiftShareFragment;
import com.dorledor.global.fragments.GomcWalkFragment;
import com.dorledor.global.helpers.GiftHelper;
import com.dorledor.global.utils.SharedPreferenceHelper;
import com.facebook.widget.WebDialog;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import server.ServerStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Hidden gifts and the gift check of a walk: zones while walking, the gift map and list, share, claim.
 * The gift location is the seed's loc-oslo (59.9127, 10.7461); the seed's zones are 200 m (gift) and 50 m (check-in).
 */
public class GiftsJobsTest extends JobTestBase {

    private static final double GIFT_LAT = 59.9127;
    private static final double GIFT_LNG = 10.7461;

    /**
     * Set by startWalk; every helper below reads it, so startWalk must run first in each test.
     */
    private MenuActivity activity;

    @Test
    public void zonesWhileWalking() {
        startWalk();
        // A reading 120 m north is inside the 200 m gift zone but outside the 50 m check-in zone,
        // so only the gift alert appears.
        fix(120);
        assertEquals("Free gift", alertTitle(activity));
        assertEquals("Hidden gear near the Oslo Cathedral end of the street", text(activity, R.id.alert_description));
        // Dismissing the alert keeps the walk screen and shows the free-gift bar instead.
        tap(R.id.negative_button);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.free_gift_layout).getVisibility());
        assertEquals("FREE GEAR", text(activity, R.id.tv_blue_bar));

        // At 20 m the walker is inside the check-in zone; zone type 1 and the location id are
        // stored for later screens.
        fix(20);
        assertEquals("FREE GEAR", alertTitle(activity));
        assertEquals(1, SharedPreferenceHelper.loadIntFromPreference(activity, "GIFT_ZONE_TYPE"));
        assertEquals("loc-oslo", SharedPreferenceHelper.loadStringFromPreference(activity, "GIFT_LOCATION_ID"));

        // At 5000 m both zones are left, so the bar hides, the alert goes and the zone type
        // returns to 0.
        fix(5000);
        assertNull(alertTitle(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.free_gift_layout).getVisibility());
        assertEquals(0, SharedPreferenceHelper.loadIntFromPreference(activity, "GIFT_ZONE_TYPE"));
        assertTrue(activity.getCurrentFragment() instanceof GomcWalkFragment);
    }

    @Test
    public void giftScreenChecksInAndValidatesTheChosenGift() {
        startWalk();
        fix(120);
        tap(R.id.positive_button);
        GiftFragment gift = (GiftFragment) activity.getCurrentFragment();
        // In the outer zone check-in is hidden; the 20 m reading below makes it visible.
        assertEquals(View.GONE, activity.findViewById(R.id.btn_checkin).getVisibility());
        fix(20);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_checkin).getVisibility());
        tap(R.id.negative_button);
        fix(10);
        GoogleMap map = ((SupportMapFragment) gift.getChildFragmentManager().findFragmentById(R.id.map)).getMap();
        assertEquals(2, map.getMarkers().size());
        // Marker 0 is the walker at 10 m north. 10 / 111195 converts metres to degrees of
        // latitude, with 111195 m per degree.
        assertEquals(GIFT_LAT + 10 / 111195d, map.getMarkers().get(0).getPosition().latitude, 1e-9);
        LatLng giftMarker = map.getMarkers().get(1).getPosition();
        // Compared as text so the gift marker must match the stored coordinates exactly, with no
        // rounding.
        assertEquals(GIFT_LAT + "," + GIFT_LNG, giftMarker.latitude + "," + giftMarker.longitude);
        // The camera aims halfway between the walker at 10 m and the gift at 0 m, so 5 m north.
        // The tolerance of 1e-6 degrees is about 0.11 m.
        assertEquals(GIFT_LAT + 5 / 111195d, map.getCameraTarget().latitude, 1e-6);

        tap(R.id.btn_checkin);
        ListView list = (ListView) activity.findViewById(R.id.lv_gifts);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_gift_list).getVisibility());
        // getChildCount counts laid-out rows, so both gifts must actually be displayed.
        assertEquals(2, list.getChildCount());
        assertEquals("Running tights", ((TextView) list.getChildAt(1).findViewById(R.id.tv_gift_title)).getText().toString());
        list.getChildAt(1).performClick();
        waitUntil(() -> activity.getCurrentFragment() instanceof GiftShareFragment);
        // Choosing a gift validates it on the server, which records the signed-in user as the
        // taker of the second gift.
        assertEquals("user-seed-1", server.store().takenGifts().get("gift-oslo-2"));
        assertEquals("Test User", text(activity, R.id.tv_user_name));
        assertEquals(activity.getString(R.string.gift_share_description), text(activity, R.id.et_message));
    }

    @Test
    public void sharedGiftLeadsToItsDetailAndTheClaimForm() {
        chooseFirstGift();
        waitUntil(() -> activity.getCurrentFragment() instanceof GiftShareFragment);

        tap(R.id.btn_share);
        // The share dialog's picture is the API base URL plus /picture/ and the gift's picture id.
        assertEquals(activity.getString(R.string.API_URL) + "/picture/pic-gift-1", WebDialog.getLastFeedParams().getString("picture"));
        assertTrue(activity.getCurrentFragment() instanceof GiftDetailFragment);
        assertEquals("Shell jacket, size M", text(activity, R.id.tv_gift_name));
        tap(R.id.btn_shop);
        assertTrue(activity.getCurrentFragment() instanceof FillInTheFormFragment);

        ((TextView) activity.findViewById(R.id.et_email)).setText("kari@example.com");
        // With only an email and no name, send raises no alert.
        tap(R.id.btn_send);
        assertNull(alertTitle(activity));
        ((TextView) activity.findViewById(R.id.et_name)).setText("Kari Nordmann");
        ((TextView) activity.findViewById(R.id.et_email)).setText("kari@example");
        tap(R.id.btn_send);
        // An email with no dot after the domain is refused locally, and no claim reaches the
        // server.
        assertEquals("Invalid email", alertTitle(activity));
        tap(R.id.positive_button);
        assertTrue(server.store().claims().isEmpty());

        ((TextView) activity.findViewById(R.id.et_email)).setText("kari@example.com");
        tap(R.id.btn_send);
        // The claim is sent only with both fields valid, and the thank-you alert waits for the
        // server's answer.
        waitUntil(() -> activity.getString(R.string.thank_you).equals(alertTitle(activity)));
        ServerStore.Claim claim = server.store().claims().get(0);
        assertEquals("loc-oslo", claim.location_id);
        assertEquals("gift-oslo-1", claim.product_id);
        assertEquals("Kari Nordmann", claim.user_data.get("name").getAsString());
        assertEquals("kari@example.com", claim.user_data.get("email").getAsString());
        // A claimed location is removed from the kept gift data.
        assertNull(GiftHelper.getLocationById(activity, "loc-oslo"));
        tap(R.id.positive_button);
        assertTrue(activity.getCurrentFragment() instanceof GomcWalkFragment);
    }

    /** App in the background: a notification instead; tapping it checks the range on the splash screen. */
    @Test
    public void inBackgroundANotificationLeadsToTheRangeCheck() {
        startWalk();
        // The fake process entry marks the app as running in the background, which makes it post a
        // notification instead of an alert.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                activity.getPackageName(), 1, null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        fix(120);
        List<Notification> notes = shadowOf((android.app.NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, notes.size());
        assertEquals("Hidden gear near the Oslo Cathedral end of the street", notes.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notification's PendingIntent keeps the intent it wraps, which is read back without
        // firing it.
        Intent tapped = shadowOf(notes.get(0).contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), tapped.getComponent().getClassName());
        assertEquals("1", tapped.getStringExtra("fromLocalNote"));
        assertEquals("loc-oslo", tapped.getStringExtra("locationId"));

        // Still 120 m north, so the splash screen finds the walker in range and shows no alert.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, tapped).setup().get();
        assertNull(splash.findViewById(R.id.alert_layout));
        // After moving 5000 m away, a second splash from the same intent shows the out-of-range
        // alert.
        fix(5000);
        splash = Robolectric.buildActivity(SplashActivity.class, tapped).setup().get();
        assertEquals(activity.getString(R.string.out_of_range),
                text(splash.findViewById(R.id.alert_layout), R.id.alert_title));
    }

    /** The server refuses: a gift someone else took meanwhile, then a claim for a gift already claimed. */
    @Test
    public void refusedGiftAndRefusedClaimShowAlerts() {
        startWalk();
        openGiftScreen();
        tap(R.id.btn_checkin);
        ServerStore store = server.store();
        // A second user takes the first gift on the server between check-in and the tap, so
        // validation is refused.
        store.validateGift(store.userByFbId("100000000000002"), "gift-oslo-1", "loc-oslo");
        ((ListView) activity.findViewById(R.id.lv_gifts)).getChildAt(0).performClick();
        waitUntil(() -> activity.getString(R.string.free_gift_been_taken).equals(alertTitle(activity)));
        // After the refusal the screen stays on the gift list so another gift can be chosen.
        assertTrue(activity.getCurrentFragment() instanceof GiftFragment);

        tap(R.id.positive_button);
        ((ListView) activity.findViewById(R.id.lv_gifts)).getChildAt(1).performClick();
        waitUntil(() -> activity.getCurrentFragment() instanceof GiftShareFragment);
        tap(R.id.btn_share);
        tap(R.id.btn_shop);
        // The same claim is filed directly in the store first, so the app's own claim for this
        // gift is refused.
        JsonObject sent = new JsonObject();
        sent.addProperty("product_id", "gift-oslo-2");
        sent.add("user_data", new JsonObject());
        store.claimGift(store.userByFbId("100000000000001"), "loc-oslo", sent);
        ((TextView) activity.findViewById(R.id.et_name)).setText("Kari Nordmann");
        ((TextView) activity.findViewById(R.id.et_email)).setText("kari@example.com");
        tap(R.id.btn_send);
        waitUntil(() -> activity.getString(R.string.something_went_wrong).equals(alertTitle(activity)));
        // A refused claim keeps the location in the kept data, unlike the successful claim above.
        assertNotNull(GiftHelper.getLocationById(activity, "loc-oslo"));
    }

    /** Signs in, goes Home (which loads the zones), starts a GOMC walk with the gift locations loaded. */
    private void startWalk() {
        activity = launchApp();
        signIn(activity);
        activity.findViewById(R.id.iv_home).performClick();
        // The zone sizes come from Home's server answer, so the walk starts only once they are
        // stored.
        waitUntil(() -> SharedPreferenceHelper.loadStringFromPreference(activity, "GIFT_ZONE").length() > 0);
        startWalk(activity);
        // Zone alerts need the gift locations loaded; readings sent before this point would have
        // nothing to match.
        waitUntil(() -> GiftHelper.getLocationById(activity, "loc-oslo") != null);
    }

    /** Check-in zone, then OK on the alert. */
    private GiftFragment openGiftScreen() {
        // 20 m is inside the 50 m check-in zone, so the alert's OK leads straight to the gift
        // screen.
        fix(20);
        tap(R.id.positive_button);
        assertTrue(activity.getCurrentFragment() instanceof GiftFragment);
        return (GiftFragment) activity.getCurrentFragment();
    }

    /** A GPS fix the given metres north of the gift location, a second after the previous one. */
    private void fix(double metresNorth) {
        // Idling first makes each reading arrive at least a second after the previous one's
        // handling.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // Example: 120 m north adds 120 / 111195, about 0.001079 degrees.
        location.setLatitude(GIFT_LAT + metresNorth / 111195d);
        location.setLongitude(GIFT_LNG);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        // Waits a second after every tap so posted transactions, dialogs and alerts are in place
        // before the next check.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** Walking, on the gift screen: check in and tap the first gift */
    private void chooseFirstGift() {
        startWalk();
        openGiftScreen();
        tap(R.id.btn_checkin);
        ((ListView) activity.findViewById(R.id.lv_gifts)).getChildAt(0).performClick();
    }

    /** Back before the chosen gift's validation answers: the walk screen stays */
    @Test
    public void backBeforeTheValidationAnswers() {
        chooseFirstGift();
        // Back is pressed before the validation answer is processed, and the late answer must not
        // replace the walk screen.
        activity.onBackPressed();
        waitForAnswers();
        assertTrue(activity.getCurrentFragment() instanceof GomcWalkFragment);
    }

    /** Back before the claim form's answer: the claim counts, its location is gone */
    @Test
    public void backBeforeTheClaimAnswers() {
        chooseFirstGift();
        waitUntil(() -> activity.getCurrentFragment() instanceof GiftShareFragment);
        tap(R.id.btn_share);
        tap(R.id.btn_shop);
        ((TextView) activity.findViewById(R.id.et_name)).setText("Kari Nordmann");
        ((TextView) activity.findViewById(R.id.et_email)).setText("kari@example.com");
        // No idle after the click, so back is pressed before the claim's answer is handled.
        activity.findViewById(R.id.btn_send).performClick();
        activity.onBackPressed();
        waitForAnswers();
        // The server still records the claim, and the location is dropped locally even though the
        // form screen was left.
        assertEquals(1, server.store().claims().size());
        assertNull(GiftHelper.getLocationById(activity, "loc-oslo"));
    }
}
