/*
 * Callback contract for ActivityRecognizer: it forwards raw location, GPS status and accelerometer
 * events, and reports each change in the recognized user activity.
 */
package com.dorledor.global.activityrecognitionlibrary;

import android.hardware.SensorEvent;
import android.location.Location;

public interface ActivityRecognitionListener {
    void onLocationChanged(Location location);
    void onGpsStatusChanged(int event);
    void onAccelerometerSensorEvent(SensorEvent sensorEvent);

    void onUserActivityChanged(UserActivity oldActivity, UserActivity userActivity);
}
