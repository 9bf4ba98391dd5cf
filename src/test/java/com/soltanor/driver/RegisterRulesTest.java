/*
 * Checks the rules under the registration flow with the same RegisterTestBase helpers: a refused
 * step reopening filled forms with the stored region, incomplete forms kept on the device, the
 * documents list built from the country's document types and the uploads, a poll replacing an open
 * form, forms left while sending, and a rejected token ending the session. Backend fields such as
 * step and documents are set before start so the first poll already sees them. assertSessionEnded
 * holds the checks the two session tests share.
 */
package com.soltanor.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.soltanor.driver.activity.LoginActivity;
import com.soltanor.driver.adapters.DocumentAdapter;
import com.soltanor.driver.model.Country;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.LinkedHashMap;
import java.util.Map;

import okio.Okio;

/** The rules the registration jobs rest on. */
public class RegisterRulesTest extends RegisterTestBase {

    @Test
    public void countriesWithRegionsAreCachedAndTheStoredRegionIsFoundThere() throws Exception {
        newDriver(2); // region 2, Санкт-Петербург
        // With step 5 set before start, the first poll reports the refused documents, and the step
        // screen offers change_info instead of the first-time label.
        backend.driver(PHONE).step = 5; // the documents were refused
        start();
        assertEquals(activity.getString(R.string.change_info), text(R.id.next));
        click(R.id.next);
        waitFor("regions", () -> activity.findViewById(R.id.location).isEnabled());
        // The form is filled from the stored profile; the location shows the region's name, found
        // from its stored id 2 in the cached countries.
        assertEquals("Иван Санкт-Петербург", text(R.id.first_name) + " " + text(R.id.location));
        click(R.id.location);
        ListAdapter countries = dialog().getListView().getAdapter();
        assertEquals("[Казахстан, Россия]", "[" + countries.getItem(0) + ", " + countries.getItem(1) + "]");
        // Three countries may exist on the backend, but only the two with regions are stored
        // locally, so the count is 2.
        assertEquals(2, Country.count(Country.class)); // Беларусь has no regions
        dialog().dismiss();

        type(R.id.first_name, "Пётр");
        click(R.id.next);
        waitFor("the car form", () -> activity.findViewById(R.id.number) != null);
        // The changed first name is sent together with the untouched region id, so prefilled
        // fields are resent as they were.
        assertEquals("Пётр 2", backend.driver(PHONE).profile.get("FIRST_NAME") + " " + backend.driver(PHONE).profile.get("REGION_ID"));
    }

    @Test
    public void incompleteFormsAreNotSent() throws Exception {
        newDriver(1);
        start();
        click(R.id.next);
        waitFor("regions", () -> activity.findViewById(R.id.location).isEnabled());
        type(R.id.first_name, "Иван");
        type(R.id.last_name, "Петров");
        click(R.id.location);
        // Two picks at 0 choose the first country and its first region, so the email is the only
        // empty field.
        pick(0);
        pick(0);
        click(R.id.next);
        assertEquals(activity.getString(R.string.fill_all_fields), ShadowToast.getTextOfLatestToast());
        // The toast alone is not enough: no FIRST_NAME on the backend shows the form was not sent.
        assertNull(backend.driver(PHONE).profile.get("FIRST_NAME"));

        type(R.id.email, "ivan@example.com");
        click(R.id.next);
        waitFor("the car form", () -> activity.findViewById(R.id.number) != null);
        waitFor("brands and colours", () -> activity.findViewById(R.id.model).isEnabled());
        // Two spaces count as no number, and with no brand or colour picked all three fields get
        // their own error.
        type(R.id.number, "  ");
        click(R.id.next);
        assertEquals(activity.getString(R.string.enter_valid_car_number), error(R.id.number));
        assertEquals(activity.getString(R.string.select_car_brand), error(R.id.model));
        assertEquals(activity.getString(R.string.select_car_color), error(R.id.color));
        // The idle runs anything posted by the click, so a send that slipped through would have
        // stored CAR before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(backend.driver(PHONE).profile.get("CAR"));
    }

    @Test
    public void documentsJoinTheCountryListWithTheUploads() throws Exception {
        newDriver(3);
        Map<String, Object> passport = new LinkedHashMap<>();
        // The picture is saved on the backend and its returned value becomes the upload's url.
        passport.put("url", backend.saveFile("doc", Okio.buffer(Okio.source(getClass().getResourceAsStream("/register/document.png"))).readByteArray()));
        passport.put("documentType", "Паспорт");
        passport.put("verified", true);
        backend.driver(PHONE).documents.add(passport);
        // The copy keeps url and verified true, so both uploads share one picture and both are
        // verified.
        Map<String, Object> registration = new LinkedHashMap<>(passport); // the same picture
        registration.put("documentType", "Свидетельство о регистрации ТС");
        backend.driver(PHONE).documents.add(registration);
        start();
        click(R.id.next);
        RecyclerView list = activity.findViewById(R.id.recycler);
        waitFor("the documents", () -> list.getChildCount() > 0);
        assertEquals(4, list.getChildCount()); // the hidden fifth is left out
        // Row 3 is where the adapter puts the passport; its verified mark is visible, while row 0,
        // with no upload, has it gone.
        View row = list.getChildAt(3);
        assertEquals("Паспорт", ((TextView) row.findViewById(R.id.textView)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.verified).getVisibility());
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.verified).getVisibility());
        // the passport's row reused for a document without an upload while its picture loads
        ((DocumentAdapter) list.getAdapter()).onBindViewHolder((DocumentAdapter.ViewHolder) list.getChildViewHolder(row), 0);
        waitFor("the picture", () -> ((ImageView) list.getChildAt(2).findViewById(R.id.imageView)).getDrawable() != null);
        assertNull(((ImageView) row.findViewById(R.id.imageView)).getDrawable());

        // With no permission requested, the tap on an uploaded document opened a preview whose
        // positive button is change_info's counterpart, R.string.change.
        tap(list, 3); // an uploaded document is previewed first
        assertEquals(activity.getString(R.string.change), dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void serverStepFiveReplacesTheOpenForm() throws Exception {
        newDriver(3);
        start();
        click(R.id.next);
        // A pause and resume makes the activity poll again, and the hidden progress marks that
        // poll's end.
        controller.pause().resume();
        waitFor("the poll", () -> activity.getProgress().getVisibility() == View.GONE);
        // The step is unchanged, so the open documents form must survive the poll.
        assertTrue(activity.findViewById(R.id.recycler) != null);

        // With step 5 on the backend the next poll drops the documents form and shows the refused
        // step's text.
        backend.driver(PHONE).step = 5;
        controller.pause().resume();
        waitFor("the refused step", () -> activity.findViewById(R.id.recycler) == null);
        assertEquals(activity.getString(R.string.documents_error), text(R.id.textView));
    }

    @Test
    public void formsLeftWhileSendingDoNothingLater() throws Exception {
        // Both forms are already on the backend and step 5 makes the step screen reopen them, so
        // each next button sends a form again.
        newDriver(3); // both forms filled
        backend.driver(PHONE).step = 5;
        start();
        click(R.id.next);
        waitFor("regions", () -> activity.findViewById(R.id.location).isEnabled());
        // The form is sent and left before the backend answers; the last assertion shows no late
        // answer raised a toast once the form was gone.
        whileBackendWaits(() -> { click(R.id.next); activity.onBackPressed(); });
        click(R.id.next);
        waitFor("regions", () -> activity.findViewById(R.id.location).isEnabled());
        click(R.id.next);
        waitFor("the car form", () -> activity.findViewById(R.id.number) != null);
        whileBackendWaits(() -> { click(R.id.next); activity.onBackPressed(); });
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rejectedHashOnThePollEndsTheSession() throws Exception {
        newDriver(1);
        // The stored token is swapped for one the backend never issued, so the first poll is
        // rejected.
        Storage.setToken("0000");
        start();
        assertSessionEnded();
    }

    @Test
    public void rejectedHashOnAFormEndsTheSession() throws Exception {
        newDriver(1);
        start();
        click(R.id.next);
        waitFor("regions", () -> activity.findViewById(R.id.location).isEnabled());
        type(R.id.first_name, "Иван");
        type(R.id.last_name, "Петров");
        type(R.id.email, "ivan@example.com");
        click(R.id.location);
        pick(0);
        pick(0);
        // The token is swapped only after the form is filled, so it is the form's send that gets
        // rejected, not the poll.
        Storage.setToken("0000");
        click(R.id.next);
        waitFor("the login screen", activity::isFinishing);
        assertSessionEnded();
    }

    /**
     * A session is ended when the activity finishes toward LoginActivity, the token is gone and a
     * STOP_SERVICE broadcast was sent.
     */
    private void assertSessionEnded() {
        assertTrue(activity.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(!Storage.containsToken());
        boolean stopped = false;
        // Every broadcast sent so far is checked and any one with the action is enough, since
        // other broadcasts may come before or after it.
        for (Intent sent : shadowOf(activity.getApplication()).getBroadcastIntents()) {
            stopped |= "com.soltanor.driver.STOP_SERVICE".equals(sent.getAction());
        }
        assertTrue(stopped);
    }

    /**
     * With no error set, getError returns null and String.valueOf gives the text "null", which the
     * assertions compare against.
     */
    private String error(int id) {
        return String.valueOf(((TextView) activity.findViewById(id)).getError());
    }
}
