package com.soltanor.driver;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.soltanor.driver.api.Api;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import standin.backend.Backend;

/** Runs the app under Robolectric against the backend stand-in, started afresh for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected Backend backend;

    @Before
    public void startBackend() {
        backend = Backend.start();
    }

    /** Lets answers still on their way reach this test's app before the next test starts its own. */
    @After
    public void settleLeftovers() throws InterruptedException {
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds: network answers arrive on other threads. */
    public static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                if (Boolean.TRUE.equals(condition.call())) return;
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
        fail("timed out waiting for " + what);
    }

    /** Runs the steps while the backend holds its answers back, then lets those answers (and the calls they lead to) arrive. */
    protected void whileBackendWaits(Runnable steps) throws InterruptedException {
        synchronized (backend) {
            steps.run();
        }
        for (int i = 0; i < 25; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A fix from the platform's GPS provider, as the phone would report it to the location stand-in. */
    public static void feedFix(double lat, double lon, float accuracy, float speed) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(accuracy);
        location.setSpeed(speed);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(location);
    }

    /** Stores what a login leaves for the start driver, a verified one: phone, token, flag, profile. */
    protected void loginVerifiedDriver() {
        Storage.setUserPhone(Backend.DRIVER_PHONE);
        Storage.setToken(backend.token(Backend.DRIVER_PHONE));
        Storage.setVerified(true);
        Api.rido.profile().subscribe(Storage::setProfile);
        waitFor("the profile", () -> Storage.getProfile() != null);
    }
}
