/*
 * Detail screen for one past order. onCreateView parses the order from the "orderHistory" argument
 * as JSON. It fills in the title, cost, status, addresses and date, asks the map fragment for its
 * map, and starts loadOrder. loadOrder fetches the order again to read its duration, and the
 * duration field shows "--:--" until then. onMapReady marks the pickup point in blue and each
 * destination in red, then fits the camera to all of them.
 */
package com.soltanor.driver.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.soltanor.driver.HttpAsyncTask;
import com.soltanor.driver.R;
import com.soltanor.driver.activity.ActivityMain;
import com.soltanor.driver.model.Destination;
import com.soltanor.driver.model.api.OrderHistory;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentHistoryDetail extends Fragment implements OnMapReadyCallback {

    OrderHistory orderHistory;
    TextView _orderDuration;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The argument must hold the order as a JSON string that Gson maps to OrderHistory. Every
        // later step reads this field.
        orderHistory = new Gson().fromJson(getArguments().getString("orderHistory"), OrderHistory.class);

        getActivity().setTitle(getString(R.string.order) + " " + String.valueOf(orderHistory.getID()));

        ((ActivityMain)getActivity()).setNavigationIconBack();

        ActivityMain activity = (ActivityMain) getActivity();
        if (activity != null) {
            // Replaces the toolbar navigation action so the back-arrow icon acts like the system
            // back key.
            activity.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().onBackPressed();
                }
            });
        }

        View view = inflater.inflate(R.layout.fragment_history_detail, container, false);

        // The map fragment is looked up by id in the child fragment manager, so it must be
        // declared in this fragment's layout. onMapReady runs later with the map.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        ((TextView) view.findViewById(R.id.order_title)).setText(orderHistory.getCOST()+"р");
        TextView orderStatus = view.findViewById(R.id.order_status);
        orderStatus.setText(orderHistory.getSTATUS().getNAME());
        // Color.parseColor throws IllegalArgumentException for strings outside its accepted colour
        // formats.
        orderStatus.setBackgroundColor(Color.parseColor(orderHistory.getSTATUS().getCOLOR()));
        ((TextView) view.findViewById(R.id.order_from)).setText(orderHistory.getFROM_ADDRESS());

        Destination[] points = orderHistory.getDESTINATIONS();
        // Only the first destination's address is shown. An empty array leaves the field as laid
        // out.
        if (points.length > 0) {
            ((TextView) view.findViewById(R.id.order_to)).setText(points[0].getAddress());
        }
        TextView _orderDate = view.findViewById(R.id.order_date);
        long time = orderHistory.getFROM_TIME();
        // FROM_TIME is in seconds and is multiplied by 1000 for Date. The pattern gives the day,
        // the full month name and 24-hour time in the configuration's locale.
        _orderDate.setText((new SimpleDateFormat("d MMMM HH:mm", getResources().getConfiguration().locale)).format(new Date(time * 1000)));

        _orderDuration = view.findViewById(R.id.order_duration);
        _orderDuration.setText("--:--");

        loadOrder();

        return view;
    }

    /**
     * Requests "orders/<id>" with the driver hash from ActivityMain. The error and finish
     * callbacks do nothing, so a failure keeps "--:--".
     */
    public void loadOrder() {
        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(((ActivityMain) getActivity()).driverHash);
        httpAsyncTask.setListener(new HttpAsyncTask.Listener() {
            @Override
            public void onResult(String result) {
                try {
                    JSONObject jObject = new JSONObject(result);
                    JSONObject jResult = jObject.getJSONObject("result");
                    // COST_DETAIL holds JSON as a string, so it is parsed a second time.
                    JSONObject cost = new JSONObject(jResult.getString("COST_DETAIL"));

                    int seconds = 0;

                    // The duration is read from "seconds", or from "time" when that key is
                    // missing. If both are missing, the outer catch leaves "--:--".
                    try{
                        seconds = cost.getInt("seconds");
                    }catch (JSONException ee){
                        seconds = cost.getInt("time");
                    }

                    // Seconds are turned into milliseconds for getDuration. Without millis, 125
                    // seconds shows "02:05".
                    _orderDuration.setText(
                        getDuration(seconds*1000,false)
                    );
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Log.d("orderDetail", result);
            }

            @Override
            public void onError(String result) {

            }

            @Override
            public void onFinish() {

            }
        });
        httpAsyncTask.execute("orders/"+String.valueOf(orderHistory.getID()));
    }

    /**
     * Splits milliseconds into hours, minutes, seconds and millis, each padded to two digits. The
     * hour part appears only when nonzero, and negative input gets a leading "-". Example:
     * 3,725,000 gives millis 0, then 3725 s, sec 5, min 2 and hours 1, so the result is
     * "01:02:05". With withMillis and 5 ms left over, ":005" is appended.
     */
    public static String getDuration(long value, boolean withMillis) {
        String txt = "";
        if (value < 0) {
            txt = "-";
            value = -value;
        }
        long millis = value % 1000;
        value /= 1000;
        long sec = value % 60;
        // Reassigns value to whole minutes inside the expression, so the next line divides minutes
        // by 60 to get hours.
        long min = ((value = (value / 60)) % 60);
        long hours = (value / 60);
        txt += "" + (hours>0 ? ((hours < 10) ? "0" + hours : hours) + ":" :"");
        txt += ((min < 10) ? "0" + min : min) + ":"
                + ((sec < 10) ? "0" + sec : sec);

        if (withMillis) {
            txt += ":" + ((millis < 10) ? "00" + millis : ((millis < 100) ? "0"
                    + millis : millis));
        }
        return txt;
    }
    @Override
    public void onMapReady(GoogleMap map) {

        float[] from = orderHistory.getFROM_POINT();

        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        MarkerOptions markerOptions = new MarkerOptions();
        // Point arrays hold longitude at index 0 and latitude at index 1, so they are swapped for
        // LatLng.
        markerOptions.position(new LatLng(from[1], from[0]));
        markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE));
        builder.include(new LatLng(from[1], from[0]));
        map.addMarker(markerOptions);

        Destination[] destinations = orderHistory.getDESTINATIONS();

        for (Destination destination :
                destinations) {
            float[] destLatLng = destination.getPoint();

            MarkerOptions mkDest = new MarkerOptions();
            mkDest.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
            mkDest.position(new LatLng(destLatLng[1], destLatLng[0]));
            builder.include(new LatLng(destLatLng[1], destLatLng[0]));
            map.addMarker(mkDest);
        }

        // Fits all markers into view with 100 pixels of padding. With no destinations, the bounds
        // hold only the pickup point.
        map.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 100));
    }
}
