/*
 * Hosts the app's single-screen shell: a right-side drawer holding a MenuFragment, a content area
 * whose BaseFragment is swapped by the setContent overloads, and several slide-in bars (activity
 * error, connection error, gift, walk gift, like picture, progress, push message) laid over it.
 * onCreate wires the drawer, the draggable error layouts and the broadcast receivers, and
 * onDestroy tears them down again. Navigation flows through setContent, which records the new
 * fragment and its class name in currentFragment and currentContentClass; the drawer button, the
 * error-bar suppression and onBackPressed read those fields back. The show methods for the bars
 * share one pattern: make the view visible, tag it "1", play the slide-up on the next global
 * layout pass, then detach the layout listener once the tag reads "0".
 */
package com.dorledor.global.activities;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.AppEventsLogger;
import com.facebook.Session;
import com.facebook.SessionState;
import com.dorledor.global.R;
import com.dorledor.global.customviews.AlertView;
import com.dorledor.global.customviews.CatwalkDrawerLayout;
import com.dorledor.global.customviews.CatwalkTextView;
import com.dorledor.global.datas.walkDatas.WalkParentData;
import com.dorledor.global.fragments.BaseFragment;
import com.dorledor.global.fragments.BrowserFragment;
import com.dorledor.global.fragments.GalleryDetailFragment;
import com.dorledor.global.fragments.GiftFragment;
import com.dorledor.global.fragments.GomcActivityFragment;
import com.dorledor.global.fragments.GomcWalkFragment;
import com.dorledor.global.fragments.HomeFragment;
import com.dorledor.global.fragments.MenuFragment;
import com.dorledor.global.fragments.tims.NewsAndUpdatesDialogFragment;
import com.dorledor.global.fragments.tims.ViewDesignsFragment;
import com.dorledor.global.helpers.FacebookHelper;
import com.dorledor.global.helpers.GiftHelper;
import com.dorledor.global.helpers.youtube.PlayerViewDemoActivity;
import com.dorledor.global.interfaces.AlertCallback;
import com.dorledor.global.interfaces.MenuActivityInterface;
import com.dorledor.global.interfaces.StateConstants;
import com.dorledor.global.models.User;
import com.dorledor.global.network.RequestManager;
import com.dorledor.global.services.LocationService;
import com.dorledor.global.utils.CatwalkApplication;
import com.dorledor.global.utils.Log;
import com.dorledor.global.utils.SharedPreferenceHelper;
import com.dorledor.global.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Implements MenuActivityInterface. Its navigation methods (the setContent overloads,
 * showHomeFragment, openUrl) and its show and hide methods for the overlay bars are all defined
 * below and share the fields declared here.
 */
public class MenuActivity extends BaseActivity implements MenuActivityInterface {

    /**
     * Action strings collected into the IntentFilter of wdActionReceiver in onCreate; broadcasts
     * carrying any of these actions reach that receiver between onCreate and onDestroy.
     */
    public static final String ACTION_DUEL_CANCELED = "action.duel.canceled";
    public static final String OPEN_GOMC_WALK_PAGE = "action.open.walk.fragment";
    public static final String ACTION_DUEL_APPROVED = "action.duel.approved";
    public static final String ACTION_WEEK_END = "action.week.end";
    public static final String ACTION_DUEL_END = "action.duel.end";
    public static final String ACTION_OPPONENT_FINISHED_WALK = "action.opponent.finished.walk";
    public static final String ACTION_1_DAY_LEFT = "action.1.day.left";
    public static final String ACTION_DUEL_CHALLENGE = "action.duel.challenge";
    public static final String ACTION_NOTIFICATION = "action.notification";
    /**
     * Action of the broadcast that notificationReceiver listens for; on receipt the content
     * switches to GalleryDetailFragment.
     */
    private static String LIKE_NOTIFICATION = "com.dorledor.global.activities";
    private static final String ACTION_FILTER_WD_NOTIFICATION = "notification.filter.wd";

    /**
     * setContent closes the drawer for any class whose name is not in this list. The list is
     * private and starts empty, so in the code shown every setContent call closes the drawer.
     */
    private List<String> menuContentClasses = new ArrayList<>();
    private CatwalkDrawerLayout drawer;
    private MenuFragment menuFragment;
    /**
     * Fully qualified name of the fragment class last passed to setContent, also used as that
     * fragment's tag. It is null until the first setContent call; showActivityError and
     * showConnectionError check for null before comparing it.
     */
    private String currentContentClass;
    /**
     * Both receivers are created and registered in onCreate and unregistered in onDestroy.
     */
    BroadcastReceiver logoutReceiver;
    BroadcastReceiver notificationReceiver;

    /**
     * Single-thread scheduler that calls updateDuelingState every 10 seconds on a background
     * thread, starting at once; shut down in onDestroy.
     */
    private ScheduledExecutorService backgroundChecker;
    /**
     * Height of each error layout captured on its first layout pass after being shown, before its
     * description is made visible. Collapsing sets bottomMargin to -(current height - captured
     * height); e.g. 60 px captured and 200 px once the description shows gives -140, hiding the
     * extra 140 px.
     */
    private float activityErrorLayoutInitialHeight;
    private float connectionErrorLayoutInitialHeight;
    /**
     * Set true in onResume and false in onPause; volatile so a write on the main thread is seen by
     * other threads without locking.
     */
    private volatile boolean isActivityRunning;

    /**
     * The BaseFragment created by the last setContent call, or the topmost BaseFragment found
     * after a back press. onBackPressed hands Back to it when it is a ViewDesignsFragment.
     */
    private BaseFragment currentFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Shows the news dialog on the first launch only. The flag is written at once, and
        // forceLogout writes it back after clearing preferences, so a logout does not bring the
        // dialog back.
        if (!prefs.getBoolean("alreadyRan", false)) {
            NewsAndUpdatesDialogFragment fragment = new NewsAndUpdatesDialogFragment();
            fragment.show(getSupportFragmentManager(), null);

            prefs.edit().putBoolean("alreadyRan", true).apply();
        }

        // Shuts down any scheduler still held before creating a new one, so this instance never
        // runs two polling threads.
        if(backgroundChecker != null) {
            backgroundChecker.shutdown();
        }

        backgroundChecker = Executors.newScheduledThreadPool(1);
        // Exceptions are caught inside run because an exception escaping a scheduleAtFixedRate
        // task suppresses all of its later runs.
        backgroundChecker.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                try {
                    updateDuelingState();
                }catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }, 0, 10, TimeUnit.SECONDS);

        // Must come before configureDrawer and configureErrorLayouts, which look up views from
        // this layout.
        setContentView(R.layout.activity_menu);

        // Publishes this instance as the app-wide current activity; onResume publishes it again so
        // the static reference follows the resumed MenuActivity.
        CatwalkApplication.activity = this;
        menuFragment = new MenuFragment();
        // The menu fragment stays in menu_frame for the activity's whole life; setContent only
        // swaps content_layout, never this frame.
        getSupportFragmentManager().beginTransaction().add(R.id.menu_frame, menuFragment).commit();

        configureDrawer();

        // Each error layout gets its own touch handler with its own drag state, keyed by the
        // layout id and the id of its title TextView, whose right compound drawable is the arrow.
        configureErrorLayouts(R.id.activity_error_layout, R.id.activity_error_arrow);
        configureErrorLayouts(R.id.connection_error_layout, R.id.connection_error_arrow);

        // open facebook session with no UI
        if (FacebookHelper.existLoggedUser(this)) {
            // Restores the Facebook session silently when a user is already logged in; the status
            // callback ignores the outcome.
            FacebookHelper.openSessionWithoutUI(this, new Session.StatusCallback() {
                @Override
                public void call(Session session, SessionState state, Exception exception) {
                }
            });
        }

        // Restores the saved user before any fragment is shown.
        User.load(this);
        GiftHelper.reset(this);

        DisplayMetrics displayMetrics = new DisplayMetrics();

        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        logoutReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // The IS_AUTH_ERROR_CALLED flag lets this run only once until the user confirms
                // the alert: it is set true right after logging out and reset to false in the
                // positive callback, so repeated logout broadcasts in between are ignored. Passing
                // false to forceLogout skips saving a walk in progress.
                if(!SharedPreferenceHelper.loadBooleanFromPreference(getApplicationContext(), "IS_AUTH_ERROR_CALLED")) {

                    // Call Logout for facebook etc.
                    forceLogout(false);

                    SharedPreferenceHelper.storeBooleanInPreference(getApplicationContext(), "IS_AUTH_ERROR_CALLED", true);

                    // Show the alert
                    if (!intent.hasExtra("notShowAlert")) {

                        AlertView alertView = new AlertView(CatwalkApplication.getActivity());
                        alertView.setTitle("Authorization error");
                        alertView.setDescription(getString(R.string.auth_error));
                        alertView.setPositiveButtonTitle(R.string.alert_yes);
                        alertView.showWithCallback(new AlertCallback() {
                            @Override
                            public void onPositiveCallback() {
                                SharedPreferenceHelper.storeBooleanInPreference(getApplicationContext(), "IS_AUTH_ERROR_CALLED", false);
                                // Confirming re-arms this receiver and sends the user Home through
                                // the menu fragment's item selection.
                                menuFragment.selectMenuItem(MenuActivityInterface.MenuItemIdentifier.HOME);
                            }

                            @Override
                            public void onNegativeCallback() {

                            }
                        });
                    }
                }
            }
        };

        // The action is the package name followed by .LOGOUT_RECEIVER_IF.
        registerReceiver(logoutReceiver, new IntentFilter(getPackageName() + ".LOGOUT_RECEIVER_IF"));

        notificationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Pushed onto the back stack, so Back returns to the content shown before the
                // notification arrived.
                setContent(GalleryDetailFragment.class, false, null, true);
            }
        };

        try {
            wdActionReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                }
            };

            // Collects the duel, week, walk and notification actions declared at the top of the
            // class into one filter for wdActionReceiver.
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_DUEL_APPROVED);
            filter.addAction(ACTION_DUEL_CANCELED);
            filter.addAction(ACTION_WEEK_END);
            filter.addAction(ACTION_DUEL_END);
            filter.addAction(ACTION_OPPONENT_FINISHED_WALK);
            filter.addAction(ACTION_1_DAY_LEFT);
            filter.addAction(ACTION_DUEL_CHALLENGE);
            filter.addAction(ACTION_NOTIFICATION);
            filter.addAction(OPEN_GOMC_WALK_PAGE);

            registerReceiver(wdActionReceiver, filter);

        }catch (Exception e) {

        }

        // Listens on LIKE_NOTIFICATION; unregistered together with the other receivers in
        // onDestroy.
        registerReceiver(notificationReceiver, new IntentFilter(LIKE_NOTIFICATION));

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        }, 200);
    }

    /**
     * Assigned in onCreate; onDestroy sets it to null after unregistering it so the same receiver
     * is never unregistered twice.
     */
    private BroadcastReceiver wdActionReceiver;

    @Override
    public void updateDuelingState() {
    }

    @Override
    protected void onDestroy() {
        // Stops the 10-second polling first. The unregister calls share one try because
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; if an earlier call throws, the calls after it in the block are skipped.
        backgroundChecker.shutdown();

        try {
            unregisterReceiver(logoutReceiver);
            unregisterReceiver(notificationReceiver);
            if(wdActionReceiver != null) {
                unregisterReceiver(wdActionReceiver);
                wdActionReceiver = null;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Configure drawer
     */
    private void configureDrawer() {

        // Home open listeners
        findViewById(R.id.iv_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The home icon resets navigation: showHomeFragment clears the back stack before
                // showing HomeFragment.
                showHomeFragment();
            }
        });

        // Drawer open listeners
        findViewById(R.id.iv_drawer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On gift screens updateActionBar turns this icon into a close button, so here it
                // leaves the gift flow for GomcWalkFragment instead of toggling the menu.
                // currentContentClass must have been set by a setContent call before the first
                // tap.
                if (currentContentClass.equals(GiftFragment.class.getName()) || currentContentClass.equals("com.dorledor.global.fragments.GiftShareFragment") || currentContentClass.equals("com.dorledor.global.fragments.FillInTheFormFragment") || currentContentClass.equals("com.dorledor.global.fragments.GiftDetailFragment")) {
                    setContent(GomcWalkFragment.class, false, null, true);

                } else {


                    // Open menu here
                    if (drawer.isDrawerOpen(Gravity.RIGHT | Gravity.END)) {
                        drawer.closeDrawer(Gravity.RIGHT | Gravity.END);
                    } else {
                        // The menu is refreshed before it opens so it shows current data.
                        menuFragment.update();
                        drawer.openDrawer(Gravity.RIGHT | Gravity.END);
                    }
                }
            }
        });

        // Drawer listeners
        drawer = (CatwalkDrawerLayout) findViewById(R.id.drawer);
        // Shadow drawable drawn along the start edge of the drawer.
        drawer.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
        drawer.setDrawerListener(new CatwalkDrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
            }

            @Override
            public void onDrawerClosed(View drawerView) {
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                // Dragging the drawer open bypasses the icon's click handler, so the menu is
                // refreshed here too, once a drag starts while the drawer is closed.
                if (newState == CatwalkDrawerLayout.STATE_DRAGGING && !drawer.isDrawerOpen(Gravity.RIGHT)) {
                    menuFragment.update();
                }
            }
        });
    }

    /**
     * Close drawer
     */
    public void closeDrawer() {
        // drawer is null until configureDrawer runs in onCreate; calls made before that do
        // nothing.
        if(drawer != null) {
            drawer.closeDrawer(Gravity.RIGHT | Gravity.END);
        }
    }

    /**
     * Logs out locally: closes and clears the Facebook session, clears the fragment back stack,
     * stops LocationService, optionally saves a running walk, wipes default preferences, replaces
     * the user with an empty one and returns Home.
     */
    public void forceLogout(boolean isForce) {
        // close FB session
        Session s = Session.getActiveSession();
        if(s != null && !s.isClosed()) {
            s.closeAndClearTokenInformation();
        }

        clearBackStack(getSupportFragmentManager());

        if(Utils.isMyServiceRunning(this, LocationService.class)) {
            stopService(new Intent(this, LocationService.class));
        }

        int walkState = SharedPreferenceHelper.loadIntFromPreference(this, "WALK_STATE");

        // Only a forced logout with a walk in a state other than NO_WALK or FINISHED saves it to
        // the server, and the walk values are read here, before the preferences are cleared below.
        if(isForce && walkState != StateConstants.NO_WALK && walkState != StateConstants.FINISHED) {
            loadSavedValuesAndSaveWalk();
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Clearing removes every default preference, alreadyRan included, so the next line writes
        // it back to keep the first-run dialog from reappearing.
        prefs.edit().clear().apply();

        prefs.edit().putBoolean("alreadyRan", true).apply();

        // A fresh User is saved so the next User.load finds a logged-out user.
        User.CurrentUser = new User();
        User.CurrentUser.save(this);
        drawer.closeDrawer(Gravity.RIGHT | Gravity.END);
        // Hides the gift bar, then showHomeFragment resets the content to Home with an empty back
        // stack.
        hideBlueBar();
        showHomeFragment();
    }

    /**
     * Send stopped walk to the server
     */
    private void loadSavedValuesAndSaveWalk() {
        String walkId = SharedPreferenceHelper.loadStringFromPreference(this, "WALK_ID");
        // The stored long elapsed time is narrowed to int, keeping only its low 32 bits.
        int walkTime = (int) SharedPreferenceHelper.loadLongFromPreference(this, "WALK_ELAPSED_TIME");
        int walkTotalTime = SharedPreferenceHelper.loadIntFromPreference(this, "WALK_TOTAL_ELAPSED_TIME");
        float walkDistance = SharedPreferenceHelper.loadFloatFromPreference(this, "WALK_DISTANCE");
        String walkCoordinates = SharedPreferenceHelper.loadStringFromPreference(this, "WALK_COORDINATES");

        // The walk is always sent as PAUSED, whatever state was saved.
        requestForSavingWalk(walkId, StateConstants.PAUSED, walkDistance, walkTime, walkTotalTime, walkCoordinates);
    }

    private void requestForSavingWalk(String walkID, final int walkState, float distance, int time, int totalTime, String coordinates) {
        // Does nothing when no RequestManager exists. A non-empty response is parsed into
        // WalkParentData and its title compared with "created" ignoring case; null and empty
        // responses are skipped, and errors are only logged.
        if(RequestManager.getManager() != null) {
            RequestManager.getManager().saveWalk(new Response.Listener() {
                @Override
                public void onResponse(Object o) {
                    if(o != null && !o.equals("")) {
                        WalkParentData walkParentData = (WalkParentData) Utils.parseDataFromJson(o.toString(), WalkParentData.class);

                        if(walkParentData != null && walkParentData.getTitle() != null && walkParentData.getTitle().equalsIgnoreCase("created")) {
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {

                    Log.logError(volleyError);
                }
            }, walkID, walkState, distance, time, totalTime, coordinates);
        }
    }

    @Override
    public void onBackPressed() {
        // ViewDesignsFragment handles Back itself; in that case the activity does nothing else,
        // not even pop the back stack.
        if (currentFragment instanceof ViewDesignsFragment) {
            currentFragment.onBackPressed();
        } else {
            FragmentManager fragmentManager = getSupportFragmentManager();

            int count = fragmentManager.getBackStackEntryCount();

            // With an empty back stack Back is consumed here and the activity stays open, since
            // super.onBackPressed is only called when count > 0.
            if (count > 0) {
                FragmentManager.BackStackEntry fragment = fragmentManager.getBackStackEntryAt(count - 1);

                // Back is ignored while the top entry's name ends in ShareSocialSitesFragment;
                // setContent names each entry after its fragment's class.
                if (!fragment.getName().endsWith("ShareSocialSitesFragment")) {

                    super.onBackPressed();

                    // hide error messages
                    hideProgressBar();
                    // Bars shown for the screen being left are hidden so they don't linger over
                    // the previous content.
                    hideActivityError();
                    hideConnectionError();

                    List<Fragment> frs = getSupportFragmentManager().getFragments();

                    // Scans from the end for the last BaseFragment, which is taken as the visible
                    // one to restyle the action bar and reset currentFragment. Null slots in the
                    // list fail the instanceof check and are passed over.
                    for (int i = frs.size() - 1; i >= 0; i--) {
                        Fragment frag = frs.get(i);
                        if (frag instanceof BaseFragment) {

                            updateActionBar(((BaseFragment) frag).getClass());
                            currentFragment = (BaseFragment) frag;
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Show alert dialog
     *
     * @param title       - title text
     * @param desc        - description text
     * @param buttonTitle - positive button title string resource id
     */
    @Override
    public void showAlertDialog(String title, String desc, int buttonTitle) {
        // Builds a single-button AlertView with the given title, description and positive button
        // string resource.
        new AlertView(this).setTitle(title).setDescription(desc)
                .setPositiveButtonTitle(buttonTitle).show();
    }

    /**
     * Configure error layouts
     */
    private void configureErrorLayouts(final int viewId, final int textViewId) {
        // Makes an error layout draggable up and down through its bottom margin and togglable by
        // tap. A touch shorter than 200 ms with no MOVE events counts as a tap and switches
        // between expanded (margin 0) and collapsed; any drag ends by snapping in the direction of
        // its last accepted move.
        findViewById(viewId).setOnTouchListener(new View.OnTouchListener() {
            private static final int MAX_CLICK_DURATION = 200;
            // Drag state for this layout: previousY is the last raw Y, moved whether any MOVE
            // arrived, direction true when the last accepted move went down (raw Y grew),
            // startClickTime when the finger went down.
            private int previousY;
            private boolean moved;
            private boolean direction;
            private long startClickTime;

            @Override
            public boolean onTouch(final View view, MotionEvent motionEvent) {
                boolean isHandled = false;
                final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();

                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Returning true for DOWN claims the gesture so the MOVE and UP events
                        // that follow reach this listener.
                        isHandled = true;
                        previousY = (int) motionEvent.getRawY();
                        moved = false;
                        startClickTime = Calendar.getInstance().getTimeInMillis();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        isHandled = true;
                        moved = true;
                        // Moving the finger up by d pixels raises bottomMargin by d. The value is
                        // accepted only strictly between -height and 0, e.g. height 200, margin
                        // -100, finger from y=500 to y=480: newY = -100 - 480 + 500 = -80,
                        // accepted.
                        int newY = lp.bottomMargin - (int) motionEvent.getRawY() + previousY;
                        if (newY > -view.getHeight() && newY < 0) {
                            lp.bottomMargin = newY;
                            if ((int) motionEvent.getRawY() > previousY) {
                                direction = true;
                            } else {
                                direction = false;
                            }
                            // previousY only advances on accepted moves, so a finger dragged past
                            // a limit has to come back toward it before the view follows again.
                            previousY = (int) motionEvent.getRawY();
                            view.setLayoutParams(lp);
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        isHandled = true;

                        // CANCEL is treated like UP. The tap test uses the wall clock and needs no
                        // MOVE event in between.
                        if (Calendar.getInstance().getTimeInMillis() - startClickTime < MAX_CLICK_DURATION && !moved) {
                            // the view is clicked
                            // go up or down
                            int value = lp.bottomMargin;

                            // From fully expanded (margin 0) the tap collapses to the captured
                            // height; from any other margin it expands to 0. e.g. 200 px now and
                            // 60 px captured gives -140.
                            if (lp.bottomMargin == 0) {
                                lp.bottomMargin = -(int) (view.getHeight() - (viewId == R.id.connection_error_layout ? connectionErrorLayoutInitialHeight : activityErrorLayoutInitialHeight));
                            } else {
                                lp.bottomMargin = 0;
                            }

                            layoutActivityErrorLayout(lp, value, view);
                            // This break leaves the switch, skipping the snap logic below for
                            // taps.
                            break;
                        }

                        // do animation from up to down or vice versa
                        newY = lp.bottomMargin - (int) motionEvent.getRawY() + previousY;

                        if (newY > -view.getHeight() && newY < 0) {
                            lp.bottomMargin = newY;
                        }

                        // The current margin becomes the start of the snap animation, and
                        // lp.bottomMargin is set to its target below.
                        int value = lp.bottomMargin;

                        // go up or down
                        if (direction) {
                            lp.bottomMargin = -(int) (view.getHeight() - (viewId == R.id.connection_error_layout ? connectionErrorLayoutInitialHeight : activityErrorLayoutInitialHeight));
                        } else {
                            lp.bottomMargin = 0;
                        }

                        layoutActivityErrorLayout(lp, value, view);
                        break;
                }
                // Only DOWN, MOVE, UP and CANCEL are claimed; other actions return false.
                return isHandled;
            }

            private void layoutActivityErrorLayout(final FrameLayout.LayoutParams lp, int value, final View view) {
                // Animates bottomMargin from value to the target already stored in lp over 200 ms,
                // writing each frame back through setLayoutParams so the layout moves with it.
                ValueAnimator animation = ValueAnimator.ofInt(value, lp.bottomMargin);
                animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        lp.bottomMargin = (Integer) valueAnimator.getAnimatedValue();
                        view.setLayoutParams(lp);
                    }
                });
                animation.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                    }

                    // flip the arrow image
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // Index 2 of getCompoundDrawables is the right drawable. The arrow is
                        // decoded again and mirrored vertically only when the layout ended
                        // expanded (margin 0), then given the old drawable's bounds so its size on
                        // screen does not change.
                        Drawable d = ((TextView) findViewById(textViewId)).getCompoundDrawables()[2];
                        Bitmap bitmapOrg = BitmapFactory.decodeResource(getResources(), R.drawable.activity_error_arrow);

                        Matrix matrix = new Matrix();

                        if (lp.bottomMargin == 0) {
                            matrix.preScale(1f, -1f);
                        }

                        Bitmap bitmapReduced = Bitmap.createBitmap(bitmapOrg, 0, 0, bitmapOrg.getWidth(), bitmapOrg.getHeight(), matrix, true);

                        Drawable drawable = new BitmapDrawable(getResources(), bitmapReduced);

                        drawable.setBounds(d.getBounds());

                        ((TextView) findViewById(textViewId)).setCompoundDrawables(null, null, drawable, null);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                        // Mirrors onAnimationEnd so a cancelled animation still leaves an arrow;
                        // it is flipped only if the margin happened to be exactly 0 when
                        // cancelled.
                        Drawable d = ((TextView) findViewById(textViewId)).getCompoundDrawables()[2];
                        Bitmap bitmapOrg = BitmapFactory.decodeResource(getResources(), R.drawable.activity_error_arrow);

                        Matrix matrix = new Matrix();

                        if (lp.bottomMargin == 0) {
                            matrix.preScale(1f, -1f);
                        }
                        Bitmap bitmapReduced = Bitmap.createBitmap(bitmapOrg, 0, 0, bitmapOrg.getWidth(), bitmapOrg.getHeight(), matrix, true);

                        Drawable drawable = new BitmapDrawable(getResources(), bitmapReduced);

                        drawable.setBounds(d.getBounds());

                        ((TextView) findViewById(textViewId)).setCompoundDrawables(null, null, drawable, null);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                });
                animation.setDuration(200);
                animation.start();
            }
        });
    }

    public BaseFragment getCurrentFragment() {
        // Reflects the last setContent call or the last back press, whichever came later.
        return currentFragment;
    }

    @Override
    public void setContent(Class<? extends BaseFragment> cls, boolean fromTIMS, Bundle args) {
        // Convenience overload: pushes onto the back stack and keeps earlier entries.
        setContent(cls, fromTIMS, args, true, false);
    }

    @Override
    public void setContent(Class<? extends BaseFragment> cls, boolean fromTIMS, Bundle args, boolean addToBackStack) {

        // Keeps earlier back-stack entries; the caller chooses whether this content is pushed.
        setContent(cls, fromTIMS, args, addToBackStack, false);
    }

    /**
     * Replaces the content_layout fragment with a new instance of cls, then closes the drawer,
     * restyles the action bar and hides both error bars. The order matters: the back stack is
     * cleared before the new transaction is built, so with clearAfter the new fragment is the only
     * content left.
     */
    @Override
    public void setContent(Class<? extends BaseFragment> cls, boolean fromTIMS, Bundle args, boolean addToBackStack, boolean clearAfter) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard, using the window token of the root content view, so it never
        // stays open over the new screen.
        imm.hideSoftInputFromWindow(findViewById(android.R.id.content).getWindowToken(), 0);

        // Classes in the tims package always go on the back stack, even when addToBackStack is
        // false.
        boolean isTimsFragment = cls.getPackage().equals(Package.getPackage("com.dorledor.global.fragments.tims"));

        // The walk gift bar stays only for GomcWalkFragment and GomcActivityFragment; any other
        // destination slides it away.
        if (!cls.equals(GomcWalkFragment.class) && !cls.equals(GomcActivityFragment.class)) {
            hideWalkGiftBar();
        }

        FragmentManager fragmentManager = getSupportFragmentManager();

        // showHomeFragment passes clearAfter true with addToBackStack false, so Home has nothing
        // beneath it and Back from Home is consumed by onBackPressed.
        if (clearAfter) {
            clearBackStack(fragmentManager);
        }

        FragmentTransaction trans = fragmentManager.beginTransaction();

        if (addToBackStack || isTimsFragment) {
            // The entry is named after the class; onBackPressed checks that name against
            // ShareSocialSitesFragment.
            trans.addToBackStack(cls.getName());
        }

        try {
            // cls needs an accessible no-argument constructor, since newInstance calls it
            // reflectively.
            currentFragment = cls.newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        currentFragment.setArguments(args);
        // The tag is the class name, which is also what currentContentClass holds and what the
        // drawer and error-bar checks compare against.
        String tag = cls.getName();
        currentContentClass = tag;
        trans.replace(R.id.content_layout, currentFragment, tag);

        try {
            // commitAllowingStateLoss lets navigation run after onSaveInstanceState, such as from
            // a broadcast, at the cost of losing the transaction if the state is later restored;
            // plain commit is tried only if that throws.
            trans.commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();

            try {
                trans.commit();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        if (!menuContentClasses.contains(cls.getName())) {
            drawer.closeDrawer(Gravity.RIGHT | Gravity.END);
        }

        // Restyles the bar for the new class right away; onBackPressed calls the same method after
        // a pop.
        updateActionBar(cls);

        hideActivityError();

        hideConnectionError();
    }

    // Update action bar using @param cls
    public void updateActionBar(Class<? extends BaseFragment> cls) {
        // Three styles: tims classes get a translucent black bar, a white menu icon and a hidden
        // line; the four gift-flow classes get a white bar with a black close icon; every other
        // class except LoginFragment gets a white bar with a black menu icon. For LoginFragment
        // the bar keeps whatever the previous call set.
        boolean fromTIMS = cls.getPackage().equals(Package.getPackage("com.dorledor.global.fragments.tims"));

        if (fromTIMS) {
            findViewById(R.id.action_bar).setBackgroundColor(getResources().getColor(R.color.black_transparency));
            ((ImageView) findViewById(R.id.iv_drawer)).setImageResource(R.drawable.menu_icon_white);
            findViewById(R.id.acton_bar_line).setVisibility(View.INVISIBLE);

        } else if ((cls.getName().equals(GiftFragment.class.getName())) || (cls.getName().equals("com.dorledor.global.fragments.GiftShareFragment")) || (cls.getName().equals("com.dorledor.global.fragments.FillInTheFormFragment")) || cls.getName().equals("com.dorledor.global.fragments.GiftDetailFragment")) {
            findViewById(R.id.action_bar).setBackgroundColor(Color.WHITE);
            ((ImageView) findViewById(R.id.iv_drawer)).setImageResource(R.drawable.btn_close_black);
            findViewById(R.id.acton_bar_line).setVisibility(View.VISIBLE);

        } else if (!cls.getName().equals("com.dorledor.global.fragments.LoginFragment")) {
            findViewById(R.id.action_bar).setBackgroundColor(Color.WHITE);
            ((ImageView) findViewById(R.id.iv_drawer)).setImageResource(R.drawable.menu_icon_black);
            findViewById(R.id.acton_bar_line).setVisibility(View.VISIBLE);
        }
    }

    // Get Current Fragment Class
    public Class<? extends Fragment> getContentFragmentClass() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        // The last fragment in the manager's list is taken as current; with no fragments in the
        // list the index is -1 and get throws.
        return fragments.get(fragments.size() - 1).getClass();
    }

    @Override
    public void showHHIcon() {
    }

    @Override
    public void hideHHIcon() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (Session.getActiveSession() != null) {
            // Forwards activity results to the active Facebook session so login flows started from
            // this activity can complete.
            Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
        }
    }

    // Open Home Fragment
    @Override
    public void showHomeFragment() {
        // Clears the back stack and shows Home without pushing it.
        setContent(HomeFragment.class, false, null, false, true);
    }

    @Override
    public MenuFragment getMenuFragment() {
        return menuFragment;
    }

    @Override
    public void openUrl(String url, String target) {

        // Target "app" keeps the URL inside the app: YouTube watch links open the player activity
        // and anything else opens BrowserFragment; any other target goes to the system ACTION_VIEW
        // handler. A null target throws.
        if (target.equals("app")) {
            if (url.contains("youtube.com/watch?v=")) {
                Intent intent = new Intent(this, PlayerViewDemoActivity.class);
                // Everything after the first "v=" becomes the video path, e.g. watch?v=abc gives
                // abc, while watch?v=abc&t=10 gives abc&t=10.
                String videoName = url.substring(url.indexOf("v=") + 2);
                intent.putExtra("video_path", videoName);
                startActivity(intent);
            } else {
                Bundle args = new Bundle();
                args.putString("url", url);
                setContent(BrowserFragment.class, false, args);
            }
        } else {
            Intent openURL = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(openURL);
        }
    }

    /**
     * Slides tv_push_message up from just below its resting spot, keeps it for 5 s, then slides it
     * down and hides it. Tapping runs callback when one is given, cancels the running animation
     * and slides the view away at once.
     */
    private void showPushNotification(String message, final Runnable callback) {

        final TextView notificationView = (TextView) findViewById(R.id.tv_push_message);

        notificationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.run();
                }

                // Cancelling first stops the slide-in, so the slide-out starts from wherever the
                // view is now.
                notificationView.animate().cancel();
                notificationView.animate().translationY(notificationView.getHeight()).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        notificationView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
            }
        });

        notificationView.setText(message);
        // Starting at translationY equal to the view's height puts it just below its resting spot,
        // so animating to 0 slides it up into place.
        notificationView.setTranslationY(notificationView.getHeight());
        notificationView.setVisibility(View.VISIBLE);

        notificationView.animate().translationY(0).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

                // The auto-hide is scheduled only when the slide-in ends, so the 5 s count starts
                // with the message fully shown.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        notificationView.animate().translationY(notificationView.getHeight()).setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                notificationView.setVisibility(View.GONE);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        });

                    }
                }, 5000);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    // Show Blue Bar
    @Override
    public void showBlueBar(String text, final Class cls) {

        // The click listener is set on every call, even when the bar is not shown, and opens cls
        // on the back stack.
        findViewById(R.id.free_gift_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setContent(cls, false, null, true);
            }
        });

        String locationId = SharedPreferenceHelper.loadStringFromPreference(this, "GIFT_LOCATION_ID");
        // The bar appears only when GIFT_LOCATION_ID names a location GiftHelper knows and a walk
        // is in progress, meaning WALK_STATE is neither FINISHED nor NO_WALK.
        if(GiftHelper.getLocationById(this, locationId) != null) {
            int walkState = SharedPreferenceHelper.loadIntFromPreference(MenuActivity.this, "WALK_STATE");

            if((walkState == StateConstants.FINISHED || walkState == StateConstants.NO_WALK)) {
                return;
            }

            CatwalkTextView tv = (CatwalkTextView) findViewById(R.id.tv_blue_bar);
            tv.setText(text);

            findViewById(R.id.free_gift_layout).setVisibility(View.VISIBLE);
            // Tag "1" marks a slide-in still to be played. The layout listener below runs once the
            // view is laid out as VISIBLE, plays the slide-up, sets the tag to "0", and on the
            // next layout pass sees "0" and removes itself.
            findViewById(R.id.free_gift_layout).setTag("1");

            ViewTreeObserver observer = findViewById(R.id.free_gift_layout).getViewTreeObserver();

            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    if (findViewById(R.id.free_gift_layout).getTag().equals("1")) {

                        findViewById(R.id.free_gift_layout).setTag("0");

                        Animation animation = AnimationUtils.loadAnimation(MenuActivity.this, R.anim.slide_up_activity_error);

                        animation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });

                        findViewById(R.id.free_gift_layout).startAnimation(animation);
                    } else {
                        findViewById(R.id.free_gift_layout).getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            });
        }
    }

    // Hide Blue Bar
    @Override
    public void hideBlueBar() {
        // The view is set GONE only when the slide-down ends, so it keeps its space until then; a
        // second call while it slides starts the animation over, since visibility is still not
        // GONE.
        if (findViewById(R.id.free_gift_layout).getVisibility() != View.GONE) {
            Animation animation = AnimationUtils.loadAnimation(MenuActivity.this, R.anim.slide_down_activity_error);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    findViewById(R.id.free_gift_layout).setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            findViewById(R.id.free_gift_layout).startAnimation(animation);
        }
    }

    @Override
    public void showActivityError(final String errorTitle, final String errorMessage, boolean force) {

        // Suppressed on Home and gift screens; the message is dropped, not queued.
        if (currentContentClass != null && (currentContentClass.equals(HomeFragment.class.getName()) || currentContentClass.equals(GiftFragment.class.getName()))) {
            return;
        }

        // First show plays the slide-in; when the bar is already visible only a forced call
        // updates it.
        if (findViewById(R.id.activity_error_layout).getVisibility() != View.VISIBLE) {
            findViewById(R.id.activity_error_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.activity_error_layout).setTag("1");

            ViewTreeObserver observer = findViewById(R.id.activity_error_layout).getViewTreeObserver();

            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    if (findViewById(R.id.activity_error_layout).getTag().equals("1")) {

                        findViewById(R.id.activity_error_layout).setTag("0");

                        // Captured before onAnimationStart makes the description visible, so the
                        // height excludes the description that hideActivityError set GONE; this is
                        // the collapsed extent used by the touch handler.
                        activityErrorLayoutInitialHeight = findViewById(R.id.activity_error_layout).getHeight();
                        Animation animation = AnimationUtils.loadAnimation(MenuActivity.this, R.anim.slide_up_activity_error);
                        animation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                TextView descriptionTV = (TextView) findViewById(R.id.activity_error_description);
                                descriptionTV.setVisibility(View.VISIBLE);
                                descriptionTV.setText(errorMessage);
                                ((TextView) findViewById(R.id.activity_error_arrow)).setText(errorTitle);

                                // After 100 ms, once the description text has had a chance to lay
                                // out, the margin collapses the layout back to the captured
                                // height; tapping or dragging expands it again.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) findViewById(R.id.activity_error_layout).getLayoutParams();
                                        lp.bottomMargin = -(int) (findViewById(R.id.activity_error_layout).getHeight() - activityErrorLayoutInitialHeight);
                                        findViewById(R.id.activity_error_layout).setLayoutParams(lp);
                                    }
                                }, 100);
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });

                        findViewById(R.id.activity_error_layout).startAnimation(animation);
                    } else {
                        findViewById(R.id.activity_error_layout).getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            });
        } else if (force) {
            TextView descriptionTV = (TextView) findViewById(R.id.activity_error_description);
            descriptionTV.setText(errorMessage);
            ((TextView) findViewById(R.id.activity_error_arrow)).setText(errorTitle);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) findViewById(R.id.activity_error_layout).getLayoutParams();
                    lp.bottomMargin = -(int) (findViewById(R.id.activity_error_layout).getHeight() - activityErrorLayoutInitialHeight);
                    findViewById(R.id.activity_error_layout).setLayoutParams(lp);
                }
            }, 100);
        }
    }

    // Hide Activity Error
    @Override
    public void hideActivityError() {
        // Hiding also sets the description GONE, so the next show captures the height without it.
        if (findViewById(R.id.activity_error_layout).getVisibility() != View.GONE) {
            Animation animation = AnimationUtils.loadAnimation(MenuActivity.this, R.anim.slide_down_activity_error);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    findViewById(R.id.activity_error_layout).setVisibility(View.GONE);
                    findViewById(R.id.activity_error_description).setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            findViewById(R.id.activity_error_layout).startAnimation(animation);
        }
    }

    // Show Connection Error
    @Override
    public void showConnectionError(final String errorTitle, final String errorMessage) {
        // Same flow as showActivityError for the connection layout, but with no force option:
        // while the bar is visible, new messages are dropped.
        if (currentContentClass != null && (currentContentClass.equals(HomeFragment.class.getName()) || currentContentClass.equals(GiftFragment.class.getName()))) {
            return;
        }

        if (findViewById(R.id.connection_error_layout).getVisibility() != View.VISIBLE) {
            findViewById(R.id.connection_error_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.connection_error_layout).setTag("1");

            ViewTreeObserver observer = findViewById(R.id.connection_error_layout).getViewTreeObserver();

            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    if (findViewById(R.id.connection_error_layout).getTag().equals("1")) {

                        findViewById(R.id.connection_error_layout).setTag("0");

                        // Captured before the description becomes visible, matching
                        // activityErrorLayoutInitialHeight for the other layout.
                        connectionErrorLayoutInitialHeight = findViewById(R.id.connection_error_layout).getHeight();
                        Animation animation = AnimationUtils.loadAnimation(MenuActivity.this, R.anim.slide_up_activity_error);
                        animation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                TextView descriptionTV = (TextView) findViewById(R.id.connection_error_description);
                                descriptionTV.setVisibility(View.VISIBLE);
                                descriptionTV.setText(errorMessage);
                                ((TextView) findViewById(R.id.connection_error_arrow)).setText(errorTitle);

                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Collapses the connection layout to its captured height
                                        // 100 ms after the text is set, as showActivityError does
                                        // for its own layout.
                                        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) findViewById(R.id.connection_error_layout).getLayoutParams();
                                        lp.bottomMargin = -(int) (findViewById(R.id.connection_error_layout).getHeight() - connectionErrorLayoutInitialHeight);
                                        findViewById(R.id.connection_error_layout).setLayoutParams(lp);
                                    }
                                }, 100);
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });

                        findViewById(R.id.connection_error_layout).startAnimation(animation);
                    } else {
                        findViewById(R.id.connection_error_layout).getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            });
        }
    }

    // Hide Connection Error
    @Override
    public void hideConnectionError() {
        // Sets the description GONE along with the layout so the next show captures the height
        // without it.
        if (findViewById(R.id.connection_error_layout).getVisibility() != View.GONE) {
            Animation animation = AnimationUtils.loadAnimation(MenuActivity.this, R.anim.slide_down_activity_error);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    findViewById(R.id.connection_error_layout).setVisibility(View.GONE);
                    findViewById(R.id.connection_error_description).setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            findViewById(R.id.connection_error_layout).startAnimation(animation);
        }
    }

    // Show Walk Gift Bar
    @Override
    public void showWalkGiftBar(final Class contentClass) {
        // Runs only when the bar is not already visible, so the click listener and slide-in are
        // set up once per appearance.
        if (findViewById(R.id.ll_walk_gift_white_bar).getVisibility() != View.VISIBLE) {

            findViewById(R.id.ll_walk_gift_white_bar).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The tap opens contentClass on the back stack; setContent then hides this bar
                    // unless contentClass is GomcWalkFragment or GomcActivityFragment.
                    setContent(contentClass, false, null, true);
                }
            });

            findViewById(R.id.ll_walk_gift_white_bar).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_walk_gift_white_bar).setTag("1");

            ViewTreeObserver observer = findViewById(R.id.ll_walk_gift_white_bar).getViewTreeObserver();

            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    if (findViewById(R.id.ll_walk_gift_white_bar).getTag().equals("1")) {

                        findViewById(R.id.ll_walk_gift_white_bar).setTag("0");

                        Animation animation = AnimationUtils.loadAnimation(MenuActivity.this, R.anim.slide_up_activity_error);

                        animation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });

                        findViewById(R.id.ll_walk_gift_white_bar).startAnimation(animation);
                    } else {
                        findViewById(R.id.ll_walk_gift_white_bar).getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            });
        }
    }

    // Hide Walk Gift Bar
    @Override
    public void hideWalkGiftBar() {
        // Called from setContent for most destinations and from every onResume.
        if (findViewById(R.id.ll_walk_gift_white_bar).getVisibility() != View.GONE) {
            Animation animation = AnimationUtils.loadAnimation(MenuActivity.this, R.anim.slide_down_activity_error);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    findViewById(R.id.ll_walk_gift_white_bar).setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            findViewById(R.id.ll_walk_gift_white_bar).startAnimation(animation);
        }
    }

    // Show Like Picture Bar
    @Override
    public void showLikePictureBar(String text, final Class contentClass) {
        // Same single-setup pattern as the walk gift bar, with text set into tv_like before the
        // slide-in.
        if (findViewById(R.id.ll_like_picture).getVisibility() != View.VISIBLE) {

            findViewById(R.id.ll_like_picture).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setContent(contentClass, false, null, true);
                }
            });

            CatwalkTextView tv = (CatwalkTextView) findViewById(R.id.tv_like);
            tv.setText(text);

            findViewById(R.id.ll_like_picture).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_like_picture).setTag("1");

            ViewTreeObserver observer = findViewById(R.id.ll_like_picture).getViewTreeObserver();

            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    if (findViewById(R.id.ll_like_picture).getTag().equals("1")) {

                        findViewById(R.id.ll_like_picture).setTag("0");

                        Animation animation = AnimationUtils.loadAnimation(MenuActivity.this, R.anim.slide_up_activity_error);

                        animation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });

                        findViewById(R.id.ll_like_picture).startAnimation(animation);
                    } else {
                        findViewById(R.id.ll_like_picture).getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            });
        }
    }

    // Hide Like Picture Bar
    @Override
    public void hideLikePictureBar() {
        // Sets the view GONE only when the slide-down finishes.
        if (findViewById(R.id.ll_like_picture).getVisibility() != View.GONE) {
            Animation animation = AnimationUtils.loadAnimation(MenuActivity.this, R.anim.slide_down_activity_error);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    findViewById(R.id.ll_like_picture).setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            findViewById(R.id.ll_like_picture).startAnimation(animation);
        }
    }

    // Show Progress Bar
    @Override
    public void showProgressBar(String text) {

        // Returns silently when the current layout has no ll_progress_bar.
        if(findViewById(R.id.ll_progress_bar) == null) {
            return;
        }

        // While the bar is already visible the text is not updated; a new message shows only after
        // it has been hidden.
        if (findViewById(R.id.ll_progress_bar).getVisibility() != View.VISIBLE) {

            CatwalkTextView tvProgress = (CatwalkTextView) findViewById(R.id.tv_progress);
            tvProgress.setText(text);

            findViewById(R.id.ll_progress_bar).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_progress_bar).setTag("1");

            ViewTreeObserver observer = findViewById(R.id.ll_progress_bar).getViewTreeObserver();

            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    if (findViewById(R.id.ll_progress_bar).getTag().equals("1")) {

                        findViewById(R.id.ll_progress_bar).setTag("0");

                        Animation animation = AnimationUtils.loadAnimation(MenuActivity.this, R.anim.slide_up_activity_error);

                        animation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });

                        findViewById(R.id.ll_progress_bar).startAnimation(animation);
                    } else {
                        findViewById(R.id.ll_progress_bar).getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            });
        }
    }

    // Hide Progress Bar
    @Override
    public void hideProgressBar() {

        // onBackPressed calls this after each pop so a progress bar never outlives the screen that
        // showed it.
        if (findViewById(R.id.ll_progress_bar).getVisibility() != View.GONE) {
            Animation animation = AnimationUtils.loadAnimation(MenuActivity.this, R.anim.slide_down_activity_error);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    findViewById(R.id.ll_progress_bar).setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            findViewById(R.id.ll_progress_bar).startAnimation(animation);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Marks the activity as in the foreground until onPause.
        this.isActivityRunning = true;

        // log AppEvents
        AppEventsLogger.activateApp(getApplicationContext(), getString(R.string.FACEBOOK_APP_ID));

        CatwalkApplication.activity = this;
        // The walk gift bar is hidden on each resume; a fragment that needs it calls
        // showWalkGiftBar again.
        hideWalkGiftBar();

        // An intent with OPEN_GALLERY_DETAIL_FRAGMENT goes straight to the gallery detail.
        // setIntent(null) stops the same extra from reopening it on the next resume.
        if (getIntent() != null && getIntent().hasExtra("OPEN_GALLERY_DETAIL_FRAGMENT")) {
            setContent(GalleryDetailFragment.class, false, null, true);
        }
        this.setIntent(null);

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared here so the flag reads false whenever the activity is not in the foreground.
        this.isActivityRunning = false;
    }

    /**
     * Calls goingToClear on every BaseFragment the manager holds, not only those on the back
     * stack, then pops all entries at once. An exception from the pop, such as
     * IllegalStateException after state has been saved, is printed and swallowed.
     */
    private void clearBackStack(FragmentManager fm) {

        List<Fragment> fragments = fm.getFragments();

        // Null-checked because the support FragmentManager can return null for getFragments before
        // any fragment has been added.
        if(fragments != null) {
            for(Fragment frag : fragments) {

                if(frag instanceof BaseFragment) {
                    ((BaseFragment) frag).goingToClear();
                }
            }
        }

        try {
            // A null name with POP_BACK_STACK_INCLUSIVE pops every entry down to an empty back
            // stack.
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}
