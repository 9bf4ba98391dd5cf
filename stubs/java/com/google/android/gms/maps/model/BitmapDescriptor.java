// Stand-in for Google Play services maps (renderer not available here): names a marker image
// (a drawable resource or a default marker hue); nothing is drawn.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final int resourceId;
    final float hue;

    BitmapDescriptor(int resourceId, float hue) {
        this.resourceId = resourceId;
        this.hue = hue;
    }
}
