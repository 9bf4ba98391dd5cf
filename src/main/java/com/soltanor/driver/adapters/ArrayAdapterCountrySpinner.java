/*
 * Shows country entries in a spinner, each a comma-separated string whose first part is the shown
 * text and whose second part picks a flag drawable. The closed spinner and its drop-down rows use
 * different layouts, but both look the flag up at bind time by building a drawable field name and
 * reading it through reflection, and both leave the flag out when that lookup fails.
 */
package com.soltanor.driver.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.soltanor.driver.R;

import java.lang.reflect.Field;

public class ArrayAdapterCountrySpinner extends ArrayAdapter<CharSequence> {

    private String[] items;

    public ArrayAdapterCountrySpinner(Context context, CharSequence[] objects) {
        super(context, R.layout.spinner_country, objects);
        // The cast needs the passed array to be a String[] at runtime; any other CharSequence[]
        // throws ClassCastException here.
        this.items = (String[]) objects;
    }

    /**
     * Reads the static int field of that name from R.drawable; a missing field or any other error
     * is logged and returns -1, which both view methods treat as no flag.
     */
    public static int getResId(String resourceName) {
        try {
            Class<?> res = R.drawable.class;
            Field field = res.getField(resourceName);
            return field.getInt(null);
        } catch (Exception e) {
            Log.e("CountryCodePicker", "Failure to get drawable id.", e);
            return -1;
        }
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        String[] item = getItem(position).split(",");
        // The second part, lowercased and prefixed, names the drawable: an entry ending in ",RU"
        // looks up "flag_ru". An entry with no comma throws ArrayIndexOutOfBoundsException.
        int flagResId = getResId("flag_" + item[1].toLowerCase());


        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.spinner_country, parent, false);
        }


        TextView tv = convertView.findViewById(R.id.text1);
        tv.setText(item[0]);

        if (flagResId!=-1){
            tv.setCompoundDrawablesWithIntrinsicBounds(flagResId, 0, 0, 0);
        }


        return convertView;
    }

    @Override
    public String getItem(int position) {
        return items[position];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        String[] item = getItem(position).split(",");
        // Same lookup as the drop-down row, but here the flag goes into a separate ImageView of
        // the closed-spinner layout rather than beside the text.
        int flagResId = getResId("flag_" + item[1].toLowerCase());


        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.spinner_country_layout, parent, false);
        }

        TextView tv = convertView.findViewById(R.id.text);
        tv.setText(item[0]);

        ImageView icon = convertView.findViewById(R.id.icon);
        if (flagResId!=-1){
            icon.setImageResource(flagResId);
        }


        return convertView;

    }


}
