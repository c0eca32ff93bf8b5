/*
 * Connects an ItemTouchHelper to the favorites adapter through the ItemTouchHelperContract it is
 * given. While a row is dragged, each move calls onRowMoved with the old and new positions. When
 * the drag begins and when it ends, the adapter gets onRowSelected and onRowClear, but only for
 * StationViewHolder rows.
 */
package com.rh.ui.favorites;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Lets the favorites be reordered by dragging up or down. A drag never starts on a long press: it
 * starts from the row's reorder handle, through FavoritesFragment.requestDrag. Swiping is off.
 */
public class ItemMoveCallback extends ItemTouchHelper.Callback {

    /**
     * All adapter callbacks go through this contract, which keeps the callback independent of the
     * concrete adapter.
     */
    private final ItemTouchHelperContract adapter;

    public ItemMoveCallback(ItemTouchHelperContract adapter) {
        this.adapter = adapter;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // With long-press dragging off, a drag has to be started explicitly through
        // ItemTouchHelper.startDrag.
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // Swipe flags are 0 and only vertical drags are allowed, matching a single-column list.
        int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        return makeMovementFlags(dragFlags, 0);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                          @NonNull RecyclerView.ViewHolder target) {
        // Binding-adapter positions are reported; returning true tells ItemTouchHelper that the
        // move happened, so it keeps dragging from the new slot.
        adapter.onRowMoved(viewHolder.getBindingAdapterPosition(), target.getBindingAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // IDLE is skipped because selection ending is handled in clearView; any other state, here
        // only a drag, marks the row as selected.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            if (viewHolder instanceof FavoritesRecyclerAdapter.StationViewHolder) {
                adapter.onRowSelected((FavoritesRecyclerAdapter.StationViewHolder) viewHolder);
            }
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // super runs first to reset the view's drag state before the adapter restores the row's
        // look.
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof FavoritesRecyclerAdapter.StationViewHolder) {
            adapter.onRowClear((FavoritesRecyclerAdapter.StationViewHolder) viewHolder);
        }
    }

    /**
     * The adapter implements this; the view holder type ties it to FavoritesRecyclerAdapter.
     */
    public interface ItemTouchHelperContract {

        void onRowMoved(int fromPosition, int toPosition);

        void onRowSelected(FavoritesRecyclerAdapter.StationViewHolder myViewHolder);

        void onRowClear(FavoritesRecyclerAdapter.StationViewHolder myViewHolder);
    }
}
