/*
 * Shows the driver's profile screen and its actions. onCreateView binds the views, then starts two
 * independent loads. One is the profile request through Api.rido, whose result update caches in
 * Storage and writes into the views. The other is an HttpAsyncTask "balance" call that fills only
 * the preorder points. Tapping the photo leads, once permissions are held, to a source picker
 * handled by the inherited upload flow. onAfterUpload then stores the new file name in the cached
 * profile and reloads the photo both here and in the activity. The logout button asks for
 * confirmation and logs out only when the server's reply carries no "error" key.
 */
package com.soltanor.driver.fragment;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.soltanor.driver.HttpAsyncTask;
import com.soltanor.driver.R;
import com.soltanor.driver.Storage;
import com.soltanor.driver.activity.ActivityMain;
import com.soltanor.driver.api.Api;
import com.soltanor.driver.model.api.CarInfo;
import com.soltanor.driver.model.api.Profile;
import com.soltanor.driver.util.Alert;
import com.soltanor.driver.util.GlideAdapter;
import com.soltanor.driver.util.RxUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Subscription;

public class FragmentProfile extends FragmentUploadImage {

    TextView _preorderPoints;
    ImageView _profileImage = null;
    /**
     * These views are bound in onCreateView before loadProfile and loadBalance start, because
     * their callbacks write to them.
     */
    private TextView _userName, _email, _phone, _car, _rating, orders;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The host must be ActivityMain, or the casts below throw. While the profile is shown, the
        // back arrow replaces the menu icon and the drawer is disabled.
        getActivity().setTitle(R.string.profile);

        ((ActivityMain) getActivity()).setNavigationIconBack();
        ((ActivityMain) getActivity()).setNavigationOnClickListener(v -> getActivity().onBackPressed());
        ((ActivityMain) getActivity()).disableDrawer();
        View v = inflater.inflate(R.layout.fragment_profile, container, false);
        _userName = v.findViewById(R.id.user_name);
        _email = v.findViewById(R.id.email);
        _phone = v.findViewById(R.id.phone);
        _car = v.findViewById(R.id.car);
        _rating = v.findViewById(R.id.rating);
        _preorderPoints = v.findViewById(R.id.preorder_points);
        _profileImage = v.findViewById(R.id.profile_image);
        orders = v.findViewById(R.id.orders);

        _profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityMain activity = (ActivityMain) getActivity();
                // Both storage and camera permission are needed before the source picker opens. If
                // either is missing, both are requested together with REQUEST_STORAGE, which
                // identifies this request when the result reaches the activity.
                if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                        PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) ==
                        PackageManager.PERMISSION_GRANTED) {
                    showUploadDialog();
                } else {
                    ActivityCompat.requestPermissions(activity,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, ActivityMain.REQUEST_STORAGE);
                }
            }
        });

        // Called only after every view is found, since update writes to all of them.
        loadProfile();

        v.findViewById(R.id.logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getResources().getString(R.string.are_you_sure))
                        .setMessage(getResources().getString(R.string.are_you_sure_to_logout))
                        .setPositiveButton(getResources().getString(R.string.logout), (dialogInterface, i) -> {
                            ActivityMain activity = (ActivityMain) getActivity();
                            // The dialog can still be on screen after the fragment is detached. A
                            // null activity then means nothing is sent.
                            if (activity == null) {
                                return;
                            }
                            // The request carries one fixed parameter pair plus the driver hash
                            // held by the activity.
                            HashMap<String, String> params = new HashMap<>();
                            params.put("test", "test");

                            HttpAsyncTask httpAsyncTask = new HttpAsyncTask(params, activity.driverHash);
                            httpAsyncTask.setListener(new HttpAsyncTask.Listener() {
                                @Override
                                public void onResult(String response) {
                                    Log.d("resultLogout", response);
                                    // The reply arrives later, so the activity is read again
                                    // rather than reusing the one captured when the button was
                                    // pressed.
                                    ActivityMain activity = (ActivityMain) getActivity();
                                    if (activity == null) {
                                        return;
                                    }
                                    try {
                                        JSONObject reply = new JSONObject(response);
                                        // Any reply with an "error" key stops the logout. Only the
                                        // exact text "Driver has active order" shows a message;
                                        // other error texts show nothing.
                                        if(reply.has("error")){
                                            if(reply.getString("error").equals("Driver has active order")){
                                                Alert.toast(R.string.you_have_active_order);
                                            }
                                        } else {
                                            activity.logout();
                                        }
                                    } catch (JSONException e) {
                                        // A reply that is not a JSON object ends here, and the
                                        // driver stays logged in.
                                        e.printStackTrace();
                                    }
                                }

                                // A failed logout request has no handler, so the driver stays
                                // logged in with no message.
                                @Override
                                public void onError(String message) {
                                }

                                @Override
                                public void onFinish() {
                                }
                            });
                            // "logout" is passed to execute as the name of the server method to
                            // call.
                            httpAsyncTask.execute("logout");
                        })
                        .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        // The inherited setup runs after this fragment's views and listeners exist.
        onCreateFragment();

        // This request and the profile request may finish in either order; each writes only its
        // own views.
        loadBalance();

        return v;
    }

    /**
     * Holds only the profile request. The balance request started by loadBalance is not tracked
     * here.
     */
    private Subscription subscription;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Ending the profile request with the view keeps update from writing into views of a
        // layout that is gone.
        RxUtils.unsubscribe(subscription);
    }

    private void loadProfile() {
        // A success goes to update; an error becomes a toast, wrapped by RxUtils.safe.
        subscription = Api.rido.profile()
                .subscribe(this::update, RxUtils.safe(e -> Alert.toast(getActivity(), e)));
    }

    private void update(Profile profile) {
        // The whole profile is cached first, because onAfterUpload later reads it back from
        // Storage and changes only the photo.
        Storage.setProfile(profile);

        setUserPhoto(profile.getPhoto());

        _userName.setText(profile.getFullName());
        _email.setText(profile.getEmail());
        // The phone is shown with a plus sign in front, so a stored "12345" appears as "+12345".
        _phone.setText("+" + profile.getPhone());
        orders.setText(String.valueOf(profile.getOrdersComplete()));

        // Every profile is expected to carry a car; getTitle is called on it without a null check.
        CarInfo car = profile.getCar();
        _car.setText(car.getTitle());
        // Each call to update replaces the previous click listener. Tapping the car opens the car
        // services screen through the activity.
        _car.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityMain activity = (ActivityMain) getActivity();
                if (activity == null) {
                    return;
                }
                activity.openCarServices();
            }
        });

        _rating.setText(String.valueOf(profile.getRating()));
    }

    /**
     * Uses the framework AlertDialog builder. The index of the chosen item from sources_array is
     * handed to the inherited onDialogResult.
     */
    public void showUploadDialog() {
        ActivityMain activity = (ActivityMain) getActivity();
        if (activity == null) {
            return;
        }
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);

        builder.setTitle(getResources().getString(R.string.upload_photo))
                .setItems(R.array.sources_array, this::onDialogResult);
        builder.show();
    }

    /**
     * Sends a "balance" request with the driver hash and reads an int from result.PREORDER_POINTS.
     * For example, {"result":{"PREORDER_POINTS":3}} shows "3". A missing key or malformed reply
     * only prints the exception and leaves the text as it was.
     */
    public void loadBalance(){
        ActivityMain activity = (ActivityMain) getActivity();
        if (activity == null) {
            return;
        }
        final HttpAsyncTask httpAsyncTask = new HttpAsyncTask(activity.driverHash);
        httpAsyncTask.setListener(new HttpAsyncTask.Listener() {
            @Override
            public void onResult(String result) {
                try {
                    JSONObject object = new JSONObject(result);
                    JSONObject res = object.getJSONObject("result");

                    _preorderPoints.setText(String.valueOf(res.getInt("PREORDER_POINTS")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String message) {
                // Only the exact message "hash is invalid" logs the driver out; any other message
                // is shown as a toast.
                if (message.equals("hash is invalid")) {
                    ActivityMain activity = (ActivityMain) getActivity();
                    if (activity == null) {
                        return;
                    }
                    activity.logout();
                } else {
                    Alert.toast(message);
                }
            }

            @Override
            public void onFinish() {
            }
        });
        httpAsyncTask.execute("balance");
    }

    public void setUserPhoto(String url) {
        // The given value is appended directly to a fixed base address, so it must be the path
        // part that follows it. Both the loading and the failure image are no_avatar.
        GlideAdapter.with(this, r -> {
            r.load("http://images.example" + url)
                    .asBitmap()
                    .centerCrop()
                    .placeholder(R.drawable.no_avatar)
                    .error(R.drawable.no_avatar)
                    .into(_profileImage);
        });
    }

    @Override
    public void onAfterUpload(String result) {
        // Reads result.filename from the upload reply. If the reply is malformed, the exception is
        // printed and neither the cache nor the images change.
        ActivityMain activity;
        try {
            JSONObject jsonObject = new JSONObject(result);
            final String url = jsonObject.getJSONObject("result").getString("filename");

            activity = (ActivityMain) getActivity();
            // A detached fragment stops here, before the cached profile is touched.
            if (activity == null) {
                return;
            }

            Profile profile = Storage.getProfile();
            // setPhoto returns a Profile, and the returned value is what gets stored, so the
            // reassignment matters.
            profile = profile.setPhoto(url);
            Storage.setProfile(profile);

            // The Handler posts to the looper of the calling thread. After one second it reloads
            // the new photo in both the activity and this screen.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    activity.setUserPhoto(url);
                    setUserPhoto(url);
                }
            }, 1000);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getAttachmentName() {
        // The attachment name reported to the upload base class.
        return "image";
    }

    @Override
    public String getUploadMethod() {
        // The upload method name reported to the upload base class.
        return "profilePhoto";
    }

    @Override
    public OutputStream setHttpParams(OutputStream outputStream) throws IOException {
        // Adds no extra parameters and returns the stream exactly as received.
        return outputStream;
    }
}
