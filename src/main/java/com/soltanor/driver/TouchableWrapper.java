/*
 * A FrameLayout that tells ActivityMain's map fragment whenever a finger goes down on it, then
 * dispatches the touch as normal so the views inside still receive it. The constructor fetches the
 * listener from the context, so this class can only be built with an ActivityMain.
 */
package com.soltanor.driver;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.soltanor.driver.activity.ActivityMain;

public class TouchableWrapper extends FrameLayout {

    private long lastTouched = 0;
    /**
     * Milliseconds between down and up, checked on ACTION_UP.
     */
    private static final long SCROLL_TIME = 200L;

    public TouchableWrapper(Context context) {
        super(context);

        // A context that is not an ActivityMain fails the cast, and a ClassCastException is thrown
        // that names the context.
        try {
            updateMapAfterUserInterection = ((ActivityMain) context).getFragmentMap();
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement UpdateMapAfterUserInterection");
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                //the user has started touching the screen
                updateMapAfterUserInterection.onUpdateMapAfterUserInterection();
                // uptimeMillis is used so that the down-to-up gap is measured on the same
                // monotonic clock as now on ACTION_UP.
                lastTouched = SystemClock.uptimeMillis();
                break;
            case MotionEvent.ACTION_UP:
                final long now = SystemClock.uptimeMillis();
                if (now - lastTouched > SCROLL_TIME) {
                    //the user has stopped touching the screen
                }
                break;
        }
        // The event always goes on to FrameLayout's dispatch, so notifying the fragment never
        // consumes the touch.
        return super.dispatchTouchEvent(event);
    }

    public interface UpdateMapAfterUserInterection {
        void onUpdateMapAfterUserInterection();
    }
    private UpdateMapAfterUserInterection updateMapAfterUserInterection;

}
