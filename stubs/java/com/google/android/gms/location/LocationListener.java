// Stand-in for Google Play services location (a host program on a phone, not available here):
// receives fused location updates.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
