/*
 * Drives the login flow end to end under Robolectric, with each test entering through ActivityMain
 * with no token, which openLogin follows to LoginActivity. requestCode types the phone digits,
 * taps next and waits for the code field. The in-process backend records the last login request
 * and the SMS codes it issued, and the tests read those back either to type a valid code or to
 * check what was sent. Storage holds what a successful verification leaves behind. Time-bound
 * behaviour, such as the resend countdown, is advanced by idling the main looper's clock rather
 * than by waiting.
 */
package com.soltanor.driver.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.soltanor.driver.R;
import com.soltanor.driver.Storage;
import com.soltanor.driver.activity.ActivityMain;
import com.soltanor.driver.activity.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

import standin.backend.Backend;

/** Request a code, pick a country, verify the code, resend it; from the launcher. */
public class LoginJobsTest extends LoginScreens {

    @Test
    public void phoneFromSimCountryGetsACodeAndTheCodeScreen() {
        // The SIM country chooses the dial prefix, so with "ru" the ten typed digits reach the
        // backend as Backend.DRIVER_PHONE, as the assertion below checks.
        setSimCountry("ru");
        LoginActivity login = openLogin();
        assertEquals("+7", ((EditText) login.findViewById(R.id.phone_number)).getHint().toString());

        requestCode(login, "9001234567");

        assertEquals(res().getString(R.string.code_from_sms), title(login));
        assertEquals(Backend.DRIVER_PHONE, backend.lastLogin.get("PHONE"));
        // A non-null code shows the backend issued an SMS for that full phone; other tests type
        // such a code back.
        assertTrue(backend.smsCode(Backend.DRIVER_PHONE) != null);
    }

    @Test
    public void pickedCountrySetsDialCodeHintAndFlag() {
        LoginActivity login = openLogin();
        EditText phone = login.findViewById(R.id.phone_number);
        ImageView flag = login.findViewById(R.id.country_code);
        // No SIM: the locale's country (en-US here).
        assertEquals("+1", phone.getHint().toString());
        assertEquals(R.drawable.flag_us, shadowOf(flag.getDrawable()).getCreatedFromResId());

        // pickCountry returns the picker so the test can check that the row click also closed it.
        Dialog picker = pickCountry(login, "Russia");

        assertFalse(picker.isShowing());
        assertEquals("+7", phone.getHint().toString());
        assertEquals(R.drawable.flag_ru, shadowOf(flag.getDrawable()).getCreatedFromResId());
        // A single typed digit comes out as "+7 9": the field puts the chosen prefix and a space
        // in front of the digits.
        type(login, R.id.phone_number, "9");
        assertEquals("+7 9", phone.getText().toString());
    }

    @Test
    public void verifiedDriverLogsInToTheMainScreen() {
        setSimCountry("ru");
        LoginActivity login = openLogin();
        requestCode(login, "9001234567");
        String code = backend.smsCode(Backend.DRIVER_PHONE);

        type(login, R.id.code, code);
        // replaceAll("", " ") puts a space around every character, so "1234" becomes " 1 2 3 4 "
        // and, after trim, "1 2 3 4": the code field is expected to space its digits.
        assertEquals(code.replaceAll("", " ").trim(), text(login, R.id.code));
        tap(login, R.id.next);
        // The verification answer comes back off the main thread, so the started intent is polled
        // for instead of read at once.
        Intent next = waitForStarted(login);

        assertEquals(ActivityMain.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());
        assertEquals(code, backend.lastLogin.get("SMS"));
        assertEquals("Android", backend.lastLogin.get("PLATFORM"));
        // Only the key's presence is checked, so any push token value, even an empty one, passes.
        assertTrue(backend.lastLogin.containsKey("PUSH_TOKEN"));
        assertEquals(backend.token(Backend.DRIVER_PHONE), Storage.getToken());
        assertEquals(Backend.DRIVER_PHONE, Storage.getUserPhone());
        assertTrue(Storage.isVerified());
        assertEquals("Иван", Storage.getProfile().getFirstName());
        // Starting ActivityMain from that intent shows that the stored token, phone and verified
        // flag are enough for it to stay open.
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, next).setup().get();
        assertFalse(main.isFinishing());
    }

    @Test
    public void afterTheCountdownResendSendsANewCode() {
        setSimCountry("ru");
        LoginActivity login = openLogin();
        requestCode(login, "9001234567");
        TextView resend = login.findViewById(R.id.resend_code);
        // The resend button stays disabled while the countdown runs.
        assertFalse(resend.isEnabled());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // After 30 seconds of looper time the label is expected to read the plural for 89 seconds;
        // another 90 seconds ends the countdown and the plain resend label returns.
        assertEquals(res().getQuantityString(R.plurals.resend_code_delay, 89, 89), resend.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        assertEquals(res().getString(R.string.resend_code), resend.getText().toString());

        tap(login, R.id.resend_code);
        // smsTimes gains one entry per code the backend sends, so a size of 2 means the resend
        // reached it.
        waitFor("second code", () -> backend.driver(Backend.DRIVER_PHONE).smsTimes.size() == 2);
        String resendText = res().getString(R.string.resend_code);
        // Leaving the plain resend text means a new countdown has started for the second code.
        waitFor("countdown again", () -> !resend.getText().toString().equals(resendText));
        assertEquals(Backend.DRIVER_PHONE, backend.lastLogin.get("PHONE"));

        // The added time is in whole seconds since the epoch.
        backend.driver(Backend.DRIVER_PHONE).smsTimes.add(System.currentTimeMillis() / 1000); // a third: the next is refused
        // Two minutes let the second countdown run out, so the tap below finds the button enabled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        tap(login, R.id.resend_code);
        waitForToast(R.string.try_in_several_minutes);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        // After the refused request, the button is usable again once the looper has run another
        // two minutes.
        assertTrue(resend.isEnabled());
    }
}
