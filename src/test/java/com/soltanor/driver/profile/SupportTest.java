package com.soltanor.driver.profile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.helpshift.support.activities.ParentActivity;
import com.helpshift.support.util.Meta;
import com.soltanor.driver.R;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The support tab hands FAQ and conversation to Helpshift with the driver's phone and build
 * version as its custom metadata.
 * Helpshift's own screens are not started here: the started activity's intent is checked.
 */
public class SupportTest extends MainScreenBase {

    /** Helpshift starts its screen from its own executor, on the main thread. */
    private static Intent started(Activity activity) {
        waitFor("Helpshift screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ParentActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void faqAndConversationCarryPhoneAndVersion() throws Exception {
        startMain();
        click(main.findViewById(R.id.ic_smooch));
        shadowOf(main).clearNextStartedActivities();

        click(main.findViewById(R.id.faq));
        assertEquals(0, started(main).getIntExtra("support_mode", 0));
        JSONObject meta = Meta.getCustomMeta();
        assertEquals(PHONE, meta.getString("Phone"));
        assertEquals(main.getPackageManager().getPackageInfo(main.getPackageName(), 0).versionName,
                meta.getString("BuildVersion"));

        click(main.findViewById(R.id.conversation));
        assertEquals(1, started(main).getIntExtra("support_mode", 0));
    }
}
