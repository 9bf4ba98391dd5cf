/*
 * Drives RegisterActivity through each registration step as a new driver would, with the
 * RegisterTestBase helpers. newDriver posts the earlier steps to the backend, start follows
 * ActivityMain into RegisterActivity, and click, pick and tap act on views and then idle the main
 * looper. Each test then reads the backend's stored profile, car or documents to check what the
 * forms sent. Work that finishes off the main thread is awaited with waitFor rather than assumed
 * done after an idle.
 */
package com.soltanor.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.ImageView;

import com.soltanor.driver.activity.ActivityMain;
import com.soltanor.driver.activity.LoginActivity;
import com.soltanor.driver.adapters.DocumentAdapter;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.FilterInputStream;
import java.util.Map;

/** A new driver goes through the registration steps. */
public class RegisterJobsTest extends RegisterTestBase {

    @Test
    public void stepScreenOpensTheFormSupportAndLogout() throws Exception {
        // Step 1 posts only the two login calls and no profile or car, so the app opens on the
        // first step screen.
        newDriver(1);
        start();
        assertEquals(R.drawable.id_card, shadowOf(((ImageView) activity.findViewById(R.id.imageView)).getDrawable()).getCreatedFromResId());
        assertEquals(activity.getString(R.string.documents_disclamer), text(R.id.textView));
        assertEquals(activity.getString(R.string.become_driver), text(R.id.next));

        // With this on, starting an activity that no manifest entry resolves throws instead of
        // being recorded, so the support intent below must resolve.
        shadowOf(activity.getApplication()).checkActivities(true);
        click(R.id.support); // Helpshift starts its screen from its own thread
        // peek leaves the intent queued, so getNextStartedActivity on the next line still returns
        // and consumes it.
        waitFor("support", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent support = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.helpshift.support.activities.ParentActivity", support.getComponent().getClassName());
        assertEquals(1, support.getIntExtra("support_mode", 0)); // the conversation

        click(R.id.next);
        // The toolbar title is the only sign checked that the personal data form replaced the step
        // screen.
        assertEquals(activity.getString(R.string.user_info_title), String.valueOf(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle()));
        // Back returns to the step screen, and the idle lets that change settle so R.id.logout can
        // be found and clicked.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        click(R.id.logout);
        // The positive button confirms the logout dialog, and the idle runs the work it posts
        // before the LoginActivity intent is read.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(!Storage.containsToken() && activity.isFinishing());
    }

    @Test
    public void personalDataWithRegion() throws Exception {
        newDriver(1);
        start();
        click(R.id.next);
        // The location view becoming enabled is the sign used here that the region list is ready,
        // so picks made earlier would find no list.
        waitFor("regions", () -> activity.findViewById(R.id.location).isEnabled());
        type(R.id.first_name, "Иван");
        type(R.id.last_name, "Петров");
        type(R.id.email, "ivan@example.com");
        click(R.id.location);
        // The location field opens two dialogs in turn, a country list and then a region list, so
        // two picks are needed.
        pick(1); // Россия, after Казахстан
        pick(2); // Санкт-Петербург, after Казань and Москва
        assertEquals("Санкт-Петербург", text(R.id.location));
        click(R.id.next);

        waitFor("the car form", () -> activity.findViewById(R.id.number) != null);
        Map<String, Object> profile = backend.driver(PHONE).profile;
        // All four fields are joined into one string so one assertion shows which of them reached
        // the backend; REGION_ID must be the id of the region picked, not its position.
        assertEquals("Иван Петров ivan@example.com 2", profile.get("FIRST_NAME") + " " + profile.get("LAST_NAME")
                + " " + profile.get("EMAIL") + " " + profile.get("REGION_ID"));
    }

    @Test
    public void carData() throws Exception {
        // Step 2 also posts the personal data, so the next button leads straight to the car form.
        newDriver(2);
        start();
        click(R.id.next);
        waitFor("brands and colours", () -> activity.findViewById(R.id.model).isEnabled());
        type(R.id.number, "А123ВС77");
        click(R.id.model);
        // The brand dialog is kept so the wait below can tell when a different dialog, the model
        // list opened by the brand pick, has become the latest.
        Object brands = dialog();
        pick(1); // Kia
        waitFor("the models", () -> dialog() != brands);
        pick(0); // Rio
        click(R.id.model);
        Object again = dialog();
        // Picking another brand opens its model list, which is then dismissed unanswered; the text
        // and ids checked afterwards must still be those of the earlier brand and model.
        pick(0); // Lada, but no model: Kia Rio stays
        waitFor("the models", () -> dialog() != again);
        dialog().dismiss();
        click(R.id.color);
        pick(2); // Серебристый
        assertEquals("Rio Серебристый", text(R.id.model) + " " + text(R.id.color));
        click(R.id.next);

        waitFor("the documents", () -> activity.findViewById(R.id.recycler) != null);
        @SuppressWarnings("unchecked")
        Map<String, Object> car = (Map<String, Object>) backend.driver(PHONE).profile.get("CAR");
        // The ids sent must match the Kia and Rio choice and the third colour, not the dismissed
        // brand.
        assertEquals("А123ВС77 2 21 3", car.get("NUMBER") + " " + car.get("BRAND_ID") + " " + car.get("MODEL_ID") + " " + car.get("CAR_COLOR_ID"));
    }

    @Test
    public void documentUpload() throws Exception {
        // Step 3 posts both forms, so the next button opens the documents list.
        newDriver(3);
        start();
        click(R.id.next);
        RecyclerView list = activity.findViewById(R.id.recycler);
        DocumentAdapter adapter = (DocumentAdapter) list.getAdapter();
        waitFor("the documents", () -> list.getChildCount() == 4);

        // Tapping a row with no upload yet asks for a permission first; the test grants it and
        // answers with a zero-filled array, each zero being PackageManager.PERMISSION_GRANTED,
        // after which the activity opens a chooser for a result.
        tap(list, 0);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());

        Uri image = Uri.parse("content://media/external/images/media/7");
        shadowOf(App.getInstance().getContentResolver()).registerInputStreamSupplier(image,
                () -> new FilterInputStream(getClass().getResourceAsStream("/register/document.png")) {
                    @Override public int available() { return 0; } // as a provider's pipe: nothing buffered yet
                });
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        String documents = activity.getString(R.string.documents);
        // The answer waits until the progress is shown (Robolectric's looper may run the progress after the answer).
        synchronized (backend) {
            // The result is delivered between pause and resume, as Android delivers
            // onActivityResult before onResume.
            controller.pause();
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(image));
            controller.resume();
            // The expected title is the progress string formatted with 0 followed by " %)", the
            // first value shown before any bytes are counted.
            waitFor("the progress", () -> toolbar.getTitle().toString().equals(activity.getString(R.string.progress, 0) + " %)"));
        }
        // The upload is done only when the row's item holds a document and the toolbar title has
        // gone back to the plain documents title.
        waitFor("the upload", () -> adapter.getItemAt(0).getDocument() != null && documents.equals(toolbar.getTitle().toString()));
        @SuppressWarnings("unchecked")
        Map<String, Object> uploaded = (Map<String, Object>) backend.driver(PHONE).documents.get(0);
        // The backend stores the document's type under documentType, and it must equal the name
        // the row shows.
        assertEquals(adapter.getItemAt(0).getName(), uploaded.get("documentType"));
        ImageView shown = list.getChildAt(0).findViewById(R.id.imageView);
        // The row's picture is loaded after the upload finishes, so it is awaited instead of
        // checked at once.
        waitFor("the uploaded image in the list", () -> shown.getDrawable() != null);

        click(R.id.next);
        // With a document uploaded, the next button leads to the screen saying the documents are
        // ready.
        assertEquals(activity.getString(R.string.documents_ready), text(R.id.textView));
    }

    @Test
    public void verifiedDriverIsLetIn() throws Exception {
        newDriver(1);
        start();
        // Verification is set on the backend after start, so the app only learns of it from a
        // later poll.
        backend.verify(PHONE);
        whileBackendWaits(() -> controller.pause().resume().pause().stop()); // the driver leaves with the poll on its way
        // The poll answered while the activity was stopped must not have opened the main screen.
        assertTrue(!activity.isFinishing());
        // Starting again makes a new poll, which sees the driver verified and finishes the
        // activity toward ActivityMain.
        controller.start().resume();
        waitFor("the main screen", activity::isFinishing);
        assertEquals(ActivityMain.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // newDriver stored the driver as unverified, so this shows the poll saved the new state.
        assertTrue(Storage.isVerified());
    }
}
