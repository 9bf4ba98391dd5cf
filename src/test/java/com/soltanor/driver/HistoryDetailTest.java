/*
 * Checks the order history detail screen end to end against the test backend. The single test taps
 * rows of the loaded list and reads the detail's toolbar title and text views. It waits for the
 * duration, which the detail fills in later, and counts the backend queries each detail made. It
 * also reads the map's markers, then presses the toolbar's back button and checks that the list
 * comes back.
 */
package com.soltanor.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.soltanor.driver.fragment.FragmentHistoryDetail;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** An order of the history opens with its route and duration; back returns to the list. */
public class HistoryDetailTest extends HistoryScreens {

    @Test
    public void anOrderOpensWithItsRouteAndDurationAndBackReturnsToTheList() {
        long time = newestOrderOnAMinuteAFloatMisses();
        openTab(R.id.ic_history);
        // All four rows must be present before a tap, since open builds row views from the
        // adapter.
        waitForRows(main.findViewById(R.id.list_orders), 4);

        // 1004's cost detail has no "seconds": its duration is its "time", 1260 s.
        FragmentHistoryDetail detail = open(1);
        assertEquals("Заказ 1004", toolbar().getTitle().toString());
        assertEquals("320.0р", text(R.id.order_title));
        assertEquals("Выполнен", text(R.id.order_status));
        assertEquals("ул. Тверская, 7", text(R.id.order_from));
        assertEquals("Ленинградский пр-т, 37", text(R.id.order_to));
        // The expected date uses the default locale, as the screen does. The order time is in
        // seconds, hence the factor of 1000.
        assertEquals(new SimpleDateFormat("d MMMM HH:mm", Locale.getDefault()).format(new Date(time * 1000)), text(R.id.order_date));
        // The duration appears only after the detail's own request, so it is polled. 1260 s shows
        // as 21:00, in minutes and seconds.
        waitFor("the duration", () -> text(R.id.order_duration).equals("21:00"));
        // Each opened order must fetch its detail exactly once.
        assertEquals(1, queries("orders/1004").size());
        // The origin comes first, then the destination, each rounded to four decimals by markers.
        assertEquals(Arrays.asList("55.7578,37.6122", "55.7907,37.5313"), markers(detail));

        back();
        // Leaving the detail puts the history heading back in the toolbar.
        assertEquals(main.getString(R.string.order_history), toolbar().getTitle().toString());

        // 1002's cost detail has "seconds", 2580 s.
        open(3);
        assertEquals("Шереметьево, терминал B", text(R.id.order_to));
        waitFor("the duration", () -> text(R.id.order_duration).equals("43:00"));
        // Queries are counted per order, so the earlier fetch of 1004 does not count here.
        assertEquals(1, queries("orders/1002").size());
    }

    private FragmentHistoryDetail open(int position) {
        ListView list = main.findViewById(R.id.list_orders);
        // Builds the row view itself and passes position as both position and id, which reaches
        // the list's item click listener as a tap would.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        settle();
        return (FragmentHistoryDetail) main.getSupportFragmentManager().findFragmentById(R.id.container_body);
    }

    /** Taps the toolbar's navigation button, the back arrow on the detail; the list loads again. */
    private void back() {
        Toolbar toolbar = toolbar();
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            // Clicks every ImageButton child of the toolbar. On the detail screen, the navigation
            // arrow is among them.
            if (child instanceof ImageButton) child.performClick();
        }
        settle();
        waitForRows(main.findViewById(R.id.list_orders), 4);
    }

    private Toolbar toolbar() {
        return main.findViewById(R.id.toolbar);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** The map's markers ("lat,lon"), the origin first; the camera frames them. */
    private static List<String> markers(FragmentHistoryDetail detail) {
        // A one-element array lets the callback store the map, because locals captured by a lambda
        // must be effectively final.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) detail.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        // Settling runs the pending map callback. The assert fails if the map has not been
        // delivered by then.
        settle();
        assertNotNull(map[0]);
        LatLng camera = map[0].getCameraPosition().target;
        // The camera target must lie between 55.75 and 55.8, a band that contains both marker
        // latitudes.
        assertTrue(camera.toString(), camera.latitude > 55.75 && camera.latitude < 55.8);
        List<String> positions = new ArrayList<>();
        for (Marker marker : map[0].getMarkers()) {
            LatLng p = marker.getPosition();
            // Locale.ROOT keeps a dot as the decimal separator whatever the default locale, so
            // 55.75781 becomes 55.7578.
            positions.add(String.format(Locale.ROOT, "%.4f,%.4f", p.latitude, p.longitude));
        }
        return positions;
    }
}
