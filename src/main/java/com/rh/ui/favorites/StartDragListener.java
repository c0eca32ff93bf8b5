/*
 * Callback through which a list row asks its host to start dragging it.
 */
package com.rh.ui.favorites;

import androidx.recyclerview.widget.RecyclerView;

public interface StartDragListener {
    void requestDrag(RecyclerView.ViewHolder viewHolder);
}
