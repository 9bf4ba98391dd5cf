/*
 * Attaches item-tap handling to a RecyclerView through an item-touch listener kept in a view tag,
 * so binding again replaces the previous listener instead of adding another. The touch adapter
 * watches intercepted events, uses a GestureDetector to recognise a single tap, and reports the
 * child under the finger to the caller's listener.
 */
package com.soltanor.driver.util;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;

import com.soltanor.driver.R;

public class RecyclerViewBinding {
    public static void bindOnItemClick(final RecyclerView recyclerView, @NonNull OnRecyclerItemClickListener listener) {
        /* bind click listener */
        RecyclerTouchAdapter touchAdapter = getAdapter(recyclerView);
        // Removes the adapter left in the tag by the last bind; on the first bind the tag is empty
        // and null is passed.
        recyclerView.removeOnItemTouchListener(touchAdapter);

        touchAdapter = new RecyclerTouchAdapter(recyclerView.getContext(), listener);
        recyclerView.addOnItemTouchListener(tagTouch(recyclerView, touchAdapter));
    }

    @Nullable
    private static RecyclerTouchAdapter getAdapter(@NonNull RecyclerView recyclerView) {
        // The cast holds as long as only tagTouch writes this tag key.
        return (RecyclerTouchAdapter) recyclerView.getTag(R.id.recycler_view_item_touch);
    }

    @NonNull
    private static RecyclerTouchAdapter tagTouch(@NonNull RecyclerView recyclerView, @NonNull RecyclerTouchAdapter touchAdapter) {
        recyclerView.setTag(R.id.recycler_view_item_touch, touchAdapter);
        return touchAdapter;
    }

    private static class RecyclerTouchAdapter extends RecyclerView.SimpleOnItemTouchListener {
        private final OnRecyclerItemClickListener mListener;
        private final GestureDetector mGestureDetector;

        RecyclerTouchAdapter(Context context, @NonNull OnRecyclerItemClickListener listener) {
            mListener = listener;
            mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // Only a single tap-up returns true, which is what makes onTouchEvent below
                    // report a tap; scrolls and long presses return false.
                    return true;
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            View child = rv.findChildViewUnder(e.getX(), e.getY());
            // Children that are not clickable are ignored, so an item view must be clickable to
            // report taps.
            if (child != null && child.isClickable() && mGestureDetector.onTouchEvent(e)) {
                // Can be RecyclerView.NO_POSITION (-1) when the adapter changed since the last
                // layout, and is passed on unchecked.
                int childPosition = rv.getChildAdapterPosition(child);
                child.playSoundEffect(SoundEffectConstants.CLICK);
                mListener.onItemClick(rv, child, childPosition);
            }
            // Returns the default false, so the RecyclerView keeps handling scrolls; the tap is
            // observed, not consumed.
            return super.onInterceptTouchEvent(rv, e);
        }
    }
}
