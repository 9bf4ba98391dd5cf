package com.soltanor.driver.profile;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.soltanor.driver.AppTestBase;
import com.soltanor.driver.R;
import com.soltanor.driver.ServiceTracker;
import com.soltanor.driver.activity.ActivityMain;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;

import javax.imageio.ImageIO;

import standin.backend.Backend;

/** The main screen as the app opens it after a login, and the screens reached from it. */
abstract class MainScreenBase extends AppTestBase {

    static final String PHONE = Backend.DRIVER_PHONE;

    ActivityMain main;
    ActivityController<ActivityMain> controller;

    /** What a login stores (hash, phone, profile), then the launcher's main screen. */
    ActivityMain startMain() {
        loginVerifiedDriver();
        main = (controller = Robolectric.buildActivity(ActivityMain.class)).setup().get();
        return main;
    }

    /** Drawer → Profile, until the profile and the balance are shown. */
    void openProfile() {
        main.findViewById(R.id.drawer_profile).performClick();
        waitFor("profile shown", () -> text(R.id.user_name).length() > 0 && text(R.id.preorder_points).length() > 0);
    }

    /**
     * Profile → car, until the screen's own first syncs are answered: each spinner reports its
     * first selection once laid out and posts the services; a quick tap could race them.
     */
    LinearLayout openCarServices() {
        click(main.findViewById(R.id.car));
        LinearLayout rows = main.findViewById(R.id.list_dop);
        int spinners = 0;
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (rows.getChildAt(i) instanceof Spinner) spinners++;
        }
        int first = spinners;
        waitFor("first syncs", () -> ShadowLog.getLogsForTag("syncServices").size() >= first);
        return rows;
    }

    /** The tracker service as it runs beside the main screen (created; its socket is not needed here). */
    ServiceTracker startTracker() {
        return Robolectric.buildService(ServiceTracker.class).create().get();
    }

    CharSequence text(int id) {
        return ((TextView) main.findViewById(id)).getText();
    }

    static void click(View view) {
        view.performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A service's value at the backend: the index of a list service, or a flag. */
    @SuppressWarnings("unchecked")
    Object service(String key) {
        for (Object o : backend.driver(PHONE).services) {
            Map<String, Object> m = (Map<String, Object>) o;
            if (m.containsKey(key)) {
                return m.get(key) instanceof Map ? ((Map<String, Object>) m.get(key)).get("value") : m.get(key);
            }
        }
        return null;
    }

    /** A small real JPEG file. */
    static File image(File file) throws Exception {
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    static File cacheFile(String name) {
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
    }
}
