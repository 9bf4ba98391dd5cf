/*
 * Exercises the profile photo's branches and the car services screen against the backend. The
 * photo test first answers the permission request with one denial, then grants both so a second
 * tap goes straight to the source picker. It takes the camera branch and recreates the activity
 * before the result arrives. The services test taps a whole row, then picks a list item, and
 * checks what the backend holds after each.
 */
package com.soltanor.driver.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.soltanor.driver.R;
import com.soltanor.driver.Storage;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.Map;

/** The photo's permission and camera branches, and the car services' row tap and list choice. */
public class ProfileRulesTest extends MainScreenBase {

    @Test
    public void photoNeedsBothPermissionsThenCameraShotIsUploaded() throws Exception {
        startMain();
        openProfile();
        click(main.findViewById(R.id.profile_image));
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        // With CAMERA denied, no source picker may appear, even though the storage permission was
        // granted.
        main.onRequestPermissionsResult(3, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        click(main.findViewById(R.id.profile_image));
        AlertDialog sources = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(sources).clickOnItem(0);
        idle();
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera is not run, so a real JPEG is written where the intent asked for the shot.
        image(new File(output.getPath()));
        main = controller.recreate().get(); // turned while the camera was open
        // The result carries no data, so the recreated activity must find the shot from the output
        // path it asked for.
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);

        waitFor("camera shot uploaded", () -> backend.driver(PHONE).profile.get("PHOTO") != null);
        waitFor("stored", () -> backend.driver(PHONE).profile.get("PHOTO").equals(Storage.getProfile().getPhoto()));
    }

    @SuppressWarnings("unchecked")
    private void setService(String key, Object value) {
        for (Object o : backend.driver(PHONE).services) {
            ((Map<String, Object>) o).replace(key, value);
        }
    }

    @Test
    public void rowTapAndListChoiceSendNewValues() {
        startMain();
        waitFor("services loaded", () -> !Storage.getServices().equals("[]"));
        openProfile();
        LinearLayout rows = openCarServices();
        // Child 4 is a row group whose second child is its check box; clicking the group, not the
        // box, must toggle it.
        ViewGroup conditioner = (ViewGroup) rows.getChildAt(4);
        click(conditioner);
        assertFalse(((CheckBox) conditioner.getChildAt(1)).isChecked());
        waitFor("AIR_CONDITIONER off", () -> service("AIR_CONDITIONER").equals(false));

        setService("AIR_CONDITIONER", true); // changed elsewhere: each change sends every row's value
        ((Spinner) rows.getChildAt(1)).setSelection(2);
        waitFor("CHILD_SEAT 2", () -> service("CHILD_SEAT").equals(2));
        assertEquals(false, service("AIR_CONDITIONER"));
    }
}
