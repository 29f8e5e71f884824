// Stand-in for Google Play services maps (a device service): a map that draws nothing but keeps its
// markers, camera and listeners. Camera moves take effect at once; their callbacks, the map-loaded
// callback and snapshots are posted on the main looper.
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    /** Pixels per degree before any bounds are fitted (about zoom level 15). */
    private static final double DEFAULT_PIXELS_PER_DEGREE = 256.0 * (1 << 15) / 360.0;
    private static final int SNAPSHOT_SIZE = 64;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<Marker>();
    private final UiSettings uiSettings = new UiSettings();
    private OnMarkerClickListener onMarkerClickListener;
    private LatLng cameraTarget = new LatLng(0, 0);
    private double pixelsPerDegree = DEFAULT_PIXELS_PER_DEGREE;
    private int width;
    private int height;

    GoogleMap() {
    }

    /** The size of the view showing the map, set by MapView. */
    void setViewSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    /** Removes every marker. */
    public void clear() {
        markers.clear();
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void animateCamera(CameraUpdate update) {
        moveTo(update);
    }

    public void animateCamera(CameraUpdate update, final CancelableCallback callback) {
        moveTo(update);
        if (callback != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFinish();
                }
            });
        }
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Projection getProjection() {
        return new Projection(cameraTarget, pixelsPerDegree, width, height);
    }

    /** Calls back once the map is loaded: right after the current work of the main looper. */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapLoaded();
            }
        });
    }

    /** Calls back with a small blank picture of the map. */
    public void snapshot(final SnapshotReadyCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSnapshotReady(Bitmap.createBitmap(SNAPSHOT_SIZE, SNAPSHOT_SIZE, Bitmap.Config.ARGB_8888));
            }
        });
    }

    /** For tests: the markers on the map, oldest first. */
    public List<Marker> getMarkers() {
        return new ArrayList<Marker>(markers);
    }

    /** For tests: the point at the centre of the camera. */
    public LatLng getCameraTarget() {
        return cameraTarget;
    }

    /** For tests: a tap on the marker; answers what the click listener answers (false without one). */
    public boolean performMarkerClick(Marker marker) {
        return onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker);
    }

    private void moveTo(CameraUpdate update) {
        if (update.target != null) {
            cameraTarget = update.target;
        } else {
            cameraTarget = new LatLng(cameraTarget.latitude - update.scrollY / pixelsPerDegree,
                    cameraTarget.longitude + update.scrollX / pixelsPerDegree);
        }
        if (update.bounds != null) {
            fit(update.bounds, update.width > 0 ? update.width : width,
                    update.height > 0 ? update.height : height, update.padding);
        }
    }

    /** Scales the map so that the bounds fill the width or the height, less the padding. */
    private void fit(LatLngBounds bounds, int width, int height, int padding) {
        double latitudeSpan = bounds.northeast.latitude - bounds.southwest.latitude;
        double longitudeSpan = bounds.northeast.longitude - bounds.southwest.longitude;
        int usableWidth = width - 2 * padding;
        int usableHeight = height - 2 * padding;
        if (usableWidth <= 0 || usableHeight <= 0 || (latitudeSpan <= 0 && longitudeSpan <= 0)) {
            return;
        }
        double scale = Double.POSITIVE_INFINITY;
        if (longitudeSpan > 0) {
            scale = usableWidth / longitudeSpan;
        }
        if (latitudeSpan > 0) {
            scale = Math.min(scale, usableHeight / latitudeSpan);
        }
        pixelsPerDegree = scale;
    }
}
