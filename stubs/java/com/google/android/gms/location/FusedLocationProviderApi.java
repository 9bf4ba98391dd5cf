// Stand-in for Google Play services location (a host program on a phone, not available here):
// relays the platform LocationManager's GPS and network fixes to the listener, on the main looper.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.List;

public class FusedLocationProviderApi {

    /**
     * Every fix is passed on (no interval or distance filter), so each location fed to the
     * platform provider reaches the listener. Providers that are disabled now are registered too,
     * as the platform delivers their fixes once they are enabled.
     */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        LocationManager locationManager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        android.location.LocationListener relay = listener::onLocationChanged;
        List<String> providers = locationManager.getAllProviders();
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (providers.contains(provider)) {
                locationManager.requestLocationUpdates(provider, 0, 0, relay, Looper.getMainLooper());
            }
        }
        client.addLocationListener(relay);
    }
}
