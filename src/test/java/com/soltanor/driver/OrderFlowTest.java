/*
 * Takes orders from the backend through the order panel of FragmentMapOrder in ActivityMain,
 * together with the ServiceTracker that the screen starts. startMain logs in a verified driver,
 * opens the screen and joins the tracker service; the backend then offers, assigns or cancels
 * orders, and taps on the panel move each order through offer, run (order_confirm), confirm
 * (arrived), start, drop_off and payment, each step waiting for the next button text. Positions
 * arrive as location fixes, each followed by 3 s of main-looper time. Assertions read the panel's
 * views, the service's fare fields, Storage, and what the backend recorded for the driver.
 */
package com.soltanor.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.soltanor.driver.activity.ActivityMain;
import com.soltanor.driver.fragment.FragmentMapOrder;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import standin.backend.Backend;

/** An order offered by the backend stand-in, taken through the main screen and the tracker service. */
public class OrderFlowTest extends AppTestBase {

    static final String PHONE = Backend.DRIVER_PHONE;
    Application app = RuntimeEnvironment.getApplication();
    ActivityController<ActivityMain> mainController;
    ActivityMain main;
    /**
     * Set only by startMain; tests that never start it leave it null, and stopService then skips
     * destroying it.
     */
    ServiceController<ServiceTracker> serviceController;
    ServiceTracker service;
    /**
     * Reassigned by each openMain, so tap, text and shown always act on the panel of the current
     * screen.
     */
    FragmentMapOrder order;

    @After
    public void stopService() {
        if (serviceController != null) serviceController.destroy();
    }

    @Test
    public void offerIsShownWithCountdownAndAccepted() {
        startMain();
        offer();
        // Five seconds pass inside the first offer's 15 s countdown before the second offer
        // arrives.
        idle(5000);
        // A second offer within the first one's countdown (15 s): that countdown's end does not hide it.
        int id = backend.offerOrder(PHONE);
        // A timer above 10 can only come from the second offer, because the first countdown has
        // fewer than 10 s left by this point.
        waitFor("second offer", () -> Integer.parseInt(text(R.id.request_timer)) > 10);
        assertEquals("ул. Тверская, 13", text(R.id.order_address));
        int left = Integer.parseInt(text(R.id.request_timer));
        idle(10000);
        // Ten more seconds take the timer down by exactly 10 (for example 14 to 4), so the first
        // offer's end neither hid nor reset it.
        assertEquals(left - 10, Integer.parseInt(text(R.id.request_timer)));
        assertEquals(main.getString(R.string.agree), text(R.id.text_act));
        tap(R.id.plashka_bottom_main);
        waitFor("order run", () -> main.getString(R.string.order_confirm).equals(text(R.id.text_act)));
        // The order the driver accepted is the second offer's ID, not the first one's.
        assertEquals(id, ((Number) driver().current.get("ID")).intValue());
    }

    @Test
    public void offerHidesWhenSwipedAwayOrWhenItsCountdownEnds() {
        startMain();
        offer();
        // The full 15 s countdown runs out without a tap: the panel hides and no order is
        // assigned.
        idle(15000);
        assertFalse(shown(R.id.plashka_order));
        assertEquals(null, driver().current);
        offer();
        tap(R.id.plashka_bottom_delete);
        idle(1000);
        assertFalse(shown(R.id.plashka_order));
        // The next offer, accepted: the swiped one's countdown (15 s) does not hide its run panel.
        offer();
        tap(R.id.plashka_bottom_main);
        waitFor("order run", () -> main.getString(R.string.order_confirm).equals(text(R.id.text_act)));
        // Fourteen seconds fall within the swiped offer's 15 s window; the run panel must stay
        // visible past that point.
        idle(14000);
        assertTrue(shown(R.id.plashka_order));
    }

    @Test
    public void assignedOrderShowsItsDataAndIsConfirmed() {
        run();
        Map<?, ?> client = (Map<?, ?>) driver().current.get("CLIENT");
        assertTrue(shown(R.id.plashka_order));
        assertEquals("ул. Тверская, 13", text(R.id.order_address));
        assertEquals("150", text(R.id.text_sum));
        assertEquals(client.get("NAME") + " ☆ " + client.get("RATING"), text(R.id.text_act_comment));
        confirm();
        // After confirm the order's status is 2; later steps take it to 3 (start) and 4
        // (drop_off).
        assertEquals(2, driver().current.get("STATUS_ID"));
        assertTrue(shown(R.id.order_properties));
        // Paused and resumed, the screen gets the assignment again: its expiry hides nothing.
        mainController.pause().resume();
        idle(30000);
        assertTrue(shown(R.id.plashka_bottom));
        assertEquals(main.getString(R.string.arrived), text(R.id.text_act));
    }

    @Test
    public void rideGoesThroughEveryStepAndIsPaidWithTheTaximetersFare() throws Exception {
        run();
        confirm();
        step(R.string.start);
        assertEquals(3, driver().current.get("STATUS_ID"));
        assertEquals("Ленинский пр-т, 30", text(R.id.order_address));
        step(R.string.drop_off);
        assertEquals(4, driver().current.get("STATUS_ID"));
        // Eight fixes 0.003° of latitude apart, about 333 m each, move the car about 2.7 km north,
        // so the taximeter's fare must exceed the order's 150.
        for (int i = 1; i <= 8; i++) drive(55.75 + i * 0.003, 37.62);
        float fare = service.orderFinalCost;
        assertTrue("fare " + fare, fare > 150);
        // The panel shows the fare rounded, for example 183.6 as "184".
        assertEquals(String.valueOf(Math.round(fare)), text(R.id.text_sum));
        tap(R.id.plashka_bottom_main);
        main.findViewById(R.id.confirm_button).performClick();
        TextView status = main.findViewById(R.id.button_status);
        waitFor("payment", () -> driver().current == null && main.getString(R.string.status_free).equals(status.getText().toString()));
        Map<?, ?> done = (Map<?, ?>) driver().history.get(0);
        // The backend stores the paid COST within 0.01 of the service's fare, along with a cost
        // breakdown whose "areas" object isn't empty.
        assertEquals(fare, ((Number) done.get("COST")).floatValue(), 0.01);
        assertTrue(new org.json.JSONObject((String) done.get("COST_DETAIL")).getJSONObject("areas").length() > 0);
        assertEquals(1, driver().status);
        assertEquals(main.getString(R.string.status_free), status.getText().toString());
    }

    @Test
    public void reopenedMainScreenResumesTheOrderAtItsStatusWithItsFare() {
        run();
        confirm();
        step(R.string.start);
        step(R.string.drop_off);
        for (int i = 1; i <= 8; i++) drive(55.75 + i * 0.003, 37.62);
        float fare = service.orderCost;
        // orderCost is read here so the reopened screen's sum can be compared with it and a later
        // fix can be shown to raise it.
        idle(30000); // past the assignment's expiry, which drops the stored order run
        mainController.pause().stop().destroy();
        // The ActivityManager shadow is told that ServiceTracker is running, so the reopened
        // screen finds the tracker service still alive.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, ServiceTracker.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        openMain();
        waitFor("order resumed", () -> main.getString(R.string.drop_off).equals(text(R.id.text_act)));
        assertEquals(String.valueOf(Math.round(fare)), text(R.id.text_sum));
        // The last fix above was at 55.774; this fix is 0.006° further north and must raise the
        // cost.
        drive(55.78, 37.62);
        assertTrue(service.orderCost > fare);
    }

    @Test
    public void driverRatesTheClientAfterTheRide() {
        run();
        confirm();
        step(R.string.start);
        step(R.string.drop_off);
        tap(R.id.plashka_bottom_main);
        main.findViewById(R.id.confirm_button).performClick();
        waitFor("rating", () -> main.findViewById(R.id.thanks_button).isShown());
        // After payment the rating panel asks about the client by name.
        assertTrue(((TextView) main.findViewById(R.id.please_set_mark)).getText().toString().contains("Анна"));
        ((RatingBar) main.findViewById(R.id.rating_bar)).setRating(4);
        main.findViewById(R.id.thanks_button).performClick();
        // The backend receives the rating as the string "4.0".
        waitFor("rate sent", () -> "4.0".equals(driver().lastRate));
        assertFalse(main.findViewById(R.id.thanks_button).isShown());
    }

    @Test
    public void driverCancelsWithAStoredReason() throws Exception {
        run();
        confirm();
        step(R.string.start);
        tap(R.id.order_cancel);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The third reason is checked, and the backend must receive the reason at index 2 of the
        // stored cancel-reasons JSON array.
        dialog.getListView().setItemChecked(2, true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("cancelled", () -> driver().current == null && !shown(R.id.plashka_bottom));
        idle(1000);
        assertEquals(new JSONArray(Storage.getCancelReasons()).getString(2), driver().lastCancelReason);
        assertFalse(shown(R.id.plashka_order));
        // After cancelling, the stored status is 1 (free) and no order run remains stored.
        assertEquals(1, Storage.getCurrentStatus());
        assertFalse(Storage.containsOrderRun());
    }

    @Test
    public void serverCancelHidesTheOrderAndFreesTheDriver() {
        int id = run();
        confirm();
        backend.cancelOrder(id);
        // A server cancel resets the service's orderId to 0 and hides the bottom panel.
        waitFor("cancel", () -> service.orderId == 0 && !shown(R.id.plashka_bottom));
        idle(1000);
        assertFalse(shown(R.id.plashka_order));
        assertFalse(shown(R.id.plashka_bottom));
        assertEquals(main.getString(R.string.status_free), ((TextView) main.findViewById(R.id.button_status)).getText().toString());
        assertFalse(Storage.containsOrderRun());
    }

    @Test
    public void navigatorRoutesToThePickupOrDestinationOrOpensItsStorePage() {
        run();
        confirm();
        // With no app able to handle the route intent, the tap opens the navigator's store page
        // instead.
        tap(R.id.navi_link);
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=ru.yandex.yandexnavi", store.getDataString());
        Intent route = new Intent("ru.yandex.yandexnavi.action.BUILD_ROUTE_ON_MAP").setPackage("ru.yandex.yandexnavi");
        ResolveInfo navigator = new ResolveInfo();
        navigator.activityInfo = new android.content.pm.ActivityInfo();
        navigator.activityInfo.packageName = "ru.yandex.yandexnavi";
        navigator.activityInfo.name = "Navigator";
        // Once the route intent resolves, the next tap builds a route to the pickup point, passed
        // as lat_to and lon_to double extras.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(route, navigator);
        tap(R.id.navi_link);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(route.getAction(), started.getAction());
        assertEquals(55.761, started.getDoubleExtra("lat_to", 0), 1e-9);
        assertEquals(37.6095, started.getDoubleExtra("lon_to", 0), 1e-9);
        step(R.string.start);
        step(R.string.drop_off);
        tap(R.id.navi_link);
        // After drop_off the route goes to the destination; this time its latitude is read as a
        // float extra.
        assertEquals(55.7066f, shadowOf(main).getNextStartedActivity().getFloatExtra("lat_to", 0), 1e-6);
    }

    @Test
    public void clientInfoDialogCallsTheClientOnceCallingIsAllowed() {
        run();
        confirm();
        tap(R.id.order_properties);
        // Zero-length idling runs the tasks already queued, so the dialog fragment gets attached
        // and has its view.
        idle(0);
        DialogFragment info = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("ClientInfoDialog");
        assertEquals("Анна", ((TextView) info.getView().findViewById(R.id.properties_client_name)).getText().toString());
        assertEquals("Ленинский пр-т, 30", ((TextView) info.getView().findViewById(R.id.to_address)).getText().toString());
        info.getView().findViewById(R.id.next).performClick();
        // Calling first asks for CALL_PHONE; the test grants it and delivers the permission result
        // to the screen by hand, after which the call intent is started.
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        main.onRequestPermissionsResult(ActivityMain.REQUEST_CALL, new String[]{Manifest.permission.CALL_PHONE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+79007654321", call.getDataString());
    }

    // The main screen of a verified, free driver, the tracker service joined as the app starts it, a first position sent.
    private void startMain() {
        // Location permissions are granted before the screen opens, so it can start the tracker
        // service, whose intent is read back just below.
        loginVerifiedDriver();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        openMain();
        // The service is built from the intent that the screen started and receives one start
        // command.
        serviceController = Robolectric.buildService(ServiceTracker.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        service = serviceController.get();
        waitFor("socket", () -> service.socket != null && service.socket.connected());
        // Waits until the cancel reasons are in Storage; driverCancelsWithAStoredReason picks from
        // that list.
        waitFor("cancel reasons", () -> !Storage.getCancelReasons().isEmpty());
        drive(55.75, 37.62);
    }

    private void openMain() {
        mainController = Robolectric.buildActivity(ActivityMain.class).setup();
        main = mainController.get();
        order = main.getFragmentMap().getFragmentOrder();
    }

    private int offer() {
        int id = backend.offerOrder(PHONE);
        waitFor("offer", () -> shown(R.id.plashka_order));
        idle(700);
        return id;
    }

    /** Offered, accepted and assigned (order run). */
    private int run() {
        // Ends with the order accepted and assigned, at the order_confirm step.
        startMain();
        int id = offer();
        tap(R.id.plashka_bottom_main);
        waitFor("order run", () -> main.getString(R.string.order_confirm).equals(text(R.id.text_act)));
        idle(700);
        return id;
    }

    private void confirm() {
        tap(R.id.plashka_bottom_main);
        waitFor("arrived step", () -> main.getString(R.string.arrived).equals(text(R.id.text_act)));
    }

    /** Taps the bottom button, confirms, and waits for the next step's button text. */
    private void step(int next) {
        tap(R.id.plashka_bottom_main);
        main.findViewById(R.id.confirm_button).performClick();
        waitFor("step", () -> main.getString(next).equals(text(R.id.text_act)));
    }

    private void drive(double lat, double lon) {
        feedFix(lat, lon, 10, 0);
        // Each fix is followed by 3 s of looper time, so eight fixes span 24 s.
        idle(3000);
    }

    private Backend.Driver driver() {
        return backend.driver(PHONE);
    }

    private void tap(int id) {
        // Looks ids up in the order fragment's view only, so only views inside the panel can be
        // tapped.
        order.getView().findViewById(id).performClick();
    }

    private String text(int id) {
        return ((TextView) order.getView().findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return order.getView().findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void idle(long millis) {
        // Advances the main looper's clock by the given time and runs every task that falls due,
        // including countdown ticks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
