/*
 * Main screen of the driver app, with a bottom bar that switches five tab fragments in one
 * container and a drawer that opens the profile or the chat tab. onCreate sends the user to login
 * or registration when no token is stored or the account is not verified; otherwise it builds the
 * views, registers the broadcast receivers, handles location permission, starts ServiceTracker and
 * loads services, cancel reasons, version, profile and status. The receivers take order, location
 * and status broadcasts and pass them to the map fragment and its order fragment. The receivers,
 * the overlay methods and setThanks share the isShadow and orderCost fields and the current status
 * kept in Storage.
 */
package com.soltanor.driver.activity;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.crash.FirebaseCrash;
import com.google.gson.Gson;
import com.soltanor.driver.HttpAsyncTask;
import com.soltanor.driver.R;
import com.soltanor.driver.ResultReceiverRido;
import com.soltanor.driver.ServiceTracker;
import com.soltanor.driver.SlidingTabLayout;
import com.soltanor.driver.Storage;
import com.soltanor.driver.api.Api;
import com.soltanor.driver.exceptions.NotAuthorizedException;
import com.soltanor.driver.fragment.FragmentChat;
import com.soltanor.driver.fragment.FragmentDrawer;
import com.soltanor.driver.fragment.FragmentHistory;
import com.soltanor.driver.fragment.FragmentHistoryDetail;
import com.soltanor.driver.fragment.FragmentMap;
import com.soltanor.driver.fragment.FragmentMapOrder;
import com.soltanor.driver.fragment.FragmentPreference;
import com.soltanor.driver.fragment.FragmentProfile;
import com.soltanor.driver.fragment.FragmentProfileCar;
import com.soltanor.driver.fragment.FragmentTransactions;
import com.soltanor.driver.model.api.DriverStatus;
import com.soltanor.driver.model.api.OrderHistory;
import com.soltanor.driver.model.api.Profile;
import com.soltanor.driver.util.Alert;
import com.soltanor.driver.util.GlideAdapter;
import com.soltanor.driver.util.VersionChecker;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.adapter.rxjava.HttpException;

import rx.functions.Action1;

public class ActivityMain extends ToolbarActivity implements FragmentDrawer.FragmentDrawerListener,
    ResultReceiverRido.Receiver {

  /**
   * Replaced in onCreate by five icon views, in the same order as _fragments and the icon arrays,
   * so that one position indexes all of them in displayView.
   */
  View[] _icons = new View[4];

  /**
   * Set by the ORDER_CALCULATION broadcast and read by setThanks; the thanks button resets it to
   * 0.
   */
  float orderCost = 0f;
  /**
   * True while the confirm overlay from setShadow is visible; onBackPressed and the cancel button
   * close the overlay when it is set.
   */
  boolean isShadow = false;

  FragmentMap _fragmentMap = new FragmentMap();
  FragmentHistory _fragmentHistory = new FragmentHistory();
  FragmentTransactions _fragmentTransactions = new FragmentTransactions();
  FragmentProfile _fragmentProfile = new FragmentProfile();
  FragmentPreference _fragmentPreference = new FragmentPreference();
  FragmentChat _fragmentChat = new FragmentChat();

  /**
   * Index order (map, balance, history, chat, settings) is the position that displayView and the
   * click listeners in onCreate pass.
   */
  Fragment[] _fragments =
      new Fragment[] {_fragmentMap, _fragmentTransactions, _fragmentHistory, _fragmentChat, _fragmentPreference};

  int[] _iconsNormal = new int[] {R.drawable.ic_action_maps, R.drawable.ic_action_balance, R.drawable.ic_action_history,
      R.drawable.ic_action_action_chat, R.drawable.ic_action_action_settings};
  int[] _iconsNormalFilled = new int[] {R.drawable.ic_action_maps_place, R.drawable.ic_action_balance_filled,
      R.drawable.ic_action_history_filled, R.drawable.ic_action_action_chat_filled,
      R.drawable.ic_action_action_settings_filled};
  int[] _iconsRes = new int[] {R.id.ic_map, R.id.ic_balance, R.id.ic_history, R.id.ic_smooch, R.id.ic_settings};
  private ImageView _icMap, _icBalance, _icHistory, _icSettings, _icSmooch;
  private BroadcastReceiver orderRequestBr = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      FragmentMap map = getFragmentMap();
      FragmentMapOrder mapOrder = map.getFragmentOrder();
      mapOrder.showOrderRequest(intent.getStringExtra("ORDER"));
    }
  };
  /**
   * Any exception from cancelOrder makes the receiver try again after one second, with no limit on
   * attempts. The Handler uses the main looper, because receivers registered without a handler run
   * on the main thread.
   */
  private BroadcastReceiver orderCancelBr = new BroadcastReceiver() {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      try {
        cancelOrder();
      } catch (Exception e) {
        new Handler().postDelayed(() -> onReceive(context, intent), 1000);
      }
    }
  };
  private BroadcastReceiver orderCalculationBr = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // A missing ORDER_COST extra gives 0, which setThanks then uses as the order total.
      ActivityMain.this.orderCost = intent.getFloatExtra("ORDER_COST", 0);
      FragmentMapOrder mapOrder = getFragmentMap().getFragmentOrder();
      mapOrder.showOrderCost(orderCost);
    }
  };
  private BroadcastReceiver orderConfirmedBr = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      FragmentMap map = getFragmentMap();
      FragmentMapOrder mapOrder = map.getFragmentOrder();
      mapOrder.showArrive();
    }
  };
  private BroadcastReceiver orderRequestRun = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      Log.d("orderRun", "fromService");
      String orderData = intent.getStringExtra("ORDER");
      FragmentMap fragmentMap = getFragmentMap();
      ActivityMain.this.showOrderRun(orderData, fragmentMap);
    }
  };
  /**
   * The STATUS extra defaults to 0. The status is shown on the map first and then written to
   * Storage; an IllegalStateException from the map is logged, and in that case the status is not
   * stored.
   */
  BroadcastReceiver driverStatusReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      try {
        int status = intent.getIntExtra("STATUS", 0);
        Log.d("driverStatusReceiver", String.valueOf(status));
        getFragmentMap().showStatus(status);
        setCurrentStatus(status);
      } catch (IllegalStateException e) {
        e.printStackTrace();
      }
    }
  };
  /**
   * The whole intent goes to the map to move the location, and then SPEED and DISTANCE, each 0
   * when absent, go to the order panel.
   */
  BroadcastReceiver locationChangedBr = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      getFragmentMap().changeLocation(intent);
      float speed = intent.getFloatExtra("SPEED", 0);
      float distance = intent.getFloatExtra("DISTANCE", 0);
      getFragmentMap().getFragmentOrder().setDigits(speed, distance);
    }
  };
  DrawerLayout dLayout;
  SlidingTabLayout mSlidingTabLayout;
  ViewPager mViewPager;
  RelativeLayout _confirmLayout;
  LinearLayout _mainContent;
  LinearLayout _bottomAction;
  public ImageView _confirmImage;
  TextView _confirmButton;
  TextView _confirmButtonCancel;
  View _background;
  TextView _confirmText;
  ViewGroup _rateLayout;
  RatingBar _ratingBar;
  public ImageView _thanksConfirmImage;
  private FragmentDrawer drawerFragment;
  private Toolbar toolbar;
  /**
   * After five seconds startService runs, and it starts ServiceTracker only if that service is not
   * already running.
   */
  private BroadcastReceiver restartService = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      new Handler().postDelayed(() -> startService(), 5000);
    }
  };
  /**
   * Request codes for requestPermissions, matched in onRequestPermissionsResult.
   */
  public static final int REQUEST_LOCATION = 1;
  public static final int REQUEST_CALL = 2;
  public static final int REQUEST_STORAGE = 3;
  /**
   * Stored token, set at the start of onCreate and passed to each HttpAsyncTask.
   */
  public String driverHash;

  public void disableDrawer() {
    dLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
  }

  public int getCurrentStatus() {
    Log.d("getCurrentStatus", String.valueOf(Storage.getCurrentStatus()));
    return Storage.getCurrentStatus();
  }

  public void setCurrentStatus(int status) {
    Log.d("setCurrentStatus", String.valueOf(status));
    Storage.setCurrentStatus(status);
  }

  public FragmentMap getFragmentMap() {
    return _fragmentMap;
  }

  public FragmentProfile getFragmentProfile() {
    return _fragmentProfile;
  }

  /**
   * While the stored status is 4 a cancel broadcast changes nothing; any other status resets the
   * map to status 1, cancels the order panel and hides the client.
   */
  private void cancelOrder() {
    int currentStatus = getCurrentStatus();
    if (currentStatus != 4) {
      getFragmentMap().showStatus(1);
      getFragmentMap().getFragmentOrder().orderCancel();
      getFragmentMap().hideClient();
    }
  }

  /**
   * If the order panel cannot show the order yet, the same data is tried again every 200 ms until
   * both calls succeed.
   */
  private void showOrderRun(final String orderData, final FragmentMap fragmentMap) {
    try {
      fragmentMap.getFragmentOrder().showOrderRun(orderData);
      fragmentMap.showClient(orderData);
    } catch (Exception e) {
      new Handler().postDelayed(() -> showOrderRun(orderData, fragmentMap), 200);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Keeps the screen on for as long as this window is shown.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

    try {
      // getDriverHash throws when no token is stored, so the catch below opens login; the early
      // returns come before setContentView, so no view lookups run for a user who is sent away.
      driverHash = getDriverHash();
      final boolean verified = Storage.isVerified();
      Log.d("isVerified", String.valueOf(verified));
      if (!verified) {
        RegisterActivity.start(this);
        finish();
        return;
      }
    } catch (NotAuthorizedException e) {
      LoginActivity.start(this);
      finish();
      return;
    }
    setContentView(R.layout.activity_main);
    _icMap = findViewById(R.id.ic_map);
    _icMap.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        displayView(0);
      }
    });
    _icBalance = findViewById(R.id.ic_balance);
    _icBalance.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        displayView(1);
      }
    });
    _icHistory = findViewById(R.id.ic_history);
    _icHistory.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        displayView(2);
      }
    });
    _icSettings = findViewById(R.id.ic_settings);
    _icSettings.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        displayView(4);
      }
    });
    _icSmooch = findViewById(R.id.ic_smooch);
    _icSmooch.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        displayView(3);
      }
    });
    // Order must match _fragments and _iconsNormal, because displayView and clearBottomBarColors
    // index them with the same position.
    _icons = new View[] {_icMap, _icBalance, _icHistory, _icSmooch, _icSettings};
    toolbar = setToolbar();
    drawerFragment = (FragmentDrawer) getSupportFragmentManager().findFragmentById(R.id.fragment_navigation_drawer);
    // The rate layout is inflated with the RateStyle theme and put in place of whatever the rate
    // container held.
    ContextThemeWrapper wr = new ContextThemeWrapper(this, R.style.RateStyle);
    _rateLayout =
        (ViewGroup) LayoutInflater.from(wr).inflate(R.layout.rate_layout, null);
    ViewGroup rate = findViewById(R.id.rate);
    rate.removeAllViews();
    rate.addView(_rateLayout);
    dLayout = findViewById(R.id.drawer_layout);
    drawerFragment.setUp(R.id.fragment_navigation_drawer, dLayout, toolbar);
    drawerFragment.setDrawerListener(this);
    _ratingBar = findViewById(R.id.rating_bar);
    _background = findViewById(R.id.background);
    _bottomAction = findViewById(R.id.bottom_action);
    _mainContent = findViewById(R.id.main_content);
    _confirmButton = findViewById(R.id.confirm_button);
    _confirmButtonCancel = findViewById(R.id.confirm_button_cancel);
    _confirmButtonCancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (isShadow) {
          hideShadow();
        }
      }
    });
    _confirmLayout = findViewById(R.id.confirm_layout);
    _confirmText = findViewById(R.id.confirm_text);
    _confirmImage = findViewById(R.id.confirm_image);
    _thanksConfirmImage = findViewById(R.id.thanks_confirm_image);
    // Receivers are registered here and again in onRestart, and unregistered in onStop, so
    // broadcasts reach this screen only while it is started.
    registerReceivers();
    // display the first view on app launch
    displayView(0);
    checkIfLocationEnabled();
    PackageInfo pInfo = null;
    try {
      pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
      String version = getString(R.string.version, pInfo.versionName);
      TextView buildVersion = drawerFragment.getView().findViewById(R.id.build_version);
      buildVersion.setText(version);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    Log.d("build", String.valueOf(Build.VERSION.SDK_INT));
    // Before Android M permissions are granted at install, so this branch also requires the GPS
    // provider to be on; otherwise a dialog closes the activity.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      Log.d("activityMain", "isOld");
      int accessFineLocationPermission =
          ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION);
      if (accessFineLocationPermission == PackageManager.PERMISSION_GRANTED
          && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
        Log.d("activityMain", "startOldService");
        startService();
      } else {
        Log.d("activityMain", "requestPermissions");
        closeNoLocationPermissions();
      }
    } else {
      Log.d("activityMain", "isNew");
      int accessFineLocationPermission =
          ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION);
      int accessCoarseLocationPermission =
          ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION);

      // From M on both location permissions must be granted at runtime. If either is missing, fine
      // location and storage read access are requested under REQUEST_LOCATION, and the service
      // starts in onRequestPermissionsResult.
      if (accessFineLocationPermission == PackageManager.PERMISSION_GRANTED
          && accessCoarseLocationPermission == PackageManager.PERMISSION_GRANTED) {
        Log.d("activityMain", "startNewService");
        startService();
      } else {
        Log.d("activityMain", "requestPermissions");
        ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_LOCATION);
      }
    }
    // These loads run even while a permission request is still open; each result arrives later
    // through its own callback.
    loadCarServices();
    loadCancelReasons();
    checkLastRelease();
    loadProfile();
    loadStatus();
  }

  public void checkLastRelease() {
    // The store page is read in the background; the answer is handled on the main thread.
    new VersionChecker() {
      @Override
      protected void onPostExecute(String latestVersion) {
        try {
          PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
          String currentVersion = pInfo.versionName;

          // A null result is ignored, and isFinishing stops a dialog from being shown on an
          // activity that is closing.
          if (latestVersion != null && !isFinishing() && isNewer(latestVersion, currentVersion)) {
            AlertDialog.Builder builder1 = new AlertDialog.Builder(ActivityMain.this);
            builder1.setTitle(getResources().getString(R.string.a_little_patience))
                .setMessage(getResources().getString(R.string.you_have_to_update))
                .setCancelable(false)
                .setNegativeButton("ОК", (dialog, id) -> {
                  String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
                  try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                  } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                  }
                });
            AlertDialog alert11 = builder1.create();
            alert11.show();
          }
        } catch (PackageManager.NameNotFoundException e) {
          e.printStackTrace();
        }
      }
    }.execute();
  }

  /** Compares dotted versions number by number, a missing number counting as 0: 1.10 is newer than 1.9. */
  private static boolean isNewer(String latest, String current) {
    // Every part must be a decimal integer, because Integer.valueOf throws NumberFormatException
    // otherwise. For example, "2.0" against "2" compares 2 with 2 and then 0 with the missing 0,
    // so the result is false.
    String[] l = latest.split("\\."), c = current.split("\\.");
    for (int i = 0; i < Math.max(l.length, c.length); i++) {
      int a = i < l.length ? Integer.valueOf(l[i]) : 0, b = i < c.length ? Integer.valueOf(c[i]) : 0;
      if (a != b) return a > b;
    }
    return false;
  }

  /**
   * Expects a response shaped like {"result":{"cancelReasons":[...]}} and stores the array as a
   * JSON string. Malformed data is logged and leaves Storage unchanged, and errors are ignored.
   */
  public void loadCancelReasons() {
    HttpAsyncTask task = new HttpAsyncTask(driverHash);
    task.setListener(new HttpAsyncTask.Listener() {
      @Override
      public void onResult(String data) {
        try {
          JSONObject response = new JSONObject(data);
          JSONObject result = response.getJSONObject("result");
          JSONArray cancelReasons = result.getJSONArray("cancelReasons");
          String cancelReasonsStr = cancelReasons.toString();
          Storage.setCancelReasons(cancelReasonsStr);
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }

      @Override
      public void onError(String error) {
      }

      @Override
      public void onFinish() {
      }
    });
    task.execute("cancelReasons");
  }

  /**
   * Here "result" is the array itself, and it is stored as a JSON string for the services.
   */
  public void loadCarServices() {
    HttpAsyncTask task = new HttpAsyncTask(driverHash);
    task.setListener(new HttpAsyncTask.Listener() {
      @Override
      public void onResult(String data) {
        try {
          JSONObject jsonObject = new JSONObject(data);
          JSONArray carServices = jsonObject.getJSONArray("result");
          String carServicesStr = carServices.toString();
          Storage.setServices(carServicesStr);
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }

      @Override
      public void onError(String error) {
      }

      @Override
      public void onFinish() {
      }
    });
    task.execute("services");
  }

  /**
   * If no ServiceTracker is running, a STOP_SERVICE broadcast goes out first and then the service
   * is started; if one is running, nothing happens.
   */
  public void startService() {
    Log.d("activityMain", "startFactService");
    boolean myServiceRunning = isMyServiceRunning(ServiceTracker.class);
    if (!myServiceRunning) {
      Intent intent = new Intent("com.soltanor.driver.STOP_SERVICE");
      sendBroadcast(intent);
      Log.d("activityMain", "serviceStartAsOldNoRun");
      startService(new Intent(this, ServiceTracker.class));
    }
  }

  /**
   * Added to the back stack under its class name, so onBackPressed passes it to the default back
   * handling, which pops it.
   */
  public void openCarServices() {
    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
    Fragment newFragment = new FragmentProfileCar();
    fragmentTransaction.replace(R.id.container_body, newFragment);
    fragmentTransaction.addToBackStack(newFragment.getClass().getName());
    fragmentTransaction.commit();
  }

  /**
   * The order is passed as Gson JSON under "orderHistory". It is not added to the back stack;
   * onBackPressed returns from it to the history tab.
   */
  public void openHistoryDetail(OrderHistory r) {
    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
    Bundle bundle = new Bundle();
    bundle.putString("orderHistory", new Gson().toJson(r));
    Fragment newFragment = new FragmentHistoryDetail();
    newFragment.setArguments(bundle);
    fragmentTransaction.replace(R.id.container_body, newFragment);
    fragmentTransaction.commit();
  }

  /**
   * Hides the confirm overlay and shows the rate panel, with the client name (or a generic client
   * label when the name is empty) and the rounded difference between orderCost and price. For
   * example, 350.0 and 120.4 give 229.6, shown as 230.
   */
  public void setThanks(String name, float price) {
    _confirmLayout.setVisibility(View.GONE);
    _rateLayout.setVisibility(View.VISIBLE);
    TextView pleaseSetMark = _rateLayout.findViewById(R.id.please_set_mark);
    pleaseSetMark.setText(
        getResources().getString(R.string.please_set_mark, xyz.truenight.utils.Utils.isEmpty(name) ? getString(R.string.client_a) : name));
    TextView thanksPrice = _rateLayout.findViewById(R.id.thanks_price);
    thanksPrice.setText(String.valueOf(Math.round(orderCost - price)));
    if (_fragmentMap != null) {
      if (_fragmentMap.getFragmentOrder() != null) {
        _fragmentMap.getFragmentOrder().loadClientImage(_thanksConfirmImage);
      }
    }
    _rateLayout.findViewById(R.id.thanks_button).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        float rating = _ratingBar.getRating();
        // Only a rating from above 0 to below 6 is sent, so an untouched bar (0) sends no mark,
        // but the panel still closes.
        if (rating > 0 && rating < 6) {
          getFragmentMap().getFragmentOrder().sendMark(rating);
        }
        _rateLayout.setVisibility(View.GONE);
        getFragmentMap().getFragmentOrder().hideOrder();
        getFragmentMap().hideClient();
        orderCost = 0;
      }
    });
  }

  /**
   * Shows the confirm overlay with the given text, button label and background. Pressing the
   * button clears isShadow, runs handler and hides the overlay; cancel or back only hide it.
   */
  public void setShadow(int drawable, String text, String button, OnConfirm handler) {
    isShadow = true;
    _confirmText.setText(text);
    _confirmButton.setText(button);
    findViewById(android.R.id.content).getRootView();
    getFragmentMap().getGoogleMap();
    _confirmLayout.setVisibility(View.VISIBLE);
    _confirmButton.setBackgroundResource(drawable);
    _confirmButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        isShadow = false;
        handler.onResult();
        _confirmLayout.setVisibility(View.GONE);
      }
    });
  }

  public void openMenu() {
    if (dLayout != null) {
      dLayout.openDrawer(Gravity.LEFT);
    }
  }

  /**
   * Clears all stored data before opening login, then tells the tracker service to stop and closes
   * this screen.
   */
  public void logout() {
    Storage.removeAll();
    LoginActivity.start(this);
    Intent intent = new Intent("com.soltanor.driver.STOP_SERVICE");
    sendBroadcast(intent);
    finish();
  }

  /**
   * A cached profile is shown at once; otherwise it is fetched, cached in Storage and shown, and a
   * failure is shown as a toast.
   */
  public void loadProfile() {
    Profile profile = Storage.getProfile();
    final TextView name = drawerFragment.getView().findViewById(R.id.driver_name);
    if (profile == null) {
      Api.rido.profile().subscribe(p -> {
        Storage.setProfile(p);
        name.setText(p.getName());
        setUserPhoto(p.getPhoto());
      }, e -> Alert.toast(this, e));
    } else {
      name.setText(profile.getName());
      setUserPhoto(profile.getPhoto());
    }
  }

  /**
   * The photo path is appended to a fixed host. The no_avatar image is shown while loading and on
   * error.
   */
  public void setUserPhoto(String photo) {
    final ImageView profileImage = drawerFragment.getView().findViewById(R.id.profile_image);
    GlideAdapter.with(this, r -> { r
        .load("http://panel.app.example" + photo)
        .asBitmap()
        .centerCrop()
        .placeholder(R.drawable.no_avatar)
        .error(R.drawable.no_avatar)
        .into(profileImage); });
  }

  /**
   * Sends the locally stored status to the server; the server's answer becomes the stored status
   * and is broadcast.
   */
  public void syncStatus() {
    Api.rido.driverStatus(Storage.getCurrentStatus()).subscribe(getSetDriverStatusAction(), getLogoutAction());
  }

  /**
   * A server status of 4 makes the stored local status win through syncStatus. Any other status is
   * adopted: stored, broadcast as DRIVER_SET_STATUS and shown on the map.
   */
  private void loadStatus() {
    Api.rido.driverStatus().subscribe(status -> {
      if (status.getStatus() == 4) {
        syncStatus();
      } else {
        setCurrentStatus(status.getStatus());
        Intent broadcastIntent = new Intent("com.soltanor.driver.DRIVER_SET_STATUS");
        broadcastIntent.putExtra("STATUS", status.getStatus());
        sendBroadcast(broadcastIntent);
        getFragmentMap().showStatus(status.getStatus());
      }
    }, getLogoutAction());
  }

  @NonNull
  private Action1<DriverStatus> getSetDriverStatusAction() {
    return data -> {
      setCurrentStatus(data.getStatus());
      Intent broadcastIntent = new Intent("com.soltanor.driver.DRIVER_SET_STATUS");
      broadcastIntent.putExtra("STATUS", data.getStatus());
      sendBroadcast(broadcastIntent);
    };
  }

  /**
   * Only an HTTP 403 logs the driver out; all other errors are silently dropped.
   */
  @NonNull
  private Action1<Throwable> getLogoutAction() {
    return throwable -> {
      if (throwable instanceof HttpException && ((HttpException) throwable).code() == 403) {
        logout();
      }
    };
  }

  /**
   * Compares class names with each running service reported by ActivityManager, with no limit on
   * how many are listed.
   */
  private boolean isMyServiceRunning(Class<?> serviceClass) {
    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
      if (serviceClass.getName().equals(service.service.getClassName())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Resets every bottom icon to its outline drawable tinted gray; displayView then marks one of
   * them.
   */
  public void clearBottomBarColors() {
    int normalColor = ContextCompat.getColor(this, R.color.gray_icon);
    for (int i = 0; i < _icons.length; i++) {
      ImageView icon = (ImageView) _icons[i];
      icon.setImageDrawable(ContextCompat.getDrawable(this, _iconsNormal[i]));
      icon.getDrawable().setColorFilter(normalColor, PorterDuff.Mode.SRC_ATOP);
    }
  }

  /**
   * Returns an empty map when no phone is stored; otherwise it holds the phone and, if the package
   * can be read, the version name.
   */
  public Map<String, Object> getChatParams() {
    Map<String, Object> properties = new HashMap<>();
    if (Storage.containsUserPhone()) {
      properties.put("Phone", Storage.getUserPhone());
      try {
        PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        properties.put("BuildVersion", pInfo.versionName);
      } catch (PackageManager.NameNotFoundException e) {
        e.printStackTrace();
      }
    }
    return properties;
  }

  /**
   * position must be from 0 to 4. The chosen icon gets its filled drawable tinted with the accent
   * color, and the tab fragment replaces the container without being added to the back stack.
   */
  public void displayView(int position) {
    clearBottomBarColors();
    int colorAccent = ContextCompat.getColor(this, R.color.squash);
    ImageView icon = (ImageView) _icons[position];
    icon.setImageDrawable(ContextCompat.getDrawable(this, _iconsNormalFilled[position]));
    icon.getDrawable().setColorFilter(colorAccent, PorterDuff.Mode.SRC_ATOP);
    setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        openMenu();
      }
    });
    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
    fragmentTransaction.replace(R.id.container_body, _fragments[position]);
    fragmentTransaction.commit();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.main, menu);
    return super.onCreateOptionsMenu(menu);
  }

  /**
   * True if any one of these build fields matches a known emulator pattern.
   */
  public static boolean isEmulator() {
    return Build.FINGERPRINT.startsWith("generic")
        || Build.FINGERPRINT.startsWith("unknown")
        || Build.MODEL.contains("google_sdk")
        || Build.MODEL.contains("Emulator")
        || Build.MODEL.contains("Android SDK built for x86")
        || Build.MANUFACTURER.contains("Genymotion")
        || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
        || "google_sdk".equals(Build.PRODUCT);
  }

  /**
   * Only logs when the GPS provider is off; it does not stop or change anything.
   */
  private void checkIfLocationEnabled() {
    LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
    boolean gps_enabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    if (!gps_enabled) {
      Log.d("gps is unavailable", "gps is unavailable");
    }
  }

  public String getDriverHash() throws NotAuthorizedException {
    if (!Storage.containsToken()) {
      throw new NotAuthorizedException();
    }
    return Storage.getToken();
  }

  /**
   * Position 0 opens the profile on the back stack and hides the bottom bar, which onBackPressed
   * shows again; position 1 opens the chat tab; other positions do nothing.
   */
  @Override
  public void onDrawerItemSelected(View view, int position) {
    if (position == 0) {
      hideBottomBar();
      FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
      fragmentTransaction.replace(R.id.container_body, _fragmentProfile);
      fragmentTransaction.addToBackStack(_fragmentProfile.getClass().getName());
      fragmentTransaction.commit();
    } else if (position == 1) {
      displayView(3);
    }
  }

  private void hideBottomBar() {
    _bottomAction.setVisibility(View.GONE);
  }

  @Override
  public void onReceiveResult(int resultCode, Bundle resultData) {
    Log.d("message", String.valueOf(resultCode));
    Log.d("message", resultData.toString());
  }

  @Override
  public void onRestart() {
    registerReceivers();
    super.onRestart();
  }

  /**
   * The session starts with the data of the current intent, which onNewIntent keeps up to date for
   * the next start.
   */
  @Override
  public void onStart() {
    super.onStart();
    Branch branch = Branch.getInstance();
    branch.initSession(new Branch.BranchReferralInitListener() {
      @Override
      public void onInitFinished(JSONObject referringParams, BranchError error) {
        if (error != null) {
          Log.i("MyApp", error.getMessage());
        }
      }
    }, this.getIntent().getData(), this);
  }

  @Override
  public void onNewIntent(Intent intent) {
    this.setIntent(intent);
  }

  @Override
  public void onStop() {
    // unregisterReceiver throws IllegalArgumentException for a receiver that is not registered;
    // that exception is caught and logged here.
    try {
      unregisterReceiver(restartService);
      unregisterReceiver(orderCancelBr);
      unregisterReceiver(orderRequestBr);
      unregisterReceiver(orderConfirmedBr);
      unregisterReceiver(orderRequestRun);
      unregisterReceiver(orderCalculationBr);
      unregisterReceiver(locationChangedBr);
      unregisterReceiver(driverStatusReceiver);
    } catch (IllegalArgumentException e) {
      e.printStackTrace();
    }
    super.onStop();
  }

  private void registerReceivers() {
    registerReceiver(restartService, new IntentFilter("com.soltanor.driver.RESTART_SERVICE_TRACKER"), ServiceTracker.RECEIVER_PERMISSION, null);
    registerReceiver(orderConfirmedBr, new IntentFilter("com.soltanor.driver.ORDER_CONFIRMED"), ServiceTracker.RECEIVER_PERMISSION, null);
    registerReceiver(orderCancelBr, new IntentFilter("com.soltanor.driver.ORDER_CANCEL"), ServiceTracker.RECEIVER_PERMISSION, null);
    registerReceiver(orderRequestBr, new IntentFilter("com.soltanor.driver.ORDER_REQUEST"), ServiceTracker.RECEIVER_PERMISSION, null);
    registerReceiver(orderRequestRun, new IntentFilter("com.soltanor.driver.ORDER_RUN"), ServiceTracker.RECEIVER_PERMISSION, null);
    registerReceiver(orderCalculationBr, new IntentFilter("com.soltanor.driver.ORDER_CALCULATION"), ServiceTracker.RECEIVER_PERMISSION, null);
    registerReceiver(locationChangedBr, new IntentFilter("com.soltanor.driver.LOCATION_CHANGED"), ServiceTracker.RECEIVER_PERMISSION, null);
    registerReceiver(driverStatusReceiver, new IntentFilter("com.soltanor.driver.DRIVER_STATUS_CHANGED"), ServiceTracker.RECEIVER_PERMISSION, null);
  }

  public void closeNoLocationPermissions() {
    AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
    builder1.setTitle(getResources().getString(R.string.no_gps_provided))
        .setMessage(getResources().getString(R.string.turn_on_gps_provider))
        .setCancelable(false)
        .setNegativeButton("ОК", new DialogInterface.OnClickListener() {
          public void onClick(@SuppressWarnings("unused") final DialogInterface dialog,
              @SuppressWarnings("unused") final int id) {
            finish();
          }
        });
    AlertDialog alert11 = builder1.create();
    alert11.show();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
      @NonNull String permissions[], @NonNull int[] grantResults) {
    // Storage needs at least two results, both granted, before the upload dialog opens.
    if (requestCode == REQUEST_STORAGE) {
      if (grantResults.length > 1
          && grantResults[0] == PackageManager.PERMISSION_GRANTED
          && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
        getFragmentProfile().showUploadDialog();
      }
    } else if (requestCode == REQUEST_LOCATION) {
      // Only the first result, fine location, is checked; a denial closes the screen through the
      // dialog.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        startService();
      } else {
        closeNoLocationPermissions();
      }
    } else if (requestCode == REQUEST_CALL) {
      // Exactly one granted result lets the order panel call the client; the null checks skip the
      // call when the map or order panel is absent.
      if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        FragmentMap map = getFragmentMap();
        if (map != null) {
          FragmentMapOrder order = map.getFragmentOrder();
          if (order != null) {
            order.callToClient();
          }
        }
      }
    }
  }

  public void hideShadow() {
    isShadow = false;
    _confirmLayout.setVisibility(View.GONE);
  }

  /**
   * An open overlay takes the back press and is only closed. Otherwise the current fragment
   * decides: the profile restores the bar and drawer, the history detail returns to history, and
   * the balance, history and settings tabs return to the map. Any other fragment uses the default
   * handling, and exceptions are logged to Firebase Crash.
   */
  @Override
  public void onBackPressed() {
    if (isShadow) {
      hideShadow();
    } else {
      try {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.container_body);
        if (current instanceof FragmentProfile) {
          showBottomBar();

          enableDrawer();
          // The drawer is set up again because disableDrawer may have locked it while the profile
          // was open.
          drawerFragment.setUp(R.id.fragment_navigation_drawer, dLayout, toolbar);
        }
        if (current instanceof FragmentProfileCar) {
          super.onBackPressed();
        } else if (current instanceof FragmentHistoryDetail) {
          displayView(2);
        } else if (current instanceof FragmentPreference) {
          displayView(0);
        } else if (current instanceof FragmentHistory) {
          displayView(0);
        } else if (current instanceof FragmentTransactions) {
          displayView(0);
        } else {
          super.onBackPressed();
        }
      } catch (Exception e) {
        FirebaseCrash.log("ActivityMain/onBack: " + e.getMessage());
      }
    }
  }

  private void enableDrawer() {
    dLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
  }

  private void showBottomBar() {
    _bottomAction.setVisibility(View.VISIBLE);
  }

  /**
   * Callback that setShadow runs when the confirm button is pressed.
   */
  public interface OnConfirm {

    void onResult();
  }
}
