// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (play-services-maps). It keeps
// the drawable resource id it was made from, read back with getResourceId() (not in the real API),
// so a test can tell marker icons apart (no Play services map under Robolectric).
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    /** Stand-in only: the drawable resource id given to BitmapDescriptorFactory.fromResource. */
    public int getResourceId() {
        return resourceId;
    }
}
