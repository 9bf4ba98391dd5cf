/*
 * Shows the driver's map screen: a map with an accuracy circle, a rotating driver marker and a
 * client pickup marker, plus a status button, profile image and zoom and recentre buttons. The
 * host activity pushes location updates into changeLocation and order JSON into showClient, and
 * showStatus or the button itself changes the driver status. Each location update moves the
 * markers and then calls setBounds, which reframes the camera unless the user moved it in the last
 * 15 seconds. Nothing is drawn until onMapReady creates the circle and markers, so values that
 * arrive earlier are only stored in fields and applied once the map exists.
 */
package com.soltanor.driver.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.SphericalUtil;
import com.soltanor.driver.R;
import com.soltanor.driver.Storage;
import com.soltanor.driver.TouchableWrapper;
import com.soltanor.driver.activity.ActivityMain;
import com.soltanor.driver.util.GlideAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentMap extends Fragment implements OnMapReadyCallback, TouchableWrapper.UpdateMapAfterUserInterection {
	/**
	 * Status shown by the last showStatus call: 1 free, 2 order, 3 busy, 4 offline.
	 */
	Runnable runnable;
	AnimationDrawable statusAnimation;
	ImageView _mapMinus;
	Button _buttonStatus;
	private View rootView;
	ImageView _profileImage;
	ImageView _mapPlus;
	/**
	 * Last fix from changeLocation, with 0 meaning no fix yet; accuracy is the circle radius in
	 * metres and starts at 100, the same radius onMapReady gives the circle.
	 */
	int currentStatus;

	private View _mapMargin;

	double lat = 0, lon = 0;
	float direction;
	float accuracy = 100;
	Circle circle;
	Marker markerDriver, markerClient;

	private FragmentMapOrder fragmentOrder;
	private GoogleMap googleMap;
	ImageView _mapButt;

	public GoogleMap getGoogleMap() {
		return googleMap;
	}

	public FragmentMapOrder getFragmentOrder() {
		return fragmentOrder;
	}

	/**
	 * Animates the marker linearly from its current rotation to toRotation over 1000 ms, one frame
	 * every 16 ms. For example, from 0 to 90, after 500 ms t is 0.5 and the rotation is 45. A
	 * request that arrives while an animation is running is dropped.
	 */
	private void rotateMarker(final Marker marker, final float toRotation) {
		if (!isMarkerRotating) {
			final Handler handler = new Handler();
			final long start = SystemClock.uptimeMillis();
			final float startRotation = marker.getRotation();
			final long duration = 1000;

			final Interpolator interpolator = new LinearInterpolator();

			handler.post(new Runnable() {
				@Override
				public void run() {
					// The flag is set inside the first frame rather than before posting, so a
					// second call made before that frame runs also starts an animation.
					isMarkerRotating = true;

					long elapsed = SystemClock.uptimeMillis() - start;
					float t = interpolator.getInterpolation((float) elapsed / duration);

					float rot = t * toRotation + (1 - t) * startRotation;

					marker.setRotation(-rot > 180 ? rot / 2 : rot);

					if (t < 1.0) {
						handler.postDelayed(this, 16);
					} else {
						isMarkerRotating = false;
					}
				}
			});
		}
	}

	/**
	 * Guards rotateMarker so that only one rotation animation runs at a time.
	 */
	boolean isMarkerRotating = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getActivity().setTitle(null);

		// The view is kept across this fragment's views. It must be detached from its old parent
		// before being returned again, because a view can have only one parent.
		if (rootView != null) {
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null) parent.removeView(rootView);
		}

		// If inflation throws, the view kept from an earlier call is returned as it is, and none
		// of the setup below is applied.
		try {
			rootView = inflater.inflate(R.layout.fragment_map, container, false);

			// A new order fragment replaces the one in R.id.fragment on every successful inflate,
			// and getFragmentOrder returns this latest instance.
			fragmentOrder = new FragmentMapOrder();
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			transaction.replace(R.id.fragment, fragmentOrder);
			transaction.commit();

			_profileImage = rootView.findViewById(R.id.profile_image);
			// The image is hidden here and revealed with an animation by showStatusButton at the
			// end of this method.
			setUserPhoto(Storage.getProfile().getPhoto());
			_profileImage.setVisibility(View.GONE);

			_profileImage.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(final View v) {
					((ActivityMain) getActivity()).openMenu();
				}
			});

			_buttonStatus = rootView.findViewById(R.id.button_status);
			_buttonStatus.setVisibility(View.GONE);

			_buttonStatus.setBackgroundResource(R.drawable.transition_status_busy);
			statusAnimation = (AnimationDrawable) _buttonStatus.getBackground();
			statusAnimation.setExitFadeDuration(400);

			_buttonStatus.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					ActivityMain activity = (ActivityMain) getActivity();
					int status = activity.getCurrentStatus();

					// Order (2) and offline (4) cannot be changed by tapping; only free (1) and
					// busy (3) switch to each other.
					if ((status == 4) || (status == 2)) {
						return;
					}

					// A status that is neither 1 nor 3 leaves the free drawable and the status
					// unchanged, but syncStatus is still called.
					int nextStatus = R.drawable.transition_status_free;

					if (status == 1) {
						nextStatus = R.drawable.transition_status_busy;
						activity.setCurrentStatus(3);
						_buttonStatus.setText(getResources().getString(R.string.status_busy));

					} else if (status == 3) {
						activity.setCurrentStatus(1);
						_buttonStatus.setText(getResources().getString(R.string.status_free));

					}

					activity.syncStatus();
					_buttonStatus.setBackgroundResource(nextStatus);

					statusAnimation = (AnimationDrawable) _buttonStatus.getBackground();
					statusAnimation.setExitFadeDuration(400);

					// Starts the new background's animation 40 ms later instead of right away.
					Handler ha = new Handler();
					ha.postDelayed(new Runnable() {

						@Override
						public void run() {
							statusAnimation.start();
						}
					}, 40);

				}
			});

			_buttonStatus.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View arg0) {
					// Reads currentStatus, the value last passed to showStatus, and offers the
					// board order only while free (1). Only then is the long press consumed, so the
					// click listener does not also run when the finger lifts.
					if (currentStatus == 1) {
						AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
						alertDialog.setTitle(getResources().getString(R.string.make_order_from_board))
							.setMessage(getResources().getString(R.string.are_you_sure_to_order_from_board))
							.setPositiveButton(getResources().getString(R.string.order_from_board), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									Intent intent = new Intent("com.soltanor.driver.ORDER_FROM_BOARD");
									getActivity().sendBroadcast(intent);
									showStatus(2);
								}
							})
							.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});

						AlertDialog alert = alertDialog.create();
						alert.show();
						return true;
					}
					return false;
				}
			});

			_mapMargin = rootView.findViewById(R.id.map_margin);

			_mapPlus = rootView.findViewById(R.id.map_plus);
			_mapPlus.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(final View v) {
					if (googleMap == null) return;
					// Zoom and recentre store the time in seconds so that setBounds leaves the
					// camera alone for the next 15 seconds.
					lastCameraUpdate = System.currentTimeMillis() / 1000;
					googleMap.animateCamera(CameraUpdateFactory.zoomBy(1));
				}
			});

			_mapMinus = rootView.findViewById(R.id.map_minus);
			_mapMinus.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(final View v) {
					if (googleMap == null) return;
					lastCameraUpdate = System.currentTimeMillis() / 1000;
					googleMap.animateCamera(CameraUpdateFactory.zoomBy(-1));
				}
			});

			_mapButt = rootView.findViewById(R.id.map_butt);
			_mapButt.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(final View v) {
					// Recentring needs the map and a fix; a latitude or longitude of exactly 0
					// counts as no fix.
					if (googleMap == null || lat == 0 || lon == 0) return;
					lastCameraUpdate = System.currentTimeMillis() / 1000;
					googleMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(lat, lon)));
				}
			});

			// The map loads asynchronously and calls onMapReady. The touch wrapper placed over the
			// map view reports user gestures to onUpdateMapAfterUserInterection.
			SupportMapFragment supportMapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
			supportMapFragment.getMapAsync(this);
			((ViewGroup) supportMapFragment.getView()).addView(new TouchableWrapper(getActivity()));

			// Must run after _profileImage and _buttonStatus are assigned, because it animates
			// both.
			showStatusButton();
		} catch (InflateException e) {
			// inflation failed; the previous view is returned
		}
		return rootView;

	}

	/**
	 * Loads the photo path, appended to the panel base address, into the profile image as a
	 * centre-cropped bitmap, showing the default avatar while loading and on error.
	 */
	public void setUserPhoto(String photo) {
		GlideAdapter.with(this, requestManager -> {
			requestManager.load("http://panel.example" + photo)
				.asBitmap()
				.centerCrop()
				.placeholder(R.drawable.no_avatar)
				.error(R.drawable.no_avatar)
				.into(_profileImage);
		});
	}


	@Override
	public void onResume() {
		// Traffic and style are read from preferences again on each resume. Until onMapReady has
		// run, both calls return without doing anything.
		getActivity().sendBroadcast(new Intent("com.soltanor.driver.UI_START"));

		setTrafficVisibility();
		setMapStyle();

		super.onResume();
	}

	/**
	 * The MAP_STYLE_BOOLEAN preference picks the night style when true, which is also its default,
	 * and the day style when false. If the raw resource is missing, the map keeps its current
	 * style.
	 */
	public void setMapStyle() {
		ActivityMain activity = (ActivityMain) getActivity();
		if (activity == null || googleMap == null) return;
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
		boolean style = settings.getBoolean("MAP_STYLE_BOOLEAN", true);

		try {
            // Customise the styling of the base map using a JSON object defined in a raw resource file.
            if(style){
                googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(activity, R.raw.map_night));
            }else {
                googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(activity,R.raw.map_day));
            }
        } catch (Resources.NotFoundException e) {

        }
	}

	/**
	 * Sets the button text and background for statuses 1 to 4 and records the value in
	 * currentStatus, which the long-press handler reads.
	 */
	public void showStatus(int status) {
		Log.d("showStatus", String.valueOf(status));

		int newStatus = 0;
		int nextStatus = 0;
		currentStatus = status;

		if (status == 1) {
			newStatus = R.string.status_free;
			nextStatus = R.drawable.status_button_free;

		} else if (status == 2) {
			newStatus = R.string.status_order;
			nextStatus = R.drawable.status_button_order;

		} else if (status == 3) {
			newStatus = R.string.status_busy;
			nextStatus = R.drawable.status_button_busy;

		} else if (status == 4) {
			newStatus = R.string.status_offline;
			nextStatus = R.drawable.status_button_offline;

		}

		_buttonStatus.setBackgroundResource(nextStatus);
		_buttonStatus.setText(getResources().getString(newStatus));

	}

	/**
	 * Pickup point of the current order, with 0 meaning there is none. It survives until
	 * hideClient and is reapplied by onMapReady and changeLocation.
	 */
	double clientLat = 0, clientLon = 0;

	/**
	 * Reads FROM_POINT as [lat, lon]. An order whose STATUS_ID is above 3 is ignored, so the
	 * stored point stays as it was. When the marker does not exist yet, the coordinates are only
	 * stored and onMapReady shows them later.
	 */
	public void showClient(String clientOrder) {
		JSONObject mJSONObject;

		try {
			mJSONObject = new JSONObject(clientOrder);
			if (mJSONObject.getInt("STATUS_ID") > 3) return;

			JSONArray arr = mJSONObject.getJSONArray("FROM_POINT");

			clientLat = arr.getDouble(0);
			clientLon = arr.getDouble(1);

			Log.d("clientLat", String.valueOf(clientLat));

			if (markerClient != null && clientLon != 0 && clientLat != 0) {
				markerClient.setPosition(new LatLng(clientLat, clientLon));
				markerClient.setVisible(true);

			}

			Log.d("orderMap", "position " + String.valueOf(lat) + " " + String.valueOf(lon));

		} catch (JSONException e) {
			e.printStackTrace();

		}

	}

	/**
	 * Shows or hides the spacer view inside the map layout.
	 */
	public void mapMargin() {
		_mapMargin.setVisibility(View.VISIBLE);
	}

	public void mapNoMargin() {
		_mapMargin.setVisibility(View.GONE);
	}

	/**
	 * Frames both the driver and the client when a client point is shown; otherwise it centres on
	 * the driver. Example: the user zooms at second 100, a fix at second 110 gives 10 < 15 and
	 * returns, and a fix at second 116 reframes the camera.
	 */
	public void setBounds() {

		if ((System.currentTimeMillis() / 1000 - lastCameraUpdate) < 15) return;

		final int padding = 50;

		LatLng place = new LatLng(lat, lon);
		CameraUpdate loc;

		if (markerClient != null && markerClient.isVisible() && clientLat != 0 && clientLon != 0) {
			LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

			if (markerDriver != null && markerDriver.isVisible()) {
				boundsBuilder.include(markerDriver.getPosition());
			}

			boundsBuilder.include(new LatLng(clientLat, clientLon));

			if (circle != null) {
				// The offsets of accuracy·√2 at bearings 225 and 45 are the south-west and
				// north-east corners of a square reaching accuracy metres from the driver on each
				// side. With 100 m this is about 141 m diagonally, so the whole accuracy circle
				// fits in the bounds.
				boundsBuilder.include(SphericalUtil.computeOffset(place, accuracy * (Math.sqrt(2)), 225));
				boundsBuilder.include(SphericalUtil.computeOffset(place, accuracy * (Math.sqrt(2)), 45));
			}

			loc = CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), padding);

		} else {
			// For a 100 m circle, getZoomLevel gives 18; minus 1 that is 17, capped at 16.
			loc = CameraUpdateFactory.newLatLngZoom(place, (circle != null) ? Math.min(getZoomLevel(circle) - 1, 16) : 16);

		}

		if (googleMap != null) {
			try {
				googleMap.animateCamera(loc);
			} catch (Exception e) {
				Log.e("MAP", "", e);
			}
		}

	}

	/**
	 * Needs an attached activity to read the current status. If the fragment is detached, the
	 * button and image stay hidden.
	 */
	public void showStatusButton() {
		ActivityMain activity = ((ActivityMain) getActivity());
		if (activity == null) return;

		showStatus(activity.getCurrentStatus());

		Animation animLeft = AnimationUtils.loadAnimation(getActivity(), R.anim.in_left);
		_profileImage.startAnimation(animLeft);
		_profileImage.setVisibility(View.VISIBLE);

		Animation animTop = AnimationUtils.loadAnimation(getActivity(), R.anim.in_top);
		_buttonStatus.startAnimation(animTop);
		_buttonStatus.setVisibility(View.VISIBLE);

	}

	/**
	 * Each doubling of the radius beyond 500 m lowers the zoom by one level: 500 m gives 16, 1000
	 * m gives 15 and 250 m gives 17. The result is truncated toward zero.
	 */
	public int getZoomLevel(Circle circle) {
		if (circle != null) {
			double radius = circle.getRadius();
			double scale = radius / 500;
			return (int) (16 - Math.log(scale) / Math.log(2));
		}
		return 12;
	}

	@Override public void onMapReady(final GoogleMap googleMap) {
		UiSettings settings = googleMap.getUiSettings();
		settings.setRotateGesturesEnabled(false);
		settings.setIndoorLevelPickerEnabled(false);

		// The circle and the driver marker start at the current fields, which are (0, 0) before
		// the first fix. The driver marker stays hidden until changeLocation places it.
		circle = googleMap.addCircle(new CircleOptions().center(new LatLng(lat, lon))
			.radius(100)
			.strokeColor(Color.parseColor("#113e87f1"))
			.strokeWidth(5)
			.fillColor(Color.parseColor("#443e87f1")));

		MarkerOptions markerOptions = new MarkerOptions();
		markerOptions.position(new LatLng(lat, lon));
		markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_point_round));
		markerOptions.anchor(0.5f, 0.5f);
		markerDriver = googleMap.addMarker(markerOptions);
		markerDriver.setVisible(false);

		MarkerOptions clientOptions = new MarkerOptions();
		clientOptions.position(new LatLng(lat, lon));
		clientOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_point_client));
		clientOptions.anchor(0.5f, 0.5f);
		markerClient = googleMap.addMarker(clientOptions);

		Log.d("clientMapLat", String.valueOf(clientLat));

		// Shows a pickup point that showClient stored before the map was ready.
		if (clientLat != 0 && clientLon != 0) {
			markerClient.setPosition(new LatLng(clientLat, clientLon));
			markerClient.setVisible(true);

		} else {
			markerClient.setVisible(false);
		}

		// With location permission, starts the camera at the last network fix, at zoom 14, before
		// any update arrives from changeLocation.
		if ((ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) || (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
			LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

			Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

			if (location != null) {
				googleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
				googleMap.moveCamera(CameraUpdateFactory.zoomTo(14));
			}

		}

		googleMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
			public void onMapLongClick(LatLng point) {
			}
		});

		googleMap.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
			@Override public void onCameraMoveStarted(final int reason) {
				isMoving = true;
			}
		});

		// The field is assigned only here, after the markers exist. Up to this point the buttons,
		// setMapStyle and setTrafficVisibility all see null and do nothing.
		this.googleMap = googleMap;
		setMapStyle();
		setTrafficVisibility();
	}


	/**
	 * The TRAFFIC preference, off by default, controls the traffic layer. The call returns early
	 * until the map and activity are both available.
	 */
	public void setTrafficVisibility() {
		if (getActivity() == null || googleMap == null) return;
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
		googleMap.setTrafficEnabled(settings.getBoolean("TRAFFIC", false));
	}

	private boolean isMoving = false;
	private long lastCameraUpdate = 0;

	/**
	 * Clears the stored pickup point so later location updates keep the marker hidden. It
	 * dereferences markerClient, so onMapReady must have run first.
	 */
	public void hideClient() {
		clientLat = 0;
		clientLon = 0;

		markerClient.setVisible(false);
	}

	/**
	 * Called by the touch wrapper on user interaction, it starts the same 15-second hold that the
	 * buttons start.
	 */
	@Override public void onUpdateMapAfterUserInterection() {
		Log.d("lastCameraUpdate", "lastCameraUpdate");
		lastCameraUpdate = System.currentTimeMillis() / 1000;
	}

	/**
	 * Takes LAT, LON, ACCURACY and DIRECTION from the intent, each defaulting to 0 when missing,
	 * then moves the circle and markers and finally reframes the camera.
	 */
	public void changeLocation(final Intent intent) {
		lon = intent.getDoubleExtra("LON", 0);
		lat = intent.getDoubleExtra("LAT", 0);
		accuracy = intent.getFloatExtra("ACCURACY", 0);

		final float directionOld = direction;
		direction = intent.getFloatExtra("DIRECTION", 0);

		LatLng point = new LatLng(lat, lon);

		if (circle != null) {
			circle.setCenter(point);
			circle.setRadius(accuracy);
		}

		if (markerDriver != null) {
			markerDriver.setVisible(true);
			markerDriver.setPosition(point);

			rotateMarker(markerDriver, direction);

			// The icon changes only when the heading crosses between zero and non-zero: the arrow
			// icon for a known heading, the round icon for none.
			if (direction != 0 && directionOld == 0) {
				markerDriver.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.map_point));

			} else if (direction == 0 && directionOld != 0) {
				markerDriver.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.map_point_round));

			}
		}

		if (markerClient != null) {
			if ((clientLat != 0) && (clientLon != 0)) {
				markerClient.setPosition(new LatLng(clientLat, clientLon));
				markerClient.setVisible(true);

			} else {
				markerClient.setVisible(false);

			}
		}
		if (googleMap != null) setBounds();
	}

	public void addClient(final double latitude, final double longitude) {

	}


}
