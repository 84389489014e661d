/*
 * Small working replacement for the com.mixiaoxiao.fastscroll library, which is not served here:
 * a RecyclerView adapter over a caller's list, one row layout per item, with clicks, long clicks,
 * swipe and drag handed to a Binder.
 */
package com.mixiaoxiao.fastscroll.helper;

import android.content.Context;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class RecyclerListAdapter<T> extends RecyclerView.Adapter<RecyclerListAdapter.ItemViewHolder> {

    public interface Binder<T> {
        void onBindView(RecyclerListAdapter<T> adapter, ItemViewHolder holder, int position);

        /**
         * Return true when the item was moved in the list; the move is then shown.
         */
        boolean onItemMove(RecyclerListAdapter<T> adapter, int fromPosition, int toPosition);

        /**
         * Return true when the item was removed from the list; false puts the swiped row back.
         */
        boolean onItemDismiss(RecyclerListAdapter<T> adapter, int position);

        void onClick(RecyclerListAdapter<T> adapter, View view, int position);

        boolean onLongClick(RecyclerListAdapter<T> adapter, View view, int position);
    }

    /**
     * Lets a caller use more than one row type. A null view or holder falls back to the adapter's
     * own row layout and ItemViewHolder.
     */
    public interface ViewHolderListener<T> {
        View onCreateViewHolder(ViewGroup parent, int viewType);

        ItemViewHolder onCreateItemHolder(RecyclerListAdapter<T> adapter, View view, int viewType);

        int getItemViewType(int position);
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public final View mItemView;

        public ItemViewHolder(View itemView) {
            super(itemView);
            mItemView = itemView;
        }
    }

    /**
     * Added to the RecyclerView by the constructor; callers may remove it.
     */
    public DividerItemDecoration mDividerItemDecoration;

    private final Context mContext;
    private final int mLayoutId;
    private final List<T> mList;
    private final Binder<T> mBinder;
    private final ViewHolderListener<T> mViewHolderListener;

    /**
     * Dragging and swiping on, for every row the validator allows.
     */
    public RecyclerListAdapter(Context context, RecyclerView recyclerView, int layoutId, List<T> list,
                               SimpleItemTouchHelperCallback.Validator validator, Binder<T> binder) {
        this(context, recyclerView, layoutId, list, 1, 1, validator, binder, null);
    }

    public RecyclerListAdapter(Context context, RecyclerView recyclerView, int layoutId, List<T> list,
                               int dragMode, int swipeMode,
                               SimpleItemTouchHelperCallback.Validator validator, Binder<T> binder) {
        this(context, recyclerView, layoutId, list, dragMode, swipeMode, validator, binder, null);
    }

    /**
     * dragMode / swipeMode: 0 turns dragging / swiping off, any other value turns it on.
     */
    public RecyclerListAdapter(Context context, RecyclerView recyclerView, int layoutId, List<T> list,
                               int dragMode, int swipeMode,
                               SimpleItemTouchHelperCallback.Validator validator, Binder<T> binder,
                               ViewHolderListener<T> viewHolderListener) {
        mContext = context;
        mLayoutId = layoutId;
        mList = list;
        mBinder = binder;
        mViewHolderListener = viewHolderListener;

        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(this);

        mDividerItemDecoration = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(mDividerItemDecoration);

        new ItemTouchHelper(new SimpleItemTouchHelperCallback(this, dragMode, swipeMode, validator))
                .attachToRecyclerView(recyclerView);
    }

    @Override
    public int getItemCount() {
        return mList == null ? 0 : mList.size();
    }

    @Override
    public int getItemViewType(int position) {
        return mViewHolderListener == null ? 0 : mViewHolderListener.getItemViewType(position);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        if (mViewHolderListener != null)
            view = mViewHolderListener.onCreateViewHolder(parent, viewType);
        if (view == null)
            view = LayoutInflater.from(mContext).inflate(mLayoutId, parent, false);
        // A row inflated without a parent has no layout params; give it the full width.
        if (view.getLayoutParams() == null)
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ItemViewHolder holder = null;
        if (mViewHolderListener != null)
            holder = mViewHolderListener.onCreateItemHolder(this, view, viewType);
        if (holder == null)
            holder = new ItemViewHolder(view);

        final ItemViewHolder finalHolder = holder;
        holder.mItemView.setOnClickListener(v -> {
            try {
                int position = finalHolder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && mBinder != null)
                    mBinder.onClick(RecyclerListAdapter.this, finalHolder.mItemView, position);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        holder.mItemView.setOnLongClickListener(v -> {
            try {
                int position = finalHolder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && mBinder != null)
                    return mBinder.onLongClick(RecyclerListAdapter.this, finalHolder.mItemView, position);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        if (mBinder != null)
            mBinder.onBindView(this, holder, position);
    }

    boolean onItemMove(int fromPosition, int toPosition) {
        if (mBinder != null && mBinder.onItemMove(this, fromPosition, toPosition)) {
            notifyItemMoved(fromPosition, toPosition);
            return true;
        }
        return false;
    }

    void onItemDismiss(int position) {
        if (mBinder != null && mBinder.onItemDismiss(this, position))
            notifyItemRemoved(position);
        else
            notifyItemChanged(position);
    }
}
