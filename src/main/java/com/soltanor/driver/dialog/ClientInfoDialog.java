/*
 * Shows a non-cancelable card describing a client and an order. A caller creates it with
 * newInstance, fills it through chained setters, then calls show. onCreateView copies the stored
 * fields into the inflated layout, so the setters must run before the view is created; values set
 * later do not reach the views. The next button hands the click to the apply listener and closes
 * the dialog, while the back button only closes it.
 */
package com.soltanor.driver.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.soltanor.driver.R;
import com.soltanor.driver.util.GlideAdapter;

import xyz.truenight.utils.Utils;

public class ClientInfoDialog extends DialogFragment {
    /**
     * Apply listener. When it is null, the next button does nothing and the dialog stays open.
     */
    private View.OnClickListener mOnApplyListener;
    private String name, tariff, photo, fromAddress, toAddress, rating, comment;
    private int balance;

    public static ClientInfoDialog newInstance() {
        ClientInfoDialog dialog = new ClientInfoDialog();
        // Not cancelable, so neither the back key nor a touch outside dismisses it; only the two
        // buttons do.
        dialog.setCancelable(false);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle takes effect only when called before the dialog is created, and calling it in
        // onCreate meets that.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.Dialog_NoPadding);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_map_order_properties, container, false);

        ImageView imageView = view.findViewById(R.id.properties_client_image);
        TextView properties_client_name = view.findViewById(R.id.properties_client_name);
        TextView properties_tariff = view.findViewById(R.id.properties_tariff);
        TextView from_address  = view.findViewById(R.id.from_address);
        View from_container  = view.findViewById(R.id.from_container);
        TextView to_address  = view.findViewById(R.id.to_address);
        TextView balance = view.findViewById(R.id.balance);
        TextView rate = view.findViewById(R.id.rate);
        TextView commentTextView = view.findViewById(R.id.comment);
        View btn_next = view.findViewById(R.id.next);
        View btn_back = view.findViewById(R.id.back);

        // An empty or null name falls back to the generic client string.
        properties_client_name.setText(Utils.isEmpty(name) ? getString(R.string.client) : name);
        properties_tariff.setText(tariff);

        // Without a photo path the default user icon is set directly. Otherwise Glide loads the
        // path appended to a fixed server prefix, center-cropped, and shows the same icon while
        // loading and on error.
        if (Utils.isEmpty(photo)) {
            imageView.setImageResource(R.mipmap.ic_user);
        }else{
            GlideAdapter.with(this,glideRequestManager -> {
                glideRequestManager.load("http://panel.example"+photo).asBitmap().centerCrop().placeholder(R.mipmap.ic_user).error(R.mipmap.ic_user).into(imageView);
            });
        }

        // The int balance is shown as plain digits, e.g. 150 becomes "150".
        balance.setText(String.valueOf(this.balance));
        rate.setText(this.rating);

        from_address.setText(fromAddress);
        // The whole from-address block is hidden when the address is empty, not just its text.
        from_container.setVisibility(Utils.isEmpty(fromAddress) ? View.GONE : View.VISIBLE);
        to_address.setText(toAddress);

        commentTextView.setText(comment);

        // dismiss runs inside the null check, so a missing listener leaves the dialog open.
        btn_next.setOnClickListener((vv) -> {
            if (mOnApplyListener != null) {
                mOnApplyListener.onClick(vv);
                dismiss();
            }
        });

        btn_back.setOnClickListener((vv) -> {
            dismiss();
        });

        return view;
    }

    private int parseInt(String balance) {
        try{
            return Math.round(Float.parseFloat(balance));
        }catch (Exception e){
            return 0;
        }
    }

    public ClientInfoDialog setName(String name) {
        this.name = name;
        return this;
    }

    public ClientInfoDialog setTariff(String tariff) {
        this.tariff = tariff;
        return this;
    }

    public ClientInfoDialog setPhoto(String photo) {
        this.photo = photo;
        return this;
    }

    public ClientInfoDialog setFromAddress(String fromAddress) {
        this.fromAddress = fromAddress;
        return this;
    }

    public ClientInfoDialog setToAddress(String toAddress) {
        this.toAddress = toAddress;
        return this;
    }

    public ClientInfoDialog setOnApplyListener(View.OnClickListener mOnApplyListener) {
        this.mOnApplyListener = mOnApplyListener;
        return this;
    }

    public ClientInfoDialog setBalance(int balance) {
        this.balance = balance;
        return this;
    }

    public ClientInfoDialog setRating(String rating) {
        this.rating = rating;
        return this;
    }

    public ClientInfoDialog setComment(String comment) {
        this.comment = comment;
        return this;
    }

    public void show(FragmentManager fragmentManager)
    {
        // Uses the class simple name as the fragment tag.
        super.show(fragmentManager, getClass().getSimpleName());
    }
}
