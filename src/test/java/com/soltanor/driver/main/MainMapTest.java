/*
 * Exercises the map on the main screen. feed injects GPS fixes, and ticksUntil lets the service
 * tick until the driver marker and the accuracy circle update. A synthetic touch on the map view
 * stops the camera from following the driver. After that, the recentre, plus and minus buttons
 * move the camera or change its zoom, by one level per tap as the expected values show.
 */
package com.soltanor.driver.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.soltanor.driver.R;

import org.junit.Test;

/** The map follows the driver; touches, zoom and recentre. */
public class MainMapTest extends MainScreen {

    @Test
    public void mapFollowsTheDriverUntilTouched() {
        startMain();
        GoogleMap map = activity.getFragmentMap().getGoogleMap();
        Marker driverMarker = map.getMarkers().get(0);
        // The driver marker exists but stays hidden until the first fix arrives.
        assertFalse(driverMarker.isVisible());

        feed(55.75, 37.61, 2000);
        ticksUntil("marker shown", driverMarker::isVisible);
        assertAt(new LatLng(55.75, 37.61), driverMarker.getPosition());
        assertAt(new LatLng(55.75, 37.61), map.getCircles().get(0).getCenter());
        // The circle's radius is the fix's accuracy in metres, here 2000.
        assertEquals(2000, map.getCircles().get(0).getRadius(), 0);
        // Framed one level wider than the 2 km circle fits (14).
        assertAt(new LatLng(55.75, 37.61), map.getCameraPosition().target);
        assertEquals(13, map.getCameraPosition().zoom, 0);

        touchMap();
        feed(55.76, 37.62, 100);
        // The wait is on the marker, because the camera is expected to stay where it was after the
        // touch.
        ticksUntil("marker moved", () -> driverMarker.getPosition().latitude == 55.76);
        assertEquals(100, map.getCircles().get(0).getRadius(), 0);
        assertAt(new LatLng(55.75, 37.61), map.getCameraPosition().target);

        click(R.id.map_butt);
        // Recentre moves the camera to the latest fix even though following was stopped.
        assertAt(new LatLng(55.76, 37.62), map.getCameraPosition().target);
        click(R.id.map_plus);
        // From 13, plus gives 14 and two minuses give 12: one level per tap.
        assertEquals(14, map.getCameraPosition().zoom, 0);
        click(R.id.map_minus);
        click(R.id.map_minus);
        assertEquals(12, map.getCameraPosition().zoom, 0);
    }

    /** A finger put down on the map, through the views the map fragment shows. */
    private void touchMap() {
        // The touch is sent to the inner map fragment's view inside FragmentMap.
        View mapView = activity.getFragmentMap().getChildFragmentManager().findFragmentById(R.id.map).getView();
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
                mapView.getWidth() / 2f, mapView.getHeight() / 2f, 0);
        // Without a laid-out size the touch would land at 0,0, so the test fails early here.
        assertTrue("map view laid out", mapView.getWidth() > 0);
        mapView.dispatchTouchEvent(down);
        // An ACTION_UP 50 ms after the ACTION_DOWN completes the gesture.
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP,
                mapView.getWidth() / 2f, mapView.getHeight() / 2f, 0));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Idling runs the camera changes the click posts, so the assertions that follow see them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertAt(LatLng expected, LatLng actual) {
        // A tolerance of 1e-6 degrees covers floating-point drift between the fed and stored
        // coordinates.
        assertEquals(expected.latitude, actual.latitude, 1e-6);
        assertEquals(expected.longitude, actual.longitude, 1e-6);
    }
}
