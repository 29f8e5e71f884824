/*
 * Tracks one walking session as a process-wide singleton. It adds up elapsed time and GPS
 * distance, saves them to the default shared preferences, and mirrors the session to a server
 * through RequestManager. Start, pause, resume and end calls move the session between running,
 * paused and finished: walkStartTime marks the current running stretch and walkTotalTime holds the
 * finished stretches. Location callbacks from ActivityRecognizer add distance and trigger a sync.
 * A background task reports GPS, connectivity and movement every ten seconds to the one registered
 * WalkStateListener, and sync callbacks feed the same listener.
 */
package com.dorledor.global.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.SensorEvent;
import android.location.GpsStatus;
import android.location.Location;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.android.volley.Response;
import com.dorledor.global.activityrecognitionlibrary.ActivityRecognitionListener;
import com.dorledor.global.activityrecognitionlibrary.ActivityRecognizer;
import com.dorledor.global.activityrecognitionlibrary.UserActivity;
import com.dorledor.global.interfaces.StateConstants;
import com.dorledor.global.network.RequestManager;
import com.dorledor.global.utils.CatwalkApplication;
import com.dorledor.global.utils.CatwalkUtils;
import com.dorledor.global.utils.NumberUtils;
import com.dorledor.global.utils.SharedPreferenceHelper;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

@SuppressWarnings("SpellCheckingInspection")
public class WalkTracker implements ActivityRecognitionListener {
    /**
     * Receives state changes from the periodic notifier thread and from server sync callbacks, so
     * implementations may be called off the main thread.
     */
    public interface WalkStateListener {
        void onMovingNormal();
        void onMovingTooFast();
        void onStoppedMoving();
        void onGpsLost();
        void onConnectionLost();
        void onServerLost();
        void onConnectionFound();
    }


    /**
     * Created eagerly, so the constructor starts the ten-second notifier as soon as the class
     * loads, before init or startTraining is called.
     */
    private static final WalkTracker INSTANCE = new WalkTracker();
    /**
     * Used both as the initial delay and as the period of the notifier, so the first report comes
     * ten seconds after class load.
     */
    private static final long SYNC_DELTA_MS = 10000;
    /**
     * In metres, the unit Location.distanceTo returns; a jump this large or larger between
     * consecutive fixes is treated as a spike and not counted.
     */
    private static final float MAX_DISTANCE_DELTA = 50f;

    public static WalkTracker getInstance() {
        return INSTANCE;
    }

    private boolean trainingStarted;
    /**
     * Set only by pauseTraining; when true, onLocationChanged ignores fixes while paused and
     * handleActivityChange suppresses onMovingNormal.
     */
    private boolean isPausedManually;
    private boolean isPaused;
    /**
     * Maintained by onGpsStatusChanged and read by the notifier and sync callbacks to decide on
     * onGpsLost.
     */
    private boolean isGPSFix;
    /**
     * Milliseconds from finished running stretches only; the current stretch is added on the fly
     * by getWalkTime.
     */
    private long walkTotalTime;
    private long walkStartTime;
    /**
     * Taken from elapsedRealtime rather than wall-clock time so that onGpsStatusChanged can
     * measure fix age without being affected by clock changes.
     */
    private long lastLocationMillis;
    private WalkStateListener listener;

    private float walkDistance;
    private Location lastLocation;

    private final ScheduledExecutorService notifier = Executors.newScheduledThreadPool(1);

    private WalkTracker() {
        // Checks run in a fixed priority: GPS first, then internet, then movement, so a lost GPS
        // fix hides a lost connection and movement is judged only when both are fine. State is
        // saved on every tick while a session is started.
        notifier.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                if (!trainingStarted) {
                    return;
                }

                // Send state
                if (!ActivityRecognizer.getInstance().isGpsEnabled() || !isGPSFix) {
                    if (listener != null) {
                        listener.onGpsLost();
                    }
                } else if (!CatwalkUtils.checkInternetConnection(CatwalkApplication.getActivity())) {
                    if (listener != null) {
                        listener.onConnectionLost();
                    }
                } else {
                    if (listener != null) {
                        listener.onConnectionFound();
                    }
                    // Movement is polled here from the recognizer's last activity, because
                    // onUserActivityChanged is empty.
                    if (ActivityRecognizer.getInstance().lastUserActivity != null) {
                        handleActivityChange(ActivityRecognizer.getInstance().lastUserActivity);
                    }
                }

                saveState(CatwalkApplication.getActivity());
            }
        }, SYNC_DELTA_MS, SYNC_DELTA_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * Speed bounds are stored as strings; an empty or non-numeric value leaves that bound at 0.
     * Registers this tracker for recognizer callbacks.
     */
    public void init() {

        float minSpeed = 0;
        float maxSpeed = 0;


        String min = SharedPreferenceHelper.loadStringFromPreference(CatwalkApplication.getActivity(), "WALK_MIN_SPEED");
        String max = SharedPreferenceHelper.loadStringFromPreference(CatwalkApplication.getActivity(), "WALK_MAX_SPEED");

        if (!max.equals("") && NumberUtils.isFloat(max)) {
            maxSpeed = Float.parseFloat(max);
        }
        if (!min.equals("") && NumberUtils.isFloat(min)) {
            minSpeed = Float.parseFloat(min);
        }

        ActivityRecognizer.getInstance().setConfig(new ActivityRecognizer.Config.Builder()
                .setMinSpeed(minSpeed)
                .setMaxRunningSpeed(maxSpeed)
                .build());

        ActivityRecognizer.getInstance().addListener(this);
    }

    public void setWalkStateListener(WalkStateListener listener) {
        this.listener = listener;
    }

    /**
     * Writes getWalkTime rather than walkTotalTime, so while running the saved total already
     * includes the current stretch.
     */
    public void saveState(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        writeDataToPreferences(pref);
    }

    /**
     * walkStartTime is reset to now even when context is null. Because a save made while running
     * already folded the current stretch into the total, counting resumes from the restore moment.
     * For example, if 60000 ms were saved and restore happens at time T, getWalkTime returns 60000
     * + (now − T), and the time the app was gone is not counted.
     */
    public void restoreState(Context context) {
        if (context != null) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            readDataFromPreferences(pref);
        }

        walkStartTime = System.currentTimeMillis();
    }

    public void startGPS() {
            ActivityRecognizer.getInstance().startDetectionWithGyro(false);
    }

    /**
     * Acts only when paused. A fresh walkStartTime starts a new stretch, so the paused interval is
     * never counted.
     */
    public void resumeTraining(Context context) {
        if (isPaused) {
            isPaused = false;
            ActivityRecognizer.getInstance().addListener(this);
            ActivityRecognizer.getInstance().startDetectionWithGyro(false);
            walkStartTime = System.currentTimeMillis();

            saveState(CatwalkApplication.getActivity());
        }
    }

    /**
     * The isPaused guard keeps a second pause from adding the same stretch twice. For example,
     * with a total of 30000 ms, a start at 100000 and a pause at 160000, the total becomes 90000.
     * A manual pause stops detection and removes all recognizer listeners, while an automatic
     * pause keeps receiving fixes.
     */
    public void pauseTraining(Context context, boolean needToSync, final boolean isPausedManually) {
        if (!isPaused) {
            isPaused = true;
            this.isPausedManually = isPausedManually;
            walkTotalTime += System.currentTimeMillis() - walkStartTime;

            if (isPausedManually) {
                ActivityRecognizer.getInstance().stopDetection();
                ActivityRecognizer.getInstance().clearListeners();
            }

            saveState(CatwalkApplication.getActivity());

            // The sync is skipped until at least one location is known. Time is sent in whole
            // seconds, and integer division drops any remainder.
            if (needToSync && lastLocation != null) {
                // Save and sync with server
                RequestManager.getManager().syncRunningStateWithServer(getWalkTime() / 1000L, walkDistance,
                    new double[]{lastLocation.getLatitude(), lastLocation.getLongitude()}, StateConstants.PAUSED, new Runnable() {
                    @Override
                    public void run() {
                        if (!ActivityRecognizer.getInstance().isGpsEnabled() || !isGPSFix) {
                            if (listener != null) {
                                listener.onGpsLost();
                            }
                        } else if (!CatwalkUtils.checkInternetConnection(CatwalkApplication.getActivity())) {
                            if (listener != null) {
                                listener.onConnectionLost();
                            }
                        } else {
                            if (listener != null) {
                                listener.onConnectionFound();
                            }
                        }
                    }
                }, new Runnable() {
                    // Checks connectivity at the moment it runs to tell a missing connection apart
                    // from a server problem.
                    @Override
                    public void run() {
                        if (listener != null) {
                            if (!CatwalkUtils.checkInternetConnection(CatwalkApplication.getActivity())) {
                                listener.onConnectionLost();
                            } else {
                                listener.onServerLost();
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Resets every counter and the last location so that distance starts fresh, and the first fix
     * after this adds nothing.
     */
    public void startTraining() {
        walkTotalTime = 0;
        walkStartTime = System.currentTimeMillis();
        walkDistance = 0;
        lastLocation = null;

        trainingStarted = true;
        isPaused = false;

        ActivityRecognizer.getInstance().addListener(this);
        // isPaused was cleared just above, so this call finds the session not paused and changes
        // nothing; walkStartTime is already set.
        resumeTraining(CatwalkApplication.getActivity());

        saveState(CatwalkApplication.getActivity());

        // Send to server now
        RequestManager.getManager().syncRunningStateWithServer(0, 0, new double[]{0, 0}, StateConstants.WALKING, new Runnable() {
            @Override
            public void run() {
                if (!ActivityRecognizer.getInstance().isGpsEnabled() || !isGPSFix) {
                    if (listener != null) {
                        listener.onGpsLost();
                    }
                } else if (!CatwalkUtils.checkInternetConnection(CatwalkApplication.getActivity())) {
                    if (listener != null) {
                        listener.onConnectionLost();
                    }
                } else {
                    if (listener != null) {
                        listener.onConnectionFound();
                    }
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    if (!CatwalkUtils.checkInternetConnection(CatwalkApplication.getActivity())) {
                        listener.onConnectionLost();
                    } else {
                        listener.onServerLost();
                    }
                }
            }
        });
    }

    /**
     * Ends the session locally with no server call. Setting isPaused makes getWalkTime return the
     * zeroed total.
     */
    public void endTrainingSilently() {
        trainingStarted = false;
        walkDistance = 0;
        walkTotalTime = 0;
        isPaused = true;

        saveState(CatwalkApplication.getActivity());
    }

    /**
     * A session that has not started, or has zero time, answers the listener with null at once.
     * Otherwise the final state is synced and finishRunning runs only from the first sync
     * callback. Local counters are reset immediately after the request is issued; the values to
     * send have already been read into its arguments.
     */
    public void endTraining(final Response.Listener<JSONObject> listener) {
        if (!trainingStarted || getWalkTime() == 0) {
            if (listener != null) {
                listener.onResponse(null);
            }
        } else {
            // Coordinates are sent as null when no fix has ever been accepted.
            RequestManager.getManager().syncRunningStateWithServer(getWalkTime() / 1000L, walkDistance,
                lastLocation != null ? new double[]{lastLocation.getLatitude(), lastLocation.getLongitude()} : null, StateConstants.WALKING,
                    new Runnable() {
                        @Override
                        public void run() {
                            RequestManager.getManager().finishRunning(listener);

                            if (WalkTracker.this.listener != null) {
                                WalkTracker.this.listener.onConnectionFound();
                            }
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            if (WalkTracker.this.listener != null) {
                                if (!CatwalkUtils.checkInternetConnection(CatwalkApplication.getActivity())) {
                                    WalkTracker.this.listener.onConnectionLost();
                                } else {
                                    WalkTracker.this.listener.onServerLost();
                                }
                            }
                        }
                    });
        }

        trainingStarted = false;
        walkDistance = 0;
        walkTotalTime = 0;
        isPaused = true;

        saveState(CatwalkApplication.getActivity());
    }

    /**
     * Works like endTraining, but the server receives the caller's time and distance. walkTime is
     * passed on unchanged, whereas the other syncs convert milliseconds to seconds. The start and
     * zero-time check still uses this tracker's own getWalkTime.
     */
    public void endWDTraining(long walkTime, float distance, final Response.Listener<JSONObject> listener) {
        if (!trainingStarted || getWalkTime() == 0) {
            if (listener != null) {
                listener.onResponse(null);
            }
        } else {

            RequestManager.getManager().syncRunningStateWithServer(walkTime, distance,
                lastLocation == null ? null : new double[]{lastLocation.getLatitude(), lastLocation.getLongitude()}, StateConstants.WALKING,
                    new Runnable() {
                        @Override
                        public void run() {
                            RequestManager.getManager().finishRunning(listener);

                            if (WalkTracker.this.listener != null) {
                                WalkTracker.this.listener.onConnectionFound();
                            }
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            if (WalkTracker.this.listener != null) {
                                if (!CatwalkUtils.checkInternetConnection(CatwalkApplication.getActivity())) {
                                    WalkTracker.this.listener.onConnectionLost();
                                } else {
                                    WalkTracker.this.listener.onServerLost();
                                }
                            }
                        }
                    });
        }

        trainingStarted = false;
        walkDistance = 0;
        walkTotalTime = 0;
        isPaused = true;

        saveState(CatwalkApplication.getActivity());
    }

    /**
     * While paused it returns only the finished stretches. While running it adds now −
     * walkStartTime. For example, a total of 90000 and a start 5000 ms ago give 95000. A
     * walkStartTime of 0 yields 0 even if the total is nonzero.
     */
    public long getWalkTime() {
        long res = 0;

        if (isPaused) {
            res = walkTotalTime;
        } else if (walkStartTime != 0) {
            res = walkTotalTime + System.currentTimeMillis() - walkStartTime;
        }

        return res;
    }

    public float getWalkDistance() {
        return walkDistance;
    }

    public boolean isPaused() {
        return isPaused;
    }

    public boolean isTrainingStarted() {
        return trainingStarted;
    }

    /**
     * Keys must match writeDataToPreferences. walkStartTime is not stored; restoreState sets it.
     */
    private void readDataFromPreferences(SharedPreferences pref) {
        walkTotalTime = pref.getLong("walkTotalTime", 0);
        walkDistance = pref.getFloat("walkDistance", 0f);
        isPaused = pref.getBoolean("isPaused", false);
        trainingStarted = pref.getBoolean("started", false);
    }

    private void writeDataToPreferences(SharedPreferences pref) {
        pref.edit().putLong("walkTotalTime", getWalkTime())
                .putFloat("walkDistance", walkDistance)
                .putBoolean("isPaused", isPaused)
                .putBoolean("started", trainingStarted).apply();
    }

    /**
     * Left empty; activity changes are polled by the notifier through handleActivityChange.
     */
    @Override
    public void onUserActivityChanged(UserActivity oldActivity, UserActivity newActivity) {}

    /**
     * Walking or running reports normal movement unless the pause was manual. Any other activity
     * is reported only when not paused: standing or unknown means stopped, vehicle means too fast,
     * and other values are ignored.
     */
    private void handleActivityChange(UserActivity newActivity) {
        if (!trainingStarted) {
            return;
        }

        if (newActivity == UserActivity.WALKING || newActivity == UserActivity.RUNNING) {
            if (!isPausedManually && this.listener != null) {
                this.listener.onMovingNormal();
            }
        }
        if (!(newActivity == UserActivity.WALKING || newActivity == UserActivity.RUNNING || isPaused)) {
            if (newActivity == UserActivity.STANDING || newActivity == UserActivity.UNKNOWN) {
                if (this.listener != null) {
                    this.listener.onStoppedMoving();
                }
            } else if (newActivity == UserActivity.VEHICLE) {
                if (this.listener != null) {
                    this.listener.onMovingTooFast();
                }
            }
        }
    }

    /**
     * Fixes are dropped before the session starts and during a manual pause. During an automatic
     * pause they still update lastLocation but add no distance and trigger no sync.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (!trainingStarted || (isPaused && isPausedManually)) {
            return;
        }

        // Recorded before the spike check, so even rejected fixes keep isGPSFix true.
        lastLocationMillis = SystemClock.elapsedRealtime();

        float delta = 0;
        // Distance is measured only between two distinct fixes while running. For example, a 12 m
        // step is added, while an 80 m step fails the spike check below.
        if (lastLocation != null && lastLocation != location && !isPaused) {
            delta = lastLocation.distanceTo(location);

            // Check that there is no spike in data
            if (delta >= MAX_DISTANCE_DELTA) {
                // A spike fix becomes the new reference, so the next step is measured from it; a
                // fix with a zero coordinate does not replace the reference.
                if (location.getLatitude() != 0 && location.getLongitude() != 0) {
                    lastLocation = location;
                }

                return;
            }

            walkDistance += delta;
        }

        lastLocation = location;

        // Fixes with a zero latitude or longitude are kept as lastLocation but are neither saved
        // nor synced; every other accepted running fix triggers a save and a server sync.
        if (delta >= 0 && location.getLatitude() != 0 && location.getLongitude() != 0 && !isPaused) {
            saveState(CatwalkApplication.getActivity());


            RequestManager.getManager().syncRunningStateWithServer(getWalkTime() / 1000L, walkDistance,
                new double[]{lastLocation.getLatitude(), lastLocation.getLongitude()}, StateConstants.WALKING,
                new Runnable() {
                    @Override
                    public void run() {
                        if (!ActivityRecognizer.getInstance().isGpsEnabled() || !isGPSFix) {
                            if (listener != null) {
                                listener.onGpsLost();
                            }
                        } else if (!CatwalkUtils.checkInternetConnection(CatwalkApplication.getActivity())) {
                            if (listener != null) {
                                listener.onConnectionLost();
                            }
                        } else {
                            if (listener != null) {
                                listener.onConnectionFound();
                            }
                        }
                    }
                }, new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        if (!CatwalkUtils.checkInternetConnection(CatwalkApplication.getActivity())) {
                            listener.onConnectionLost();
                        } else {
                            listener.onServerLost();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onAccelerometerSensorEvent(SensorEvent event) {}

    /**
     * The first fix sets the flag. Each satellite status event recomputes it as "last fix under
     * 5000 ms ago", so a fix 6000 ms old clears it. Before any location arrives, satellite events
     * leave the flag as it is, and other event types are ignored.
     */
    @Override
    public void onGpsStatusChanged(int event) {
        switch (event) {
            case GpsStatus.GPS_EVENT_FIRST_FIX:
                isGPSFix = true;
                break;
            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                if (lastLocation != null) {
                    isGPSFix = (SystemClock.elapsedRealtime() - lastLocationMillis) < 5000;
                }
                break;
        }
    }
}
