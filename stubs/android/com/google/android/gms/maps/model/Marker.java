// Stand-in for com.google.android.gms.maps.model.Marker (play-services-maps). It copies the
// MarkerOptions it was added with (the app reuses one MarkerOptions for many markers) and takes
// itself off its map on remove() (no Play services map under Robolectric). getIcon() is not in the
// real API; it is here so a test can tell marker icons apart.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> onMap;
    private final LatLng position;
    private final BitmapDescriptor icon;
    private final String title;
    private final String snippet;
    private boolean infoWindowShown;

    /** Stand-in only: made by GoogleMap.addMarker; onMap is that map's list of markers. */
    public Marker(MarkerOptions options, List<Marker> onMap) {
        this.onMap = onMap;
        position = options.getPosition();
        icon = options.getIcon();
        title = options.getTitle();
        snippet = options.getSnippet();
    }

    public void remove() {
        infoWindowShown = false;
        onMap.remove(this);
    }

    /** The map shows one info window at a time, so any other marker's window is hidden. */
    public void showInfoWindow() {
        for (Marker other : onMap) {
            other.infoWindowShown = false;
        }
        infoWindowShown = onMap.contains(this);
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    /** Stand-in only: the icon the marker was added with. */
    public BitmapDescriptor getIcon() {
        return icon;
    }
}
