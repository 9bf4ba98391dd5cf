/*
 * Lists car brand names as plain text rows in an ArrayAdapter-backed list.
 */
package com.soltanor.driver.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.soltanor.driver.R;

import java.util.ArrayList;

public class BrandAdapter extends ArrayAdapter<String> {

    public BrandAdapter(Context context, int resource, ArrayList<String> objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final String item = getItem(position);

        // Rows are always inflated from the brand list-item layout; the resource given to the
        // constructor is still used by the inherited drop-down view.
        if (convertView==null){
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_register_car_brand_listitem, parent, false);
        }

        TextView nameView = convertView.findViewById(R.id.name);
        nameView.setText(item);

        return convertView;
    }
}
