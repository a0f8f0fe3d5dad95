// Stand-in for com.google.android.gms.maps.model.PolylineOptions (play-services-maps): the width
// the app sets, read by GoogleMap.addPolyline (no Play services map under Robolectric).
package com.google.android.gms.maps.model;

public final class PolylineOptions {
    private float width = 10.0f;

    public PolylineOptions() {
    }

    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    public float getWidth() {
        return width;
    }
}
