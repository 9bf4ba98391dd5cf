/*
 * Checks that the tracker the main screen starts turns each fed position into a track at the
 * backend and a LOCATION_CHANGED broadcast. A second fix then replaces the first in both places.
 */
package com.soltanor.driver.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

import java.util.List;

/** The tracker service the main screen starts. */
public class MainTrackerTest extends MainScreen {

    @Test
    public void serviceTracksFedPositionsOverTheSocket() {
        startMain();
        feed(55.7558, 37.6173, 20);
        ticksUntil("first track", () -> driver().lastTrack != null);
        assertEquals(55.7558, ((Number) driver().lastTrack.get("LAT")).doubleValue(), 1e-6);
        assertEquals(20, ((Number) driver().lastTrack.get("ACCURACY")).intValue());
        Intent changed = lastBroadcast("com.soltanor.driver.LOCATION_CHANGED");
        assertEquals(37.6173, changed.getDoubleExtra("LON", 0), 1e-6);

        feed(55.7600, 37.6200, 15);
        // The second fix's 55.7600 is the same double as 55.76, so exact equality ends the wait
        // only once the newer track has arrived.
        ticksUntil("next track", () -> ((Number) driver().lastTrack.get("LAT")).doubleValue() == 55.76);
        assertEquals(37.62, lastBroadcast("com.soltanor.driver.LOCATION_CHANGED").getDoubleExtra("LON", 0), 1e-6);
    }

    private Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Scans from the end so the newest matching broadcast wins, which lets the second check
        // see the second fix; no match fails the test.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) return sent.get(i);
        }
        throw new AssertionError("no " + action);
    }
}
