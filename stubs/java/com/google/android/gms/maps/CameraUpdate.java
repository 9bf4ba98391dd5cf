// Stand-in for Google Play services maps (renderer not available here): a camera change, applied
// to the camera position kept by GoogleMap.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    private final LatLng target;
    private final Float zoom;
    private final float zoomBy;

    CameraUpdate(LatLng target, Float zoom, float zoomBy) {
        this.target = target;
        this.zoom = zoom;
        this.zoomBy = zoomBy;
    }

    /**
     * A missing target or zoom keeps the current one. Zoom stays within 2..21 as on the device.
     */
    CameraPosition apply(CameraPosition current) {
        float z = (zoom != null ? zoom : current.zoom) + zoomBy;
        return new CameraPosition(target != null ? target : current.target, Math.max(2f, Math.min(21f, z)));
    }
}
