package com.soltanor.driver.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.ListView;

import com.google.gson.Gson;
import com.soltanor.driver.R;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * A dialog listing the countries of res/raw/countries; tapping one passes its name, code and dial
 * code to the listener.
 */
public class CountryPicker extends Dialog {

    public interface CountryPickerListener {
        void onSelectCountry(String name, String code, String dialCode);
    }

    private final List<Country> countries;
    private CountryPickerListener listener;

    public CountryPicker(Context context) {
        super(context);
        countries = Arrays.asList(new Gson().fromJson(
                new InputStreamReader(context.getResources().openRawResource(R.raw.countries), StandardCharsets.UTF_8),
                Country[].class));
        setTitle(R.string.select_country);
        setContentView(R.layout.dialog_country_picker);
        ListView list = findViewById(R.id.country_list);
        list.setAdapter(new CountryListAdapter(context, countries));
        list.setOnItemClickListener((parent, view, position, id) -> {
            Country country = countries.get(position);
            if (listener != null) listener.onSelectCountry(country.getName(), country.getCode(), country.getDialCode());
        });
    }

    public void setListener(CountryPickerListener listener) {
        this.listener = listener;
    }

    /**
     * The dial code of the country with this ISO code (any case), or null if it is not listed.
     */
    public String getCountryDialCode(String iso) {
        for (Country country : countries) {
            if (country.getCode().equalsIgnoreCase(iso)) return country.getDialCode();
        }
        return null;
    }
}
