// Stand-in for com.google.android.gms.maps.OnMapReadyCallback (play-services-maps). The real map is
// drawn by Google Play services, which Robolectric lacks, so the whole Maps API the app calls is
// replaced by these plain classes.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
