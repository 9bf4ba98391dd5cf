/*
 * Covers the edge cases the login flow relies on, using the same in-process backend and
 * LoginScreens helpers. Each test reads the app's reaction from ShadowToast, the next started
 * activity, the fragment in R.id.container, Storage and the backend's per-driver smsTimes. The
 * cases are a wrong code, a request the backend refuses, screens torn down while a request is out,
 * a country changed after typing, and a phone the backend does not know.
 */
package com.soltanor.driver.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.soltanor.driver.R;
import com.soltanor.driver.Storage;
import com.soltanor.driver.activity.LoginActivity;
import com.soltanor.driver.activity.RegisterActivity;
import com.soltanor.driver.fragment.login.LoginFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.backend.Backend;

/** The rules the login jobs rest on: wrong code, the already-sent answer, the phone as digits, a new driver. */
public class LoginRulesTest extends LoginScreens {

    @Test
    public void wrongCodeSaysSoAndStoresNoToken() {
        setSimCountry("ru");
        LoginActivity login = openLogin();
        requestCode(login, "9001234567");
        // Picks whichever of "1111" and "2222" differs from the issued code, so the typed code is
        // always wrong.
        String wrong = backend.smsCode(Backend.DRIVER_PHONE).equals("1111") ? "2222" : "1111";

        type(login, R.id.code, wrong);
        tap(login, R.id.next);

        waitForToast(R.string.invalid_code);
        // A rejected code starts no activity and leaves no token behind.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(Storage.containsToken());
    }

    @Test
    public void codeAlreadySentShowsTryLaterAndStaysOnThePhoneScreen() {
        setSimCountry("ru");
        LoginActivity login = openLogin();
        requestCode(login, "9001234567");
        // The first request plus two back-and-next rounds send three codes, matching the count
        // asserted at the end.
        for (int i = 0; i < 2; i++) {
            login.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
            tap(login, R.id.next);
            waitFor("code screen", () -> login.findViewById(R.id.code) != null);
        }
        login.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        tap(login, R.id.next);

        waitForToast(R.string.try_in_several_minutes);
        // After the refusal the phone screen, LoginFragment, stays in the container.
        assertTrue(login.getSupportFragmentManager().findFragmentById(R.id.container) instanceof LoginFragment);
        // Three, not four: the refused fourth request left no entry in smsTimes.
        assertEquals(3, backend.driver(Backend.DRIVER_PHONE).smsTimes.size());
    }

    @Test
    public void screensLeftWhileSendingDoNothingLater() throws InterruptedException {
        setSimCountry("ru");
        LoginActivity login = openLogin();
        requestCode(login, "9001234567");
        type(login, R.id.code, backend.smsCode(Backend.DRIVER_PHONE));
        // Tapping next and going back in the same block leaves the code screen before the
        // verification answer is handled, and that late answer must not store a token.
        whileBackendWaits(() -> { tap(login, R.id.next); login.onBackPressed(); });
        assertFalse(Storage.containsToken());

        // A second LoginActivity, built directly rather than through the launcher, is destroyed
        // while its code request is out; the late answer must then raise no toast.
        ActivityController<LoginActivity> phone = Robolectric.buildActivity(LoginActivity.class).setup();
        type(phone.get(), R.id.phone_number, "9001234567");
        whileBackendWaits(() -> { tap(phone.get(), R.id.next); phone.pause().stop().destroy(); });
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void otherCountryAfterTypingSwapsThePrefixAndThePhoneGoesAsDigits() {
        LoginActivity login = openLogin();
        type(login, R.id.phone_number, "9001234567");
        // With no SIM the US prefix applies, so the field's digits are 1 followed by the ten typed
        // ones.
        assertEquals("19001234567", text(login, R.id.phone_number).replaceAll("[^0-9]", ""));

        // Picking Russia swaps the prefix in the text already typed; requestCode with "" types
        // nothing and only taps next.
        pickCountry(login, "Russia");
        requestCode(login, "");

        // The request leaves as Backend.DRIVER_PHONE, the same phone the ru SIM tests build from
        // these ten digits.
        assertEquals(Backend.DRIVER_PHONE, backend.lastLogin.get("PHONE"));
    }

    @Test
    public void newDriverLogsInToRegistrationUnverified() {
        setSimCountry("ru");
        LoginActivity login = openLogin();
        requestCode(login, "9990001122");
        // Codes are looked up by the full digits: 7 from the ru SIM followed by the ten typed.
        type(login, R.id.code, backend.smsCode("79990001122"));
        tap(login, R.id.next);

        Intent next = waitForStarted(login);

        // A phone with no profile goes to registration, still with a token stored, but marked
        // unverified.
        assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(backend.token("79990001122"), Storage.getToken());
        assertFalse(Storage.isVerified());
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, next).setup().get();
        assertEquals(res().getString(R.string.registration), title(register));
    }
}
