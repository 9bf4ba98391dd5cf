/*
 * Drives the order panels over the driver's map: a top panel with the address and a countdown, and
 * a bottom swipe panel whose main button moves the order forward. An incoming request goes through
 * showOrderRequest, and a full order goes through showOrderRun, which picks a panel by its
 * STATUS_ID. Each show method binds the bottom button to a confirm method, which opens the
 * activity's confirmation overlay and then calls setOrderStatus; the server's reply sets
 * orderStatus and runs nextStep. The order fields are shared by all these steps, and hideOrder
 * resets them to zero, which both entry points require before they accept a new order. Each step
 * is reported to other components by a broadcast with an ORDER_* action.
 */
package com.soltanor.driver.fragment;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.google.gson.Gson;
import com.soltanor.driver.App;
import com.soltanor.driver.R;
import com.soltanor.driver.Storage;
import com.soltanor.driver.activity.ActivityMain;
import com.soltanor.driver.api.Api;
import com.soltanor.driver.dialog.ClientInfoDialog;
import com.soltanor.driver.exceptions.OrderException;
import com.soltanor.driver.model.Client;
import com.soltanor.driver.model.Destination;
import com.soltanor.driver.model.socket.OrderRequest;
import com.soltanor.driver.util.Alert;
import com.soltanor.driver.util.GlideAdapter;
import com.soltanor.driver.util.RxUtils;

import java.net.UnknownHostException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import xyz.truenight.utils.Utils;

/**
 * Expects its host to be ActivityMain: many methods cast getActivity() to it to reach the map
 * fragment, the confirmation overlay and the rating screen.
 */
public class FragmentMapOrder extends Fragment {

    /**
     * Bottom panel; swiping is enabled for incoming requests and disabled for orders already
     * running.
     */
    SwipeLayout _plashkaBottom;
    View _plashkaOrder;

    /**
     * Main button of the bottom panel; its label, colour and click handler are replaced at every
     * order step.
     */
    LinearLayout _plashkaBottomMain;
    /**
     * Shown instead of the button text while setOrderStatus waits for the server.
     */
    ProgressBar _plashkaBottomMainProgress;
    LinearLayout _plashkaBottomMainText;

    TextView _textSpeed;
    TextView _textWay;

    /**
     * Dismisses the panels through hideOrder; it is hidden once a running order is shown.
     */
    ImageView _plashkaBottomDelete;

    TextView _textSum;
    /**
     * Counts the elapsed ride time, with its base set from orderTime in showStart and showRide.
     */
    Chronometer _textSumComment;

    ImageView _background;
    ImageView _userIcon;

    View _orderLocationPic;
    TextView _orderAddress;
    /**
     * Shows the seconds left before a request or a new order is hidden automatically.
     */
    TextView _requestTimer;

    View _naviLink;

    TextView _textActComment;

    View _orderProperties;
    ImageView _clientImage;

    ImageView _orderCancel;

    /**
     * Pickup coordinates from FROM_POINT, used by the navigation link in statuses 2 and 3 and
     * reset to 0 by hideOrder.
     */
    private double orderFromLat = 0;
    private double orderFromLon = 0;
    /**
     * One shared hide task: the request and run paths post it as their expiry, and the accept and
     * confirm handlers remove it.
     */
    Handler handlerOrderHide = new Handler();
    Runnable runnableOrderHide = new Runnable() {
        public void run() {
            // hideOrder works on the views and the activity, so the expiry is dropped once the
            // fragment is no longer attached.
            if ((FragmentMapOrder.this.isDetached()) || (!FragmentMapOrder.this.isAdded())) return;
            hideOrder();
        }
    };

    /**
     * 0 means no order is shown; the delayed runnable in hideOrder checks this before hiding the
     * top panel.
     */
    int orderId = 0;
    /**
     * 0 means no order; values 1 to 5 select the panel in showOrderRun and the step in nextStep.
     */
    int orderStatus = 0;
    /**
     * Seconds the order has been running, from orderDump.orderTime; the chronometers use it as an
     * offset.
     */
    long orderTime;
    long orderArrived;
    private CountDownTimer orderRunTimer;
    private CountDownTimer orderRequestTimer;

    /**
     * Starts empty so length checks work before any order arrives; the first entry is the drop-off
     * target.
     */
    private Destination[] destinations = new Destination[0];

    /**
     * Client of the current order, or null; photo loading, the info dialog, calling and rating all
     * read it.
     */
    private Client client;
    private String comment;
    private String fromAddress;

    public Client getClient() {
        return client;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("oncreateview", "oncreateview");
        Log.d("orderRunPrefs", Storage.getOrderRun());
        View view = inflater.inflate(R.layout.fragment_map_order, container, false);
        _plashkaOrder = view.findViewById(R.id.plashka_order);
        _plashkaBottom = view.findViewById(R.id.plashka_bottom);
        _plashkaBottomMain = view.findViewById(R.id.plashka_bottom_main);
        _plashkaBottomMainText = view.findViewById(R.id.plashka_bottom_main_text);
        _plashkaBottomMainProgress = view.findViewById(R.id.plashka_bottom_main_progress);
        _textSpeed = view.findViewById(R.id.text_speed);
        _textWay = view.findViewById(R.id.text_way);
        _plashkaBottomDelete = view.findViewById(R.id.plashka_bottom_delete);
        _textSum = view.findViewById(R.id.text_sum);
        _textSumComment = view.findViewById(R.id.text_sum_comment);
        _background = view.findViewById(R.id.background);
        _userIcon = view.findViewById(R.id.user_icon);
        _orderLocationPic = view.findViewById(R.id.order_location_pic);
        _orderAddress = view.findViewById(R.id.order_address);
        _requestTimer = view.findViewById(R.id.request_timer);
        _naviLink = view.findViewById(R.id.navi_link);
        _textActComment = view.findViewById(R.id.text_act_comment);
        _orderProperties = view.findViewById(R.id.order_properties);
        _clientImage = view.findViewById(R.id.client_image);
        _orderCancel = view.findViewById(R.id.order_cancel);

        _plashkaBottomDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideOrder();
            }
        });

        // Cancelling asks for a reason taken from the JSON array kept in Storage and preselects
        // the first one.
        _orderCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityMain activity = (ActivityMain) getActivity();
                if (activity == null)
                    return;

                final String reasonsJson = Storage.getCancelReasons();
                try {
                    // If the stored reasons are not a valid JSON array, a toast is shown and no
                    // dialog opens.
                    JSONArray array = new JSONArray(reasonsJson);
                    final String[] reasons = new String[array.length()];
                    for (int i = 0; i < reasons.length; i++) {
                        // optString turns each entry into text instead of throwing on a non-string
                        // value.
                        reasons[i] = array.optString(i);
                    }
                    new AlertDialog.Builder(activity)
                            .setTitle(getResources().getString(R.string.do_you_want_to_cancel_order))
                            .setSingleChoiceItems(reasons, 0, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .setPositiveButton(getResources().getString(R.string.to_cancel_order), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    AlertDialog alertDialog = (AlertDialog) dialog;
                                    ListView lv = alertDialog.getListView();
                                    // With item 0 preselected, the position stays 0 unless the
                                    // driver picks another reason.
                                    int checkedItemPosition = lv.getCheckedItemPosition();
                                    String reason = reasons[checkedItemPosition];
                                    cancelOrder(reason);
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(getResources().getString(R.string.resume), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();

                } catch (JSONException e) {
                    Alert.toast(R.string.fatal_error);
                    e.printStackTrace();
                }

            }
        });

        // Before pickup (status 2 or 3) the route goes to the pickup point; in status 4 or 5 it
        // goes to the first destination; any other status does nothing.
        _naviLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                if (orderStatus == 2 || orderStatus == 3) {
                    intent = new Intent("ru.yandex.yandexnavi.action.BUILD_ROUTE_ON_MAP");
                    intent.setPackage("ru.yandex.yandexnavi");
                    // If no activity handles the route intent, the store page of that navigator
                    // opens instead.
                    List<ResolveInfo> resolveInfos = getActivity().getPackageManager().queryIntentActivities(intent, 0);
                    if (resolveInfos == null || resolveInfos.size() == 0) { // Если навигатора нет в системе
                        intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("market://details?id=ru.yandex.yandexnavi"));
                    } else {
                        intent.putExtra("lat_to", orderFromLat);
                        intent.putExtra("lon_to", orderFromLon);
                    }
                    startActivity(intent);
                } else if (orderStatus == 4 || orderStatus == 5) {
                    // With no destinations in status 4 or 5, nothing is opened.
                    if (destinations.length > 0) {
                        float[] point = destinations[0].getPoint();
                        intent = new Intent("ru.yandex.yandexnavi.action.BUILD_ROUTE_ON_MAP");
                        intent.setPackage("ru.yandex.yandexnavi");
                        List<ResolveInfo> resolveInfos = getActivity().getPackageManager().queryIntentActivities(intent, 0);
                        if (resolveInfos == null || resolveInfos.size() == 0) { // Если навигатора нет в системе
                            intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("market://details?id=ru.yandex.yandexnavi"));
                        } else {
                            // The destination point is read as latitude at index 0 and longitude
                            // at index 1, matching the extras used for the pickup.
                            intent.putExtra("lat_to", point[0]);
                            intent.putExtra("lon_to", point[1]);
                        }
                        startActivity(intent);
                    }
                }

            }
        });

        // Opens the client card only when the order carries a client; the card shows the pickup
        // address and the first destination.
        _orderProperties.setOnClickListener(v -> {
            if (client == null)
                return;

            new ClientInfoDialog()
                    .setName(client.getName())
                    .setTariff(orderTariffName)
                    .setPhoto(client.getPhoto())
                    .setBalance(client.getBalance())
                    .setRating(client.getRating())
                    .setFromAddress(fromAddress)
                    .setToAddress(getToAddress())
                    .setComment(comment)
                    .setOnApplyListener(v1 -> {
                        ActivityMain activity = (ActivityMain) getActivity();
                        // When the permission is missing, it is requested with REQUEST_CALL and
                        // no call is placed on this tap.
                        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CALL_PHONE}, ActivityMain.REQUEST_CALL);
                        } else {
                            callToClient();
                        }
                    })
                    .show(getFragmentManager());
        });

        return view;
    }

    /**
     * Tariff of the running order, set from TARIFF in showOrderRun, shown in the client card and
     * cleared by hideOrder.
     */
    private String orderTariffName = "";

    /**
     * A null view is skipped; with no client the default user icon is set; otherwise the client's
     * photo path is loaded through Glide, centre-cropped, with the default icon as placeholder and
     * on error.
     */
    public void loadClientImage(ImageView imageView) {
        if (imageView == null) {
            return;
        }

        if (client == null) {
            imageView.setImageResource(R.mipmap.ic_user);
            return;
        }

        GlideAdapter.with(this, glide -> { glide
                .load("http://panel.example" + client.getPhoto())
                .asBitmap()
                .centerCrop()
                .placeholder(R.mipmap.ic_user)
                .error(R.mipmap.ic_user)
                .into(imageView); });

    }

    /**
     * Speed is rounded to whole km/h; the distance goes through formatDistance.
     */
    public void setDigits(double speed, double distance) {
        _textSpeed.setText(getString(R.string.km_h, Math.round(speed)));
        _textWay.setText(formatDistance(distance));
    }

    /**
     * Under 1000 the distance is shown in whole metres; from 1000 up it is shown in kilometres
     * with one decimal. For example, 1234 gives round(12.34) = 12, so 1.2 km, and 1950 gives 20,
     * so 2.0 km. It reads strings from the App instance, so it needs no fragment.
     */
    public static String formatDistance(double distance) {
        String unit;
        if (distance < 1000) {
            // The cast truncates first, so 999.7 is shown as 999 m rather than being rounded up to
            // 1000.
            unit = App.getInstance().getString(R.string.suffix_m, Math.round((int) distance));
        } else {
            double distanceKm = (double) Math.round(distance / 100) / 10;
            unit = App.getInstance().getString(R.string.suffix_km, distanceKm);
        }
        return unit;
    }

    /**
     * Only a successful response changes anything: the order is hidden, ORDER_CANCEL is broadcast,
     * and both the activity and the map fragment are set back to status 1. A response that is not
     * a success is ignored, and errors show a toast.
     */
    public void cancelOrder(String reason) {
        Api.rido.cancelOrder(reason)
                .subscribe(response -> {
                    if (response.isSuccess()) {
                        // If the fragment has left its activity by the time the reply arrives,
                        // nothing is hidden or broadcast.
                        ActivityMain activity = (ActivityMain) getActivity();
                        if (activity == null)
                            return;

                        hideOrder();

                        Intent intent = new Intent("com.soltanor.driver.ORDER_CANCEL");
                        App.getInstance().sendBroadcast(intent);

                        activity.setCurrentStatus(1); //StatusWork

                        FragmentMap fragmentMap = activity.getFragmentMap();
                        fragmentMap.currentStatus = 1;
                    }
                }, e -> {
                    Alert.toast(getActivity(), e);
                });
    }

    /**
     * Clears the order state before the activity check, so the fields are reset even when the
     * fragment is detached and no view is touched.
     */
    public void hideOrder() {
        orderId = 0;
        orderStatus = 0;
        orderTariffName = "";
        orderFromLat = 0;
        orderFromLon = 0;

        if (getActivity() == null)
            return;

        // The bottom panel is hidden at once while its out animation starts; the top panel waits
        // for the delayed runnable below.
        _plashkaOrder.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.out_top));
        _plashkaBottom.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.out_bottom));
        _plashkaBottom.setVisibility(View.GONE);
        ((ActivityMain) getActivity()).getFragmentMap().mapNoMargin();
        ((ActivityMain) getActivity()).getFragmentMap().hideClient();

        // Hides the client-card button until a later order shows it again.
        _orderProperties.setVisibility(View.GONE);
        // Both countdowns are cancelled here, so a hidden order's countdown cannot hide a later one.
        if (orderRunTimer != null) {
            orderRunTimer.cancel();
        }
        if (orderRequestTimer != null) {
            orderRequestTimer.cancel();
        }

        // The panels are set to GONE only after 700 ms, so the out animations started above can
        // play; not if an order was shown meanwhile.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (orderId != 0) return;
                _plashkaOrder.setVisibility(View.GONE);
                _requestTimer.setVisibility(View.GONE);
            }
        }, 700);

    }

    /**
     * Rounds to a whole number, so 12.5 is shown as 13.
     */
    public void showOrderCost(float cost) {
        _textSum.setText(String.valueOf(Math.round(cost)));
    }

    /**
     * Shows an incoming request, which the driver can accept with the main button before the
     * expiry hides it.
     */
    public void showOrderRequest(String orderJson) {
        OrderRequest orderRequest = new Gson().fromJson(orderJson, OrderRequest.class);

        // 10 is passed as the fallback expiry in seconds. A value of 0 or less ignores the request
        // entirely and changes no state, as does an order in progress (orderStatus not 0), such as
        // the accepted request sent again when the screen resumes.
        int expiredRequest = Utils.safe(orderRequest.getAggregator().getExpiredRequest(), 10);

        if (expiredRequest > 0 && orderStatus == 0) {

            // The id is kept so the accept broadcast can carry it.
            orderId = orderRequest.getId();
            _orderAddress.setText(orderRequest.getFromAddress());

            fromAddress = orderRequest.getFromAddress();
            comment = orderRequest.getComment();

            _plashkaOrder.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.in_top));
            _plashkaOrder.setVisibility(View.VISIBLE);
            // A request uses the success colour, the agree label and swipe enabled, which
            // separates it from a running order.
            _plashkaBottom.findViewById(R.id.plashka_bottom_main).setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.success));
            _plashkaBottom.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.in_bottom));
            _plashkaBottom.setSwipeEnabled(true);

            ((TextView) _plashkaBottomMain.findViewById(R.id.text_act)).setText(getResources().getString(R.string.agree));

            // Drops the hide and the countdown left by a previous request before scheduling
            // this request's expiry.
            handlerOrderHide.removeCallbacks(runnableOrderHide);
            if (orderRequestTimer != null) {
                orderRequestTimer.cancel();
            }
            // The expiry is given in seconds; 10 becomes a 10000 ms delay.
            handlerOrderHide.postDelayed(runnableOrderHide, expiredRequest * 1000);

            _requestTimer.setVisibility(View.VISIBLE);
            // Held in orderRequestTimer, so hideOrder cancels it. On expiry both it and
            // runnableOrderHide call hideOrder.
            final CountDownTimer timer = orderRequestTimer = new CountDownTimer(expiredRequest * 1000, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                    // Whole seconds left, truncated, so 9500 ms is shown as 9.
                    _requestTimer.setText(String.valueOf(millisUntilFinished / 1000));
                }

                @Override
                public void onFinish() {
                    hideOrder();
                }
            }.start();

            // Accepting cancels the countdown, broadcasts ORDER_AGREEMENT with the id and drops
            // the expiry. The broadcast must come before hideOrder, because hideOrder resets
            // orderId to 0.
            _plashkaBottomMain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    timer.cancel();
                    Intent intent = new Intent("com.soltanor.driver.ORDER_AGREEMENT");

                    intent.putExtra("ORDER_ID", orderId);
                    getActivity().sendBroadcast(intent);

                    handlerOrderHide.removeCallbacks(runnableOrderHide);

                    hideOrder();

                }
            });

            // The bottom panel becomes visible after 700 ms, the same delay hideOrder uses.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    _plashkaBottom.setVisibility(View.VISIBLE);
                }
            }, 700);
        }

    }

    /**
     * The sum comes from orderDump.orderCost, rounded, when present; otherwise it is the minCost
     * text of the first TARIFF_CALCULATION.defaultPrice entry. An empty price array or a JSON
     * error leaves the sum unchanged.
     */
    public void setOrderMinimalka(JSONObject order) {

        try {


            if (order.has("orderDump") && order.getJSONObject("orderDump").has("orderCost")) {
                _textSum.setText(String.valueOf(Math.round(order.getJSONObject("orderDump").getDouble("orderCost"))));
            } else {
                JSONArray tariffCalculation = order.getJSONObject("TARIFF_CALCULATION").getJSONArray("defaultPrice");
                if (tariffCalculation.length() > 0) {
                    JSONObject defaultPrice = (JSONObject) tariffCalculation.get(0);
                    _textSum.setText(defaultPrice.getString("minCost"));
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();

        }

    }

    /**
     * Applies a full order from the server: it drops any pending request expiry, sets an optional
     * countdown, fills the order fields, shows the panels and then opens the step matching
     * STATUS_ID.
     */
    public void showOrderRun(String orderJson) {

        try {
            // A run order is applied only while no order is shown, so orderStatus must be 0 here,
            // and hideOrder is what resets it. Otherwise nothing of it is applied.
            if (orderStatus != 0) throw new OrderException();

            // Reset so a missing orderDump makes the chronometer start from zero rather than from
            // the previous order's time.
            orderTime = 0;

            JSONObject order = new JSONObject(orderJson);

            handlerOrderHide.removeCallbacks(runnableOrderHide);
            if (orderRequestTimer != null) {
                orderRequestTimer.cancel();
            }

            // The countdown has its own try block, so a missing EXPIRE_DATE, CURRENT_TIME or
            // TARIFF skips only the countdown and the rest of the order still applies.
            try {
                int orderExpireTime = order.getInt("EXPIRE_DATE");
                orderTariffName = order.getString("TARIFF");
                int currentTime = order.getInt("CURRENT_TIME");
                // Remaining seconds, shortened by a 2 s margin. For example, EXPIRE_DATE 1000 and
                // CURRENT_TIME 970 give 30, so delta = 28000 ms: the timer text starts at 28 and
                // the hide is due after 28 s, while the timer itself runs for 30000 ms.
                int remaining = orderExpireTime - currentTime;
                int marginSeconds = 2;
                // With no time left there is no countdown and no automatic hide; a remaining value
                // of 1 or 2 gives a delta of zero or less, so the hide is due at once.
                if (remaining > 0) {
                    int delta = (remaining - marginSeconds) * 1000;
                    _requestTimer.setText(String.valueOf(delta / 1000));
                    _requestTimer.setVisibility(View.VISIBLE);
                    handlerOrderHide.postDelayed(runnableOrderHide, delta);
                    orderRunTimer = new CountDownTimer(delta + marginSeconds * 1000, 1000) {

                        // A copy of the delay that the ticks step down by 1000 ms, so the text
                        // does not depend on the timer's own remaining time.
                        int deltaValue = delta;

                        @Override
                        public void onTick(long millisUntilFinished) {
                            if (deltaValue > 0)
                                deltaValue -= 1000;
                            // Anything under one second is clamped to 0, and the timer stops
                            // itself there.
                            if (deltaValue < 1000)
                                deltaValue = 0;
                            if (deltaValue == 0)
                                cancel();

                            // Ticks can arrive after the fragment is removed, so the view is
                            // written only while it is added.
                            if (isAdded()) {
                                _requestTimer.setText(String.valueOf(deltaValue / 1000));
                            }
                        }

                        // Left empty because the hide comes from runnableOrderHide, due 2 s before
                        // this would fire.
                        @Override
                        public void onFinish() {
                        }
                    }.start();

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // ID, FROM_POINT, TARIFF, FROM_ADDRESS, COMMENT, STATUS_ID and DESTINATIONS are
            // required; if one is missing, the outer catch stops the method and the panels are not
            // shown.
            orderId = order.getInt("ID");

            JSONArray fromPoint = order.getJSONArray("FROM_POINT");
            // FROM_POINT is read as [latitude, longitude].
            orderFromLat = fromPoint.getDouble(0);
            orderFromLon = fromPoint.getDouble(1);

            orderTariffName = order.getString("TARIFF");

            fromAddress = order.getString("FROM_ADDRESS");
            comment = order.getString("COMMENT");

            // orderDump is optional; without it orderTime stays 0 and orderArrived keeps its
            // earlier value.
            try {
                JSONObject orderDump = order.getJSONObject("orderDump");
                orderTime = orderDump.getInt("orderTime");
                orderArrived = orderDump.getInt("orderArrived");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            ((TextView) _plashkaOrder.findViewById(R.id.order_address)).setText(order.getString("FROM_ADDRESS"));
            // The local variable shadows the field; the field is written for the other methods,
            // and the branches below use the local.
            int orderStatus = order.getInt("STATUS_ID");
            this.orderStatus = orderStatus;

            destinations = new Gson().fromJson(order.getJSONArray("DESTINATIONS").toString(), Destination[].class);

            setOrderMinimalka(order);

            // Cleared first, so a previous order's client does not carry over when CLIENT is
            // missing.
            client = null;
            try {
                String clientJson = order.getJSONObject("CLIENT").toString();
                client = clientJson != null ? new Gson().fromJson(clientJson, Client.class) : null;
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The line under the button shows the name with a star and the rating, or the generic
            // client label when the name is empty.
            if (client == null) {
                _textActComment.setVisibility(View.GONE);
            } else {
                _textActComment.setVisibility(View.VISIBLE);
                _textActComment.setText(
                        Utils.isEmpty(client.getName())
                                ? getString(R.string.client)
                                : client.getName() + " ☆ " + client.getRating()
                );
            }
            setClientPhoto();

            _plashkaOrder.setVisibility(View.VISIBLE);


            // A running order cannot be dismissed or swiped away from this panel.
            _plashkaBottomDelete.setVisibility(View.GONE);
            _plashkaBottom.setSwipeEnabled(false);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    _plashkaBottom.setVisibility(View.VISIBLE);
                }
            }, 700);

            // The client card is offered for every status except 1.
            _orderProperties.setVisibility(orderStatus==1 ? View.GONE :View.VISIBLE);

            // Status 1 shows a confirm button; the click only broadcasts ORDER_CONFIRM and leaves
            // orderStatus at 1, so the next panel appears only when another order update is
            // applied.
            if (orderStatus == 1) {
                _plashkaOrder.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.in_top));
                _plashkaBottom.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.in_bottom));
                ((TextView) _plashkaBottomMain.findViewById(R.id.text_act)).setText(getResources().getString(R.string.order_confirm));
                _plashkaBottom.findViewById(R.id.plashka_bottom_main).setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.success));

                _plashkaBottomMain.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Confirming stops the countdown and hides its text, and the expiry hide
                        // is removed as well.
                        if (orderRunTimer != null) {
                            _requestTimer.setVisibility(View.GONE);
                            orderRunTimer.cancel();
                        }
                        handlerOrderHide.removeCallbacks(runnableOrderHide);

                        Intent intent = new Intent("com.soltanor.driver.ORDER_CONFIRM");
                        intent.putExtra("ORDER_ID", orderId);
                        getActivity().sendBroadcast(intent);
                        Log.d("order confirm", "in fragment" + String.valueOf(orderId));

                    }
                });
            } else if (orderStatus == 2) {
                showArrive();
            } else if (orderStatus == 3) {
                showStart();
            } else if (orderStatus == 4) {
                showRide();
            } else if (orderStatus == 5) {
                showDropOff();
            }
            ((ActivityMain) getActivity()).getFragmentMap().mapMargin();
        } catch (JSONException e) {

            e.printStackTrace();
        } catch (OrderException e) {

            e.printStackTrace();
        }


    }

    /**
     * Dials the client's phone with a leading plus; the caller checks the CALL_PHONE permission
     * first.
     */
    public void callToClient() {
        if (client != null) {
            startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:+" + client.getPhone())));
        }
    }


    /**
     * The same client photo is loaded into four image views, two of them owned by the activity.
     */
    public void setClientPhoto() {
        loadClientImage(_userIcon);
        loadClientImage(((ActivityMain) getActivity())._thanksConfirmImage);
        loadClientImage(((ActivityMain) getActivity())._confirmImage);
        loadClientImage(_clientImage);
    }

    public void orderCancel() {
        hideOrder();

    }


    /**
     * The button text is swapped for a progress bar until the request ends; doOnTerminate brings
     * the text back on success and on error alike.
     */
    public void setOrderStatus(int status) {
        _plashkaBottomMainText.setVisibility(View.GONE);
        _plashkaBottomMainProgress.setVisibility(View.VISIBLE);

        Api.rido.orderStatus(status)
                .doOnTerminate(() -> {
                    _plashkaBottomMainText.setVisibility(View.VISIBLE);
                    _plashkaBottomMainProgress.setVisibility(View.GONE);
                })
                .subscribe(response -> {
                            // If the server reports no active order, the order is treated as
                            // cancelled: ORDER_CANCEL is broadcast and the panels are hidden.
                            if (response.isNoActiveOrders()) {

                                Intent intent = new Intent("com.soltanor.driver.ORDER_CANCEL");
                                getActivity().sendBroadcast(intent);
                                hideOrder();

                            } else {
                                // The status the server returns, not the one requested, decides
                                // which step nextStep opens.
                                orderStatus = response.getResult().getId();
                                nextStep();
                            }
                        },
                        RxUtils.safe(e -> {
                            // An unknown host opens a dialog that cannot be cancelled and asks the
                            // driver to try again; other errors show a toast.
                            if (e instanceof UnknownHostException) {
                                new AlertDialog.Builder(getActivity())
                                        .setTitle(getResources().getString(R.string.unable_to_set_status))
                                        .setMessage(getResources().getString(R.string.try_again_to_set_status))
                                        .setCancelable(false)
                                        .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                                        })
                                        .show();
                            } else {
                                Alert.toast(getActivity(), e);
                            }
                        })
                );
    }

    /**
     * Runs after the server confirms a status. Status 3 shows the start panel; 4 broadcasts
     * ORDER_WITH_CLIENT, hides the client on the map and shows the ride panel; 5 stops the timer,
     * broadcasts ORDER_DROPOFF, resets the map to status 1 and then rates the client or hides the
     * order. Any other value does nothing.
     */
    private void nextStep() {
        if (orderStatus == 3)
        {
            showStart();
        } else if (orderStatus == 4) {
            ActivityMain activity = (ActivityMain) getActivity();
            if (activity == null)
                return;

            Intent intent = new Intent("com.soltanor.driver.ORDER_WITH_CLIENT");
            intent.putExtra("ORDER_ID", orderId);
            getActivity().sendBroadcast(intent);


            activity.getFragmentMap().hideClient();

            showRide();
        } else if (orderStatus == 5) {
            _textSumComment.stop();
            _textSumComment.setVisibility(View.GONE);

            Intent intent = new Intent("com.soltanor.driver.ORDER_DROPOFF");
            getActivity().sendBroadcast(intent);

            ((ActivityMain) getActivity()).getFragmentMap().showStatus(1);
            // showRatingClient reads the client's name and bonus, so it runs only when there is a
            // client.
            if (client != null) {
                showRatingClient();
            } else {
                hideOrder();
            }
        }

    }

    /**
     * Replaces the pickup address in the top panel with the drop-off address once the client is on
     * board or about to be.
     */
    public void setUserAddress() {
        Log.d("destinations", String.valueOf(destinations.length));
        _orderAddress.setText(getToAddress());
    }

    @NonNull
    private String getToAddress() {
        String address;
        if (destinations.length > 0) {
            Log.d("destinations", "more");
            address = destinations[0].getAddress();
            if (Utils.isEmpty(address)) {
                address = getResources().getString(R.string.unknown_address);
            }
        } else {
            Log.d("destinations", "isNull");
            address = getResources().getString(R.string.by_user_wish);
        }
        return address;
    }

    /**
     * Sets status 2 locally; the arrive button then asks for confirmation and moves the order to 3
     * through the server.
     */
    public void showArrive() {//StatusArrive
        orderStatus = 2;

        ((ActivityMain) getActivity()).getFragmentMap().showStatus(2);
        _orderProperties.setVisibility(View.VISIBLE);

        int color = ContextCompat.getColor(getActivity(), R.color.default_color);
        _plashkaBottomMain.setBackgroundColor(color);//Цвет плашки снизу

        _plashkaBottomMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmArrive();
            }
        });

        ((TextView) _plashkaBottomMain.findViewById(R.id.text_act)).setText(getResources().getString(R.string.arrived));
    }

    /**
     * The expiry hide is removed so the panel cannot disappear while the driver is confirming.
     * Once confirmed, ORDER_ARRIVED is broadcast before the status request goes out.
     */
    public void confirmArrive() {
        handlerOrderHide.removeCallbacks(runnableOrderHide);
        String question = getResources().getString(R.string.have_you_arrived) + "?";
        int background = R.drawable.background_next_button;
        ((ActivityMain) getActivity()).setShadow(background, question, getResources().getString(R.string.confirm), () -> {
            Intent intent = new Intent("com.soltanor.driver.ORDER_ARRIVED");
            intent.putExtra("ORDER_ID", orderId);
            getActivity().sendBroadcast(intent);

            setOrderStatus(3); // Меняем статус заказа.


        });
    }

    public void showStart() {
        showOrderCancel();

        _textSumComment.setVisibility(View.VISIBLE);
        // The base lies orderTime seconds in the past, so an orderTime of 90 makes the chronometer
        // start at 01:30.
        _textSumComment.setBase(SystemClock.elapsedRealtime() - orderTime * 1000);
        _textSumComment.start();

        setUserAddress();

        int color = ContextCompat.getColor(getActivity(), R.color.order_ride);
        ((GradientDrawable) _orderLocationPic.getBackground()).setColor(color);
        _plashkaBottomMain.setBackgroundColor(color);

        _plashkaBottomMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmStart();
            }
        });

        ((TextView) _plashkaBottomMain.findViewById(R.id.text_act)).setText(getResources().getString(R.string.start));
    }

    /**
     * Confirming asks the server for status 4, and nextStep then shows the ride panel.
     */
    public void confirmStart() {
        handlerOrderHide.removeCallbacks(runnableOrderHide);
        String question = getResources().getString(R.string.have_you_started) + "?";
        int background = R.color.order_ride;
        ((ActivityMain) getActivity()).setShadow(background, question, getResources().getString(R.string.confirm), new ActivityMain.OnConfirm() {
            @Override
            public void onResult() {

                setOrderStatus(4); //StatusWithClient
            }
        });
    }

    public void showRide() {
        showOrderCancel();

        _textSumComment.setVisibility(View.VISIBLE);

        // The ride timer continues from orderTime in the same way as in showStart.
        _textSumComment.setBase(SystemClock.elapsedRealtime() - orderTime * 1000);
        _textSumComment.start();

        setUserAddress();

        int color = ContextCompat.getColor(getActivity(), R.color.order_dropoff);
        ((GradientDrawable) _orderLocationPic.getBackground()).setColor(color);
        _plashkaBottomMain.setBackgroundColor(color);

        _plashkaBottomMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmRide();
            }
        });

        ((TextView) _plashkaBottomMain.findViewById(R.id.text_act)).setText(getResources().getString(R.string.drop_off));
    }

    /**
     * ORDER_FINISHED is broadcast before status 5 is requested; nextStep then finishes the
     * drop-off.
     */
    public void confirmRide() {
        handlerOrderHide.removeCallbacks(runnableOrderHide);
        String question = getResources().getString(R.string.confirm) + "?";
        int background = R.color.order_dropoff;
        ((ActivityMain) getActivity()).setShadow(background, question, getResources().getString(R.string.confirm), new ActivityMain.OnConfirm() {
            @Override
            public void onResult() {
                Intent intent = new Intent("com.soltanor.driver.ORDER_FINISHED");
                intent.putExtra("ORDER_ID", orderId);
                getActivity().sendBroadcast(intent);

                setOrderStatus(5); //StatusDrop Off
            }
        });

    }

    /**
     * Used when a running order arrives already in status 5; unlike the ride panel it starts no
     * timer.
     */
    public void showDropOff() {
        showOrderCancel();

        setUserAddress();

        int color = ContextCompat.getColor(getActivity(), R.color.order_dropoff);
        ((GradientDrawable) _orderLocationPic.getBackground()).setColor(color);
        _plashkaBottomMain.setBackgroundColor(color);

        _plashkaBottomMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDropOff();
            }
        });

        ((TextView) _plashkaBottomMain.findViewById(R.id.text_act)).setText(getResources().getString(R.string.drop_off));
    }

    public void showOrderCancel() {
        _orderCancel.setVisibility(View.VISIBLE);
    }

    public void hideOrderCancel() {
        _orderCancel.setVisibility(View.GONE);
    }

    /**
     * Finishes the order without a status request: ORDER_DROPOFF is broadcast, the map and the
     * activity go back to status 1, and then the client is rated or the order is hidden.
     */
    public void confirmDropOff() {
        handlerOrderHide.removeCallbacks(runnableOrderHide);
        String question = getResources().getString(R.string.confirm);
        int background = R.color.order_dropoff;
        ((ActivityMain) getActivity()).setShadow(background, question, getResources().getString(R.string.confirm), new ActivityMain.OnConfirm() {
            @Override
            public void onResult() {
                // The confirmation can outlive the fragment, so nothing runs without the activity.
                ActivityMain activity = (ActivityMain) getActivity();
                if (activity == null)
                    return;

                _textSumComment.setVisibility(View.GONE);

                Intent intent = new Intent("com.soltanor.driver.ORDER_DROPOFF");
                getActivity().sendBroadcast(intent);

                FragmentMap fragmentMap = activity.getFragmentMap();
                fragmentMap.hideClient();
                fragmentMap.showStatus(1);
                activity.setCurrentStatus(1); //StatusWork
                if (client != null) {
                    showRatingClient();
                } else {
                    hideOrder();
                }

                hideOrderCancel();

            }
        });
    }

    /**
     * Passes the client's name and bonus to the activity's thanks screen; client must not be null.
     */
    public void showRatingClient() {
        ((ActivityMain) getActivity()).setThanks(client.getName(), client.getBonus());
    }

    /**
     * Sends the score with the current orderId; onErrorReturn turns a failure into a value, so the
     * bare subscribe gets no error, and the result is not read.
     */
    public void sendMark(float score) {
        Api.rido.rateClient(String.valueOf(orderId), String.valueOf(score))
                .onErrorReturn(e -> e)
                .subscribe();
    }
}
