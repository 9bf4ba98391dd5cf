/*
 * Collects a car's plate number, brand, model and colour for driver registration, prefilled from
 * the car in the stored profile. onCreateView wires the views and calls loadData, which fetches
 * colours and brands together and keeps both pickers disabled until both lists have arrived. The
 * brand picker leads into selectModel, which fetches that brand's models before anything is kept.
 * The brand, model and color fields hold the current picks shared by the pickers, validate and
 * submit. submit posts them, reloads the profile and moves on to DocumentsFragment, and
 * onDestroyView cancels both pending requests.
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
import com.soltanor.driver.model.api.Brand;
import com.soltanor.driver.model.api.CarInfo;
import com.soltanor.driver.model.api.Color;
import com.soltanor.driver.model.api.Model;
import com.soltanor.driver.util.Alert;
import com.soltanor.driver.util.RxCompose;
import com.soltanor.driver.util.RxUtils;
import com.soltanor.driver.util.ZipResult;

import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.Subscription;

import xyz.truenight.utils.Utils;

public class CarInfoFragment extends Fragment {

    public static CarInfoFragment newInstance() {
        return new CarInfoFragment();
    }

    private EditText numberEditText;
    private TextView modelTextView;
    private TextView colorTextView;

    @Override public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_car_info, container, false);
        getActivity().setTitle(getString(R.string.car_info_title));
        ((ToolbarActivity) getActivity()).setNavigationIconBack();

        numberEditText = rootView.findViewById(R.id.number);
        modelTextView = rootView.findViewById(R.id.model);
        colorTextView = rootView.findViewById(R.id.color);
        Button registerBtn = rootView.findViewById(R.id.next);

        // Brand and model are rebuilt from the stored ids and names, so submit can send them
        // without the user reopening the pickers.
        CarInfo car = Storage.getProfile().getCar();
        if (car != null) {
            numberEditText.setText(car.getNumber());

            brand = Brand.create(car.getBrandId(), car.getBrand());
            model = Model.create(car.getModelId(), car.getModel());
            modelTextView.setText(car.getModel());

            color = Color.create(car.getCarcolorId(), car.getCarColor());
            colorTextView.setText(car.getCarColor());
        }

        // brandList stays null until loadData delivers it, and this view is disabled until that
        // load completes.
        modelTextView.setOnClickListener(v -> {
            ArrayAdapter<Brand> dataAdapter = new ArrayAdapter<>(getContext(),
                    R.layout.country_item, brandList);

            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.select_car_brand)
                    .setSingleChoiceItems(dataAdapter, 0, (dialog, which) -> {
                        dialog.dismiss();
                        // Picking a brand goes straight on to the model dialog, which is fetched
                        // for that brand; the brand is kept only once one of its models is picked.
                        selectModel(dataAdapter.getItem(which));
                    }).show();

        });

        colorTextView.setOnClickListener(v -> {
            ArrayAdapter<Color> dataAdapter = new ArrayAdapter<>(getContext(),
                    R.layout.country_item, colorList);

            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.select_car_color)
                    .setSingleChoiceItems(dataAdapter, 0, (dialog, which) -> {
                        dialog.dismiss();
                        // The picked colour replaces the field straight away; the label changes
                        // only when the picked item is not null.
                        color = dataAdapter.getItem(which);
                        if (color != null) {
                            colorTextView.setText(color.getName());
                        }
                    }).show();
        });

        registerBtn.setOnClickListener(v -> {
            submit();
        });
        loadData();
        return rootView;
    }

    /**
     * Fetches the models for the brand's id and shows them in a dialog. The brand and model fields
     * are set together only when a model row is tapped, so leaving the dialog keeps the previous
     * pair intact. On failure a no-connection dialog retries with the same brand.
     */
    private void selectModel(Brand brand) {
        Api.rido.carModels(brand.getId()).subscribe(models -> {
            ArrayAdapter<Model> dataAdapter = new ArrayAdapter<>(getContext(),
                    R.layout.country_item, models);

            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.select_car_model)
                    .setSingleChoiceItems(dataAdapter, 0, (dialog, which) -> {
                        dialog.dismiss();
                        this.brand = brand;
                        model = dataAdapter.getItem(which);
                        if (model != null) {
                            modelTextView.setText(model.getName());
                        }
                    }).show();
        }, RxUtils.safe(error -> {
            NoConnectionDialog.newInstance()
                    .setOnApplyListener(view -> selectModel(brand))
                    .show(getFragmentManager());
        }));
    }

    /**
     * validate has checked by this point that brand, model and color are non-null, so the getId
     * calls below have a value to read. The profile is fetched only when registerCar reports
     * success; otherwise a RuntimeException goes to the toast. On success the refreshed profile is
     * stored and DocumentsFragment replaces this screen on the back stack.
     */
    public void submit() {
        if (!validate()) {
            return;
        }

        Map<String, String> params = Utils.<String, String>map()
                .put("NUMBER", numberEditText.getText().toString())
                .put("BRAND_ID", String.valueOf(brand.getId()))
                .put("MODEL_ID", String.valueOf(model.getId()))
                .put("CAR_COLOR_ID", String.valueOf(color.getId()))
                .build();
        // Kept in sub so onDestroyView can cancel a submit still in flight.
        sub = Api.rido.registerCar(params)
                .flatMap(response -> response.isSuccess() ?
                        Api.rido.profile() :
                        Observable.error(new RuntimeException("Failure to set data")))
                .subscribe(profile -> {
                    Storage.setProfile(profile);
                    getFragmentManager().beginTransaction()
                            .replace(R.id.container, DocumentsFragment.newInstance())
                            .addToBackStack(DocumentsFragment.class.getCanonicalName())
                            .commit();
                }, error -> Alert.toast(getActivity(), error));
    }

    /**
     * Checks every input instead of stopping at the first failure, so all wrong fields are marked
     * at once. Example: blank number, no brand and no model marks the number field, leaves
     * select_car_brand on the model view and returns false.
     */
    public boolean validate() {
        boolean valid = true;

        if (numberEditText.getText().toString().trim().isEmpty()) {
            numberEditText.setError(getResources().getString(
                    R.string.enter_valid_car_number));
            valid = false;
        } else {
            numberEditText.setError(null);
        }

        if (model == null) {
            modelTextView.setError(getResources().getString(
                    R.string.select_car_model));
            valid = false;
        } else {
            modelTextView.setError(null);
        }

        // This check shares modelTextView with the model check and runs after it, so a missing
        // brand is the error that view shows; with a brand, the model check's error stays.
        if (brand == null) {
            modelTextView.setError(getResources().getString(
                    R.string.select_car_brand));
            valid = false;
        } else if (model != null) {
            modelTextView.setError(null);
        }

        if (color == null) {
            colorTextView.setError(getResources().getString(
                    R.string.select_car_color));
            valid = false;
        } else {
            colorTextView.setError(null);
        }

        return valid;
    }

    /**
     * Holds the colour and brand load started by loadData.
     */
    private Subscription subscription;
    /**
     * Holds the submit. Both subscriptions are cancelled in onDestroyView.
     */
    private Subscription sub;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the lookup load and the submit once the views are gone, so their callbacks do not
        // touch released widgets or a detached fragment.
        RxUtils.unsubscribe(subscription);
        RxUtils.unsubscribe(sub);
    }

    /**
     * zip emits one result only after both requests succeed. The pickers are re-enabled only on
     * completion, so after a failure they stay disabled until a retry from the no-connection
     * dialog succeeds. Each retry calls loadData again and reassigns subscription.
     */
    private void loadData() {
        subscription = Observable
                .zip(Api.rido.colors(), Api.rido.carBrands(), ZipResult::new)
                .compose(RxCompose.applySchedulers())
                .doOnSubscribe(() -> {
                    colorTextView.setEnabled(false);
                    modelTextView.setEnabled(false);
                })
                .doOnCompleted(() -> {
                    colorTextView.setEnabled(true);
                    modelTextView.setEnabled(true);
                })
                .subscribe(zipResult -> {
                    // getFirst holds the colours and getSecond the brands, matching the order of
                    // the arguments passed to zip.
                    colorList = zipResult.getFirst();
                    brandList = zipResult.getSecond();
                }, RxUtils.safe(error -> {
                    NoConnectionDialog.newInstance()
                            .setOnApplyListener(view -> loadData())
                            .show(getFragmentManager());
                }));
    }

    /**
     * The current picks: null until prefilled from the stored car or chosen in a dialog, and
     * checked by validate before submit reads them.
     */
    private Model model;
    private Brand brand;
    private List<Brand> brandList;
    private Color color;
    private List<Color> colorList;
}
