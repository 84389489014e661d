/*
 * Small working replacement for the com.mixiaoxiao.fastscroll library, which is not served here:
 * passes swipes and drags on to the RecyclerListAdapter, row by row as the Validator allows.
 */
package com.mixiaoxiao.fastscroll.helper;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

public class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback {

    /**
     * Decides per adapter position whether a row may be dragged or swiped.
     */
    public interface Validator {
        boolean isMovable(int position);

        boolean isSwipable(int position);
    }

    private final RecyclerListAdapter<?> mAdapter;
    private final boolean mDragEnabled, mSwipeEnabled;
    private final Validator mValidator;

    /**
     * dragMode / swipeMode: 0 turns dragging (up/down) / swiping (left/right) off, any other value
     * turns it on. A null validator allows every row.
     */
    public SimpleItemTouchHelperCallback(RecyclerListAdapter<?> adapter, int dragMode, int swipeMode, Validator validator) {
        mAdapter = adapter;
        mDragEnabled = dragMode != 0;
        mSwipeEnabled = swipeMode != 0;
        mValidator = validator;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        int position = viewHolder.getAdapterPosition();
        int dragFlags = 0, swipeFlags = 0;
        if (position != RecyclerView.NO_POSITION) {
            if (mDragEnabled && (mValidator == null || mValidator.isMovable(position)))
                dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            if (mSwipeEnabled && (mValidator == null || mValidator.isSwipable(position)))
                swipeFlags = ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
        }
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        int from = viewHolder.getAdapterPosition(), to = target.getAdapterPosition();
        if (from == RecyclerView.NO_POSITION || to == RecyclerView.NO_POSITION)
            return false;
        if (mValidator != null && !mValidator.isMovable(to))
            return false;
        return mAdapter.onItemMove(from, to);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        int position = viewHolder.getAdapterPosition();
        if (position != RecyclerView.NO_POSITION)
            mAdapter.onItemDismiss(position);
    }
}
