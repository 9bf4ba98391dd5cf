/*
 * Callback for a tap on a RecyclerView child, receiving the list, the tapped child and its adapter
 * position.
 */
package com.soltanor.driver.util;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public interface OnRecyclerItemClickListener {
    void onItemClick(RecyclerView recyclerView, View view, int position);
}
