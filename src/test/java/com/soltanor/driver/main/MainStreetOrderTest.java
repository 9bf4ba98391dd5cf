/*
 * Starts an order from the street with a long press on the status button. The press is built from
 * raw touch events, with the looper held for a second in between so the long press fires. The
 * confirm dialog's positive button is then clicked. The tests check the button label, the order
 * panel, the backend status and the order's start point, and that a busy driver gets no dialog.
 */
package com.soltanor.driver.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.soltanor.driver.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import standin.backend.Backend;

/** An order from the street, started by a long press on the status button. */
public class MainStreetOrderTest extends MainScreen {

    @Test
    public void longPressWhileFreeStartsAStreetOrder() {
        startMain();
        // trackAt gives the backend a position first; the order's FROM_POINT latitude is asserted
        // to match it.
        trackAt(55.75, 37.61);
        // Held, then lifted: the long press offers the order and the lift toggles nothing.
        long t = SystemClock.uptimeMillis();
        statusButton().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // One second of looper time is longer than the system long-press timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        statusButton().dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // Still the same label: the lift after the long press did not toggle the status.
        assertEquals("Свободен", statusButton().getText().toString());
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming switches the label to the on-order status right away.
        assertEquals("На заказе", statusButton().getText().toString());

        waitFor("order shown", () -> activity.findViewById(R.id.plashka_order).getVisibility() == View.VISIBLE);
        // On the street the client is aboard: the panel offers to start the ride.
        assertEquals(activity.getString(R.string.start), ((TextView) activity.findViewById(R.id.text_act)).getText().toString());
        // The backend now has the driver at status 2, with the order starting at the tracked
        // latitude.
        assertEquals(2, driver().status);
        assertEquals(55.75, ((Number) ((java.util.List<?>) driver().current.get("FROM_POINT")).get(0)).doubleValue(), 1e-6);
    }

    @Test
    public void longPressWhileBusyOffersNothing() {
        startMain();
        trackAt(55.75, 37.61);
        backend.setStatus(Backend.DRIVER_PHONE, 3);
        waitFor("busy shown", () -> "Занят".contentEquals(statusButton().getText()));
        // The long click is fired directly; a null latest dialog means nothing was offered while
        // busy.
        statusButton().performLongClick();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
