/*
 * Second login step: the user enters the SMS code sent to the phone passed in through newInstance.
 * The field spaces its digits as they are typed. Next strips the spaces and calls login, which
 * stores the phone and token and then either loads the profile and opens the main screen or goes
 * to registration. Resending is locked behind a 120-second countdown, and onDetach cancels both
 * the timer and the current subscription.
 */
package com.soltanor.driver.fragment.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonSyntaxException;
import com.soltanor.driver.R;
import com.soltanor.driver.Storage;
import com.soltanor.driver.activity.ActivityMain;
import com.soltanor.driver.activity.RegisterActivity;
import com.soltanor.driver.activity.ToolbarActivity;
import com.soltanor.driver.api.Api;
import com.soltanor.driver.model.api.ErrorResponse;
import com.soltanor.driver.model.api.Token;
import com.soltanor.driver.util.Alert;
import com.soltanor.driver.util.RxUtils;

import java.util.HashMap;

import okhttp3.ResponseBody;
import retrofit2.adapter.rxjava.HttpException;
import rx.Subscription;

import xyz.truenight.utils.Utils;

public class CodeVerifyFragment extends Fragment {

    /**
     * Bundle key; newInstance must be used so onCreate can read the phone.
     */
    private static final String ARG_PHONE = "phone";

    private EditText code;
    private TextView resendCode, next;

    private CountDownTimer timer;
    /**
     * Holds the login, then its profile load. Cancelled in onDetach with the timer.
     */
    private Subscription subscription;

    /**
     * Stays null if the fragment was created without arguments.
     */
    private String phone;

    public static CodeVerifyFragment newInstance(String phone) {
        CodeVerifyFragment fragment = new CodeVerifyFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PHONE, phone);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            phone = getArguments().getString(ARG_PHONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_code_verify, container, false);

        // The casts below require the host activity to be a ToolbarActivity.
        getActivity().setTitle(R.string.code_from_sms);
        ((ToolbarActivity) getActivity()).setNavigationIconBack();
        ((ToolbarActivity) getActivity()).setNavigationOnClickListener(v -> getActivity().onBackPressed());

        code = root.findViewById(R.id.code);

        resendCode = root.findViewById(R.id.resend_code);
        next = root.findViewById(R.id.next);

        // The touch is consumed (true), so the field gets focus and the keyboard is shown
        // explicitly instead of through default touch handling.
        code.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                code.requestFocus();
                InputMethodManager imm =
                        ((InputMethodManager) getActivity().getSystemService
                                (Context.INPUT_METHOD_SERVICE));
                imm.showSoftInput(code, 0);
                return true;
            }
        });

        code.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The watcher detaches itself while calling setText, so its own reformatting does
                // not trigger it again.
                code.removeTextChangedListener(this);

                String text = insertSpaces(editable);
                code.setText(text);

                try {
                    // Keeps the cursor at the end after the reformat; any failure is ignored.
                    code.setSelection(code.getText().length());
                } catch (Exception ignore) {
                }
                code.addTextChangedListener(this);
            }
        });


        resendCode.setOnClickListener(v -> resendCode());

        // Two-minute countdown ticking every second; the label uses the plural form for the
        // remaining seconds, e.g. 119.
        timer = new CountDownTimer(120000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                try {
                    resendCode.setText(getResources().getQuantityString(R.plurals.resend_code_delay,
                            (int) (millisUntilFinished / 1000), (int) (millisUntilFinished / 1000)));
                } catch (Exception e) {
                    // If resources can't be read, for example after detaching, the countdown
                    // stops.
                    timer.cancel();
                }
            }

            @Override
            public void onFinish() {
                resendCode.setText(getString(R.string.resend_code));
                resendCode.setEnabled(true);
            }
        };
        startTimer();

        next.setOnClickListener(v -> login());

        return root;
    }

    /**
     * Resend stays disabled until onFinish re-enables it.
     */
    private void startTimer() {
        resendCode.setEnabled(false);
        timer.start();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Stops callbacks that would touch the views or activity after detaching.
        timer.cancel();
        RxUtils.unsubscribe(subscription);
    }

    private void login() {
        String pushToken = Storage.getPushToken();
        // Removes the spaces added by insertSpaces, so "1 2 3 4" is sent as "1234".
        String code = this.code.getText().toString().replaceAll(" ", "");

        subscription = Api.rido.login(Utils.map(new HashMap<String, String>())
                .put("PHONE", phone)
                .put("SMS", code)
                .put("PLATFORM", "Android")
                .put("PUSH_TOKEN", pushToken)
                .build())
                .doOnSubscribe(() -> next.setEnabled(false))
                .doOnTerminate(() -> next.setEnabled(true))
                .subscribe(token -> {
                    // Next is disabled while the request is in flight and re-enabled when it ends
                    // with success or error.
                    try {
                        Storage.setUserPhone(phone);
                        Storage.setToken(token.getToken());
                        // Saved as unverified first; successLogin marks it verified.
                        Storage.setVerified(false);
                        // -1 means an existing, verified driver; every other step goes to
                        // registration.
                        if (getStep(token) == -1) {
                            successLogin();
                        } else {
                            goRegister();
                        }
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                }, RxUtils.safe(e -> {

                    // An HTTP error whose body parses as an invalid code gets its own message, and
                    // a malformed JSON reply asks the user to resend. Anything else falls through
                    // to a generic error toast.
                    if (e instanceof HttpException) {
                        ResponseBody errorBody = ((HttpException) e).response().errorBody();
                        ErrorResponse errorResponse = Api.rido.parse(errorBody, ErrorResponse.class);
                        if (errorResponse != null && errorResponse.isInvalidCode()) {
                            Alert.toast(R.string.invalid_code);
                            return;
                        }
                    } else if (e instanceof JsonSyntaxException) {
                        Alert.toast(R.string.try_resend);
                        return;
                    }
                    Alert.toast(getActivity(), e);
                }));
    }

    /**
     * A new driver gives 0 and a verified driver gives -1. An unverified driver gets its server
     * step minus one (step 2 gives 1), or 3 when the step is missing.
     */
    private int getStep(Token token) {
        if (!token.isNewDriver()) {
            return token.isVerified() ? -1 : (token.getStep() != null ? token.getStep() - 1 : 3);
        } else {
            return 0;
        }
    }

    /**
     * Strips spaces, then puts one space between characters, so "12 3" becomes "1 2 3" and
     * formatting an already spaced string leaves it unchanged.
     */
    private String insertSpaces(Editable editable) {
        String res = "";
        String source = editable.toString();
        source = source.replaceAll(" ", "");

        for (int i = 0; i < source.length(); i++) {
            if (!res.isEmpty())
                res += " ";
            res += source.charAt(i);
        }
        return res;
    }

    private void goRegister() {
        RegisterActivity.start(getActivity());
        // Finishing the host keeps the login screens out of the back stack.
        getActivity().finish();
    }

    private void successLogin() {
        Storage.setVerified(true);
        // Replaces the finished login subscription, so onDetach cancels the profile load instead.
        subscription = Api.rido.profile().subscribe(profile -> {
            Storage.setProfile(profile);
            startActivity(new Intent(getActivity(), ActivityMain.class));
            getActivity().finish();
        }, e -> Alert.toast(getActivity(), e));
    }

    /**
     * The button is disabled while sending and re-enabled on error. A sent or locked reply
     * restarts the countdown, which keeps it disabled until it finishes.
     */
    public void resendCode() {
        Api.rido.sendCode(phone)
                .doOnSubscribe(() -> resendCode.setEnabled(false))
                .doOnError(e -> resendCode.setEnabled(true))
                .subscribe(sendCodeResponse -> {
                    if (sendCodeResponse.isSend()) {
                        startTimer();
                    } else if (sendCodeResponse.isLocked()) {
                        Alert.toast(R.string.try_in_several_minutes);
                        startTimer();
                    }
                }, e -> Alert.toast(getActivity(), e));
    }
}
