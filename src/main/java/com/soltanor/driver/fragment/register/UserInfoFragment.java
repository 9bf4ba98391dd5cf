/*
 * Form for the driver's first name, last name, email and region, prefilled from the stored
 * profile. loadRegions fetches countries and regions from the server and rebuilds the local
 * Country and Region tables. The location picker reads those tables: a country dialog first, then
 * selectRegion lists that country's regions. The region field is shared by the pickers, the loader
 * and the next button, which requires every field, registers, reloads the profile and opens
 * CarInfoFragment.
 */
package com.soltanor.driver.fragment.register;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.soltanor.driver.R;
import com.soltanor.driver.Storage;
import com.soltanor.driver.activity.ToolbarActivity;
import com.soltanor.driver.api.Api;
import com.soltanor.driver.dialog.NoConnectionDialog;
import com.soltanor.driver.model.Country;
import com.soltanor.driver.model.Region;
import com.soltanor.driver.model.api.Profile;
import com.soltanor.driver.util.Alert;
import com.soltanor.driver.util.RxUtils;

import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.Subscription;

import xyz.truenight.utils.Utils;

public class UserInfoFragment extends Fragment {

    public static UserInfoFragment newInstance() {
        return new UserInfoFragment();
    }

    /**
     * The chosen or prefilled local region; null until one is found in the local table or picked.
     */
    private Region region;
    private TextView location;

    @Override public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle saved) {
        View rootView = inflater.inflate(R.layout.fragment_user_info, container, false);
        getActivity().setTitle(getString(R.string.user_info_title));
        ((ToolbarActivity) getActivity()).setNavigationIconBack();

        EditText firstName = rootView.findViewById(R.id.first_name);
        EditText lastName = rootView.findViewById(R.id.last_name);
        EditText email = rootView.findViewById(R.id.email);
        location = rootView.findViewById(R.id.location);
        Button registerBtn = rootView.findViewById(R.id.next);

        Profile profile = Storage.getProfile();
        firstName.setText(profile.getFirstName());
        lastName.setText(profile.getLastName());
        email.setText(profile.getEmail());
        location.setText(profile.getRegion() == null? null : profile.getRegion().getName());
        // Can be null before the local table holds the profile's region; loadRegions resolves it
        // again after saving the fetched regions.
        region = getRegion(profile);

        loadRegions();

        location.setOnClickListener(v -> {
            // Countries are read from the local table on each tap, sorted by name, so the list
            // reflects the latest completed loadRegions.
            ArrayAdapter<Country> dataAdapter =  new ArrayAdapter<>(getContext(),
                    R.layout.country_item, Country.findWithQuery(Country.class, "SELECT * FROM Country ORDER BY name ASC"));

            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.select_country)
                    .setSingleChoiceItems(dataAdapter, 0, (dialog, which) -> {
                        dialog.dismiss();
                        selectRegion(dataAdapter.getItem(which));
                    }).show();
        });

        registerBtn.setOnClickListener(v -> {
            // Any empty field or a missing region shows a toast and stops before any request is
            // sent.
            if (Utils.isEmpty(firstName.getText().toString()) ||
                    Utils.isEmpty(lastName.getText().toString()) ||
                    Utils.isEmpty(email.getText().toString()) || region == null) {
                Alert.toast(R.string.fill_all_fields);
                return;
            }
            Map<String, String> params = Utils.<String, String>map()
                    .put("LAST_NAME", lastName.getText().toString())
                    .put("FIRST_NAME", firstName.getText().toString())
                    .put("EMAIL", email.getText().toString())
                    .put("REGION_ID", String.valueOf(region.getId()))
                    .build();
            // The profile is fetched only when register reports success; otherwise a
            // RuntimeException goes to the toast. The refreshed profile is stored before
            // CarInfoFragment is shown.
            sub = Api.rido.register(params)
                    .flatMap(response -> response.isSuccess() ?
                            Api.rido.profile() :
                            Observable.error(new RuntimeException("Failure to set data")))
                    .subscribe(prof -> {
                        Storage.setProfile(prof);
                        getFragmentManager().beginTransaction()
                                .replace(R.id.container, CarInfoFragment.newInstance())
                                .addToBackStack(CarInfoFragment.class.getCanonicalName())
                                .commit();
                    }, error -> Alert.toast(getActivity(), error));
        });
        return rootView;
    }

    private Subscription subscription;
    /**
     * Holds the submit. Both subscriptions are cancelled in onDestroyView.
     */
    private Subscription sub;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        RxUtils.unsubscribe(subscription);
        RxUtils.unsubscribe(sub);
    }

    private void selectRegion(Country country) {
        // The country's id is passed as a string for the ? placeholder, so only that country's
        // regions are listed, sorted by name.
        ArrayAdapter<Region> dataAdapter =  new ArrayAdapter<>(getContext(),
                R.layout.country_item, Region.findWithQuery(Region.class,
                "SELECT * FROM Region WHERE country = ? ORDER BY name ASC", String.valueOf(country.getId())));

        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.select_region)
                .setSingleChoiceItems(dataAdapter, 0, (dialog, which) -> {
                    dialog.dismiss();
                    region = dataAdapter.getItem(which);
                    // The label follows the pick and is cleared when the picked item is null.
                    location.setText(region != null? region.name : null);
                }).show();
    }

    /**
     * The location picker is disabled from subscribe until completion, so after a failure it stays
     * disabled until a retry from the no-connection dialog succeeds.
     */
    private void loadRegions() {
        subscription = Api.rido.regions()
                .doOnSubscribe(()-> location.setEnabled(false))
                .doOnCompleted(()-> location.setEnabled(true))
                .subscribe(countryRegions -> {
                    // replace the locally cached countries and regions
                    Country.deleteAll(Country.class);
                    Region.deleteAll(Region.class);

                    // Each element maps country names to region lists, and one element can carry
                    // several countries.
                    for (Map<String, List<com.soltanor.driver.model.api.Region>> c : countryRegions) {
                        for (String name : c.keySet()) {
                            List<com.soltanor.driver.model.api.Region> regions = c.get(name);
                            // A country with a null or empty region list is not saved, so it never
                            // appears in the picker.
                            if (!Utils.isEmpty(regions)) {
                                Country country = new Country(name);
                                // The country is saved before its regions so each region is linked
                                // to a stored row.
                                country.save();
                                for (com.soltanor.driver.model.api.Region r : regions) {
                                    Region r1 = new Region(r, country);
                                    r1.save();
                                }
                            }
                        }
                    }
                    // Resolved again because the table was just rebuilt and the earlier Region
                    // object may point at a deleted row.
                    region = getRegion(Storage.getProfile());
                }, RxUtils.safe(error -> {
                    NoConnectionDialog.newInstance()
                            .setOnApplyListener(view -> loadRegions())
                            .show(getFragmentManager());
                }));
    }

    /**
     * Looks up the local region whose id equals the profile region's id; null when the profile has
     * no region or no such row exists.
     */
    @Nullable private Region getRegion(Profile profile) {
        return profile.getRegion() == null? null : Region.findById(Region.class, profile.getRegion().getId());
    }
}
