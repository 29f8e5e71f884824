// Stand-in for Google Play services maps (a device service): makes camera moves.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    /** Centres the camera on the point. */
    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate(latLng, null, 0, 0, 0, 0, 0);
    }

    /** Centres the camera on the bounds and fits them into the map, less the padding. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(bounds.getCenter(), bounds, 0, 0, padding, 0, 0);
    }

    /** Centres the camera on the bounds and fits them into width x height pixels, less the padding. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        return new CameraUpdate(bounds.getCenter(), bounds, width, height, padding, 0, 0);
    }

    /** Moves the camera by the given pixels (right and down). */
    public static CameraUpdate scrollBy(float xPixel, float yPixel) {
        return new CameraUpdate(null, null, 0, 0, 0, xPixel, yPixel);
    }
}
