package com.dorledor.global.activityrecognitionlibrary;

import android.content.Context;
import android.location.GpsStatus;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

public class LocationDetector {
    private static final long MIN_UPDATE_TIME_MS = 1000; // milliseconds
    private static final float MIN_UPDATE_DISTANCE_M = 0; // meters

    private final LocationListener listener;
    private final GpsStatus.Listener gpsListener;
    private final LocationManager locationManager;
    private boolean listening;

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
     * Starts GPS location updates (every second) and GPS status updates, delivered on the main thread
     */
    public void startListening() {
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_UPDATE_TIME_MS,
                MIN_UPDATE_DISTANCE_M, listener, Looper.getMainLooper());
        try {
            locationManager.addGpsStatusListener(gpsListener);
        } catch (UnsupportedOperationException e) {
            // GpsStatus is refused above API 30 (by Robolectric whatever the target SDK); its events are optional
        }
        listening = true;
    }

    public void stopListening() {
        if (listening) {
            locationManager.removeUpdates(listener);
            try {
                locationManager.removeGpsStatusListener(gpsListener);
            } catch (UnsupportedOperationException e) {
                // see startListening
            }
            listening = false;
        }
    }
}
