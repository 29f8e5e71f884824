/*
 * Delivers GCM push messages to the app as RECEIVE broadcasts carrying a JSON message extra, then
 * checks how each type shows up. Inside the running app it appears as an alert or a bar; when the
 * shadow ActivityManager reports the process as cached, it appears as a notification. A
 * notification tap is replayed by taking the saved intent from its content PendingIntent and
 * building SplashActivity with it. For a closed app, MenuActivity is then built from the intent
 * Splash starts. CatwalkApplication.activity is set to null where the app must look as if no
 * activity is running.
 */
package com.dorledor.global;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.dorledor.global.activities.MenuActivity;
import com.dorledor.global.activities.SplashActivity;
import com.dorledor.global.fragments.GalleryDetailFragment;
import com.dorledor.global.fragments.HomeFragment;
import com.dorledor.global.utils.CatwalkApplication;
import com.dorledor.global.utils.SharedPreferenceHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** GCM push messages, delivered as the C2DM RECEIVE broadcast, in the app and in the background. */
public class PushJobsTest extends JobTestBase {

    /**
     * Used by push, inBackground and notifications to reach the application's services.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void alertShowsInAppAndNotifiesInBackground() {
        MenuActivity activity = launchApp();
        signIn(activity);
        push("{\"type\":\"alert\",\"message\":\"New gear in the shop\"}");
        // In the foreground the message shows as an in-app alert, and confirming it leaves Home in
        // place.
        tapAlert(activity, "New gear in the shop", R.id.positive_button);
        assertTrue(activity.getCurrentFragment() instanceof HomeFragment);

        inBackground();
        push("{\"type\":\"alert\",\"message\":\"Walk this weekend\"}");
        // Alert notifications use id 3, so the next one replaces this one and is read under the
        // same id.
        assertEquals("Walk this weekend", notificationText(notifications().getNotification(3)));
        // the process was started for the push: no activity yet
        CatwalkApplication.activity = null;
        push("{\"type\":\"alert\",\"message\":\"Gear day\"}");
        assertEquals("Gear day", notificationText(notifications().getNotification(3)));
    }

    @Test
    public void likeInAppShowsBarThatOpensDetail() {
        server.store().like(server.store().users().get(1), "pic-gallery-2", true);
        MenuActivity activity = launchApp();
        signIn(activity);
        push("{\"type\":\"picture\",\"message\":\"Ola likes your photo\",\"picture_id\":\"pic-gallery-2\"}");
        // In the app, a like arrives as a bar carrying the message rather than as a notification.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_like_picture).getVisibility());
        assertEquals("Ola likes your photo", text(activity, R.id.tv_like));

        activity.findViewById(R.id.ll_like_picture).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getCurrentFragment() instanceof GalleryDetailFragment);
        waitUntil(() -> text(activity, R.id.tv_desc).equals("Rainy day on the quay"));
        // This is the like the second user set before launch.
        assertEquals("1", text(activity, R.id.tv_linke_count));
        // After 4 seconds the bar is hidden again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(View.GONE, activity.findViewById(R.id.ll_like_picture).getVisibility());

        // a picture tapped later in the Start activity pager is the one shown
        tapDrawer(activity, R.string.gomc, R.string.start_activity);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.vp_latest_catwalks);
        waitUntil(() -> pager.getAdapter() != null);
        // The detail must follow the newest tap rather than the picture from the push.
        pager.getChildAt(0).performClick();
        waitForAnswers();
        assertEquals("First walk of the season", text(activity, R.id.tv_desc));
    }

    /** The like notification tapped when no MenuActivity runs: Splash starts the menu on the liked picture */
    @Test
    public void likeTappedWithTheAppClosedOpensDetail() {
        server.store().like(server.store().users().get(1), "pic-gallery-2", true);
        signIn(launchApp());
        // The activity from launchApp is taken down and the static activity is cleared, so the app
        // looks closed.
        launched.pause().stop().destroy();
        CatwalkApplication.activity = null;
        push("{\"type\":\"picture\",\"message\":\"Ola likes your photo\",\"picture_id\":\"pic-gallery-2\"}");
        // The notification's PendingIntent holds the intent a tap would send.
        Intent tap = shadowOf(notifications().getAllNotifications().get(0).contentIntent).getSavedIntent();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, tap).setup().get();
        // Splash needs 3 seconds for its delayed start. The menu is then built from the intent
        // Splash started and must open on the liked picture.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(menu.getCurrentFragment() instanceof GalleryDetailFragment);
        waitUntil(() -> text(menu, R.id.tv_desc).equals("Rainy day on the quay"));
    }

    @Test
    public void likeInBackgroundNotifiesAndItsTapOpensDetail() {
        server.store().like(server.store().users().get(1), "pic-gallery-2", true);
        MenuActivity activity = launchApp();
        signIn(activity);
        inBackground();
        push("{\"type\":\"picture\",\"message\":\"Ola likes your photo\",\"picture_id\":\"pic-gallery-2\"}");
        assertEquals(1, notifications().getAllNotifications().size());
        Notification notification = notifications().getAllNotifications().get(0);
        assertEquals("Ola likes your photo", notificationText(notification));

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
        // The menu is still running here, so no new one is built; that same activity must end on
        // the detail.
        Robolectric.buildActivity(SplashActivity.class, tap).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getCurrentFragment() instanceof GalleryDetailFragment);
        waitUntil(() -> text(activity, R.id.tv_desc).equals("Rainy day on the quay"));
        assertEquals("1", text(activity, R.id.tv_linke_count));
    }

    @Test
    public void duelMessagesPostTheirOwnNotifications() {
        MenuActivity activity = launchApp();
        // The app is not signed in; the test waits until launch has stored a duel_duration of 4.
        waitUntil(() -> SharedPreferenceHelper.loadIntFromPreference(activity, "duel_duration") == 4);
        inBackground();
        push("{\"type\":\"duel_approved\",\"message\":\"approved\"}");
        push("{\"type\":\"duel_give_up\",\"message\":\"given up\"}");
        // The two week_end messages land under different ids: wn 1 under notification_week_end,
        // and wn 4 with w false under notification_duel_end.
        push("{\"type\":\"week_end\",\"message\":\"week 1 over\",\"wn\":1,\"w\":true,\"on\":\"Ola\",\"md\":12.5,\"od\":9}");
        push("{\"type\":\"week_end\",\"message\":\"duel over\",\"wn\":4,\"w\":false,\"on\":\"Ola\"}");
        push("{\"type\":\"opponent_walk_finish\",\"message\":\"Ola walked\",\"walk_id\":\"w1\"}");
        push("{\"type\":\"week_end_after_6_hours\",\"message\":\"1 day left\"}");
        push("{\"type\":\"duel_challenge\",\"message\":\"challenged\"}");
        ShadowNotificationManager posted = notifications();
        // Seven pushes give seven notifications; each type has its own id, so none replaces
        // another.
        assertEquals(7, posted.getAllNotifications().size());
        assertEquals("approved", notificationText(posted.getNotification(R.id.notification_duel_approved)));
        assertEquals("given up", notificationText(posted.getNotification(R.id.notification_duel_canceled)));
        assertEquals("week 1 over", notificationText(posted.getNotification(R.id.notification_week_end)));
        assertEquals("duel over", notificationText(posted.getNotification(R.id.notification_duel_end)));
        assertEquals("Ola walked", notificationText(posted.getNotification(R.id.notification_opponent_walked)));
        assertEquals("1 day left", notificationText(posted.getNotification(R.id.notification_1_day_left)));
        assertEquals("challenged", notificationText(posted.getNotification(R.id.notification_duel_challenge)));
    }

    /** GCM delivers a message */
    private void push(String json) {
        // The action and the package-name category form a GCM delivery. Idling the looper runs the
        // receiver before the caller checks anything.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()).putExtra("message", json));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The system reports the app's process in the background */
    private void inBackground() {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = app.getPackageName();
        // IMPORTANCE_CACHED makes the app's only listed process count as not in the foreground.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static String notificationText(Notification notification) {
        // String.valueOf turns a missing text into "null", so assertEquals fails instead of
        // throwing.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
