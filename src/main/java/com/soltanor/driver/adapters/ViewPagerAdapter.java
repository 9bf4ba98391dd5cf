/*
 * Supplies a fixed two-page pager: page 0 is a FragmentMap and page 1 a FragmentTransactions, and
 * each page title is a string resource uppercased in the default locale.
 */
package com.soltanor.driver.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.soltanor.driver.R;
import com.soltanor.driver.fragment.FragmentMap;
import com.soltanor.driver.fragment.FragmentTransactions;

import java.util.Locale;

public class ViewPagerAdapter extends FragmentPagerAdapter {
    private Context context;

    public ViewPagerAdapter(FragmentManager manager, Context context) {
        super(manager);
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only when the page's fragment is not already held by the
        // manager; positions other than 0 and 1 return null.
        switch (position) {
            case 0:
                return new FragmentMap();
            case 1:
                return new FragmentTransactions();
        }
        return null;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        Locale l = Locale.getDefault();
        switch (position) {
            case 0:
                return context.getString(R.string.fragment_map).toUpperCase(l);
            case 1:
                return context.getString(R.string.fragment_future_orders).toUpperCase(l);
        }
        return null;

    }

    @Override
    public int getCount() {
        // Must match the positions handled in getItem and getPageTitle.
        return 2;
    }
}
