/*
 * Exercises ServiceTracker's fare calculation for an order already under way. start logs in a
 * verified driver, grants location, starts the service and feeds a first fix; execute builds
 * tariff JSON from the period, price and area strings and passes it to executeOrder; each drive
 * feeds a fix and advances the main looper 3 s so one tick prices the move. Assertions read the
 * service's order fields and detalization. today and away choose weekday bits and minutes so a
 * period matches or misses the current moment, and kmPrice turns the cost above the base of 100
 * back into a per-km rate.
 */
package com.soltanor.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import io.socket.client.Socket;
import standin.backend.Backend;

/** The tariff rules of ServiceTracker.executeOrder and its 3 s tick, for an order with the client on board. */
public class TaximeterTest extends AppTestBase {

    /**
     * Seven bits set, 1 + 2 + 4 + 8 + 16 + 32 + 64 = 127, so a period with this weekday matches
     * every day.
     */
    static final int ALL = 127;
    /**
     * Corners as latitude, longitude pairs spanning 50.01 to 50.09 and 30.01 to 30.09; the usual
     * start at 50.05, 30.05 lies inside.
     */
    static final String SQUARE = "[[50.01,30.01],[50.09,30.01],[50.09,30.09],[50.01,30.09]]";
    Application app = RuntimeEnvironment.getApplication();
    ServiceController<ServiceTracker> controller;
    ServiceTracker service;
    /**
     * Incremented by each execute, so each tariff is applied as a new order.
     */
    int orderId = 100;
    /**
     * The last latitude driven to, which kmPrice moves north from.
     */
    double lat;

    @After
    public void stopService() {
        if (controller != null) controller.destroy();
    }

    @Test
    public void orderMinimumsComeFromThePeriodOfTodayAndThisTime() throws Exception {
        start(50.05);
        // Three periods: every day but today; today but starting ten hours from now for 30
        // minutes; today all day. Only the third matches, giving minimum cost 300, distance 1500
        // and time 2, which reads back as 120 seconds.
        execute("S", "[" + period(ALL & ~today(), 0, 1439, 100, 0, 0, "") + "," + period(today(), away(), away() + 30, 200, 0, 0, "")
                + "," + period(today(), 0, 1439, 300, 1500, 2, "") + "]", "{}", "{}");
        assertEquals(300, service.orderMinimalka);
        assertEquals(300f, service.orderCost, 0);
        assertEquals(1500f, service.orderMinDistance, 0);
        assertEquals(120f, service.orderMinTime, 0);
    }

    @Test
    public void tickPricesByTheAreaPeriodOfTodayElseByTheDefault() throws Exception {
        start(50.05);
        // Area A's period for other days charges 1000 a km and its period for today 10, so a cost
        // at 10 a km shows the today period was chosen.
        String areaPeriods = "[" + period(ALL & ~today(), 0, 1439, 0, 0, 0, price(0, 1000, 0)) + ","
                + period(today(), 0, 1439, 0, 0, 0, price(0, 10, 0)) + "]";
        execute("S", "[" + period(ALL, 0, 1439, 100, 0, 0, price(0, 500, 0)) + "]", "{'1':" + area(1, 0, "A", areaPeriods, SQUARE) + "}", "{}");
        drive(50.06);
        float km = service.orderDistance / 1000;
        // The start and 50.06 both lie in the square, so the move is priced at area A's 10 a km on
        // top of the default period's minimum of 100.
        assertEquals(100 + 10 * km, service.orderCost, 0.01);
        JSONObject a = service.orderDetalization.getJSONObject("areas").getJSONObject("A 1");
        // priceMeters is kept to two decimals, e.g. 1.1119 km at 10 a km gives 11.119, rounded to
        // 11.12.
        assertEquals(Math.round(10 * km * 100) / 100.0, a.getDouble("priceMeters"), 0.001);
        float cost = service.orderCost;
        // 50.11 is past the square's edge at 50.09, and the assertion prices the whole second leg
        // at the default period's 500 a km.
        drive(50.11);
        assertEquals(cost + 500 * (service.orderDistance / 1000 - km), service.orderCost, 0.05);
    }

    @Test
    public void priceTierIsTheHighestReachedByTheMainParameter() throws Exception {
        start(50.05);
        // Tier 0 charges 10 a km and tier 50 charges 100. With S the tick's 333 m reaches 50 and
        // 33 m does not, with V 20 m/s reaches it and 10 m/s does not, and with T a tick 60 s
        // after the last reaches it while one 3 s after does not.
        String tiers = period(ALL, 0, 1439, 100, 0, 0, price(0, 10, 0) + "," + price(50, 100, 0));
        assertEquals(100, kmPrice("S", tiers, 0, 0.003, 0), 0.1); // 333 m in the tick
        assertEquals(10, kmPrice("S", tiers, 0, 0.0003, 0), 0.1); // 33 m
        assertEquals(100, kmPrice("V", tiers, 20, 0.0003, 0), 0.1); // 72 km/h
        assertEquals(10, kmPrice("V", tiers, 10, 0.003, 0), 0.1); // 36 km/h
        assertEquals(100, kmPrice("T", tiers, 0, 0.0003, 60), 0.1); // 60 s
        assertEquals(10, kmPrice("T", tiers, 0, 0.003, 0), 0.1);
    }

    @Test
    public void minimumCostHoldsUntilTheMinimumDistanceAndTimeArePassed() throws Exception {
        start(50.05);
        // Minimum cost 100, minimum distance 500 and minimum time 1, with 10 a km and 60 a minute.
        execute("S", "[" + period(ALL, 0, 1439, 100, 500, 1, price(0, 10, 60)) + "]", "{}", "{}");
        // After 30 s and about 333 m neither minimum is passed, so the cost stays at the minimum.
        driveAfter(30, 50.053);
        assertEquals(100f, service.orderCost, 0);
        driveAfter(40, 50.056);
        // orderDistance / 2000 is half the total km, the second of two legs of about 333 m, and 40
        // is 40 s at 60 a minute; only the part past the minimums is added to 100.
        assertEquals(100 + 10 * (service.orderDistance / 2000) + 40, service.orderCost, 0.05);
    }

    @Test
    public void transferToAnotherAreaCapsTheFareAtItsValue() throws Exception {
        start(50.05);
        // The socket must be up before the order, since the fare is checked in the track the
        // backend receives.
        waitFor("socket", () -> service.socket != null && service.socket.connected());
        // Area B adjoins A to the north, and the transfer rule from area 1 to area 3 sets a fare
        // of 300.5.
        String areas = "{'1':" + area(1, 0, "A", "[]", SQUARE) + ",'3':" + area(3, 0, "B", "[]",
                "[[50.09,30.01],[50.19,30.01],[50.19,30.09],[50.09,30.09]]") + "}";
        String periods = "[" + period(ALL, 0, 1439, 500, 0, 0, price(0, 10, 0)) + "]";
        execute("S", periods, areas, "{'1':{'3':{value:300.5,period:60}}}");
        drive(50.12);
        // Ending in B fixes the final cost at the transfer value, and the detalization names the
        // target as its name and id.
        assertEquals(300.5f, service.orderFinalCost, 0);
        assertEquals("B 3", service.orderDetalization.getJSONObject("transfer").getString("to"));
        waitFor("track with the fare", () -> {
            Map<String, Object> track = backend.driver(Backend.DRIVER_PHONE).lastTrack;
            return track != null && Double.valueOf(300.5).equals(track.get("COST"));
        });
        // Back in A a new order gets a transfer value of 900.5, above the fare this drive reaches
        // from a minimum of 500, so the final cost stays the running cost and no transfer is
        // recorded.
        drive(50.05);
        execute("S", periods, areas, "{'1':{'3':{value:900.5,period:60}}}");
        drive(50.12);
        assertEquals(service.orderCost, service.orderFinalCost, 0);
        assertFalse(service.orderDetalization.has("transfer"));
    }

    @Test
    public void orderStartsInTheInnermostAreaWhosePolygonHoldsThePoint() throws Exception {
        // An L-shaped area inside the square: 50.06, 30.03 lies in its lower arm, 50.06, 30.06 is
        // in the square but outside the L, and 50.2, 30.5 is outside both.
        String l = "[[50.02,30.02],[50.08,30.02],[50.08,30.04],[50.04,30.04],[50.04,30.08],[50.02,30.08]]";
        String areas = "{'1':" + area(1, 0, "Parent", "[]", SQUARE) + ",'2':" + area(2, 1, "L", "[]", l) + "}";
        String periods = "[" + period(ALL, 0, 1439, 100, 0, 0, price(0, 10, 0)) + "]";
        // Inside both polygons the child area 2 is chosen over its parent 1.
        start(50.06, 30.03);
        execute("S", periods, areas, "{}");
        assertEquals(2, service.orderFromArea.getId());
        drive(50.06, 30.06, 0);
        execute("S", periods, areas, "{}");
        assertEquals(1, service.orderFromArea.getId());
        drive(50.2, 30.5, 0);
        execute("S", periods, areas, "{}");
        assertNull(service.orderFromArea);
    }

    @Test
    public void tickWithNoPeriodForTodayChargesNothing() throws Exception {
        start(50.05);
        // The only period covers every day but today, so nothing is charged, not even its minimum
        // of 100.
        execute("S", "[" + period(ALL & ~today(), 0, 1439, 100, 0, 0, price(0, 10, 0)) + "]", "{}", "{}");
        drive(50.06);
        assertEquals(0f, service.orderCost, 0);
    }

    /** A start without a driver, a second start, the system's restart of the sticky service (no intent), a lost socket. */
    @Test
    public void serviceRestartsKeepOneSocketAndAConfirmWaitsForIt() throws Exception {
        // A service created and destroyed with no start command must not get in the way of the
        // start that follows.
        Robolectric.buildService(ServiceTracker.class).create().destroy();
        start(50.05);
        waitFor("socket", () -> service.socket != null && service.socket.connected());
        Socket first = service.socket;
        // A second start command with startId 2 replaces the socket: the first one closes and a
        // new one connects.
        controller.startCommand(0, 2);
        waitFor("the first socket closed", () -> !first.connected() && service.socket.connected());
        controller.destroy();
        controller = Robolectric.buildService(ServiceTracker.class).create();
        service = controller.get();
        // A null intent is what the system passes when it restarts a sticky service.
        service.onStartCommand(null, 0, 3);
        waitFor("socket after the restart", () -> service.socket != null && service.socket.connected());
        // The confirm broadcast arrives with the socket down, and after the looper runs the
        // service holds its ORDER_ID of 7.
        service.socketDisconnect();
        app.sendBroadcast(new Intent("com.soltanor.driver.ORDER_CONFIRM").putExtra("ORDER_ID", 7));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7, service.orderId);
    }

    /** The km price the tick charged: a new order, one tick moving step degrees north at speed m/s, seconds after the last. */
    private float kmPrice(String main, String period, float speed, double step, int seconds) throws Exception {
        execute(main, "[" + period + "]", "{}", "{}");
        // Backdating the last update makes the tick see that many seconds pass, which the T main
        // parameter measures.
        if (seconds > 0) service.locationLastUpdate = new Date(System.currentTimeMillis() - seconds * 1000L);
        drive(lat + step, 30.05, speed);
        // Subtracting the period's minimum of 100 leaves the distance charge, e.g. 333 m at 100 a
        // km gives 133.3, and 33.3 / 0.333 = 100.
        return (service.orderCost - 100) / (service.orderDistance / 1000);
    }

    private void start(double lat) {
        start(lat, 30.05);
    }

    private void start(double lat, double lon) {
        loginVerifiedDriver();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Flags 0 and startId 1; the intent targets the service as the app would start it.
        controller = Robolectric.buildService(ServiceTracker.class, new Intent(app, ServiceTracker.class)).create().startCommand(0, 1);
        service = controller.get();
        drive(lat, lon, 0);
    }

    /** An order with the client on board (status 4) under this tariff. */
    private void execute(String main, String defaultPrice, String areas, String transfers) throws Exception {
        // org.json accepts the unquoted keys and names used in these strings; STATUS_ID 4 is the
        // client-on-board status and waitingTime is fixed at 3.
        service.executeOrder(new JSONObject("{ID:" + (orderId++) + ",STATUS_ID:4,TARIFF_CALCULATION:{mainParameter:" + main
                + ",waitingTime:3,defaultPrice:" + defaultPrice + ",areas:" + areas + ",transfers:" + transfers + "}}"));
    }

    private void drive(double lat) {
        drive(lat, 30.05, 0);
    }

    /** As if the last tick was the given seconds ago. */
    private void driveAfter(int seconds, double lat) {
        // The tick then sees the given seconds since the last update instead of about 3.
        service.locationLastUpdate = new Date(System.currentTimeMillis() - seconds * 1000L);
        drive(lat);
    }

    /** A fix, then one 3 s tick. */
    private void drive(double lat, double lon, float speed) {
        // Recording lat here lets kmPrice step north from wherever the last drive ended.
        this.lat = lat;
        feedFix(lat, lon, 0, speed);
        // Advancing the looper 3 s runs one tick on the fix just fed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    private static String period(int weekday, int from, int to, int minCost, int minDistance, int minTime, String prices) {
        // to is clamped so away() + 30 cannot pass the last minute, e.g. 1430 + 30 = 1460 becomes
        // 1439.
        return "{weekday:" + weekday + ",timeRange:[{from:" + from + ",to:" + Math.min(to, 1439) + "}],minCost:" + minCost
                + ",minDistance:" + minDistance + ",minTime:" + minTime + ",price:[" + prices + "]}";
    }

    private static String price(int mainParameter, int kilometer, int minute) {
        return "{mainParameter:" + mainParameter + ",kilometer:" + kilometer + ",minute:" + minute + "}";
    }

    private static String area(int id, int parentId, String name, String periods, String border) {
        return "{id:" + id + ",parentId:" + parentId + ",name:" + name + ",periods:" + periods + ",borders:[" + border + "]}";
    }

    /** Today's bit: Monday 1 ... Sunday 64. */
    private static int today() {
        // DAY_OF_WEEK counts Sunday as 1 to Saturday as 7, so (d + 5) % 7 maps Monday 2 to bit 0,
        // value 1, and Sunday 1 to bit 6, value 64.
        return 1 << ((Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7);
    }

    /** A minute of the day ten hours from now. */
    private static int away() {
        Calendar now = Calendar.getInstance();
        // Ten hours ahead wrapped past midnight, e.g. 20:15 is 1215 minutes, plus 600 is 1815, mod
        // 1440 is 375; a 30-minute window there never holds the current minute.
        return (now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) + 600) % 1440;
    }
}
