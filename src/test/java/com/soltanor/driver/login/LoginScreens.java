package com.soltanor.driver.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.support.v7.widget.Toolbar;

import com.soltanor.driver.AppTestBase;
import com.soltanor.driver.R;
import com.soltanor.driver.activity.ActivityMain;
import com.soltanor.driver.activity.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Helpers for the login tests: the start from the launcher and a user's taps and typing. */
abstract class LoginScreens extends AppTestBase {

    static Resources res() {
        return RuntimeEnvironment.getApplication().getResources();
    }

    static void setSimCountry(String iso) {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setSimCountryIso(iso);
    }

    /** The launcher without a token routes to the login screen; that screen, started. */
    static LoginActivity openLogin() {
        Activity main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, next).setup().get();
    }

    /** Types key by key, as the keyboard does. */
    static void type(Activity screen, int field, String keys) {
        EditText edit = screen.findViewById(field);
        for (char c : keys.toCharArray()) edit.getText().append(c);
    }

    static void tap(Activity screen, int id) {
        View view = screen.findViewById(id);
        assertTrue("enabled " + res().getResourceEntryName(id), view.isEnabled());
        view.performClick();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The title the screen's toolbar shows. */
    static String title(Activity screen) {
        return String.valueOf(((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
    }

    /** Types the phone, taps next and waits for the code screen. */
    static void requestCode(LoginActivity login, String phone) {
        type(login, R.id.phone_number, phone);
        tap(login, R.id.next);
        waitFor("code screen", () -> login.findViewById(R.id.code) != null);
    }

    /** Taps the flag and the named country in the picker; returns the picker. */
    static Dialog pickCountry(Activity login, String country) {
        login.findViewById(R.id.country_code).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ListView list = picker.findViewById(R.id.country_list);
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.row_title)).getText().toString().equals(country)) {
                list.performItemClick(row, i, 0);
                return picker;
            }
        }
        throw new AssertionError("no " + country);
    }

    static void waitForToast(int text) {
        String expected = res().getString(text);
        waitFor("toast " + expected, () -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Waits for the screen to start another activity and returns that intent. */
    static Intent waitForStarted(Activity screen) {
        Intent[] started = new Intent[1];
        waitFor("next screen", () -> (started[0] = shadowOf(screen).getNextStartedActivity()) != null);
        return started[0];
    }
}
