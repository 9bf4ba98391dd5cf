/*
 * Lets a support-library Fragment host a framework PreferenceScreen. onCreate builds a private
 * PreferenceManager, and addPreferencesFromResource inflates XML into a screen through it.
 * onCreateView then binds that screen to a new ListView. addPreferencesFromResource needs the
 * manager, so it must run after onCreate, and it must run before the view is created or the list
 * is left unbound.
 */
package com.soltanor.driver.util;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * A support Fragment showing a framework preference screen in a ListView. The preferences are
 * stored in the default SharedPreferences. PreferenceManager's constructor and
 * inflateFromResource are hidden from apps, so they are reached by reflection.
 */
public class PreferenceFragment extends Fragment {

    private PreferenceManager mPreferenceManager;
    private PreferenceScreen mPreferenceScreen;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Constructor<PreferenceManager> constructor =
                    PreferenceManager.class.getDeclaredConstructor(Activity.class, int.class);
            constructor.setAccessible(true);
            // Any reflection failure is rethrown unchecked, so the fragment cannot be created
            // where this constructor is not available.
            mPreferenceManager = constructor.newInstance(getActivity(), 100);
            // Starting with no screen makes the first inflate create a new root.
            mPreferenceScreen = null;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(getActivity());
        list.setId(android.R.id.list);
        // Binding happens only here. Preferences added after the view exists are not shown until
        // the view is created again.
        if (mPreferenceScreen != null) mPreferenceScreen.bind(list);
        return list;
    }

    public void addPreferencesFromResource(int preferencesResId) {
        try {
            Method inflate = PreferenceManager.class.getDeclaredMethod(
                    "inflateFromResource", Context.class, int.class, PreferenceScreen.class);
            inflate.setAccessible(true);
            // Passing the current screen merges a later resource into it. The first call, with
            // null, gets a new root screen.
            mPreferenceScreen = (PreferenceScreen) inflate.invoke(
                    mPreferenceManager, getActivity(), preferencesResId, mPreferenceScreen);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public Preference findPreference(CharSequence key) {
        // Returns null, rather than failing, before any resource has been inflated.
        return mPreferenceScreen == null ? null : mPreferenceScreen.findPreference(key);
    }

    public PreferenceScreen getPreferenceScreen() {
        return mPreferenceScreen;
    }
}
