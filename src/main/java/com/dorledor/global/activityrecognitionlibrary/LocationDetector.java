package com.dorledor.global.activityrecognitionlibrary;

import android.content.Context;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

public class LocationDetector {
    private static final long MIN_UPDATE_TIME_MS = 1000; // milliseconds
    private static final float MIN_UPDATE_DISTANCE_M = 0; // meters

    private final LocationListener listener;
    private final GpsStatus.Listener gpsListener;
    private final LocationManager locationManager;
    private boolean listening;
    private Object gnssCallback;

    public LocationDetector(Context ctx, LocationListener listener, GpsStatus.Listener gpsListener) {
        this.listener = listener;
        this.gpsListener = gpsListener;
        this.locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Checks if the GPS provider is enabled
     */
    public boolean isGPSEnabled() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Starts GPS location updates (every second) and GPS status updates, delivered on the main thread.
     * From Android N the status comes through GnssStatus and is handed on as the GpsStatus events: GpsStatus
     * listeners are deprecated there and refused from Android 12 once its compat change applies (Robolectric
     * applies it whatever the target SDK).
     */
    public void startListening() {
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_UPDATE_TIME_MS,
                MIN_UPDATE_DISTANCE_M, listener, Looper.getMainLooper());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (gnssCallback == null) {
                gnssCallback = new GnssStatus.Callback() {
                    @Override
                    public void onStarted() {
                        gpsListener.onGpsStatusChanged(GpsStatus.GPS_EVENT_STARTED);
                    }

                    @Override
                    public void onStopped() {
                        gpsListener.onGpsStatusChanged(GpsStatus.GPS_EVENT_STOPPED);
                    }

                    @Override
                    public void onFirstFix(int ttffMillis) {
                        gpsListener.onGpsStatusChanged(GpsStatus.GPS_EVENT_FIRST_FIX);
                    }

                    @Override
                    public void onSatelliteStatusChanged(GnssStatus status) {
                        gpsListener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
                    }
                };
            }
            locationManager.registerGnssStatusCallback((GnssStatus.Callback) gnssCallback, new Handler(Looper.getMainLooper()));
        } else {
            locationManager.addGpsStatusListener(gpsListener);
        }
        listening = true;
    }

    public void stopListening() {
        if (listening) {
            locationManager.removeUpdates(listener);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locationManager.unregisterGnssStatusCallback((GnssStatus.Callback) gnssCallback);
            } else {
                locationManager.removeGpsStatusListener(gpsListener);
            }
            listening = false;
        }
    }
}
