/*
 * Runs activity detection in the background. On creation it hands a context to the shared
 * ActivityRecognizer singleton, registers a listener that rebroadcasts each activity change, and
 * sets speed limits read from stored preferences. Android calls onCreate before any
 * onStartCommand, so this setup is in place before detection starts with the gyro flag set to
 * false. Detection stops when the service is destroyed.
 */
package com.dorledor.global.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorEvent;
import android.location.Location;
import android.os.IBinder;

import com.dorledor.global.activityrecognitionlibrary.ActivityRecognitionListener;
import com.dorledor.global.activityrecognitionlibrary.ActivityRecognizer;
import com.dorledor.global.activityrecognitionlibrary.UserActivity;
import com.dorledor.global.utils.CatwalkApplication;
import com.dorledor.global.utils.NumberUtils;
import com.dorledor.global.utils.SharedPreferenceHelper;
import com.dorledor.global.utils.Utils;

public class GyroService extends Service {
    /**
     * Receivers must filter on this action to get the broadcasts, which carry the new activity's
     * string under "USER_ACTIVITY_STATE".
     */
    public static String ACTIVITY_RECEIVER = "ACTIVITY_RECEIVER";

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        // Prefers the activity from CatwalkApplication, then the application context, and only
        // then the service itself.
        Context context = CatwalkApplication.getActivity();
        if (context == null) {
            context = this.getApplicationContext();
            if (context == null) {
                context = this;
            }
        }
        ActivityRecognizer.getInstance().init(context);
        ActivityRecognizer.getInstance().addListener(new ActivityRecognitionListener() {
            @Override
            public void onUserActivityChanged(UserActivity oldActivity, UserActivity newActivity) {
                Intent retIntent = new Intent();
                retIntent.putExtra("USER_ACTIVITY_STATE", newActivity.toString());
                retIntent.setAction(ACTIVITY_RECEIVER);
                sendBroadcast(retIntent);
            }

            @Override
            public void onLocationChanged(Location location) {

            }

            // Shake state is only logged here, not broadcast.
            @Override
            public void onAccelerometerSensorEvent(SensorEvent event) {
                if (ActivityRecognizer.getInstance().isShaking()) {
                    Utils.log("Shaking");
                } else {
                    Utils.log("Not shaking");
                }
            }

            @Override
            public void onGpsStatusChanged(int event) {

            }
        });

        // Each speed stays 0 unless its stored string is non-empty and passes NumberUtils.isFloat.
        // For example, a stored "abc" leaves maxSpeed at 0 before it is passed to
        // setMaxRunningSpeed.
        float maxSpeed = 0, minSpeed = 0;
        String mnSpeed = SharedPreferenceHelper.loadStringFromPreference(context, "WALK_MIN_SPEED");
        String mxSpeed = SharedPreferenceHelper.loadStringFromPreference(context, "WALK_MAX_SPEED");

        if (!mxSpeed.equals("") && NumberUtils.isFloat(mxSpeed)) {
            maxSpeed = Float.parseFloat(mxSpeed);
        }

        if (!mnSpeed.equals("") && NumberUtils.isFloat(mnSpeed)) {
            minSpeed = Float.parseFloat(mnSpeed);
        }

        ActivityRecognizer.getInstance().setConfig(
                new ActivityRecognizer.Config.Builder().
                        setMinSpeed(minSpeed).setMaxRunningSpeed(maxSpeed).build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ActivityRecognizer.getInstance().startDetectionWithGyro(false);
        // START_NOT_STICKY means the system does not recreate the service after killing it, so
        // detection resumes only on a new explicit start.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        ActivityRecognizer.getInstance().stopDetection();
    }
}
