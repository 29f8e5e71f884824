/*
 * Wraps the linear-acceleration sensor so ActivityRecognizer can start and stop receiving samples
 * through the one listener passed in at construction.
 */
package com.dorledor.global.activityrecognitionlibrary;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class MotionDetector {
    private final SensorEventListener listener;
    private SensorManager sensorManager = null;
    private Sensor accelerometer;

    public MotionDetector(Context ctx, SensorEventListener listener) {
        this.listener = listener;
    }

    /**
     * The sensor manager and sensor are looked up only on the first call and reused after that;
     * each call registers the same listener at the normal sensor delay.
     */
    public void startListening(Context context) {
        if (sensorManager == null) {
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
        }
        sensorManager.registerListener(listener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void stopListening() {
        if (sensorManager != null && listener != null) {
            sensorManager.unregisterListener(listener);
        }
    }
}
