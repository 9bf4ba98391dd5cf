/*
 * Keeps one int setting and shows it as a seek bar under the standard preference row.
 * onSetInitialValue loads the stored or default value into progress, and onBindView pushes max and
 * progress into the bar each time the row is bound. onStopTrackingTouch stores the bar's value
 * through setProgress, which also redraws the row. Moves during a drag change nothing until the
 * finger lifts.
 */
package com.soltanor.driver.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * A preference with a SeekBar under its title and summary. It stores the value as an int under
 * its key when the user lets go of the bar. The range is 0..android:max (100 if not given).
 */
public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {

    private final int max;
    private int progress;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Reads android:max straight from the XML attributes, with 100 used when the attribute is
        // absent.
        max = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "max", 100);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        // The parent's view keeps the title and summary. The bar goes below it, under the id that
        // onBindView looks up.
        layout.addView(super.onCreateView(parent));
        SeekBar seekBar = new SeekBar(getContext());
        seekBar.setId(android.R.id.progress);
        layout.addView(seekBar);
        return layout;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        SeekBar seekBar = view.findViewById(android.R.id.progress);
        seekBar.setOnSeekBarChangeListener(null);
        // Max is set before progress so a value above the bar's previous max is not clamped; with
        // max 200, a progress of 150 would otherwise stop at 100.
        seekBar.setMax(max);
        seekBar.setProgress(progress);
        seekBar.setOnSeekBarChangeListener(this);
    }

    public void setProgress(int progress) {
        this.progress = progress;
        persistInt(progress);
        notifyChanged();
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // When restoring, the stored int is read, with the current progress (0 at first) as the
        // fallback. Otherwise the XML default from onGetDefaultValue is used and stored at once,
        // so android:defaultValue="30" gives 30.
        progress = restorePersistedValue ? getPersistedInt(progress) : (Integer) defaultValue;
        if (!restorePersistedValue) persistInt(progress);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Only the release saves, so dragging from 20 to 70 stores 70 once.
        setProgress(seekBar.getProgress());
    }
}
