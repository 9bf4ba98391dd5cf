/*
 * Drives the preferences tab against the backend's live settings map: a test seeds or reads that
 * map, opens the tab and waits for the radius bar to show the stored value. It then taps rows or
 * moves the bar and waits for the backend to hold the new value. Row 0 is the ROBOT check box, row
 * 1 the radius bar, and rows 2 and 3 the map preferences; the last test drops the session first,
 * so its change ends the session.
 */
package com.soltanor.driver.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.soltanor.driver.R;
import com.soltanor.driver.ServiceTracker;
import com.soltanor.driver.Storage;
import com.soltanor.driver.activity.LoginActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** The preferences tab, synced with the backend's settings, and the map preferences. */
public class PreferenceTest extends MainScreenBase {

    private ListView list;

    /** Opens the preferences tab and waits for the backend's settings to be shown. */
    private void openPreferences(int radius) {
        click(main.findViewById(R.id.ic_settings));
        list = main.findViewById(android.R.id.list);
        // The bar shows the stored TAXIMETER_RADIUS in thousands, so 12000 is waited for as
        // progress 12; reaching it means the backend's settings have reached the list.
        waitFor("settings shown", () -> seekBar().getProgress() == radius);
    }

    /**
     * The live map the backend answers from and writes to, so values put before startMain change
     * what the app loads.
     */
    private Map<String, Object> settings() {
        return backend.driver(PHONE).settings;
    }

    private SeekBar seekBar() {
        return list.getChildAt(1).findViewById(android.R.id.progress);
    }

    private CheckBox checkBox(int row) {
        return list.getChildAt(row).findViewById(android.R.id.checkbox);
    }

    private void tapRow(int row) {
        list.performItemClick(list.getChildAt(row), row, row);
        idle();
    }

    @Test
    public void robotAndRadiusLoadFromSettingsAndRobotChangeIsSent() {
        settings().put("ROBOT", false);
        settings().put("TAXIMETER_RADIUS", 12000);
        startMain();
        openPreferences(12);
        assertFalse(checkBox(0).isChecked());
        assertEquals("Радиус: 12", ((TextView) list.getChildAt(1).findViewById(android.R.id.summary)).getText().toString());

        tapRow(0);
        waitFor("ROBOT sent", () -> settings().get("ROBOT").equals(true));
        assertEquals(12000, settings().get("TAXIMETER_RADIUS"));
    }

    @Test
    public void radiusIsSentInThousands() {
        startMain();
        openPreferences(5);
        seekBar().setProgress(3);
        // setProgress alone does not call onStopTrackingTouch, so the listener is called directly;
        // progress 3 must arrive at the backend as 3000.
        shadowOf(seekBar()).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar());
        waitFor("radius sent", () -> settings().get("TAXIMETER_RADIUS").equals(3000));
        assertEquals(true, settings().get("ROBOT"));
    }

    @Test
    public void mapStyleAndTrafficApplyToMap() {
        startMain();
        openPreferences(5);
        assertTrue(checkBox(2).isChecked());
        // Row 2 starts checked; unchecking it and tapping row 3 should leave the day style and
        // traffic on the map once the map tab is shown.
        tapRow(2);
        tapRow(3);
        click(main.findViewById(R.id.ic_map));
        GoogleMap map = main.getFragmentMap().getGoogleMap();
        assertEquals(MapStyleOptions.loadRawResourceStyle(main, R.raw.map_day).getJson(), map.getMapStyle().getJson());
        assertTrue(map.isTrafficEnabled());
    }

    @Test
    public void rejectedHashOnChangeEndsSession() {
        startMain();
        ServiceTracker tracker = startTracker();
        openPreferences(5);
        backend.reset(); // the server drops the session
        tapRow(0);
        waitFor("logout", () -> main.isFinishing());
        assertFalse(Storage.containsToken());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(main.getString(R.string.changes_unsaved), ShadowToast.getTextOfLatestToast());
        // Lets pending main-thread work run before the tracker's self-stop is checked.
        idle();
        assertTrue(shadowOf(tracker).isStoppedBySelf());
    }
}
