/*
 * Base activity that finds the app bar, toolbar and progress bar in the subclass's layout the
 * first time setToolbar finds a toolbar, and provides helpers for the title, the navigation icon
 * and the progress bar. A subclass calls setContentView first and then setToolbar. Every toolbar
 * helper calls setToolbar itself and does nothing when the layout has no toolbar view.
 */
package com.soltanor.driver.activity;

import android.graphics.drawable.Drawable;
import android.support.design.widget.AppBarLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ProgressBar;

import com.soltanor.driver.R;

public class ToolbarActivity extends AppCompatActivity {

    private AppBarLayout mAppbar;
    private Toolbar mToolbar;
    private ProgressBar mProgressBar;

    protected Toolbar setToolbar() {
        // The lookup is repeated while no toolbar has been found, so a call made before
        // setContentView does not stop later calls from finding the views.
        if (mToolbar == null) {
            mAppbar = findViewById(R.id.appbar);
            mToolbar = findViewById(R.id.toolbar);
            mProgressBar = findViewById(R.id.progress);
        }
        return mToolbar;
    }

    public ProgressBar getProgress() {
        return mProgressBar;
    }

    /**
     * Does nothing when the layout has no progress view; RegisterActivity relies on this around
     * its requests.
     */
    public void showProgress() {
        if (mProgressBar != null)
            mProgressBar.setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        if (mProgressBar != null)
            mProgressBar.setVisibility(View.GONE);
    }

    // Toolbar

    @Override
    public void setTitle(CharSequence title) {
        if (setToolbar() == null)
            return;

        // A null title hides the whole app bar, and a non-null title shows it again. For example,
        // setTitle(null) followed by setTitle("Hi") ends with the bar visible.
        if (title == null) {
            mAppbar.setVisibility(View.GONE);
        } else {
            mToolbar.setTitle(title);
            mAppbar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setTitle(int titleId) {
        if (setToolbar() == null)
            return;

        // The resource-id version cannot be null, so the bar is always made visible.
        mToolbar.setTitle(titleId);
        mAppbar.setVisibility(View.VISIBLE);
    }

    public void setNavigationIconBack() {
        if (setToolbar() == null)
            return;

        // Uses the appcompat back-arrow drawable; setNavigationIconMenu swaps in the menu icon on
        // the same toolbar.
        mToolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
    }

    public void setNavigationIconMenu() {
        if  (setToolbar() == null)
            return;

        mToolbar.setNavigationIcon(R.drawable.ic_menu_black_24px);
    }

    public void setNavigationOnClickListener(View.OnClickListener listener) {
        if (setToolbar() == null)
            return;

        mToolbar.setNavigationOnClickListener(listener);
    }

    public void setNavigationIcon(Drawable icon) {
        if (setToolbar() == null)
            return;

        mToolbar.setNavigationIcon(icon);
    }

}
