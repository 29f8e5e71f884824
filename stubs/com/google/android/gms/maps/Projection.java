// Stand-in for Google Play services maps (a device service): maps points to screen pixels. The stand-in
// map is flat: a fixed number of pixels per degree, the camera target at the centre of the map.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

public final class Projection {

    private final LatLng target;
    private final double pixelsPerDegree;
    private final int width;
    private final int height;

    Projection(LatLng target, double pixelsPerDegree, int width, int height) {
        this.target = target;
        this.pixelsPerDegree = pixelsPerDegree;
        this.width = width;
        this.height = height;
    }

    public Point toScreenLocation(LatLng location) {
        return new Point(
                (int) Math.round(width / 2.0 + (location.longitude - target.longitude) * pixelsPerDegree),
                (int) Math.round(height / 2.0 - (location.latitude - target.latitude) * pixelsPerDegree));
    }
}
