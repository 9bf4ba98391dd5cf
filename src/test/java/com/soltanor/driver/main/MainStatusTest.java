/*
 * Checks the status button against the backend driver's status field. tapStatus clicks the button
 * and idles the looper, so the label has changed before the assertions run. waitFor polls for the
 * backend because status requests and server pushes complete off the main thread.
 */
package com.soltanor.driver.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;

import standin.backend.Backend;

/** The free/busy status button and the status the server changes. */
public class MainStatusTest extends MainScreen {

    @Test
    public void statusButtonTogglesFreeAndBusyOnTheBackend() {
        startMain();
        // The count is taken before the tap so the wait below needs a new answer, not the one
        // handled at start.
        int answers = statusAnswers();
        tapStatus();
        // The label changes at once after the tap, before the backend confirms.
        assertEquals("Занят", statusButton().getText().toString());
        waitFor("busy on the backend", () -> driver().status == 3 && statusAnswers() > answers);
        tapStatus();
        assertEquals("Свободен", statusButton().getText().toString());
        waitFor("free on the backend", () -> driver().status == 1);
    }

    @Test
    public void statusChangedByTheServerShowsAndOfflineIgnoresTaps() {
        startMain();
        // trackAt first makes sure the socket is up, so status changes pushed by the server reach
        // the app.
        trackAt(55.75, 37.61);
        backend.setStatus(Backend.DRIVER_PHONE, 3);
        waitFor("busy shown", () -> "Занят".contentEquals(statusButton().getText()));
        backend.setStatus(Backend.DRIVER_PHONE, 4);
        waitFor("offline shown", () -> "Не в сети".contentEquals(statusButton().getText()));
        // While offline a tap changes neither the label nor the backend status.
        tapStatus();
        assertEquals("Не в сети", statusButton().getText().toString());
        assertEquals(4, driver().status);
    }

    @Test
    public void statusLoadedAtStartShows() {
        // Set before startMain so the status loaded at start is busy; MainScreen's wait only
        // excludes status 4.
        driver().status = 3;
        startMain();
        waitFor("busy shown", () -> "Занят".contentEquals(statusButton().getText()));
        tapStatus();
        waitFor("free on the backend", () -> driver().status == 1);
    }

    private void tapStatus() {
        statusButton().performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
