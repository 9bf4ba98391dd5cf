/*
 * Covers the launcher's routing and what the main screen loads when it starts. One test records
 * the lifecycle callbacks through a dynamic proxy, then waits for the services and cancel reasons
 * in Storage, the name and version labels, and the status posted to the backend. The other two
 * build ActivityMain with no token, with an unverified token or with a token the backend did not
 * issue, and check which screen it sends the user to and that it finishes.
 */
package com.soltanor.driver.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.TextView;

import com.soltanor.driver.R;
import com.soltanor.driver.Storage;
import com.soltanor.driver.activity.ActivityMain;
import com.soltanor.driver.activity.LoginActivity;
import com.soltanor.driver.activity.RegisterActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The launcher's routing and the main screen's start-up loads. */
public class MainStartTest extends MainScreen {

    @Test
    public void verifiedDriverGetsTheMapWithLoadsDone() {
        List<String> steps = new ArrayList<>();
        // The proxy answers every ActivityLifecycleCallbacks method by recording its name;
        // returning null fits because all of them are void.
        app.registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{Application.ActivityLifecycleCallbacks.class},
                (proxy, method, args) -> {
                    steps.add(method.getName());
                    return null;
                }));
        startMain();
        // Resumed once, after it has started.
        steps.removeIf(s -> !s.matches("onActivity(Created|Started|Resumed)"));
        // Exactly three entries after filtering means ActivityMain was resumed only once.
        assertEquals(Arrays.asList("onActivityCreated", "onActivityStarted", "onActivityResumed"), steps);
        // These lists arrive from the backend asynchronously, so they are polled for.
        waitFor("services and cancel reasons", () -> Storage.getServices().contains("CHILD_SEAT")
                && Storage.getCancelReasons().contains("Неверный адрес"));
        TextView name = activity.findViewById(R.id.driver_name);
        assertEquals("Петров Иван", name.getText().toString());
        assertEquals("Версия 1.0", ((TextView) activity.findViewById(R.id.build_version)).getText().toString());
        // A null latest dialog means no dialog of any kind, including an update prompt, was shown.
        assertNull("no update prompt", ShadowDialog.getLatestDialog());
        // The driver was offline on the backend: the start posts the stored status (free).
        assertEquals(1, driver().status);
        assertEquals("Свободен", statusButton().getText().toString());
    }

    @Test
    public void launcherRoutesByTokenAndVerification() {
        // Calling create alone is enough for the redirect: with no token, ActivityMain starts
        // LoginActivity and finishes.
        ActivityMain noToken = Robolectric.buildActivity(ActivityMain.class).create().get();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(noToken).getNextStartedActivity().getComponent().getClassName());
        assertTrue(noToken.isFinishing());

        // A token with no verification stored reads as not verified.
        Storage.setToken(backend.token(standin.backend.Backend.DRIVER_PHONE));
        // A token alone, without the verified flag, routes to registration.
        ActivityMain notVerified = Robolectric.buildActivity(ActivityMain.class).create().get();
        assertEquals(RegisterActivity.class.getName(),
                shadowOf(notVerified).getNextStartedActivity().getComponent().getClassName());
        assertTrue(notVerified.isFinishing());
    }

    @Test
    public void statusAnswered403LogsOut() {
        login();
        // The backend did not issue "stale", so the status request made with it is expected to end
        // the session.
        Storage.setToken("stale");
        activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // Logout happens once the answer arrives on another thread, so finishing is polled for.
        waitFor("logout", () -> activity.isFinishing());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Logging out also removes the stored token.
        assertTrue(!Storage.containsToken());
    }
}
