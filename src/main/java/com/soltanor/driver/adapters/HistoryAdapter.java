/*
 * Fills a ListView with past orders, one row per OrderHistory in the list given to the
 * constructor. Each row shows the order number, the pickup address, a date rendered by
 * Rido.smartDate, the drop-off address, a coloured status label and the cost with an "р" appended.
 */
package com.soltanor.driver.adapters;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.soltanor.driver.R;
import com.soltanor.driver.Rido;
import com.soltanor.driver.model.Destination;
import com.soltanor.driver.model.api.OrderHistory;

import java.util.ArrayList;
import java.util.Date;

public class HistoryAdapter extends BaseAdapter {
    Context ctx;
    LayoutInflater lInflater;
    /**
     * Held by reference; the count and the items are read from it on every call.
     */
    ArrayList<OrderHistory> objects;

    public HistoryAdapter(Context context, ArrayList<OrderHistory> orders) {
        ctx = context;
        objects = orders;
        lInflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    // кол-во элементов
    @Override
    public int getCount() {
        return objects.size();
    }

    // элемент по позиции
    @Override
    public Object getItem(int position) {
        return objects.get(position);
    }

    // id по позиции
    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id is not stable when the list changes.
        return position;
    }

    // пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A fresh row is inflated on every call and convertView is not reused, so each row looks
        // its views up again.
        View view = lInflater.inflate(R.layout.fragment_history_list_item, parent, false);

        OrderHistory o = (OrderHistory) getItem(position);

        TextView order_id = view.findViewById(R.id.order_id);
        order_id.setText("№" + o.getID());

        TextView order_from = view.findViewById(R.id.order_from);
        order_from.setText(o.getFROM_ADDRESS());

        TextView order_date = view.findViewById(R.id.order_date);
        // FROM_TIME is in seconds.
        Date time = new Date(o.getFROM_TIME() * 1000);
        order_date.setText(Rido.smartDate(time));

        Destination[] destinations = o.getDESTINATIONS();
        TextView order_to = view.findViewById(R.id.order_to);
        String destination_address = "";
        String static_map_pin_pads = "";
        // After the loop destination_address holds the address of the last destination; with an
        // empty array it stays empty.
        for (Destination destination : destinations) {
            float[] destination_point = destination.getPoint();

            String destination_color = "red";
            String destination_icon = "S";

            static_map_pin_pads += "&markers=color:" + destination_color + "%7Clabel:" + destination_icon + "%7C" + destination_point[1] + "," + destination_point[0];

            destination_address = destination.getAddress();
        }

        float[] from_point = o.getFROM_POINT();
        static_map_pin_pads += "&markers=color:blue%7Clabel:S%7C" + from_point[1] + "," + from_point[0];


        // An empty final address, including the case of no destinations at all, shows the
        // by_client_navigation string instead.
        if (destination_address.equals("")) {
            destination_address = ctx.getResources().getString(R.string.by_client_navigation);
        }

        order_to.setText(destination_address);

        TextView order_status = view.findViewById(R.id.order_status);
        order_status.setText(o.getSTATUS().getNAME());
        // The status colour arrives as a string; Color.parseColor accepts forms such as "#RRGGBB"
        // and throws IllegalArgumentException on anything it cannot parse.
        order_status.setBackgroundColor(Color.parseColor(o.getSTATUS().getCOLOR()));

        TextView order_cost = view.findViewById(R.id.order_cost);
        order_cost.setText(String.valueOf(o.getCOST()) + "р");

        Log.d("staticMapView", "getView");

        return view;
    }
}
