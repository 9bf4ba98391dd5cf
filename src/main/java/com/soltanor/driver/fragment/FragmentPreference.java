/*
 * Shows the settings screen and keeps two settings, the robot flag and the taximeter radius, in
 * step between local preferences and the server. When the view is created, server values are
 * fetched and written into the preferences and widgets. Any later preference change sends both
 * values back. The prefsUpdate flag stops that server write while fetched values are being
 * applied.
 */
package com.soltanor.driver.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.soltanor.driver.R;
import com.soltanor.driver.Storage;
import com.soltanor.driver.activity.ActivityMain;
import com.soltanor.driver.activity.LoginActivity;
import com.soltanor.driver.api.Api;
import com.soltanor.driver.util.Alert;
import com.soltanor.driver.util.PreferenceFragment;
import com.soltanor.driver.util.RxUtils;
import com.soltanor.driver.views.SeekBarPreference;

import java.util.HashMap;
import java.util.Map;

import retrofit2.adapter.rxjava.HttpException;

import rx.Subscription;

import xyz.truenight.utils.Utils;

public class FragmentPreference extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

	private CheckBoxPreference _robotPref;
	SeekBarPreference _seekBarPref;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActivity().setTitle(R.string.preferences);
        ((ActivityMain)getActivity()).setNavigationIconMenu();
        addPreferencesFromResource(R.xml.preferences);

		_robotPref = (CheckBoxPreference) findPreference("ROBOT");
		_seekBarPref = (SeekBarPreference) findPreference("TAXIMETER_RADIUS");
		// Registered here and unregistered in onDestroy, so changes are heard only while the
		// fragment exists.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		getSettings();
		return view;
	}

	private boolean prefsUpdate = false;

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Skips changes caused by getSettings applying server values, so those values are not sent
		// straight back.
		if (prefsUpdate) return;
		try {
			setSettings();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the current values to the server. The radius is multiplied by 1000, so the default 50
	 * goes out as "50000", and the robot flag goes out as "1" or "0". Nothing happens on success.
	 */
	public void setSettings() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
		boolean robot = settings.getBoolean("ROBOT", true);
		int taximeterRadius = settings.getInt("TAXIMETER_RADIUS", 50);
		_seekBarPref.setSummary(getString(R.string.settings_summary, taximeterRadius));

		Map<String, String> params = Utils.map(new HashMap<String, String>())
			.put("TAXIMETER_RADIUS", String.valueOf(taximeterRadius * 1000))
			.put("ROBOT", robot ? "1" : "0")
			.build();

		Api.rido.settings(params).subscribe(response -> {
		}, e -> {
			// A 403 clears stored data, stops the tracker and returns to the login screen. The
			// unsaved-changes toast is shown for every failure, 403 included.
			if (e instanceof HttpException && ((HttpException) e).code() == 403) {
				Storage.removeAll();
				FragmentActivity activity = getActivity();
				if (activity != null) {
					LoginActivity.start(activity);
					activity.sendBroadcast(new Intent("com.soltanor.driver.STOP_SERVICE"));
					activity.finish();
				}
			}
			Alert.toast(R.string.changes_unsaved);

		});

	}

	private Subscription subscription;

	/**
	 * Shows the local radius right away, then replaces the robot and radius values with the
	 * server's values. A failed fetch shows a sync error toast and leaves the local values
	 * unchanged.
	 */
	private void getSettings() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
		int taximeterRadius = settings.getInt("TAXIMETER_RADIUS", 50);
		_seekBarPref.setSummary(getString(R.string.settings_summary, taximeterRadius));

		subscription = Api.rido.settings()
			.subscribe(settings1 -> {
				SharedPreferences.Editor sp = settings.edit();
				sp.putInt("TAXIMETER_RADIUS", settings1.getTaximeterRadius());
				sp.putBoolean("ROBOT", settings1.isRobot());
				// setChecked, setProgress and commit can each fire the change listener, so the
				// flag stays set until all three are done.
				prefsUpdate = true;
				_robotPref.setChecked(settings1.isRobot());
				_seekBarPref.setProgress(settings1.getTaximeterRadius());
				_seekBarPref.setSummary(getString(R.string.settings_summary, settings1.getTaximeterRadius()));
				sp.commit();
				prefsUpdate = false;
			}, e -> Alert.toast(R.string.sync_error));

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cancels the pending settings fetch, so its handler does not touch the widgets after the
		// view is gone.
		RxUtils.unsubscribe(subscription);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
}
