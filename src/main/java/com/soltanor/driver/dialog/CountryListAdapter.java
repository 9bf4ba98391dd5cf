/*
 * Binds a list of Country objects to rows that show a name, a dial code and a flag. getView reuses
 * recycled rows through a Cell holder kept as the row tag. It looks the flag drawable up by name
 * through reflection. The dial-code column can be hidden with setCodeVisible.
 */
package com.soltanor.driver.dialog;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.soltanor.driver.R;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;

public class CountryListAdapter extends BaseAdapter {

    /**
     * Read on each getView call, so a change shows only on rows bound after it.
     */
    private boolean mCodeVisible = true;
    private Context context;
    List<Country> countries;
    LayoutInflater inflater;

    public CountryListAdapter(Context context, List<Country> countries){
        super();
        this.context = context;
        this.countries = countries;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return countries.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        Cell cell = null;
        Country country = countries.get(position);
        // New rows are inflated and their child views are cached in a Cell. Recycled rows take the
        // Cell from their tag, which avoids repeated findViewById calls.
        if(convertView == null){
            cell = new Cell();
            rowView = inflater.inflate(R.layout.country_picker_item, parent, false);
            cell.textView = rowView.findViewById(R.id.row_title);
            cell.imageView = rowView.findViewById(R.id.row_icon);
            cell.codeView = rowView.findViewById(R.id.row_code);
            rowView.setTag(cell);
        }
        else{
            cell = (Cell) convertView.getTag();
        }

        cell.textView.setText(country.getName());
        cell.codeView.setText(country.getDialCode());
        cell.codeView.setVisibility(mCodeVisible ? View.VISIBLE : View.GONE);
        // The drawable name is "flag_" plus the lowercased country code, e.g. code "DE" gives
        // "flag_de". Locale.ENGLISH keeps the lowercasing independent of the device language.
        int resourceId = getResId("flag_" + country.getCode().toLowerCase(Locale.ENGLISH));
        if(resourceId != -1)
            cell.imageView.setImageResource(resourceId);
        else
            cell.imageView.setImageDrawable(null);
        return rowView;
    }

    /**
     * Reads the static int field of that name from R.drawable by reflection. A missing field, or
     * any other failure, is logged and returns -1.
     */
    public static int getResId(String resName) {

        try {
            Field idField = R.drawable.class.getField(resName);
            return idField.getInt(null);
        } catch (Exception e) {
            Log.e("CountryCodePicker", "Failure to get drawable id.", e);
            return -1;
        }
    }

    static class Cell{
        public TextView textView;
        public TextView codeView;
        public ImageView imageView;
    }

    public void setCodeVisible(boolean visible){
        this.mCodeVisible = visible;
    }
}
