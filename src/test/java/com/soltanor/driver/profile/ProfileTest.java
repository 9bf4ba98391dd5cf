/*
 * Walks from the main screen into the profile and checks how the backend's seeded driver appears
 * there. It also covers the gallery photo upload end to end, the logout that ends the session, and
 * a check box change on the car services rows. Each test starts the main screen with a logged-in
 * driver, waits for the backend's answers to show, and acts on views. It then checks both the
 * backend's driver and what the app stored.
 */
package com.soltanor.driver.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.soltanor.driver.R;
import com.soltanor.driver.ServiceTracker;
import com.soltanor.driver.Storage;
import com.soltanor.driver.activity.LoginActivity;
import com.soltanor.driver.fragment.FragmentProfileCar;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** From the main screen: profile, photo change, logout, car services. */
public class ProfileTest extends MainScreenBase {

    @Test
    public void profileShowsDriverAndPointsAndCarOpensServices() {
        startMain();
        openProfile();
        assertEquals("Петров Иван Сергеевич", text(R.id.user_name).toString());
        assertEquals("ivan.petrov@mail.example", text(R.id.email).toString());
        assertEquals("+79001234567", text(R.id.phone).toString());
        assertEquals("Lada Vesta [A123BC77]", text(R.id.car).toString());
        assertEquals("4.8", text(R.id.rating).toString());
        assertEquals("4", text(R.id.orders).toString());
        assertEquals("12", text(R.id.preorder_points).toString());

        // The car line opens the services fragment in the main screen's body container.
        click(main.findViewById(R.id.car));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container_body) instanceof FragmentProfileCar);
    }

    @Test
    public void newPhotoFromGalleryIsUploadedAndShown() throws Exception {
        startMain();
        openProfile();
        // Two views share this id, one in the body and one in the drawer, so each is found inside
        // its own container; both must show the new photo.
        ImageView onProfile = main.findViewById(R.id.container_body).findViewById(R.id.profile_image);
        ImageView inDrawer = main.findViewById(R.id.fragment_navigation_drawer).findViewById(R.id.profile_image);
        assertFalse(isPhoto(onProfile)); // no photo yet: the placeholder
        click(onProfile);
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        // Storage permission is asked before camera, and the same order is handed back to
        // onRequestPermissionsResult.
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA), Arrays.asList(asked));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        main.onRequestPermissionsResult(3, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        idle();

        AlertDialog sources = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("[Камера, Галерея]", Arrays.toString(shadowOf(sources).getItems()));
        // Item 1 is the gallery, which must start an ACTION_PICK whose result points at a real
        // JPEG in the cache.
        shadowOf(sources).clickOnItem(1);
        idle();
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image(cacheFile("me.jpg")))));

        // This is the dialog shown while the picked file uploads; its dismissal marks the end of
        // the upload.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        waitFor("upload", () -> !progress.isShowing());
        String photo = (String) backend.driver(PHONE).profile.get("PHOTO");
        assertNotNull(photo);
        assertEquals(photo, Storage.getProfile().getPhoto());
        // Moves the main looper's clock one second so delayed work runs before the images are
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        waitFor("new photo shown", () -> isPhoto(onProfile) && isPhoto(inDrawer));
    }

    /** A loaded bitmap, not the no_avatar placeholder (itself a bitmap). */
    private static boolean isPhoto(ImageView view) {
        return view.getDrawable() instanceof BitmapDrawable
                && shadowOf(view.getDrawable()).getCreatedFromResId() != R.drawable.no_avatar;
    }

    @Test
    public void logoutFromProfileEndsSession() {
        startMain();
        ServiceTracker tracker = startTracker();
        openProfile();
        click(main.findViewById(R.id.logout));
        // This confirm dialog is the support library's AlertDialog, so it is cast to that class,
        // not to the framework one used for the source picker.
        click(((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        waitFor("logout", () -> main.isFinishing());

        // The backend clears its own hash for the driver as well as the app's stored one.
        assertNull(backend.token(PHONE));
        assertFalse(Storage.containsToken());
        assertTrue(shadowOf(tracker).isStoppedBySelf());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void carServicesShowStoredRowsAndSendChanges() {
        startMain();
        waitFor("services loaded", () -> !Storage.getServices().equals("[]"));
        openProfile();
        LinearLayout rows = openCarServices();
        // Child 0 is the first service's title, and child 3 is a list spinner showing the stored
        // index 1; child 6 is a row group holding a label and its check box.
        assertEquals("Детское кресло", ((TextView) rows.getChildAt(0)).getText().toString());
        assertEquals(1, ((Spinner) rows.getChildAt(3)).getSelectedItemPosition());
        ViewGroup animals = (ViewGroup) rows.getChildAt(6);
        assertEquals("Перевозка животных", ((TextView) animals.getChildAt(0)).getText().toString());
        CheckBox box = (CheckBox) animals.getChildAt(1);
        assertFalse(box.isChecked());

        click(box);
        waitFor("ANIMALS sent", () -> service("ANIMALS").equals(true));
        // NON_SMOKING stays true because each change sends every row's value, not just the tapped
        // one.
        assertEquals(true, service("NON_SMOKING"));
    }
}
