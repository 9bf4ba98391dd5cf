// Stand-in for Google Play services location (a host program on a phone, not available here): the
// location API handle and the fused provider, here a relay of the platform LocationManager.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {
    public static final Api API = new Api();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }
}
