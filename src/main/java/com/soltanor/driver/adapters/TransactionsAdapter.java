/*
 * Shows account transactions in a ListView. Each row has a description, a signed amount coloured
 * by its sign and a date formatted from a timestamp in seconds.
 */
package com.soltanor.driver.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.soltanor.driver.R;
import com.soltanor.driver.model.api.OrderTransaction;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class TransactionsAdapter extends BaseAdapter {
    Context ctx;
    LayoutInflater lInflater;
    ArrayList<OrderTransaction> objects;

    public TransactionsAdapter(Context context, ArrayList<OrderTransaction> transactions) {
        ctx = context;
        objects = transactions;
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
        return position;
    }

    // пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each call inflates a new row instead of reusing convertView.
        View view = lInflater.inflate(R.layout.fragment_transaction_list_item, parent, false);

        OrderTransaction t = (OrderTransaction) getItem(position);


        String transaction_description = t.getDESCRIPTION();

        TextView transaction_id = view.findViewById(R.id.transaction_id);

        // An order-commission description is shortened by replacing the phrase "Комиссия за заказ
        // " with "Заказ ", which keeps the order reference that follows; every other description
        // is shown unchanged.
        if (transaction_description.contains("Комиссия за заказ ")) {
            transaction_description = transaction_description.replace("Комиссия за заказ ", "Заказ ");
            transaction_id.setText(transaction_description);
        } else if (transaction_description.contains("аренд")) {
            transaction_id.setText(transaction_description);
        } else {
            transaction_id.setText(transaction_description);
        }


        TextView value = view.findViewById(R.id.value);
        value.setText(t.getVALUE());
        // VALUE is a numeric string; one that Float.valueOf cannot parse throws
        // NumberFormatException.
        float amount = Float.valueOf(t.getVALUE());
        // Positive amounts take the success colour and negative ones the danger colour; zero keeps
        // the layout's default colour.
        if (amount > 0) {
            value.setTextColor(ContextCompat.getColor(ctx, R.color.success));
        } else if (amount < 0) {
            value.setTextColor(ContextCompat.getColor(ctx, R.color.danger));
        }

        TextView transaction_date = view.findViewById(R.id.transaction_date);
        transaction_date.setText(getDate(t.getDATE()));
        return view;
    }

    /**
     * Takes seconds since the epoch and multiplies by 1000 for Calendar's milliseconds, so 90
     * becomes 90000 ms. It then formats the result as day.month.year hour:minute in the default
     * time zone.
     */
    private String getDate(long date) {

        DateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        Calendar calend = Calendar.getInstance();
        calend.setTimeInMillis(date * 1000);
        return formatter.format(calend.getTime());
    }
}
