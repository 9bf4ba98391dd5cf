/*
 * Covers the two ways the backend answers a session check from the profile. An assigned order
 * makes the logout refuse with a toast and keeps the stored hash. A hash the backend no longer
 * knows logs the driver out: it clears the token, stops the tracker and opens the login screen.
 */
package com.soltanor.driver.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.soltanor.driver.R;
import com.soltanor.driver.ServiceTracker;
import com.soltanor.driver.Storage;
import com.soltanor.driver.activity.LoginActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

/** The logout's answers: an active order keeps the session, a rejected hash ends it. */
public class ProfileLogoutTest extends MainScreenBase {

    @Test
    public void activeOrderKeepsDriverLoggedIn() {
        startMain();
        openProfile();
        Map<String, Object> order = new HashMap<>();
        order.put("ID", 7001);
        order.put("STATUS_ID", 2);
        // This is set after the profile is shown, so only the logout request sees the assigned
        // order; STATUS_ID 2 is the value confirm gives an order the driver has taken.
        backend.driver(PHONE).current = order;

        click(main.findViewById(R.id.logout));
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        waitFor("answer", () -> main.getString(R.string.you_have_active_order).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(main.isFinishing());
        assertEquals(backend.token(PHONE), Storage.getToken());
    }

    @Test
    public void rejectedHashOnProfileEndsSession() {
        startMain();
        ServiceTracker tracker = startTracker();
        backend.reset(); // the server drops the session: the stored hash is no longer valid
        // Opening the profile sends the old hash, which reset replaced with a new one for every
        // seeded driver.
        click(main.findViewById(R.id.drawer_profile));
        waitFor("logout", () -> main.isFinishing());

        assertFalse(Storage.containsToken());
        assertTrue(shadowOf(tracker).isStoppedBySelf());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
