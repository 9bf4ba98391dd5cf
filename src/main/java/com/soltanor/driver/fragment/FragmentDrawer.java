/*
 * Hosts the navigation drawer menu and reports item taps to a listener set by the host.
 * onCreateView wires each item to select with a fixed position. select informs the listener and
 * then closes the drawer. setUp supplies the DrawerLayout that select closes and, when a toolbar
 * is given, a toggle bound to that drawer. Taps before setUp still reach the listener but close
 * nothing.
 */
package com.soltanor.driver.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.soltanor.driver.R;

/**
 * The navigation drawer: build version, driver name and photo, and the items Profile (position
 * 0) and Support (position 1).
 */
public class FragmentDrawer extends Fragment {

    public interface FragmentDrawerListener {
        void onDrawerItemSelected(View view, int position);
    }

    private DrawerLayout mDrawerLayout;
    private FragmentDrawerListener drawerListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        layout.findViewById(R.id.drawer_profile).setOnClickListener(v -> select(v, 0));
        layout.findViewById(R.id.drawer_support).setOnClickListener(v -> select(v, 1));
        return layout;
    }

    public void setDrawerListener(FragmentDrawerListener listener) {
        this.drawerListener = listener;
    }

    /**
     * Keeps the drawer layout; with a toolbar, its navigation button also opens and closes the
     * drawer.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        mDrawerLayout = drawerLayout;
        if (toolbar != null) {
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, toolbar, 0, 0);
            // Installs the toggle as the drawer's listener so the toolbar button follows the
            // drawer as it slides.
            drawerLayout.setDrawerListener(toggle);
            // Brings the button icon in line with whether the drawer is open or closed right now.
            toggle.syncState();
        }
    }

    private void select(View view, int position) {
        if (drawerListener != null) drawerListener.onDrawerItemSelected(view, position);
        // The listener runs first, so the host handles the item before the drawer starts closing.
        if (mDrawerLayout != null) mDrawerLayout.closeDrawers();
    }
}
