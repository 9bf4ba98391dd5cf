/*
 * Shows a non-cancelable notice with one button. The caller creates it with newInstance, sets an
 * apply listener and calls show. A press forwards the click to that listener and then dismisses
 * the dialog.
 */
package com.soltanor.driver.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.soltanor.driver.R;

public class NoConnectionDialog extends DialogFragment {
    private View.OnClickListener mOnApplyListener;

    public static NoConnectionDialog newInstance() {
        NoConnectionDialog dialog = new NoConnectionDialog();
        // Not cancelable, so the button is the only way to close it.
        dialog.setCancelable(false);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.Dialog_NoPadding);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_no_connection, container,false);

        View btn_next = view.findViewById(R.id.next);


        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener the press is ignored and the dialog stays on screen.
                if (mOnApplyListener != null) {
                    mOnApplyListener.onClick(v);
                    dismiss();
                }
            }
        });

        return view;
    }
    public NoConnectionDialog setOnApplyListener(View.OnClickListener listener) {
        this.mOnApplyListener = listener;
        return this;
    }

    public void show(FragmentManager fragmentManager)
    {
        // The class simple name serves as the fragment tag.
        super.show(fragmentManager, getClass().getSimpleName());
    }
}
