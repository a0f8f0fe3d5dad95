// Stand-in for com.google.android.gms.maps.UiSettings (play-services-maps): only the settings the
// app touches, kept as plain values (no Play services map under Robolectric).
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean mapToolbarEnabled = true;

    UiSettings() {
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }

    public boolean isMapToolbarEnabled() {
        return mapToolbarEnabled;
    }
}
