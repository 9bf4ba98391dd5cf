package com.soltanor.driver.main;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import com.soltanor.driver.AppTestBase;
import com.soltanor.driver.R;
import com.soltanor.driver.ServiceTracker;
import com.soltanor.driver.activity.ActivityMain;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.concurrent.Callable;

import standin.backend.Backend;

/** The main screen's start for the Main*Test classes: a logged-in driver, ActivityMain and the service it starts. */
public abstract class MainScreen extends AppTestBase {

    protected final Application app = RuntimeEnvironment.getApplication();
    protected ActivityController<ActivityMain> controller;
    protected ActivityMain activity;
    protected ServiceController<ServiceTracker> service;

    /** Token, verified flag and profile stored as CodeVerifyFragment leaves them; location granted. */
    protected void login() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        loginVerifiedDriver();
    }

    /** Launches ActivityMain, runs the service it asks for, and waits until the status is loaded. */
    protected ActivityMain startMain() {
        login();
        // As on a phone, the service is created right after the launch, before any answer is handled.
        controller = Robolectric.buildActivity(ActivityMain.class).create().start().postCreate(null).resume();
        activity = controller.get();
        Intent started = shadowOf(app).getNextStartedService();
        service = Robolectric.buildService(ServiceTracker.class, started).create().startCommand(0, 1);
        controller.visible();
        waitFor("status shown", () -> statusButton().getText().length() > 0 && driver().status != 4 && statusAnswers() > 0);
        return activity;
    }

    @After
    public void stopService() {
        if (service != null) service.destroy();
    }

    /** How many status answers the app has handled: each is handed on to the service (DRIVER_SET_STATUS). */
    protected int statusAnswers() {
        return (int) shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.soltanor.driver.DRIVER_SET_STATUS".equals(i.getAction())).count();
    }

        protected Backend.Driver driver() {
        return backend.driver(Backend.DRIVER_PHONE);
    }

    protected Button statusButton() {
        return activity.findViewById(R.id.button_status);
    }

    /** A GPS fix, then the main looper runs. */
    protected void feed(double lat, double lon, float accuracy) {
        feedFix(lat, lon, accuracy, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Feeds a position and lets the service tick until the backend has it: the socket is up. */
    protected void trackAt(double lat, double lon) {
        feed(lat, lon, 20);
        ticksUntil("track", () -> driver().lastTrack != null && ((Number) driver().lastTrack.get("LAT")).doubleValue() == lat);
    }

    /** Lets the service's 3 s ticks run until the condition holds (answers come on socket threads). */
    protected static void ticksUntil(String what, Callable<Boolean> condition) {
        waitFor(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            return condition.call();
        });
    }
}
