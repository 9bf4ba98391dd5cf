// Stand-in for Google Play services maps (renderer not available here): receives the map once it
// is ready.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
