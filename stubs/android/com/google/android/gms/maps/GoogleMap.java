// Stand-in for com.google.android.gms.maps.GoogleMap (play-services-maps). The real map is drawn
// by Google Play services, which Robolectric lacks, so this one only keeps what it is given:
// markers, polylines, camera position, UI settings and the max zoom preference.
// getMarkers()/getPolylines() are not in the real API (it has no way to list them); they are
// here so a test can read back what the app put on the map.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0f, 0f, 0f);
    private float maxZoomPreference = Float.MAX_VALUE;

    GoogleMap() {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMaxZoomPreference(float maxZoomPreference) {
        this.maxZoomPreference = maxZoomPreference;
        moveTo(cameraPosition);
    }

    /** Nothing is drawn, and padding does not change the camera target, so it is not kept. */
    public void setPadding(int left, int top, int right, int bottom) {
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        moveTo(update.applyTo(cameraPosition));
    }

    /** Nothing is drawn, so the animation ends at once: the camera is set and onFinish called. */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) {
            callback.onFinish();
        }
    }

    private void moveTo(CameraPosition position) {
        if (position.zoom > maxZoomPreference) {
            position = new CameraPosition(position.target, maxZoomPreference, position.tilt, position.bearing);
        }
        cameraPosition = position;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        return polyline;
    }

    /** Stand-in only: the markers now on the map, in the order they were added. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }

    /** Stand-in only: the polylines on the map, in the order they were added. */
    public List<Polyline> getPolylines() {
        return Collections.unmodifiableList(new ArrayList<>(polylines));
    }
}
