package com.dorledor.global;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;

import com.dorledor.global.activities.MenuActivity;
import com.dorledor.global.activities.SplashActivity;
import com.dorledor.global.activityrecognitionlibrary.ActivityRecognizer;
import com.dorledor.global.fragments.GomcWalkFragment;
import com.dorledor.global.fragments.tims.DashBoardFragment;
import com.dorledor.global.network.RequestManager;
import com.facebook.StandInAccount;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import server.CatwalkServer;
import server.ServerStore;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared set-up of the job tests: the server stand-in runs for each test, the app starts as its users start it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {

    protected CatwalkServer server;

    /**
     * Requests queued minus requests finished on RequestManager's queue; it is static and carries
     * over between tests, so launchApp resets it.
     */
    private static final AtomicInteger pending = new AtomicInteger();

    /** The MenuActivity launchApp started last */
    protected static ActivityController<MenuActivity> launched;

    /** The services the system runs, by class name (see runServices) */
    protected final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * The last start id handed out; it only grows.
     */
    private int startId;

    /** The recognizer is a process-wide singleton: each test starts as a fresh process would */
    @Before
    public void startServer() throws Exception {
        ActivityRecognizer.getInstance().clearListeners();
        ActivityRecognizer.getInstance().lastUserActivity = null;
        server = CatwalkServer.start();
    }

    @After
    public void stopServer() {
        // Services still running when a test ends are destroyed before the server stops, so none
        // outlives the test.
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        server.stop();
    }

    /** Does what the system does with the services started and stopped since the last call, and lists them as running */
    @SuppressWarnings("unchecked")
    protected void runServices() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        // Stops are drained before starts, so a service both stopped and started since the last
        // call ends up running as a freshly created instance.
        while ((intent = app.getNextStoppedService()) != null) {
            // A stop for a service that is not in the map is ignored.
            ServiceController<? extends Service> stopped = services.remove(intent.getComponent().getClassName());
            if (stopped != null) {
                stopped.destroy();
            }
        }
        while ((intent = app.getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            // Only the first start creates the service; later starts deliver onStartCommand to the
            // same instance, as the system does.
            if (!services.containsKey(name)) {
                try {
                    // The service class is loaded by the class name in the intent's component; an
                    // unknown name fails the test.
                    services.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create());
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            // The start id grows across all calls and services, so no two deliveries get the same
            // id.
            services.get(name).withIntent(intent).startCommand(0, ++startId);
        }
        // ActivityManager is told exactly the services in the map, so app code that asks which
        // services run sees the same set the test runs.
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (String name : services.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(RuntimeEnvironment.getApplication(), name);
            running.add(info);
        }
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(running);
    }

    /** Signed in: drawer GOMC ▸ Start activity, with the services it starts running */
    protected void openStartActivity(MenuActivity activity) {
        // The first call runs services already started, for example at sign-in; the second runs
        // those the Start activity screen starts.
        runServices();
        tapDrawer(activity, R.string.gomc, R.string.start_activity);
        runServices();
    }

    /** Signed in: GOMC ▸ Start activity ▸ Start, the walk screen with its services running and their location updates begun */
    protected void startWalk(MenuActivity activity) {
        openStartActivity(activity);
        activity.findViewById(R.id.btn_start_your_activity).performClick();
        // The walk screen may follow a server answer, so the looper is run until it shows.
        waitUntil(() -> activity.getCurrentFragment() instanceof GomcWalkFragment);
        runServices();
        // Four seconds of main-looper time let the walk screen's delayed work run; services it
        // starts meanwhile are run by the next call.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        runServices();
    }

    /** A GOMC walk of the Facebook stand-in's user, already on the server */
    protected ServerStore.Walk serverWalk(int state, double meters, long seconds, long totalSeconds) {
        ServerStore.User user = server.store().userByFbId(StandInAccount.id);
        // The new walk's id sits at data.walk._id in the store's answer.
        String id = server.store().createWalk(user).getAsJsonObject("data").getAsJsonObject("walk").get("_id").getAsString();
        JsonObject body = new JsonObject();
        body.addProperty("state", state);
        body.addProperty("distance", meters);
        body.addProperty("duration", seconds);
        body.addProperty("total_elapsed_time", totalSeconds);
        server.store().saveWalk(user, id, body);
        return server.store().walk(id);
    }

    /** Runs the main looper (where Volley answers arrive) until the condition holds, for at most 10 s. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // The looper is idled before the first check, so a condition that queued work makes
            // true passes on the first round.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not reached");
            }
            try {
                // The 20 ms pause gives Volley's network threads time to post their answers to the
                // main looper before the next round.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits till every request RequestManager sent has been answered and its answer handled. */
    public static void waitForAnswers() {
        // Counts only requests queued after the listener of the last launchApp was added.
        waitUntil(() -> pending.get() == 0);
    }

    /** Launches SplashActivity and follows it into MenuActivity, which shows Home. */
    public static MenuActivity launchApp() {
        return launchApp(new Intent());
    }

    public static MenuActivity launchApp(Intent launchIntent) {
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launchIntent).setup().get();
        // The count is reset before the listener is added, so requests of an earlier test do not
        // keep waitForAnswers waiting.
        pending.set(0);
        RequestQueue queue = ReflectionHelpers.getField(RequestManager.getManager(), "queue");
        queue.addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                pending.incrementAndGet();
            } else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
                pending.decrementAndGet();
            }
        });
        final Intent[] next = new Intent[1];
        // The intent is kept in an array because the lambda cannot assign a local, and
        // getNextStartedActivity hands each intent out only once.
        waitUntil(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        // MenuActivity gets the very intent SplashActivity sent, with its extras.
        launched = Robolectric.buildActivity(MenuActivity.class, next[0]).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return launched.get();
    }

    /** Signs in as the Facebook stand-in's user the way a user does: drawer Login, Get started, Login, connect. */
    public static void signIn(MenuActivity activity) {
        tapDrawer(activity, R.string.login_with_fb);
        activity.findViewById(R.id.btn_get_started).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.tims_btn_connect).performClick();
        waitUntil(() -> activity.getCurrentFragment() instanceof DashBoardFragment);
    }

    /** The alerts (AlertView) shown over the activity, oldest first */
    public static List<View> alerts(MenuActivity activity) {
        // A child of the content view counts as an alert when it contains alert_title; children
        // are in the order they were added.
        List<View> found = new ArrayList<>();
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i).findViewById(R.id.alert_title) != null) {
                found.add(content.getChildAt(i));
            }
        }
        return found;
    }

    /** The newest alert that shows this description, or null */
    public static View alert(MenuActivity activity, String description) {
        List<View> shown = alerts(activity);
        // The search runs from the end, so the newest matching alert wins.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (text(shown.get(i), R.id.alert_description).equals(description)) {
                return shown.get(i);
            }
        }
        return null;
    }

    /** The title of the newest alert, or null without one */
    public static String alertTitle(MenuActivity activity) {
        List<View> shown = alerts(activity);
        return shown.isEmpty() ? null : text(shown.get(shown.size() - 1), R.id.alert_title);
    }

    /** Taps a button of the alert that shows this description */
    public static void tapAlert(MenuActivity activity, String description, int button) {
        View alert = alert(activity, description);
        assertNotNull("no alert " + description, alert);
        alert.findViewById(button).performClick();
        // Half a second of looper time lets work the tap posted with a delay run.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    /** The visible text of a view of the activity. */
    public static String text(MenuActivity activity, int viewId) {
        return text(activity.getWindow().getDecorView(), viewId);
    }

    /** The visible text of a view inside another, e.g. inside an alert. */
    public static String text(View parent, int viewId) {
        View view = parent.findViewById(viewId);
        assertNotNull("view " + viewId, view);
        return ((TextView) view).getText().toString();
    }

    /**
     * Opens the drawer with iv_drawer and taps its entries in turn, e.g. (R.string.gomc, R.string.history).
     * An entry is found by its label as the drawer shows it.
     */
    public static void tapDrawer(MenuActivity activity, int... labels) {
        activity.findViewById(R.id.iv_drawer).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.menu_list);
        // Each label is searched only after the row of the previous one, so a child entry is found
        // below the group just expanded.
        int from = 0;
        for (int label : labels) {
            String wanted = activity.getString(label);
            int position = -1;
            for (int i = from; i < list.getAdapter().getCount() && position < 0; i++) {
                // A fresh row is built for each position from the adapter, so the match does not
                // depend on which rows are laid out on screen.
                View row = list.getAdapter().getView(i, null, list);
                if (wanted.equals(((TextView) row.findViewById(R.id.item_text_view)).getText().toString())) {
                    position = i;
                    list.performItemClick(row, i, list.getAdapter().getItemId(i));
                }
            }
            if (position < 0) {
                fail("no drawer entry " + wanted);
            }
            from = position + 1;
            // The looper is idled after each tap so the expanded group or new screen is in place
            // before the next label is searched.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
