/*
 * Process-wide singleton that turns GPS fixes and linear-acceleration samples into a UserActivity
 * and passes each event on to registered listeners. init must run first: it builds the speed
 * Config from the WALK_MIN_SPEED and WALK_MAX_SPEED preferences, replaces the location and motion
 * detectors, and schedules one recalculation after seven seconds. Each location fix, provider
 * change and sensor sample then recomputes the activity from the latest GPS speed and the peak
 * acceleration of the last second. Listeners are told only when the result differs from the
 * previous one.
 */
package com.dorledor.global.activityrecognitionlibrary;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;

import com.dorledor.global.utils.CatwalkApplication;
import com.dorledor.global.utils.SharedPreferenceHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import junit.framework.Assert;

public class ActivityRecognizer {
    private static final String LOG_TAG = "ActivityRecognizer";
    
    private static final long ACCELERATION_DATA_DELTA_MS = 1000; // milliseconds
    private static final long LOCATION_UPDATE_MAX_INTERVAL = 7000; // milliseconds

    private static final ActivityRecognizer instance = new ActivityRecognizer();

    /**
     * Initializes lazily on first access when init has not run and CatwalkApplication reports an
     * activity; otherwise the instance may be returned without detectors.
     */
    public static ActivityRecognizer getInstance() {
        if(instance.context == null && CatwalkApplication.getActivity() != null)
            instance.init(CatwalkApplication.getActivity());
        return instance;
    }
    
    /**
     * A set, so adding the same listener twice registers it once; notification order is not
     * defined.
     */
    private final Set<ActivityRecognitionListener> listeners = new HashSet<ActivityRecognitionListener>();
    private Config config;
    private LocationDetector locationDetector;
    public UserActivity lastUserActivity;
    Context context;
    private MotionDetector motionDetector;
    Handler handler = new Handler();
    /**
     * Recalculation posted by startGpsChecker; it yields UNKNOWN if no location fix arrived in the
     * last seven seconds or GPS is off.
     */
    Runnable runnable =  new Runnable() {
        @Override
        public void run() {
            calculateUserActivity();
        }
    };
    private ActivityRecognizer() {
    }

    /**
     * Schedules a single recalculation of the user activity after 7 seconds.
     */
    public void startGpsChecker(){
        // Cancels any pending run first, so repeated calls keep only one scheduled recalculation.
        handler.removeCallbacks(runnable);
        handler.postDelayed(runnable, LOCATION_UPDATE_MAX_INTERVAL);
    }

    /**
     * Cancels the pending recalculation of the user activity
     */
    public void stopGpsChecker(){
        handler.removeCallbacks(runnable);
    }

    /**
     * Checks if the GPS is enabled or not
     * @return true for GPS  enabled and false for not enabled.
     */
    public boolean isGpsEnabled(){
        return locationDetector.isGPSEnabled();
    }

    /**
     * Android context initiates the activity recognizer object.
     * @param context the context of which it is called.
     */
    public void init(Context context){
        // Only the application context is kept, so the singleton does not hold the activity that
        // was passed in.
        context = context.getApplicationContext();
        this.context = context;
        // Resetting to null means the next calculation always notifies listeners, with null as the
        // old activity.
        lastUserActivity = null;

        if (motionDetector != null) {
            motionDetector.stopListening();
        }
        motionDetector = new MotionDetector(context, sensorEventListener);

        String minSpeedStr = SharedPreferenceHelper.loadStringFromPreference(context, "WALK_MIN_SPEED");

        // Missing or blank preference values count as 0; a non-numeric value makes Float.valueOf
        // throw NumberFormatException.
        if(minSpeedStr == null || minSpeedStr.trim().length() == 0) {
            minSpeedStr = "0";
        }
        float minSpeed = Float.valueOf(minSpeedStr);

        String maxSpeedStr = SharedPreferenceHelper.loadStringFromPreference(context, "WALK_MAX_SPEED");
        if(maxSpeedStr == null || maxSpeedStr.trim().length() == 0)
            maxSpeedStr = "0";

        float maxSpeed = Float.valueOf(maxSpeedStr);

        // Walking ends at half the stored maximum speed. Example: WALK_MAX_SPEED "4" gives walking
        // up to 2.0 m/s, running up to 4.0 m/s and VEHICLE above that. The running acceleration
        // threshold keeps its default of 13.3.
        config = new Config(minSpeed, maxSpeed/2, maxSpeed, Config.DEFAULT_MIN_RUNNING_ACCELERATION);

        // The old detectors are told to stop listening before new ones replace them.
        if (locationDetector != null) {
            locationDetector.stopListening();
        }
        locationDetector = new LocationDetector(context, locationListener, gpsListener);
        startGpsChecker();
    }

    /**
     * Allows to set custom config
     * @param config
     */
    public void setConfig(Config config) {
        // A null config fails the JUnit assertion with an AssertionFailedError.
        Assert.assertNotNull(config);

        this.config = config;
    }

    public void addListener(ActivityRecognitionListener listener) {
        if (listener == null)
            throw new RuntimeException("Listener cannot be null");
        this.listeners.add(listener);
    }

    public void clearListeners() {
        this.listeners.clear();
    }

    boolean withGyro;
    /**
     * Requires init, since both detectors are created there. Location updates always start,
     * accelerometer samples only when the flag is true, and the same flag decides whether
     * classification uses the shaking test.
     */
    public void startDetectionWithGyro(boolean enabledWithGyro){
        withGyro= enabledWithGyro;
        locationDetector.startListening();
        if(enabledWithGyro) {
            motionDetector.startListening(context);
        }
    }

    public void stopDetection() {
        locationDetector.stopListening();
        motionDetector.stopListening();
    }

    private final GpsStatus.Listener gpsListener = new GpsStatus.Listener() {
        @Override
        public void onGpsStatusChanged(int event) {
            notifyGpsStatusChange(event);
        }
    };
    public Location lastGpsPoint = new Location("Network");
    private long lastGpsTime;
    public float speed;
    private long lastLocationUpdate;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Listeners get the raw fix first. Then the fix, its speed and the update time are
            // stored, and the activity is recomputed from them; getSpeed is 0 when the fix carries
            // no speed.
            notifyLocationChange(location);
            lastGpsPoint = location;
            lastGpsTime = System.currentTimeMillis();
            speed = lastGpsPoint.getSpeed();
            lastLocationUpdate = System.currentTimeMillis();
            calculateUserActivity();
        }

        @Override
        public void onStatusChanged(String s, int gpsSignalQuality, Bundle bundle) {
        }

        @Override
        public void onProviderEnabled(String s) {
            // Provider changes trigger an immediate recomputation, so turning GPS off can switch
            // the activity to UNKNOWN without waiting for a fix.
            calculateUserActivity();
        }

        @Override
        public void onProviderDisabled(String s) {
            calculateUserActivity();
        }
    };

    private List<AccelerationVector> lastAccelerationData = new ArrayList<AccelerationVector>();

    private final SensorEventListener sensorEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            notifyAccelerometerSensorEvent(sensorEvent);
            long currentTimestamp = System.currentTimeMillis();

            // Samples are appended in time order, so stale ones sit at the front, and the trim
            // drops those older than one second. The sample just added was stamped moments before
            // the cutoff was computed, so it survives the trim.
            lastAccelerationData.add(new AccelerationVector(sensorEvent.values[0], sensorEvent.values[1], sensorEvent.values[2], currentTimestamp));

            long oldestEntryTimestamp = System.currentTimeMillis() - ACCELERATION_DATA_DELTA_MS;
            while(lastAccelerationData.get(0).getTimestamp() < oldestEntryTimestamp)
                lastAccelerationData.remove(0);
            // Recomputes on every sensor sample, not only on location fixes.
            calculateUserActivity();
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {
        }
    };

    /**
     * Compares the peak magnitude over the last second of samples with minRunningAcceleration.
     * Example: a sample (3, 4, 12) has length 13.0, below the default 13.3, so on its own it is
     * not shaking; with no samples the peak is 0.
     */
    public boolean isShaking() {
        float maxForce = 0;
        for(AccelerationVector accelerationVector : lastAccelerationData) {
            if(accelerationVector.length() > maxForce)
                maxForce = accelerationVector.length();
        }

        return maxForce >= config.getMinRunningAcceleration();
    }

    private void notifyLocationChange(Location location) {
        for (ActivityRecognitionListener listener : listeners) {
            listener.onLocationChanged(location);
        }
    }

    private void notifyGpsStatusChange(int event){
        for(ActivityRecognitionListener listener : listeners) {
            listener.onGpsStatusChanged(event);
        }

    }

    private void notifyAccelerometerSensorEvent(SensorEvent event) {
        for (ActivityRecognitionListener listener : listeners) {
            listener.onAccelerometerSensorEvent(event);
        }
    }

    public void notifyUserActivityChange(UserActivity oldActivity, UserActivity newActivity) {
        for (ActivityRecognitionListener listener : listeners) {
            listener.onUserActivityChanged(oldActivity, newActivity);
        }
    }


    /**
     * calculates the user activity
     */
    public void calculateUserActivity() {
        UserActivity newActivity = getUserActivity();
        // Enum values compare by identity, so listeners fire only on a real change.
        // lastUserActivity is updated after they run, so a listener reading it still sees the old
        // value.
        if (newActivity != lastUserActivity && newActivity != null) {
            notifyUserActivityChange(lastUserActivity, newActivity);

            lastUserActivity = newActivity;
        }
    }

    /**
     * Gets the updated user activity
     * @return  the user activity
     */
    private UserActivity getUserActivity() {
        /**
         * Checks the last location update from the previously fetched time if it less than 7 sec and if the GPS is enabled or not
         * in order to change the user activity
         */
        if (System.currentTimeMillis() - lastLocationUpdate >= LOCATION_UPDATE_MAX_INTERVAL)
            return UserActivity.UNKNOWN;

        // Before the first fix lastLocationUpdate is 0, so the staleness check above returns
        // UNKNOWN; the seven-second window is the same delay startGpsChecker waits.
        if(!locationDetector.isGPSEnabled()) {
            return UserActivity.UNKNOWN;
        }

        //Gets the best matching recognized activities.
        boolean  isShaking = isShaking();
        // Speed comes from the latest fix even when sensor samples are newer; the shaking test
        // matters only when withGyro is true.
        return UserActivity.getBestMatchingActivity(speed, isShaking,config,withGyro);
    }

    /**
     * Speed thresholds in metres per second, plus an acceleration threshold for shaking; the
     * values cannot change once built.
     */
    public static class Config {
        private static final float DEFAULT_MIN_SPEED = 0.1f; // m/s
        private static final float DEFAULT_MAX_WALKING_SPEED = 1.9f; // m/s
        private static final float DEFAULT_MAX_RUNNING_SPEED = 7.5f; // m/s

        /**
         * Compared with the magnitude of linear-acceleration vectors in isShaking.
         */
        private static final float DEFAULT_MIN_RUNNING_ACCELERATION = 13.3f;

        /**
         * Minimum movement speed when any activity is recognized
         */
        private final float minSpeed;

        /**
         * Inclusive upper bound of the walking band. Between it and maxRunningSpeed the result is
         * RUNNING, or VEHICLE when motion sensing is on and there is no shaking.
         */
        private final float maxWalkingSpeed;

        /**
         * Maximum movement speed when running.
         * If speed is higher, then VEHICLE activity is recognized.
         */
        private final float maxRunningSpeed;

        private final float minRunningAcceleration;

        /**
         * Starts from the defaults 0.1, 1.9 and 7.5 m/s and an acceleration of 13.3; each setter
         * returns the builder for chaining.
         */
        public static class Builder {
            private float minSpeed = DEFAULT_MIN_SPEED;
            private float maxWalkingSpeed = DEFAULT_MAX_WALKING_SPEED;
            private float maxRunningSpeed = DEFAULT_MAX_RUNNING_SPEED;
            private float minRunningAcceleration = DEFAULT_MIN_RUNNING_ACCELERATION;

            public Builder() {
            }

            public Builder setMinSpeed(float minSpeed) {
                this.minSpeed = minSpeed;
                return this;
            }

            public Builder setMaxWalkingSpeed(float maxWalkingSpeed) {
                this.maxWalkingSpeed = maxWalkingSpeed;
                return this;
            }

            public Builder setMaxRunningSpeed(float maxRunningSpeed) {
                this.maxRunningSpeed = maxRunningSpeed;
                return this;
            }

            public Builder setMinRunningAcceleration(float minRunningAcceleration) {
                this.minRunningAcceleration = minRunningAcceleration;
                return this;
            }

            public Config build() {
                return new Config(minSpeed, maxWalkingSpeed, maxRunningSpeed, minRunningAcceleration);
            }
        }

        public Config(float minSpeed, float maxWalkingSpeed, float maxRunningSpeed, float minRunningAcceleration) {
            this.minSpeed = minSpeed;
            this.maxWalkingSpeed = maxWalkingSpeed;
            this.maxRunningSpeed = maxRunningSpeed;
            this.minRunningAcceleration = minRunningAcceleration;
        }

        public float getMinSpeed() {
            return minSpeed;
        }

        public float getMaxWalkingSpeed() {
            return maxWalkingSpeed;
        }

        public float getMaxRunningSpeed() {
            return maxRunningSpeed;
        }

        public float getMinRunningAcceleration() {
            return minRunningAcceleration;
        }

        /**
         * Uses the builder defaults, unlike init, which derives the speed thresholds from
         * preferences.
         */
        public static Config createDefault() {
            return new Builder().build();
        }
    }

    /**
     * One accelerometer sample together with the wall-clock time it was received, used to age it
     * out of the one-second window.
     */
    private static class AccelerationVector {
        private float x;
        private float y;
        private float z;
        private final long timestamp;

        public AccelerationVector(float x, float y, float z, long timestamp) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.timestamp = timestamp;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public float length() {
            return (float) Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2) + Math.pow(z, 2));
        }
    }


}
