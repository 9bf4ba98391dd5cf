/*
 * First login step: the user enters a phone number, and a verification code is requested for it.
 * The country comes from the SIM or the locale, is shown as a flag and fixes the dial-code prefix
 * of the field. Choosing another country in the picker swaps that prefix in the text. When the
 * server reports the code as sent, CodeVerifyFragment is pushed onto the back stack with the
 * digits-only number.
 */
package com.soltanor.driver.fragment.login;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.TelephonyManager;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.soltanor.driver.R;
import com.soltanor.driver.activity.ToolbarActivity;
import com.soltanor.driver.api.Api;
import com.soltanor.driver.dialog.CountryListAdapter;
import com.soltanor.driver.dialog.CountryPicker;
import com.soltanor.driver.util.Alert;
import com.soltanor.driver.util.RxUtils;
import com.soltanor.driver.util.Util;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import rx.Subscription;

public class LoginFragment extends Fragment {

    private ImageView country;
    private EditText phoneNumber;
    private TextView loginButton;

    /**
     * ISO country code; it is kept on the fragment, so a rebuilt view keeps the chosen country.
     */
    private String mCountryCode;
    /**
     * The dial code currently at the start of the field, replaced when the country changes.
     */
    private String mDialCode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_login, container, false);

        getActivity().setTitle(R.string.authorization);
        ((ToolbarActivity) getActivity()).setNavigationIcon(null);

        country = root.findViewById(R.id.country_code);
        phoneNumber = root.findViewById(R.id.phone_number);

        TextView term = root.findViewById(R.id.terms);
        term.setMovementMethod(LinkMovementMethod.getInstance());

        loginButton = root.findViewById(R.id.next);


        CountryPicker picker = new CountryPicker(getActivity());

        // The country is detected only when none has been chosen yet.
        if (mCountryCode == null) {
            mCountryCode = getCountryIso();
        }

        mDialCode = picker.getCountryDialCode(mCountryCode);
        phoneNumber.setHint(mDialCode);
        updateCountry();

        phoneNumber.addTextChangedListener(new PhoneNumberFormattingTextWatcher());


        // The picker listener below updates this same reference, so the value given to the filter
        // follows the selected country.
        AtomicReference<String> atomicDial = new AtomicReference<>(mDialCode);
        Util.setFilterTextStartsWith(phoneNumber, atomicDial);

        picker.setListener((name, countryCode, dialCode) -> {
            phoneNumber.setHint(dialCode);

            atomicDial.set(dialCode);

            if (mDialCode != null) {
                // Swaps the old prefix for the new one, e.g. "+7 912" becomes "+44 912" when
                // switching from +7 to +44.
                phoneNumber.setText(phoneNumber.getText().toString().replace(mDialCode, dialCode));
            } else {
                phoneNumber.setText(dialCode);
            }

            mDialCode = dialCode;
            mCountryCode = countryCode;
            updateCountry();

            picker.dismiss();
        });

        country.setOnClickListener(v -> picker.show());

        loginButton.setOnClickListener(v -> sendCode());

        return root;
    }

    /**
     * Uses the SIM country in upper case. An empty value, or any exception such as a missing
     * telephony service, falls back to the default locale's country.
     */
    public String getCountryIso() {
        String countryId = "";

        try {
            TelephonyManager manager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
            countryId = manager.getSimCountryIso().toUpperCase();
            if (countryId.isEmpty()) countryId = Locale.getDefault().getCountry();
        } catch (Exception e) {
            countryId = Locale.getDefault().getCountry();
        }
        return countryId;
    }

    public void updateCountry() {
        // Builds names such as "flag_de"; Locale.ENGLISH keeps the lower-casing from changing
        // letters under locales like Turkish.
        setFlag("flag_" + mCountryCode.toLowerCase(Locale.ENGLISH));
    }

    public void setFlag(String flagName) {
        int resId = CountryListAdapter.getResId(flagName);

        // An unknown flag name (-1) leaves the current image in place.
        if (resId != -1) {
            country.setImageResource(resId);
        }
    }

    private Subscription subscription;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The callbacks touch views, so the request is dropped along with the view.
        RxUtils.unsubscribe(subscription);
    }

    public void sendCode() {
        // Keeps only digits, so "+1 (555) 123" becomes "1555123"; the same string is passed on to
        // the code screen.
        String phone = phoneNumber.getText().toString().replaceAll("[^0-9]", "");
        subscription = Api.rido.sendCode(phone)
                .doOnSubscribe(() -> loginButton.setEnabled(false))
                .doOnTerminate(() -> loginButton.setEnabled(true))
                .subscribe(sendCodeResponse -> {
                    if (sendCodeResponse.isSend()) {
                        // Adding to the back stack lets Back return to this screen to edit the
                        // number.
                        getFragmentManager().beginTransaction().replace(R.id.container, CodeVerifyFragment.newInstance(phone))
                                .addToBackStack(CodeVerifyFragment.class.getCanonicalName())
                                .commit();
                    } else if (sendCodeResponse.isLocked()) {
                        Alert.toast(R.string.try_in_several_minutes);
                    }
                }, e -> Alert.toast(getActivity(), e));
    }
}
