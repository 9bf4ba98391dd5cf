/*
 * Builds an editor for car services from the JSON array in Storage.getServices(). Each element is
 * an object whose first key names a service and also a string resource holding its title. If that
 * key's value is an object with "source" labels and an int "value", it becomes a titled spinner;
 * otherwise it becomes a checkbox row. servicesObj mirrors the current value of every service.
 * Each user change rewrites one key and calls syncServices, which posts the whole map at once as
 * indexed form fields.
 */
package com.soltanor.driver.fragment;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.soltanor.driver.R;
import com.soltanor.driver.Storage;
import com.soltanor.driver.activity.ActivityMain;
import com.soltanor.driver.api.Api;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import xyz.truenight.utils.Utils;

public class FragmentProfileCar extends Fragment {

    /**
     * Rows are appended here in the same order as the stored array.
     */
    LinearLayout _listDop;
    /**
     * Maps each service key to its current value: a selected index for spinners, a boolean for
     * checkboxes. It is filled while the rows are built, updated by the listeners and read in full
     * by syncServices.
     */
    JSONObject servicesObj = new JSONObject();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The host must be ActivityMain for the casts below.
        getActivity().setTitle(R.string.car);

        ((ActivityMain) getActivity()).setNavigationIconBack();
        ((ActivityMain) getActivity()).setNavigationOnClickListener(v -> getActivity().onBackPressed());

        View v = inflater.inflate(R.layout.fragment_profile_car, container, false);
        _listDop = v.findViewById(R.id.list_dop);

        // The rows are built again each time the view is created. servicesObj is a field, so keys
        // are overwritten rather than duplicated.
        parseCarServices();

        return v;
    }

    public void parseCarServices(){
        final Resources res = getResources();
        final ActivityMain activity = (ActivityMain) getActivity();
        // Counts only checkbox rows, so a divider goes before each checkbox row except the first.
        // Three flags, for example, get two dividers; spinners are not counted.
        int servicesCount = 0;
        if (activity == null) {
            return;
        }

        try {
            // A stored string that does not parse as a JSON array goes to the outer catch, and no
            // rows are built.
            JSONArray servicesArr = new JSONArray(Storage.getServices());
            for (int s = 0; s < servicesArr.length(); s++) {
                JSONObject serviceObj = servicesArr.getJSONObject(s);

                // Only the first key of each element is used. An element must hold at least one
                // key, because next() is called without a check.
                final String firstKey = serviceObj.keys().next();
                // The key must match a string resource name. getIdentifier returns 0 when there is
                // none, and getString(0) then throws Resources.NotFoundException.
                int resID = res.getIdentifier(firstKey, "string", activity.getPackageName());
                final String serviceTitle = res.getString(resID);

                // This try works as a type test. getJSONObject throws when the value is not an
                // object, which sends the element to the checkbox branch in the catch.
                try {
                    JSONObject service = serviceObj.getJSONObject(firstKey);
                    JSONArray servicesSource = service.getJSONArray("source");
                    // The stored value is an index into source, and it becomes the spinner's
                    // initial selection.
                    final int servicesSourceValue = service.getInt("value");
                    servicesObj.put(firstKey, servicesSourceValue);

                    Log.d("servicesSource", servicesSource.toString());
                    Log.d("servicesSourceValue", String.valueOf(servicesSourceValue) );

                    // The labels are copied into an array for the ArrayAdapter, keeping their
                    // order so positions match the stored index.
                    final String[] labelsSync = new String[servicesSource.length()];
                    for (int n = 0; n < servicesSource.length(); n++) {
                        labelsSync[n] = servicesSource.getString(n);

                    }
                    Log.d("labelsSync", labelsSync.toString());
                    // Requires at least one label; reading index 0 of an empty array throws
                    // ArrayIndexOutOfBoundsException, which the JSONException handler does not
                    // catch.
                    Log.d("labelsSync", labelsSync[0]);

                    TextView tv_sc_title = new TextView(activity);
                    tv_sc_title.setText(serviceTitle);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // Converts 13dp to pixels, rounded. At density 1.5: 13 × 1.5 + 0.5 = 20.
                    int margPx = (int) (13 * this.getResources().getDisplayMetrics().density + 0.5f);
                    // The bottom margin is half of that, 10px at density 1.5.
                    params.setMargins(margPx, margPx, 0, margPx/2);
                    tv_sc_title.setLayoutParams(params);
                    tv_sc_title.setTypeface(null, Typeface.BOLD);

                    Spinner spinner = new Spinner(activity);
                    LinearLayout.LayoutParams paramsSpinner = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, 100);
                    paramsSpinner.setMargins(margPx, 0, margPx, margPx);
                    spinner.setLayoutParams(paramsSpinner);

                    ArrayAdapter<String> adapterSpinner = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, labelsSync);
                    adapterSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinner.setAdapter(adapterSpinner);
                    spinner.setSelection(servicesSourceValue);

                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {
                            try {
                                // Stores the selected position, which matches the label's index in
                                // source.
                                servicesObj.put(firstKey, i);
                                syncServices();
                            }catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        @Override
                        public void onNothingSelected(AdapterView<?> arg0) {
                        }
                    });

                    _listDop.addView(tv_sc_title);
                    _listDop.addView(spinner);
                }catch (JSONException e) {
                    // Services without a source list are plain on/off flags
                    boolean servicesBool = serviceObj.getBoolean(firstKey);
                    servicesObj.put(firstKey, servicesBool);

                    if(servicesCount != 0) {
                        View v_line = new View(activity);
                        LinearLayout.LayoutParams v_lineParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
                        v_line.setLayoutParams(v_lineParams);
                        v_line.setBackgroundColor(ContextCompat.getColor(activity, R.color.gray));
                        _listDop.addView(v_line);
                    }

                    RelativeLayout v_sc = new RelativeLayout(activity);
                    // The row height of 150 is in raw pixels.
                    v_sc.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 150));
                    float scale = this.getResources().getDisplayMetrics().density;
                    int margPx = (int) (13 * scale + 0.5f);
                    v_sc.setPadding(margPx, 0, margPx, 0);

                    TextView tv_sc = new TextView(activity);
                    tv_sc.setText(serviceTitle);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                    params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                    // The title and the checkbox are both aligned left and centred vertically in
                    // the same RelativeLayout. The 120px left padding keeps the text clear of the
                    // checkbox.
                    tv_sc.setPadding(120, 0, 0, 0);
                    tv_sc.setLayoutParams(params);

                    v_sc.addView(tv_sc);

                    final CheckBox ch_sc_cb = new CheckBox(activity);
                    RelativeLayout.LayoutParams prms = new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    prms.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                    prms.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                    ch_sc_cb.setLayoutParams(prms);
                    ch_sc_cb.setChecked(servicesBool);
                    // A tap on the checkbox itself toggles it first, so isChecked already holds
                    // the new value.
                    ch_sc_cb.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                servicesObj.put(firstKey, ch_sc_cb.isChecked());
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                            syncServices();
                        }
                    });
                    v_sc.addView(ch_sc_cb);
                    _listDop.addView(v_sc);

                    // A tap elsewhere in the row stores the negated state, then flips the checkbox
                    // so the view agrees with servicesObj. setChecked does not fire the checkbox's
                    // click listener, so the value is synced only once.
                    v_sc.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                servicesObj.put(firstKey, !ch_sc_cb.isChecked());
                                syncServices();
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                            ch_sc_cb.setChecked(!ch_sc_cb.isChecked());
                        }
                    });
                    servicesCount++;
                }
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Each entry becomes a form field named "services[n][key]" whose value is a string, with n
     * counted in key iteration order. For example, {"a":1,"b":true} gives services[0][a]=1 and
     * services[1][b]=true.
     */
    public void syncServices(){
        Log.d("servicesObj", servicesObj.toString());
        Map<String, String> options = new HashMap<>();
        int n = 0;
        Iterator<String> keys = servicesObj.keys();
        while( keys.hasNext() ) {
            String key = keys.next();
            try {
                String value = servicesObj.get(key).toString();
                options.put("services[" + String.valueOf(n) + "][" + key + "]", value);
                n++;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // An error is turned into a null result, so the subscriber only logs it and no error
        // callback is needed. This request is not kept and is never unsubscribed.
        Api.rido.syncServices(options)
                .onErrorReturn(e -> null)
                .subscribe(result -> Log.d("syncServices", Utils.toString(result)));
    }
}
