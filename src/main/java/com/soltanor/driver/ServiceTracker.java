/*
 * Runs an Android background service that follows a driver's position, reports it over a socket.io
 * connection every three seconds, and meters the price of the current order as the trip goes on. A
 * fused-location client stores the newest fix. A repeating handler task turns that fix into
 * distance and time deltas, adds cost from the period and price tiers of the area the car is in,
 * saves the running totals to Storage, and broadcasts them to the UI. Socket events and
 * app-internal broadcasts move the order through request, run, arrival, trip and payment by
 * changing shared fields such as orderId, driverStatus and the trip flags. Each order change also
 * refreshes the foreground notification.
 */
package com.soltanor.driver;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;
import com.soltanor.driver.activity.ActivityMain;
import com.soltanor.driver.activity.LoginActivity;
import com.soltanor.driver.api.Api;
import com.soltanor.driver.geo.Point;
import com.soltanor.driver.geo.Polygon;
import com.soltanor.driver.model.Area;
import com.soltanor.driver.model.Period;
import com.soltanor.driver.model.Price;
import com.soltanor.driver.model.TimeRange;
import com.soltanor.driver.model.Transfer;
import com.soltanor.driver.model.socket.OrderRequest;
import com.soltanor.driver.util.Alert;
import com.soltanor.driver.util.Haversine;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.math.BigDecimal;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import xyz.truenight.utils.MapBuilder;
import xyz.truenight.utils.Utils;

/**
 * Holds all trip and connection state in instance fields that are shared by the update loop, the
 * broadcast receivers and the socket listeners. None of this state is cleared on its own except
 * through resetPrice and the receivers that end an order.
 */
public class ServiceTracker extends Service {

    /**
     * Starts at 4, which sendNotice shows with the status_offline string. Receivers and socket
     * events overwrite it with the status the server or UI reports.
     */
    private int driverStatus = 4;
    /**
     * Set only when the server emits "authorized", and cleared each time the socket is torn down.
     */
    private boolean authorized;
    /**
     * One binder per service instance. Every bind gets the same object back.
     */
    private final IBinder mBinder = new LocalBinder();

    /**
     * Gives clients in the same process a direct reference to the running service through
     * getService.
     */
    public class LocalBinder extends Binder {
        ServiceTracker getService() {
            return ServiceTracker.this;
        }
    }

	/**
	 * Bound clients receive the local binder. The service's lifetime is still driven by start and
	 * stop calls.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		Log.d( "binder", mBinder.toString() );
		return mBinder;
	}

	/**
	 * Drives the updateData loop. Like the other handlers, it is bound to the looper of the thread
	 * that constructs the service.
	 */
	Handler handler = new Handler();
    /**
     * Has its own handler so that clearing the order-run timeout cannot cancel the location loop,
     * and the reverse.
     */
    Handler handlerOrderRun = new Handler();
    /**
     * Fires when an offered order run expires and drops the stored offer so the UI no longer
     * replays it.
     */
    Runnable runnableOrderRun = new Runnable() {
        public void run() {
            Log.d( "orderRunDelete", "deleted" );
            Storage.removeOrderRun();
        }
    };

    /**
     * Has its own handler for the order-request timeout, which the "order request" listener
     * reschedules.
     */
    Handler handlerOrderRequest = new Handler();
    /**
     * Drops a stored order request once the server-given expiry has passed.
     */
    Runnable runnableOrderRequest = new Runnable() {
        public void run() {
            Storage.removeOrderRequest();
        }
    };

    /**
     * Two minutes in milliseconds, the freshness threshold used by isBetterLocation.
     */
    private static final int TWO_MINUTES = 1000 * 60 * 2;
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d( "startService", "true" );
        // Without a token the service cannot authenticate its socket, so it stops at once and asks
        // not to be recreated.
        if( !Storage.containsToken() ){
            this.stopSelf();
            return START_NOT_STICKY;
        } else {
            this.noRun = false;
        }

		// A null intent happens when the system restarts a sticky service. In that case the
		// previous ResultReceiver is kept.
		if( intent == null ) {
			Log.d( "startService", "inTntNull" );
		} else {
            Log.d( "startService", "inTntNotNull" );
			rec = intent.getParcelableExtra( "receiverTag" );
		}
        // Opens a fresh socket and restarts the three-second update loop. Any earlier socket is
        // closed first.
        socketInit();

        // Missing permissions are only logged here. The fused client checks them again before it
        // requests updates.
        if ( ActivityCompat.checkSelfPermission( this, Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED ) Log.d( "locationRequest", "noFine" );
        if ( ActivityCompat.checkSelfPermission( this, Manifest.permission.ACCESS_COARSE_LOCATION ) != PackageManager.PERMISSION_GRANTED ) Log.d( "locationRequest", "noCoarse" );
        Log.d( "locationRequest", "startUpdates" );

        // Rebroadcasts a stored order run so that a UI which was not listening when the run
        // arrived can still show it.
        if( Storage.containsOrderRun() ){
            Intent br = new Intent( "com.soltanor.driver.ORDER_RUN" );
            br.putExtra( "ORDER", Storage.getOrderRun() );
            sendBroadcast( br );
        }

        // Clearing this lets later connectivity broadcasts reconnect the socket. Before this point
        // they only disconnect it.
        isOnStart = false;
		// Asks the system to recreate the service after it is killed. It then comes back through
		// onStartCommand with a null intent.
		return START_STICKY;
	}

    /**
     * The id of the order being tracked. A value of 0 means no order, and the update loop and COST
     * reporting test for values above 0.
     */
    int orderId;
    float orderCost;
    int orderMinimalka;

    /**
     * Trip distance, summed from the rounded per-tick deltas, but only while isOrderWithClient is
     * true.
     */
    float orderDistance = 0f;
    /**
     * Trip time in whole seconds, built up the same way. orderArrived holds the arrival moment in
     * epoch seconds, or 0 if the driver has not arrived.
     */
    int orderTime = 0;
    int orderArrived = 0;

    /**
     * Cost, distance and time build up only while this is true. orderArrivedBr and the
     * waiting-time check in updateData can set it.
     */
    boolean isOrderWithClient = false;
    boolean isOrderArrived = false;

    /**
     * Counts the runs of the update loop. logoutIfNeed acts only while the count is still 0.
     */
    int updateDataCounter = 0;

    /**
     * Clears the metered totals and the minimums before a new order is loaded or after one ends.
     * orderMinimalka, orderId and orderAreas are left as they are.
     */
    public void resetPrice(){
        orderCost = 0f;
        orderFinalCost = 0f;
        orderDistance = 0f;
        orderTime = 0;
        orderArrived = 0;
        orderMinDistance = 0;
        orderMinTime = 0;
        orderWaitingTime = 0;

        try {
            // Rebuilds the breakdown with an empty "areas" object. The update loop later reads and
            // writes per-area entries inside that object.
            orderDetalization = new JSONObject("{\n" +
                    "\"time\": 0,\n" +
                    "\"meters\": 0,\n" +
                    "\"priceTime\": 0,\n" +
                    "\"priceMeters\": 0,\n" +
                    "\"areas\": {}\n" +
                    "}");
        } catch ( JSONException e ) {
            e.printStackTrace();
        }

        detalizationCostDistance = 0f;
        detalizationCostTime = 0f;
    }

    /**
     * Tears down in a fixed order: socket, location client, receivers, then every pending handler
     * callback. The update loop cannot post itself again once the handler is cleared.
     */
    @Override
	public void onDestroy() {
		Log.d( "destroyed", "d" );
		socketDisconnect();
        if( gApiCl != null ) gApiCl.disconnect();
        // The catch handles receivers that were never registered, for example when onCreate
        // stopped early for lack of a token. If it is thrown, the unregister calls after the
        // failing one are skipped.
        try {
            unregisterReceiver( isConnectedBr );
            unregisterReceiver( orderCancelBr );
            unregisterReceiver( driverSetStatusBr );
            unregisterReceiver(orderAgreementBr);
            unregisterReceiver(orderConfirmBr);
            unregisterReceiver( orderArrivedBr );
            unregisterReceiver( orderWithClientBr );
            unregisterReceiver( orderFinishedBr );
            unregisterReceiver( orderDropOffBr );
            unregisterReceiver(orderFromBoardBr);
            unregisterReceiver( orderExecuteBr );
            unregisterReceiver( stopServiceBr );
            unregisterReceiver( uiStartBr );
        } catch ( IllegalArgumentException e ){
            e.printStackTrace();
        }
        handler.removeCallbacksAndMessages( null );
        handlerOrderRequest.removeCallbacksAndMessages( null );
        handlerOrderRun.removeCallbacksAndMessages( null );
        super.onDestroy();
    }

    /**
     * Loads an order's tariff into the service. It sets the trip flags from the order status,
     * picks the starting minimums from the default periods, restores totals saved for the same
     * order id, builds each area's polygon and transfer table, and finds the area the trip starts
     * in. JSON errors give an error notification. State set before the failure stays in place.
     */
    public void executeOrder( JSONObject order ){
        Log.d( "executeOrder", order.toString() );
        try {
            JSONObject tariffCalculation = order.getJSONObject( "TARIFF_CALCULATION" );
            orderId = order.getInt( "ID" );

            JSONObject tAreas = tariffCalculation.getJSONObject( "areas" );
            JSONObject tTransfers = null;
            // The transfers object is optional. When it is absent, tTransfers stays null and every
            // area gets an empty transfer map below.
            if( tariffCalculation.has( "transfers" ) ) {
                try {
                    tTransfers = tariffCalculation.getJSONObject( "transfers" );
                } catch ( JSONException e ){
                    e.printStackTrace();
                }
            }
            if( tTransfers != null ) Log.d( "transfers", tTransfers.toString() );

            int orderStatusId = order.getInt( "STATUS_ID" );
            String orderDump = Storage.getOrder( orderId );

            // Both flags are reset before the status is read, so any status other than 3 or 4
            // leaves the order neither arrived nor with the client.
            isOrderArrived = false;
            isOrderWithClient = false;
            Log.d( "orderStatusId", String.valueOf( orderStatusId ) );
            if( orderStatusId == 3 ){
                this.isOrderArrived = true;
                this.isOrderWithClient = false;
            }
            if( orderStatusId == 4 ){
                this.isOrderArrived = false;
                this.isOrderWithClient = true;
            }
            int waitingTime = tariffCalculation.getInt( "waitingTime" );

            Log.d( "default price", tariffCalculation.getJSONArray( "defaultPrice" ).toString() );
            // These are the default periods. The update loop falls back to them whenever the
            // current area has no matching period.
            orderDefaultPrice = new Gson().fromJson( tariffCalculation.getJSONArray( "defaultPrice" ).toString(), Period[].class );

            // resetPrice runs before the waiting time is stored because it sets orderWaitingTime
            // back to zero.
            resetPrice();
            this.orderWaitingTime = waitingTime;

            // filterPeriod checks both weekday and time of day. The starting minimums come from
            // the period it returns. With no match, all three minimums are 0.
            Period selectedPeriod = this.filterPeriod( orderDefaultPrice );
            Log.d( "selectedPeriod", String.valueOf( selectedPeriod == null ? -1 : selectedPeriod.getWeekday() ) );

            orderMinimalka =  selectedPeriod  == null ? 0 : selectedPeriod.getMinCost();
            orderCost      =  orderMinimalka;
            orderMinDistance = selectedPeriod  == null ? 0 : selectedPeriod.getMinDistance();
            // The period's minimum time is in minutes and is multiplied by 60 so it can be
            // compared with orderTime, which is in seconds. For example, 5 becomes 300.
            orderMinTime   =  selectedPeriod  == null ? 0 : selectedPeriod.getMinTime() * 60;

            // One letter picks which per-tick value chooses the price tier: "V" for speed, "S" for
            // distance delta, "T" for time delta.
            orderMainParameter = tariffCalculation.getString( "mainParameter" );

            // A saved dump for this order id replaces the fresh totals. This lets an order resume
            // with its cost and breakdown after the service restarts. A malformed dump leaves
            // whatever fields were restored before the error.
            if( !orderDump.equals( "" ) ){
                try {
                    JSONObject newOrderDump = new JSONObject( orderDump );
                    orderCost       =  BigDecimal.valueOf( newOrderDump.getDouble( "orderCost" ) ).floatValue();
                    orderMinimalka  =  newOrderDump.getInt( "orderMinimalka" );
                    orderTime       =  newOrderDump.getInt( "orderTime" );
                    orderArrived    =  newOrderDump.getInt( "orderArrived" );
                    orderDistance   =  BigDecimal.valueOf( newOrderDump.getDouble( "orderDistance" ) ).floatValue();
                    orderMinDistance   =  BigDecimal.valueOf( newOrderDump.getDouble( "orderMinDistance" ) ).floatValue();
                    orderMinTime       =  BigDecimal.valueOf( newOrderDump.getDouble( "orderMinTime" ) ).floatValue();
                    orderDetalization  =  new JSONObject( newOrderDump.getString( "orderDetalization" ) );
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

                Iterator<?> keysAreas = tAreas.keys();
                Log.d( "executeOrder", String.valueOf( tAreas.length() ) );
                int counter = 0;
                // The array is sized to the number of area keys and filled in key order. The
                // counter is the index.
                orderAreas = new Area[tAreas.length()];

                while( keysAreas.hasNext() ) {
                    String key = (String) keysAreas.next();
                    JSONObject tArea = tAreas.getJSONObject( key );

                    Gson gson = new Gson();
                    Area area = gson.fromJson( tArea.toString(), Area.class );

                    Log.d("calculationArea", area.getName() );
                    // Maps destination area ids (as strings) to Transfer objects, read from the
                    // transfers entry for this area's id.
                    Map<String, Transfer> transfers = new HashMap<>();
                    // A NullPointerException from a missing transfers object, or a JSONException
                    // from a missing entry for this area, both leave this area with an empty
                    // transfer map.
                    try {
                        JSONObject transferFrom = tTransfers.getJSONObject(String.valueOf( area.getId() ));
                        Log.d( "transfers " + area.getName(), transferFrom.toString() );
                        Iterator<?> keysTransfersTo = transferFrom.keys();

                        while (keysTransfersTo.hasNext()) {
                            String keyTransfersTo = (String) keysTransfersTo.next();
                            Transfer tt = gson.fromJson( transferFrom.getJSONObject( keyTransfersTo ).toString(), Transfer.class );
                            transfers.put( keyTransfersTo, tt );
                        }
                    } catch (NullPointerException e){
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    area.setTransfers( transfers );

                    // Only the first ring of "borders" is used. Each vertex is a two-number array
                    // turned into a Point from its first and second values.
                    JSONArray tPolygon = ((JSONArray) tArea.getJSONArray("borders").get(0));

                    Polygon.Builder polygon = Polygon.Builder();
                    for ( int j = 0; j < tPolygon.length(); j++ ) {
                        JSONArray poly = (JSONArray)tPolygon.get( j );
                        polygon.addVertex( new Point(((Double) poly.get( 0 )).floatValue(), ((Double) poly.get( 1 )).floatValue() ) );
                    }
                    area.setPolygon( polygon.build() );

                    orderAreas[counter] = area;
                    Log.d("area", area.getName() );
                    Log.d("area", area.getPolygon().toString() );
                    counter++;
                }

                // Prefers the last position sent to the server, then the network provider's last
                // known fix. Without either, orderFromArea keeps its earlier value.
                Location lastLocation = this.locationSent;
                if( lastLocation == null ){
                    if ( ActivityCompat.checkSelfPermission( this, Manifest.permission.ACCESS_FINE_LOCATION ) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission( this, Manifest.permission.ACCESS_COARSE_LOCATION ) == PackageManager.PERMISSION_GRANTED ) {
                        LocationManager mLocationManager = (LocationManager) this.getSystemService( Context.LOCATION_SERVICE );
                        lastLocation = mLocationManager.getLastKnownLocation( LocationManager.NETWORK_PROVIDER );
                    }
                }
                if( lastLocation != null ) orderFromArea = areaFromPoint( lastLocation.getLatitude(), lastLocation.getLongitude() );
        } catch ( JSONException e ) {
            e.printStackTrace();
            sendNotice( NOTICE_ERROR );
        }
    }

    /**
     * The free waiting time in minutes, taken from the tariff. The update loop multiplies it by 60
     * before comparing it with seconds since arrival.
     */
    float orderWaitingTime = 0f;
    Period[] orderDefaultPrice;

    /**
     * Picks the first period that matches the current weekday and has a time range covering the current minute of the day.
     */
    @Nullable
    public Period filterPeriod( Period[] orderDefaultPrice ){
        // Minutes since midnight, for example 14:35 gives 14*60+35 = 875. A range matches when
        // from ≤ 875 ≤ to, with both ends included.
        Calendar cal = Calendar.getInstance();
        int minOfDay = cal.get( Calendar.HOUR_OF_DAY ) * 60 + cal.get( Calendar.MINUTE );
        // Maps the weekday to one bit with Monday as bit 0. Monday: DAY_OF_WEEK 2 → 1 → 0 → 2^0 =
        // 1. Sunday: 1 → 0 → 7 → 6 → 2^6 = 64.
        int dayOfWeek = cal.get( Calendar.DAY_OF_WEEK ) - 1;
        Log.d( "selectedPeriod", "dayOfWeekStart " + String.valueOf( dayOfWeek ) );
        if( dayOfWeek == 0 ) dayOfWeek = 7;
        dayOfWeek = dayOfWeek - 1;
        dayOfWeek = (int)Math.pow( 2, dayOfWeek );
        Log.d( "selectedPeriod", "dayOfWeek " + String.valueOf( dayOfWeek ) );
        ArrayList<Period> periods = new ArrayList<Period>();
        for( Period period : orderDefaultPrice ){
            TimeRange[] timeRanges = period.getTimeRange();
            ArrayList<TimeRange> selectedTimeRanges = new ArrayList<TimeRange>();
            for( TimeRange timeRange : timeRanges ){
                if( timeRange.getFrom() <= minOfDay && timeRange.getTo() >= minOfDay ) selectedTimeRanges.add( timeRange );
            }
            Log.d( "selectedPeriod", "WeekDay " + String.valueOf( period.getWeekday() ) );
            Log.d( "selectedPeriod", "( dayOfWeek & period.getWeekday() ) " + String.valueOf( ( dayOfWeek & period.getWeekday() ) ) );
            // A period qualifies only when at least one of its ranges covers the current minute
            // and its weekday mask contains today's bit. A mask of 127 (all seven bits) matches
            // every day.
            if( selectedTimeRanges.size() > 0 && ( dayOfWeek & period.getWeekday() ) == dayOfWeek ) periods.add( period );
        }

        // Returns the first qualifying period in array order. An empty array or no match returns
        // null.
        return periods.size() > 0 ? periods.get( 0 ) : null;
    }

    /**
     * Taken from the "receiverTag" extra of the start intent.
     */
    ResultReceiver rec;
    /**
     * Type codes for sendNotice. NOTICE_GENERAL uses the quiet channel, and every other code uses
     * the high-importance channel.
     */
    public static int NOTICE_GENERAL = 1;
    public static int NOTICE_ORDER_RUN = 2;
    public static int NOTICE_ORDER_REQUEST = 3;
    public static int NOTICE_ORDER_CLOSED = 4;
    public static int NOTICE_ORDER_CANCELLED = 5;
    public static int NOTICE_ORDER_START = 6;
    public static int NOTICE_ERROR = 999;

    /**
     * Replaced by each socketInit and set to null by socketDisconnect. Every user checks it for
     * null first.
     */
    Socket socket;
    float locationLastDistance;
    /**
     * The newest fused-location fix, overwritten about once a second. The update loop reads it
     * every three seconds, so fixes in between are skipped.
     */
    Location locationCandidate;
    /**
     * The fix last processed by the update loop. It is the start point for the next Haversine
     * delta.
     */
    Location locationSent;
    /**
     * The time of the last processed tick. The next tick's time delta is measured from it.
     */
    Date locationLastUpdate;
    String orderMainParameter;

    /**
     * Thresholds that orderDistance and orderTime must pass before distance or time is charged.
     * Until then the cost stays at the starting minimum.
     */
    float orderMinDistance = 0f;
    float orderMinTime = 0f;

    /**
     * A JSON breakdown whose "areas" object maps "name id" keys to time, meters and the two price
     * parts. An optional "transfer" object is added when a transfer price applies.
     */
    JSONObject orderDetalization;

    /**
     * Zeroed by resetPrice. The update loop keeps its per-tick parts in locals.
     */
    float detalizationCostDistance = 0f;
    float detalizationCostTime = 0f;
    /**
     * The area the trip started in, used as the source when looking up a transfer price.
     */
    Area orderFromArea;
    /**
     * The price shown and reported. It equals orderCost unless a cheaper transfer price to the
     * current area applies.
     */
    float orderFinalCost;

    private static final String TAG = "ServiceTracker";
    private static final String CHANNEL_ID = "rido_channel";
    private static final String LOW_CHANNEL_ID = "rido_low_channel";
    /**
     * Set before stopSelf so that the update loop stops posting itself. onStartCommand and
     * onCreate clear it.
     */
    boolean noRun = false;

    /**
     * True until the first onStartCommand finishes. While it is true, connectivity changes only
     * disconnect the socket.
     */
    private boolean isOnStart = true;

    /**
     * Counts ticks with the socket down but the network up, so that a reconnect is tried only
     * every third tick.
     */
    private int socketDisconnectedCounter = 0;
    /**
     * Runs every three seconds on the main handler. It meters the trip from the newest fix, saves
     * and broadcasts the totals, sends the position or an empty "void" event to the server, and
     * posts itself again unless noRun is set.
     */
    private Runnable updateData = new Runnable() {
        @Override
        public void run() {
            double lat = 0;
            double lng = 0;
            float acc = 0;
            float direction = 0;
            float velocity = 0;

            // With no fix yet, the metering block is skipped, and lat and lng stay 0 so that the
            // socket step sends "void".
            if( locationCandidate != null ){

                // Refreshing the low-importance notification on each tick keeps the service in the
                // foreground.
                sendNotice( NOTICE_GENERAL );
                float locationDelta = 0;
                if( locationSent != null ) {
                    // Rounds the Haversine result to two decimals, for example 12.3456 becomes
                    // 12.35. The first tick after start has no previous fix and adds 0.
                    locationDelta = Math.round(Haversine.calc( locationCandidate.getLatitude(), locationCandidate.getLongitude(), locationSent.getLatitude(), locationSent.getLongitude() ) * 100 ) / 100f;
                }

                if( isOrderWithClient ) orderDistance += locationDelta;
                Log.d( "orderDistance", String.valueOf( orderDistance ) );

                Date currentLocationUpdate = new Date();
                int locationTimeDelta = 0;
                // Whole seconds since the previous tick, with the remainder truncated. For
                // example, 3120 ms gives 3.
                if( locationLastUpdate != null ) locationTimeDelta = Math.round( currentLocationUpdate.getTime() - locationLastUpdate.getTime() ) / 1000;

                Log.d( "locationTimeDelta", String.valueOf( locationTimeDelta ) );
                // After arrival, once the waiting time has passed, metering starts even if no one
                // signals the client is on board. With a waiting time of 5, that is more than 300
                // s after orderArrived, while driverStatus is 2.
                if( orderId > 0 && orderArrived > 0 && (int)( System.currentTimeMillis() / 1000 ) - orderArrived > orderWaitingTime * 60 && driverStatus == 2 ){
                    isOrderWithClient = true;
                }
                if( isOrderWithClient ) orderTime += locationTimeDelta;

                Log.d( "orderTime", String.valueOf( orderTime ) );

                // The timestamps are advanced on every tick that has a fix, whether or not the
                // trip is being metered, so no time or distance builds up from earlier ticks.
                locationLastUpdate = currentLocationUpdate;
                locationSent = locationCandidate;

                lat = locationCandidate.getLatitude();
                lng = locationCandidate.getLongitude();
                acc = locationCandidate.getAccuracy();
                direction = locationCandidate.getBearing();
                // The fix's speed is multiplied by 3.6. This value is also the "V" main parameter.
                velocity = (float) ( locationCandidate.getSpeed() * 3.6 );

                // Прогрессивная тарифная сетка
                Log.d( "calculation", "in order " + String.valueOf( isOrderWithClient ) );
                Log.d( "calculation", "order areas " + orderAreas );

                // Metering needs both an active trip and areas loaded by executeOrder.
                if( isOrderWithClient && orderAreas != null ) {
                    Log.d( "calculation", "order areas " + String.valueOf( orderAreas.length ) );

                    // Prefers a period from the current area. selectPeriod checks only the
                    // weekday, not the time of day.
                    Area orderCurrentArea = areaFromPoint( lat, lng );

                    Log.d( "current area", orderCurrentArea != null ? orderCurrentArea.getName() : "empty" );

                    Period currentPeriod = null;

                    if( orderCurrentArea != null ) {
                        Period[] areaPeriods = orderCurrentArea.getPeriods();
                        currentPeriod = areaPeriods.length > 0 ? selectPeriod( areaPeriods ) : null;
                    }

                    // Falls back to the default periods when the car is outside every area or its
                    // area has no period for today. If both fail, there are no prices and only the
                    // breakdown timing moves.
                    if( currentPeriod == null ) {
                        currentPeriod = selectPeriod( orderDefaultPrice );
                        Log.d("calculation", "prices from default");
                    } else {
                        Log.d("calculation", "prices from zone " + orderCurrentArea.getName() );
                        Log.d("calculation", "prices from period " + currentPeriod.toString() );
                    }
                    Price[] prices = currentPeriod == null ? new Price[0] : currentPeriod.getPrice();
                    Log.d( "calculaction", prices.toString() );

                    // An unknown or null main parameter leaves the value at 0, so only tiers with
                    // a threshold of 0 or less can match.
                    float currentValue = 0f;
                    if( "V".equals( orderMainParameter ) ) currentValue = velocity;
                    else if( "S".equals( orderMainParameter ) ) currentValue = locationDelta;
                    else if( "T".equals( orderMainParameter ) ) currentValue = locationTimeDelta;

                    Price selectedPrice = null;
                    float selectedMainParameter = 0f;
                    for ( int k = 0; k < prices.length; k++ ){
                        // Picks the tier with the highest threshold not above the current value.
                        // With thresholds 0, 20 and 60 and a speed of 35, tier 20 wins. On equal
                        // thresholds the later one wins because of the >=.
                        if( currentValue >= prices[k].getMainParameter() && prices[k].getMainParameter() >= selectedMainParameter  ) {
                            selectedMainParameter = prices[k].getMainParameter();
                            selectedPrice = prices[k];
                        }
                    }

                    float costTimeDelta =  0f;
                    float costDistanceDelta =  0f;

                    if( selectedPrice != null ){
                        Log.d( "calculation", "price " + selectedPrice.toString() );
                        Log.d( "calculation", "kilometer " + String.valueOf( selectedPrice.getKilometer() ) );
                        Log.d( "calculation", "minute " + String.valueOf( selectedPrice.getMinute() / 60f ) );
                        Log.d( "calculation", "time delta " + String.valueOf( locationTimeDelta ) );

                        // Time is charged only after the trip has passed the minimum time. The
                        // per-minute price is spread over seconds, for example 12 per minute over
                        // 3 s gives 0.6.
                        if( orderTime > orderMinTime ) {
                            costTimeDelta = selectedPrice.getMinute() / 60f * locationTimeDelta;

                            Log.d( "locationTimeDeltaCost", String.valueOf( costTimeDelta ) );
                            Log.d( "locationTimeDeltaCost", String.valueOf( selectedPrice.getMinute() ) );
                            Log.d( "locationTimeDeltaCost", String.valueOf( locationTimeDelta ) );
                        }
                        if( orderDistance > orderMinDistance ){
                            // Distance is charged only after the minimum distance, as the
                            // kilometer price / 1000 times the delta. For example, 30 over a delta
                            // of 250 gives 7.5.
                            costDistanceDelta = selectedPrice.getKilometer() / 1000f * locationDelta;
                        }

                        float costDelta = costDistanceDelta + costTimeDelta;
                        orderCost += costDelta;

                        Log.d( "calculation", "cost delta " + String.valueOf( costDelta ) );
                    }

                    // Starts from the metered cost and is lowered only by a transfer price that
                    // applies.
                    orderFinalCost = orderCost;

                    Transfer orderTransferValue = null;
                    // A transfer applies when the car is in an area other than the starting one
                    // and the start area lists a price for it. The price replaces the metered cost
                    // only when it is not higher. For example, a cost of 600 and a transfer of 450
                    // give 450, while a cost of 300 keeps 300 and ignores the transfer.
                    if( orderCurrentArea != null && orderFromArea != null && orderCurrentArea.getId() != orderFromArea.getId() ) {
                        orderTransferValue = orderFromArea.getTransfers().get( String.valueOf( orderCurrentArea.getId() ) );
                        if( orderTransferValue != null && orderTransferValue.getValue() <= orderCost ) orderFinalCost = orderTransferValue.getValue();
                        else orderTransferValue = null;
                    }

                    try {
                        // Outside every area, the counters are added to the top level of
                        // orderDetalization itself. Inside an area, they go to that area's entry
                        // under "areas", which is created empty the first time.
                        JSONObject orderDetalizationCurrentArea = orderCurrentArea == null ? orderDetalization : new JSONObject("{\n\"time\": 0,\n\"meters\": 0,\n\"priceTime\": 0,\n\"priceMeters\": 0\n}");
                        if( orderCurrentArea != null ) {
                            String areaName = orderCurrentArea.getName() + " " + orderCurrentArea.getId();
                            orderDetalizationCurrentArea = orderDetalization.getJSONObject( "areas" ).has( areaName ) ? orderDetalization.getJSONObject( "areas" ).getJSONObject( areaName ) : new JSONObject("{\n\"time\": 0,\n\"meters\": 0,\n\"priceTime\": 0,\n\"priceMeters\": 0\n}");
                        }
                        orderDetalizationCurrentArea.put( "time", orderDetalizationCurrentArea.getInt( "time" ) + locationTimeDelta );
                        orderDetalizationCurrentArea.put( "meters", (float) orderDetalizationCurrentArea.getDouble( "meters" ) + locationDelta );
                        // Both price parts are kept rounded to two decimals after each addition.
                        orderDetalizationCurrentArea.put( "priceTime", Math.round( ( (float) orderDetalizationCurrentArea.getDouble( "priceTime" ) + costTimeDelta ) * 100 ) / 100f );
                        orderDetalizationCurrentArea.put( "priceMeters", Math.round( ( (float) orderDetalizationCurrentArea.getDouble( "priceMeters" ) + costDistanceDelta ) * 100 ) / 100f );

                        JSONObject timestamps = new JSONObject();
                        // orderArrived is in seconds, so it is multiplied by 1000L to build a
                        // Date. An order that has not arrived gives the epoch start.
                        timestamps.put( "orderArrived", new Date( orderArrived * 1000L ).toString() );
                        orderDetalizationCurrentArea.put( "timestamps", timestamps );

                        // A newly created area entry is attached here. Existing entries were
                        // changed in place by the puts above.
                        if( orderCurrentArea != null ) orderDetalization.getJSONObject( "areas" ).put( orderCurrentArea.getName() + " " + orderCurrentArea.getId(), orderDetalizationCurrentArea );

                        if( orderTransferValue != null ){
                            JSONObject orderTransfer = new JSONObject();
                            orderTransfer.put( "from", orderFromArea.getName() + " " + orderFromArea.getId() );
                            orderTransfer.put( "to", orderCurrentArea.getName() + " " + orderCurrentArea.getId() );
                            orderTransfer.put( "value", orderTransferValue.getValue() );
                            orderTransfer.put( "maxTime", orderTransferValue.getPeriod() );
                            orderDetalization.put( "transfer", orderTransfer );
                        } else {
                            // The transfer record always shows the current tick's decision and is
                            // removed as soon as no transfer applies.
                            orderDetalization.remove( "transfer" );
                        }
                    } catch ( JSONException e ){
                        e.printStackTrace();
                    }

                    Log.d( "orderCost", String.valueOf( orderCost ) );
                    // Saves the running totals under the order id on every tick. executeOrder
                    // reads them back to resume after a restart.
                    try {
                        JSONObject jsonOrder = new JSONObject();
                        jsonOrder.put( "orderCost", orderCost );
                        jsonOrder.put( "orderMinimalka", orderMinimalka );
                        jsonOrder.put( "orderMinDistance", orderMinDistance );
                        jsonOrder.put( "orderMinTime", orderMinTime );
                        jsonOrder.put( "orderFinalCost", orderFinalCost );
                        jsonOrder.put( "orderDistance", orderDistance );
                        jsonOrder.put( "orderTime", orderTime );
                        jsonOrder.put( "orderArrived", orderArrived );
                        jsonOrder.put( "orderDetalization", orderDetalization.toString() );

                        Storage.putOrder( orderId, jsonOrder.toString() );
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The UI receives the possibly transfer-lowered final cost, not the raw
                    // metered cost.
                    Intent br = new Intent( "com.soltanor.driver.ORDER_CALCULATION" );
                    br.putExtra( "ORDER_COST", orderFinalCost );
                    sendBroadcast( br );
                }

                // Sent on every tick with a fix, even with no order, so the UI can follow position
                // and distance.
                applyBroadcast( lat, lng, acc, direction, velocity, orderDistance );
            }

            if( socket != null ){
                if( socket.connected() ) {
                    // lat and lng are still 0 only when no fix has ever arrived. The "void" event
                    // is then sent instead of a position.
                    if( lat == 0 || lng == 0 ){
                        Log.d( "socketVoid", "true" );
                        socket.emit("void", new JSONObject());
                    } else {
                        JSONObject data = new JSONObject();
                        Log.d("calculation", "socket connected");

                        try {
                            data.put( "LAT", lat );
                            data.put( "LON", lng );
                            data.put( "ACCURACY", acc );
                            data.put( "SPEED", velocity );
                            data.put( "DIRECTION", direction );

                            Log.d( "isOrderWithClient", String.valueOf( isOrderWithClient ) );
                            Log.d( "orderFinalCost", String.valueOf( orderFinalCost ) );

                            // COST is added only during a metered trip on a known order.
                            if (isOrderWithClient && orderId > 0) {
                                Log.d("cost socket", String.valueOf( orderFinalCost ));
                                data.put("COST", orderFinalCost);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        Log.d("sssss", String.valueOf( data ) );
                        socket.emit( "track", data );
                    }
                } else if( isConnected( ServiceTracker.this ) ) {
                    Log.d("socketDisconnected", "true");
                    socketDisconnectedCounter++;
                    if( socketDisconnectedCounter % 3 == 0 ) {
                        Log.d("socketDisconnected", "reconnect");
                        if( !socket.connected() ) socket.connect();
                    }
                }
            }

            updateDataCounter++;
            // The loop keeps itself alive by posting again after 3000 ms. Setting noRun breaks the
            // chain and clears the handler queue.
            if( !noRun ){
                if( !Thread.currentThread().isInterrupted() ) {
                    handler.postDelayed( this, 3000 );
                }
            } else {
                Log.d( "interruptThread", "true" );
                handler.removeCallbacksAndMessages( null );
            }
        }
    };

    /**
     * Decides whether a new fix should replace the current best one. It returns true when there is
     * no current fix or the new one is more than two minutes newer. It returns false only when the
     * new fix is not that much newer and is more than 100 worse in accuracy. For example, 30 s
     * newer with accuracy 150 against 20 gives a delta of 130, so the result is false.
     */
    protected boolean isBetterLocation( Location location, Location currentBestLocation ){
        if( currentBestLocation == null ) return true;

        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
        boolean isNewer = timeDelta > 0;

        if( isSignificantlyNewer ) return true;

        int accuracyDelta = (int)( location.getAccuracy() - currentBestLocation.getAccuracy() );
        boolean isSignificantlyLessAccurate = accuracyDelta > 100;
        if( isSignificantlyLessAccurate ) return isSignificantlyNewer;

        return true;
    }

    /**
     * A null-safe provider comparison. Two nulls count as the same.
     */
    private boolean isSameProvider( String provider1, String provider2 ){
        if( provider1 == null ) return provider2 == null;
        return provider1.equals( provider2 );
    }

    /**
     * Reports whether an active network exists and is connected. With no active network it returns
     * false.
     */
    public boolean isConnected( Context cxt ){
        ConnectivityManager cm = ( ConnectivityManager )cxt.getSystemService( Context.CONNECTIVITY_SERVICE );
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    /**
     * Asks a listener to restart the tracker through a broadcast, then stops this instance and its
     * update loop.
     */
    private void restartService(){
        Intent br = new Intent( "com.soltanor.driver.RESTART_SERVICE_TRACKER" );
        sendBroadcast( br );
        noRun = true;
        this.stopSelf();
    }

    /**
     * Acts only if the update loop has never run. It wipes all Storage, tells listeners about the
     * logout, opens the login screen as a new task above a cleared stack, and stops the service.
     */
    private Runnable logoutIfNeed = new Runnable() {
        @Override
        public void run() {
            if( updateDataCounter > 0 ) return;
            Storage.removeAll();

            Intent br = new Intent( "TaximeterLogout" );
            sendBroadcast( br );

            Intent loginIntent = new Intent( getApplicationContext(), LoginActivity.class ).addFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP );
            startActivity( loginIntent );
            ServiceTracker.this.stopSelf();
        }
    };

    /**
     * Built by executeOrder and left as it is when an order ends. areaFromPoint and the update
     * loop read it.
     */
    Area[] orderAreas;

    /**
     * Returns the innermost area whose polygon contains the point. An area is removed from the
     * candidates when one of its children also contains the point. If several unrelated areas
     * remain, the one returned depends on HashMap iteration order. Returns null when nothing
     * contains the point. orderAreas must not be null.
     */
    private Area areaFromPoint( double lat, double lng ){
        Point coordinate = new Point( (float) lat, (float) lng );

        Map<String, Area> candidates = new HashMap<String, Area>();
        ArrayList<String> candidateSuperParentAreas = new ArrayList<String>();

        for( int i = 0; i < orderAreas.length; i++ ){
            if( orderAreas[i] != null ) {
                Polygon orderAreaPolygon = orderAreas[i].getPolygon();
                if( orderAreaPolygon != null && orderAreaPolygon.contains( coordinate )){
                    // Records the parent of each matching child, so that the parent can be dropped
                    // if it matched too.
                    if( orderAreas[i].getParentId() > 0 ) candidateSuperParentAreas.add( String.valueOf( orderAreas[i].getParentId() ) );
                    candidates.put( String.valueOf( orderAreas[i].getId() ), orderAreas[i] );
                }
            }
        }

        for( String candidateSuperParentArea: candidateSuperParentAreas ){
            if( candidates.containsKey( candidateSuperParentArea ) ) candidates.remove( candidateSuperParentArea );
        }

        // Returns the first remaining candidate, or falls through to null if there are none.
        for( Area candidate: candidates.values() ){
            return candidate;
        }

        return null;
    }

    /**
     * Picks the first period whose weekday mask contains today's bit, ignoring the time of day. It
     * uses the same Monday-first bits as filterPeriod.
     */
    private Period selectPeriod( Period[] periods ){
        Calendar cal = Calendar.getInstance();
        int dayOfWeek =  cal.get( Calendar.DAY_OF_WEEK );
        // Moves Sunday after Saturday so that the exponent runs from Monday = 0 to Sunday = 6. For
        // example, Wednesday 4 gives 2^2 = 4, and Sunday 8 gives 2^6 = 64.
        if( dayOfWeek == Calendar.SUNDAY ) dayOfWeek = 8;
        dayOfWeek = (int)Math.pow( 2, dayOfWeek - 2 );
        for( Period period : periods ){
            if( ( dayOfWeek & period.getWeekday() ) == dayOfWeek ) return period;
        }
        return null;
    }

    /**
     * Shares the processed fix and trip distance with the UI through a LOCATION_CHANGED broadcast.
     */
    private void applyBroadcast( double lat, double lng, float acc, float direction, float velocity, float distance ){
        Intent br = new Intent( "com.soltanor.driver.LOCATION_CHANGED" );
        br.putExtra( "LAT", lat );
        br.putExtra( "LON", lng );
        br.putExtra( "ACCURACY", acc );
        br.putExtra( "DIRECTION", direction );
        br.putExtra( "DISTANCE", distance );
        Log.d( "orderDistance", String.valueOf( distance ) );

        br.putExtra( "SPEED", velocity );
        sendBroadcast( br );
    }

    /**
     * Follows network changes. It drops the socket when the network is lost, the token is empty or
     * the first start has not finished, and otherwise rebuilds it. Each rebuild also restarts the
     * update loop.
     */
    BroadcastReceiver isConnectedBr = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d( "isConnected", String.valueOf( isConnected( context ) ) );
            if( !isConnected( context ) || Utils.isEmpty(Storage.getToken()) || isOnStart ) socketDisconnect();
            else socketInit();
        }
    };

    /**
     * Cancels the tracked order from inside the app. Nothing happens when there is no order id.
     * Otherwise it forgets the stored run and totals, sets the driver free (status 1) and clears
     * the price.
     */
    BroadcastReceiver orderCancelBr = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d( "orderCancelServiceBr", "orderCancelServiceBr" );
            if( orderId > 0 ) {
                Storage.removeOrderRun();
                Storage.removeOrder( orderId );
                orderId = 0;
                driverStatus = 1;
                resetPrice();
            }
        }
    };

    /**
     * Adopts the status sent by the UI. A broadcast without the extra sets 4.
     */
    BroadcastReceiver driverSetStatusBr = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            driverStatus = intent.getIntExtra( "STATUS", 4 );
        }
    };

    /**
     * Runs when the UI starts. It asks the server for the current order, replays any pending
     * request and run to the UI, and then drops the stored request so it is replayed only once.
     */
    BroadcastReceiver uiStartBr = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d( "uiStartBr", "true" );
            loadStatus();
            if( Storage.containsOrderRequest() ) {
                Intent br = new Intent( "com.soltanor.driver.ORDER_REQUEST" );
                br.putExtra( "ORDER", Utils.toString( Storage.getOrderRequest() ) );
                sendBroadcast( br );
            }
            if( Storage.containsOrderRun() ) {
                Intent br = new Intent( "com.soltanor.driver.ORDER_RUN" );
                br.putExtra( "ORDER", Storage.getOrderRun() );
                sendBroadcast( br );
            }
            Storage.removeOrderRequest();
        }
    };

    /**
     * Loads an order passed as a JSON string from the UI. A string that does not parse is ignored.
     */
    BroadcastReceiver orderExecuteBr = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String order = intent.getStringExtra( "ORDER" );
            Log.d( "orderRunService", order );
            try {
                executeOrder( new JSONObject( order ) );
            } catch ( JSONException e ) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Starts metering when the client boards and plays the order-start notice.
     */
    BroadcastReceiver orderWithClientBr = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sendNotice( NOTICE_ORDER_START );
            isOrderArrived = false;
            isOrderWithClient = true;
        }
    };

    /**
     * Stops both the update loop and the service.
     */
    BroadcastReceiver stopServiceBr = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d( "ssss", "stopSelf" );
            noRun = true;
            stopSelf();
        }
    };

    BroadcastReceiver orderArrivedBr = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Records arrival in epoch seconds. The update loop counts the free waiting time from
            // this moment.
            orderArrived = (int)( System.currentTimeMillis() / 1000 );
            isOrderArrived = true;
        }
    };

    /**
     * Stops metering and forgets the stored run. The totals and order id stay until drop-off or
     * cancel.
     */
    BroadcastReceiver orderFinishedBr = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            isOrderWithClient = false;
            Storage.removeOrderRun();
        }
    };

    /**
     * Stops metering and submits the final price, payment type 1 and the breakdown to the server.
     */
    BroadcastReceiver orderDropOffBr = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Storage.removeOrderRun();
            isOrderWithClient = false;
            MapBuilder map = Utils.map()
                .put( "finalPrice", String.valueOf( orderFinalCost ) )
                .put( "paymentType", String.valueOf( 1 ) );

                if( orderDetalization != null ) map.put( "detalization", orderDetalization.toString() );
                // Only after the server accepts the payment are the saved totals and order id
                // cleared and the driver set free. On failure a toast shows the error, and the
                // order state stays so payment can be tried again.
                Api.rido.orderPayment( map.build() ).subscribe(
                o -> {
                    if( orderId > 0 ) {
                        Storage.removeOrder( orderId );
                        sendNotice( NOTICE_ORDER_CLOSED );
                    }
                    orderId = 0;
                    resetPrice();

                    driverStatus = 1;
                },
                e -> {
                    Alert.toast( ServiceTracker.this, e );
                }
            );
        }
    };

    /**
     * Confirms an offered order. The id and status 2 are stored before the socket check, so they
     * change even when there is no socket. The acknowledged emit broadcasts ORDER_CONFIRMED when
     * the server answers.
     */
    BroadcastReceiver orderConfirmBr = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                JSONObject data = new JSONObject();
                orderId = intent.getIntExtra( "ORDER_ID", 0 );
                driverStatus = 2;
                Log.d("order confirm", "in service" + String.valueOf(orderId));

                data.put("ORDER_ID", orderId);

                if( socket == null ) return;
                Log.d( "socket", String.valueOf( socket.connected() ) );
                socket.emit("order confirm", data);
                socket.emit( "order confirm", data, new Ack() {
                    @Override
                    public void call(Object... args) {
                        Intent br = new Intent( "com.soltanor.driver.ORDER_CONFIRMED" );
                        sendBroadcast(br);
                        Log.d("callback", "true");
                    }
                } );
            } catch ( JSONException e ) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Forwards the driver's agreement for the given order id to the server. The local variable
     * shadows the field, so the tracked order is not changed.
     */
    BroadcastReceiver orderAgreementBr = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int orderId = intent.getIntExtra( "ORDER_ID", 0 );
            try {
                JSONObject dataConfirmOrder = new JSONObject();
                dataConfirmOrder.put("ORDER_ID", orderId);
                if( socket != null ) socket.emit("order agreement", dataConfirmOrder);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Creates an order for a street pickup through an HTTP task. It then tells the server over the
     * socket, marks the driver as on an order and loads that order to start tracking. Errors and a
     * malformed result are ignored.
     */
    BroadcastReceiver orderFromBoardBr = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            HttpAsyncTask task = new HttpAsyncTask(Storage.getToken());
            task.setListener(new HttpAsyncTask.Listener() {
                @Override
                public void onResult(String result) {
                    try {
                        JSONObject json = new JSONObject(result);
                        JSONObject dataConfirmOrder = new JSONObject();
                        dataConfirmOrder.put("ORDER_ID", json.getInt("orderId"));
                        if( socket != null ) socket.emit( "curb order", dataConfirmOrder );
                        driverStatus = 2;
                        loadCurrentOrder();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(String error) {
                }

                @Override
                public void onFinish() {
                }
            });
            task.execute("testOrder");
        }
    };

    /**
     * Runs after the server changes the driver's status, and reloads the current order to match.
     */
    private void applyStatus(){
        Log.d( "changeDriverStatus", String.valueOf( driverStatus ) );
        loadCurrentOrder();
    }

    private void loadStatus(){
        loadCurrentOrder();
    }

    /**
     * Rebuilds and reposts the single foreground notification (id 1), using a caption taken from
     * driverStatus. Any other status value leaves the caption empty. Calling it again replaces the
     * previous notification.
     */
    private void sendNotice( int type ){
        String currentStringCaption = "";

        if( driverStatus == 1 ) {
            currentStringCaption = getResources().getString( R.string.status_free );
        } else if( driverStatus == 3 ){
            currentStringCaption = getResources().getString( R.string.status_busy );
        } else if( driverStatus == 4 ){
            currentStringCaption = getResources().getString( R.string.status_offline );
        } else if( driverStatus == 2 ){
            currentStringCaption = getResources().getString( R.string.status_order );
        }

        Intent notificationIntent = new Intent(this, ActivityMain.class);

        PendingIntent contentIntent = PendingIntent.getActivity( this, 0,
                notificationIntent, 0 );

        NotificationManager nm = ( NotificationManager ) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // NOTICE_GENERAL goes to a low-importance channel with no sound. Every other type uses the
        // high-importance channel so that its sound and vibration come through.
        String channelId = type == NOTICE_GENERAL ? LOW_CHANNEL_ID : CHANNEL_ID;

        // Channels exist only from Android O on. Creating one that already exists with the same id
        // does not change the importance it was first created with.
        if ( nm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            CharSequence channelName = getString( type == NOTICE_GENERAL ? R.string.low : R.string.primary );
            NotificationChannel nc = new NotificationChannel( channelId, channelName, type == NOTICE_GENERAL ? NotificationManager.IMPORTANCE_LOW : NotificationManager.IMPORTANCE_HIGH );
            if( type == NOTICE_GENERAL ) nc.setSound(null, null);
            nm.createNotificationChannel(nc);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder( this, channelId )
            .setContentTitle( "Rido" )
            .setContentText( currentStringCaption );

        // Each order event gets its own raw sound resource and vibration pattern. NOTICE_GENERAL
        // and any unknown type keep the channel defaults.
        if( type == NOTICE_ORDER_REQUEST ) {
            builder = builder.setVibrate( new long[]{0, 300, 300, 300, 300} );
            builder.setSound( Uri.parse( "android.resource://" + getPackageName() + "/raw/voice_order_request" ) );
        } else if( type == NOTICE_ORDER_RUN ) {
            builder = builder.setVibrate( new long[]{0, 500, 100, 100, 100, 100, 100, 100, 100, 500, 100, 100, 100, 100, 100, 100} );
            builder.setSound( Uri.parse( "android.resource://" + getPackageName() + "/raw/voice_order_run" ) );
        } else if( type == NOTICE_ORDER_CLOSED ) {
            builder = builder.setVibrate( new long[]{0} );
            builder.setSound( Uri.parse( "android.resource://" + getPackageName() + "/raw/voice_order_finished" ) );
        } else if( type == NOTICE_ORDER_START ) {
            builder = builder.setVibrate( new long[]{0} );
            builder.setSound( Uri.parse( "android.resource://" + getPackageName() + "/raw/voice_order_start" ) );
        } else if( type == NOTICE_ORDER_CANCELLED ) {
            builder = builder.setVibrate( new long[]{0} );
            builder.setSound( Uri.parse( "android.resource://" + getPackageName() + "/raw/voice_order_cancelled" ) );
        } else if( type == NOTICE_ERROR ) {
            builder = builder.setVibrate( new long[]{0, 1000, 0, 1000, 0} );
            builder.setSound( Uri.parse( "android.resource://" + getPackageName() + "/raw/error" ) );
        }

        Notification notification = builder.setSmallIcon( R.drawable.ic_stat_white_icon )
            .setContentIntent( contentIntent )
            .build();

        // Also promotes the service to the foreground on its first call, which comes from the
        // update loop or the first order event.
        startForeground( 1, notification );
    }

    /**
     * Asks the server for the driver's current order. If there is one, it is loaded, tagged with
     * its current totals and broadcast as ORDER_RUN with status 2. Otherwise the current
     * driverStatus is broadcast.
     */
    private void loadCurrentOrder(){
        Api.rido.currentOrder().onErrorReturn(e -> null).subscribe(
            response -> {
                Log.d( "current order", "" + response );
                if( response != null ){
                    try {
                        Log.d("currentOrder", "current order is not empty"  );

                        Intent br = new Intent( "com.soltanor.driver.DRIVER_STATUS_CHANGED" );
                        br.putExtra( "STATUS", 2 );
                        sendBroadcast( br );

                        // executeOrder runs first so that the orderDump attached below carries
                        // totals restored from Storage for this order.
                        executeOrder( response );
                        JSONObject orderDump = new JSONObject();
                        orderDump.put( "orderCost", orderCost );
                        orderDump.put( "orderTime", orderTime );
                        orderDump.put( "orderArrived", orderArrived );

                        response.put( "orderDump", orderDump );

                        Intent brUI = new Intent( "com.soltanor.driver.ORDER_RUN" );
                        brUI.putExtra( "ORDER", response.toString() );
                        sendBroadcast( brUI );
                        return;
                    } catch ( JSONException e ) {
                        e.printStackTrace();
                    }
                }
                // Reached when there is no current order or when building the dump failed.
                Intent br = new Intent( "com.soltanor.driver.DRIVER_STATUS_CHANGED" );
                br.putExtra( "STATUS", driverStatus );
                sendBroadcast( br );
            }, error -> {
                Log.e("error", "", error);
                Intent br = new Intent( "com.soltanor.driver.DRIVER_STATUS_CHANGED" );
                br.putExtra( "STATUS", driverStatus );
                sendBroadcast( br );
            }
        );
    }

    private GoogleApiClient gApiCl;
    /** Signature permission that the senders of the app's own broadcasts hold (declared in the manifest). */
    public static final String RECEIVER_PERMISSION = "com.soltanor.driver.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
    /**
     * The connectivity receiver listens to a system broadcast and needs no sender permission.
     * Every other receiver takes only intents from senders that hold RECEIVER_PERMISSION.
     * onDestroy must unregister each one.
     */
    public void registerReceivers(){
        registerReceiver( isConnectedBr, new IntentFilter( ConnectivityManager.CONNECTIVITY_ACTION ) );
        registerReceiver( orderCancelBr, new IntentFilter( "com.soltanor.driver.ORDER_CANCEL" ), RECEIVER_PERMISSION, null );
        registerReceiver( driverSetStatusBr, new IntentFilter( "com.soltanor.driver.DRIVER_SET_STATUS" ), RECEIVER_PERMISSION, null );
        registerReceiver( uiStartBr, new IntentFilter( "com.soltanor.driver.UI_START" ), RECEIVER_PERMISSION, null );
        registerReceiver( stopServiceBr, new IntentFilter( "com.soltanor.driver.STOP_SERVICE" ), RECEIVER_PERMISSION, null );
        registerReceiver( orderExecuteBr, new IntentFilter( "com.soltanor.driver.ORDER_EXECUTE" ), RECEIVER_PERMISSION, null );
        registerReceiver( orderAgreementBr, new IntentFilter( "com.soltanor.driver.ORDER_AGREEMENT" ), RECEIVER_PERMISSION, null );
        registerReceiver( orderConfirmBr, new IntentFilter( "com.soltanor.driver.ORDER_CONFIRM" ), RECEIVER_PERMISSION, null );
        registerReceiver( orderArrivedBr, new IntentFilter( "com.soltanor.driver.ORDER_ARRIVED" ), RECEIVER_PERMISSION, null );
        registerReceiver( orderWithClientBr, new IntentFilter( "com.soltanor.driver.ORDER_WITH_CLIENT" ), RECEIVER_PERMISSION, null );
        registerReceiver( orderFinishedBr, new IntentFilter( "com.soltanor.driver.ORDER_FINISHED" ), RECEIVER_PERMISSION, null );
        registerReceiver( orderDropOffBr, new IntentFilter( "com.soltanor.driver.ORDER_DROPOFF" ), RECEIVER_PERMISSION, null );
        registerReceiver( orderFromBoardBr, new IntentFilter( "com.soltanor.driver.ORDER_FROM_BOARD" ), RECEIVER_PERMISSION, null );
    }

    @Override
    public void onCreate() {
        Log.d( "onCreate", "started" );
        // Without a token nothing is set up, including receivers and location. onDestroy's catch
        // relies on this.
        if( !Storage.containsToken() ) {
            Log.d( "onCreate", "stopped" );
            stopSelf();
            return;
        } else {
            this.noRun = false;
        }

        gApiCl = new GoogleApiClient.Builder( this ).addConnectionCallbacks( new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(@Nullable Bundle bundle) {
                // Needs at least one of the two location permissions. Without them, no updates are
                // requested, and the update loop keeps sending "void".
                if ( ActivityCompat.checkSelfPermission( ServiceTracker.this, Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission( ServiceTracker.this, Manifest.permission.ACCESS_COARSE_LOCATION ) != PackageManager.PERMISSION_GRANTED ) {
                    Log.d( "fusedLocation", "existed" );
                    return;
                }
                try {
                    // Asks for high-accuracy fixes about once a second. The callback only stores
                    // the newest fix, and the three-second loop does all the work.
                    LocationServices.FusedLocationApi.requestLocationUpdates( gApiCl, LocationRequest.create().setPriority( LocationRequest.PRIORITY_HIGH_ACCURACY ).setInterval( 1000 ), location -> {
                        locationCandidate = location;
                        Log.d( "fusedLocation", "changed" );
                    }
                    );
                } catch ( Exception e ) {
                    Log.e( "API", "", e );
                }
            }

            @Override
            public void onConnectionSuspended(int i) {}
        } ).addOnConnectionFailedListener( new GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {}
        }).addApi( LocationServices.API ).build();
        gApiCl.connect();

        // Receivers are registered before the first onStartCommand. isOnStart keeps an early
        // connectivity broadcast from opening the socket.
        registerReceivers();
        super.onCreate();
    }

    /**
     * Socket
     */

    public void socketDisconnect(){
        // off() removes every listener before disconnecting, so the old socket's events cannot
        // change state after it is dropped.
        authorized = false;
        if( socket != null ) {
            Log.d( "socketDisconnect", "notNull" );
            socket.off();
            socket.disconnect();
            socket = null;
        } else {
            Log.d( "socketDisconnect", "isNull" );
        }
    }

    /**
     * Turns a socket argument into an int through its string form. Anything that does not parse
     * gives -1, which never equals a tracked id.
     */
    private int parseOrderInt( Object orderId ){
        try {
            return Integer.parseInt( String.valueOf( orderId ) );
        } catch ( Exception e ){
            return -1;
        }
    }

    /**
     * Replaces any existing socket with a new one authenticated by the stored token. It registers
     * the order and status listeners, connects, and restarts the update loop so that exactly one
     * loop chain runs.
     */
    public void socketInit(){
        socketDisconnect();
        try {
            IO.Options options = new IO.Options();
            options.query = "hash=" + Storage.getToken();
            // forceNew gives each init its own connection instead of reusing a cached one for the
            // same address.
            options.forceNew = true;
            socket = IO.socket( "http://api.service.example:8000/api-0.1", options );

            socket.on( "authorized", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.d("socket", "authorized " + Utils.first( args ));
                    authorized = true;

                }
            });

            // The server-side status wins. It is stored and then the current order is reloaded to
            // match.
            socket.on( "change driver status", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    try {
                        Log.d("socket", "changeDriverStatus");
                        JSONObject data = (JSONObject)args[0];
                        driverStatus = data.getInt("STATUS_ID");
                        applyStatus();
                    } catch ( JSONException e ) {
                        e.printStackTrace();
                    }
                }
            });

            // Forwards an order offer to the UI, plays the request alert, stores it and schedules
            // its removal after the offer's expiry in seconds. 10 is passed as the fallback
            // expiry. An expiry of 0 or less drops the offer without doing anything.
            socket.on( "order request", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    String orderJson = Utils.toString( Utils.first( args ) );
                    Log.d("order request", orderJson );
                    OrderRequest orderRequest = new Gson().fromJson( orderJson, OrderRequest.class );
                    int expiredRequest = Utils.safe( orderRequest.getAggregator().getExpiredRequest(), 10 );
                    if( expiredRequest > 0 ) {
                        Intent requestOrderBr = new Intent( "com.soltanor.driver.ORDER_REQUEST" );
                        requestOrderBr.putExtra( "ORDER", orderJson );
                        sendBroadcast( requestOrderBr );

                        sendNotice( NOTICE_ORDER_REQUEST );
                        Storage.setOrderRequest( orderRequest );

                        // A newer request removes the timeout of the older one, so only the latest
                        // request's expiry applies.
                        handlerOrderRequest.removeCallbacks( runnableOrderRequest );
                        handlerOrderRequest.postDelayed( runnableOrderRequest, ( expiredRequest * 1000 ) );
                    }
                }
            });

            socket.on( "order cancel", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.d("orderCancel", String.valueOf(args[0]) );
                    // Acts only on a cancel for the order being tracked. It clears it like
                    // orderCancelBr, sets the driver free, plays the cancel alert and tells the
                    // UI.
                    if( orderId == parseOrderInt( args[0] ) ) {
                        Storage.removeOrderRun();
                        Storage.removeOrder( orderId );
                        orderId = 0;
                        resetPrice();

                        driverStatus = 1;

                        sendNotice(NOTICE_ORDER_CANCELLED);

                        Intent br = new Intent( "com.soltanor.driver.ORDER_CANCEL" );
                        sendBroadcast( br );
                    }
                    Log.d("orderCancel", String.valueOf(args[0]) );
                }
            });

            // Loads the assigned order, shows it in the UI, stores it for later replay and alerts
            // the driver. The stored run is removed when the offer expires.
            socket.on( "order run", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    String orderJson = Utils.toString( Utils.first( args ) );
                    Log.d( "order run", orderJson );
                    JSONObject order = (JSONObject)args[0];
                    executeOrder( order );

                    Intent orderBr = new Intent( "com.soltanor.driver.ORDER_RUN" );
                    orderBr.putExtra( "ORDER", orderJson );
                    sendBroadcast( orderBr );

                    Storage.setOrderRun( order.toString() );
                    Log.d( "orderRun", order.toString() );
                    sendNotice( NOTICE_ORDER_RUN );

                    try {
                        int expireDate = order.getInt( "EXPIRE_DATE" );
                        int currentTimestamp = order.getInt( "CURRENT_TIME" );
                        // The lifetime is taken from two server timestamps, so the device clock
                        // does not affect it. For example, EXPIRE_DATE 1000 and CURRENT_TIME 985
                        // give 15 s. Without both fields, or with a delta of 0 or less, no timeout
                        // is set.
                        int deltaTimestamp = expireDate - currentTimestamp;
                        Log.d( "orderRunExpireDate", String.valueOf( expireDate ) );
                        Log.d( "orderRunCurrentTimesta", String.valueOf( currentTimestamp ) );
                        Log.d( "orderRundDeltaTimestam", String.valueOf( deltaTimestamp ) );

                        if( deltaTimestamp > 0 ){
                            handlerOrderRun.removeCallbacks( runnableOrderRun );
                            handlerOrderRun.postDelayed( runnableOrderRun, ( deltaTimestamp * 1000 ) );
                        }
                    } catch ( JSONException e ) {
                        e.printStackTrace();
                    }
                }
            });

            socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.d( "socket", "connect" );
                }
            });

            socket.on(Socket.EVENT_CONNECTING, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.d( "socket", "connecting" );
                }
            });

            socket.on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.d( "socket", "disconnect " + Utils.first( args ) );
                    Utils.string( Utils.first( args ) ).contains( "hash" );
                }
            });

            socket.on(Socket.EVENT_ERROR, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.d( "socket", "error " +  Utils.first( args ) );
                }
            });

            // connect runs asynchronously. The loop starts right away and sends nothing until
            // socket.connected() is true, counting toward a reconnect attempt while the network is
            // up.
            socket.connect();
            // Removes any queued tick before posting a fresh one, so repeated inits do not run the
            // loop more than once.
            handler.removeCallbacksAndMessages( null );
            handler.post( updateData );
            Log.d( "socket", "socket connected" );
        } catch (URISyntaxException e) {
            Log.d( "eeee", e.getMessage() );

        }
    }

}
