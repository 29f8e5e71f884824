// Stand-in for Google Play services maps (a device service): a camera move, carrying its target
// (a point, or bounds to fit) or a scroll in pixels.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    final LatLng target;
    final LatLngBounds bounds;
    /** Size to fit the bounds into; 0 for the map's own size. */
    final int width;
    final int height;
    final int padding;
    final float scrollX;
    final float scrollY;

    CameraUpdate(LatLng target, LatLngBounds bounds, int width, int height, int padding,
            float scrollX, float scrollY) {
        this.target = target;
        this.bounds = bounds;
        this.width = width;
        this.height = height;
        this.padding = padding;
        this.scrollX = scrollX;
        this.scrollY = scrollY;
    }
}
