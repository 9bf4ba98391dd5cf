/*
 * Shows a status screen for the registration step passed in as an argument. Steps 1 to 3 prompt
 * the user to continue, step 4 says the documents are ready and step 5 reports a verification
 * error. Each step sets its own image, text and button label. The next button opens the form for
 * that step, and the screen also offers logout and a support conversation.
 */
package com.soltanor.driver.fragment.register;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.helpshift.support.Support;
import com.soltanor.driver.R;
import com.soltanor.driver.Storage;
import com.soltanor.driver.activity.LoginActivity;

public class RegisterFragment extends Fragment {

    /**
     * Argument key under which newInstance stores the step and onCreate reads it back.
     */
    private static final String STEP = "step";

    /**
     * Steps 1 to 5 are handled; any other value keeps the layout's defaults and makes the next
     * button do nothing.
     */
    public static RegisterFragment newInstance(int step) {
        Bundle args = new Bundle();
        RegisterFragment fragment = new RegisterFragment();
        args.putInt(STEP, step);
        fragment.setArguments(args);
        return fragment;
    }

    private int step;

    @Override public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments step stays 0, which matches no case below.
        if (getArguments() != null) {
            step = getArguments().getInt(STEP);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_register, container, false);
        // Clears any title left by the previous screen.
        getActivity().setTitle(null);


        ImageView imageView = rootView.findViewById(R.id.imageView);
        TextView textView = rootView.findViewById(R.id.textView);
        Button registerBtn = rootView.findViewById(R.id.next);
        View logout = rootView.findViewById(R.id.logout);
        View support = rootView.findViewById(R.id.support);

        switch (step) {
            case 1:
                imageView.setImageResource(R.drawable.id_card);
                textView.setText(R.string.documents_disclamer);
                registerBtn.setText(R.string.become_driver);
                break;
            case 2:
                imageView.setImageResource(R.drawable.car);
                textView.setText(R.string.documents_disclamer);
                registerBtn.setText(R.string.become_driver);
                break;
            case 3:
                imageView.setImageResource(R.drawable.car_insurance);
                textView.setText(R.string.documents_disclamer);
                registerBtn.setText(R.string.become_driver);
                break;
            case 4:
                imageView.setImageResource(R.drawable.employee);
                textView.setText(R.string.documents_ready);
                registerBtn.setText(R.string.change_info);
                break;
            case 5:
                imageView.setImageResource(R.drawable.not_verified);
                textView.setText(R.string.documents_error);
                registerBtn.setText(R.string.change_info);
                break;
        }

        imageView.setColorFilter(getResources().getColor(R.color.blue));

        registerBtn.setOnClickListener(v -> {
            // Steps 1, 4 and 5 restart at the user form, so changing info walks the whole chain of
            // user, car and documents. Step 2 jumps to the car form and step 3 to documents. All
            // three back-stack entries use UserInfoFragment's name.
            switch (step) {
                case 1:
                case 4:
                case 5: {
                    getFragmentManager().beginTransaction()
                            .replace(R.id.container, UserInfoFragment.newInstance())
                            .addToBackStack(UserInfoFragment.class.getCanonicalName())
                            .commit();
                    break;
                }

                case 2: {
                    getFragmentManager().beginTransaction()
                            .replace(R.id.container, CarInfoFragment.newInstance())
                            .addToBackStack(UserInfoFragment.class.getCanonicalName())
                            .commit();
                    break;
                }

                case 3: {
                    getFragmentManager().beginTransaction()
                            .replace(R.id.container, DocumentsFragment.newInstance())
                            .addToBackStack(UserInfoFragment.class.getCanonicalName())
                            .commit();
                    break;
                }
            }
        });
        logout.setOnClickListener(v -> {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.rly_exit)
                    .setPositiveButton(R.string.logout, (dialog, which) -> {
                        // Stored data is wiped before the login screen opens and this activity
                        // finishes.
                        Storage.removeAll();
                        LoginActivity.start(getActivity());
                        getActivity().finish();
                    })
                    .setNegativeButton(android.R.string.cancel, (dialog, which) -> {

                    })
                    .show();
        });
        support.setOnClickListener(v -> {
            // Opens the Helpshift support conversation for the current activity.
            Support.showConversation(getActivity());
        });
        return rootView;
    }
}
