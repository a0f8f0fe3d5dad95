// Stand-in for com.google.android.gms.maps.model.Polyline (play-services-maps): keeps its points,
// colour and width (no Play services map under Robolectric).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final float width;
    private List<LatLng> points = new ArrayList<>();
    private int color = 0xff000000;

    /** Stand-in only: made by GoogleMap.addPolyline. */
    public Polyline(PolylineOptions options) {
        width = options.getWidth();
    }

    /** The points are copied: the app clears its list right after this call. */
    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }
}
