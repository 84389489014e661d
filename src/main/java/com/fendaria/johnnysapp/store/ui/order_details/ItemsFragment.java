/*
 * Shows the line items of the current order, lets the user edit quantity and rate, toggle stock
 * status and relink a row to a catalog item, and keeps a totals line current. The host activity
 * must implement FragmentListener. onAttach takes the database and listener from it, and
 * onCreateView then builds the views, the adapter and the rows, in that order. Edits are written
 * into the Table_OrderItems objects held in alItems; each one flags the host's mIsContentChanged
 * and, for quantity, rate and status, recomputes the summary. Relinking goes through ItemSelection
 * under request code 600 and comes back in onActivityResult. Orders in FINISH, CANCEL or REJECT
 * status become read-only.
 */
package com.fendaria.johnnysapp.store.ui.order_details;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fendaria.johnnysapp.store.R;
import com.fendaria.johnnysapp.store.data.Table_Items;
import com.fendaria.johnnysapp.store.data.Table_OrderItems;
import com.fendaria.johnnysapp.store.utils.EditTextEx;
import com.mixiaoxiao.fastscroll.FastScrollRecyclerView;
import com.mixiaoxiao.fastscroll.helper.RecyclerListAdapter;
import com.mixiaoxiao.fastscroll.helper.SimpleItemTouchHelperCallback;

import java.util.ArrayList;

public class ItemsFragment extends FragmentEx {

    public static ItemsFragment create() {
        return new ItemsFragment();
    }

    TextView tvItemCount;
    /**
     * Set by refreshList from the order status, and read by the binder and by MyClickListener to
     * lock the rows.
     */
    boolean mDisabled = false;

    FastScrollRecyclerView rvItems;
    ArrayList<Table_OrderItems> alItems;
    RecyclerListAdapter<Table_OrderItems> raItems;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // These fields must be set before any view is built, because init and the row binder use
        // mMainActivity and DB.
        mContext = activity;

        if (activity instanceof FragmentListener) {
            mMainActivity = (FragmentListener) activity;
            this.DB = mMainActivity.getDatabase();
        } else {
            // A host that does not implement FragmentListener fails here, at attach time, rather
            // than later during binding.
            throw new ClassCastException("Activity must implement Activity Interface");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.activity_order_details_items, null);
        init();
        return view;
    }

    /**
     * The order matters: initView finds rvItems, initAdapter needs rvItems, and refreshList needs
     * both alItems and raItems to exist.
     */
    public void init() {
        initView();
        initAdapter();

        refreshList();
    }

    public void initView() {
        try {
            tvItemCount = view.findViewById(R.id.tvItemCount);
            rvItems = view.findViewById(R.id.rvItems);
        } catch (Exception e) {
            // Lookup failures are only logged under the tag "initView"; they are not rethrown.
            Log.e("initView", e.toString());
        }
    }

    private void initAdapter() {
        try {
            // alItems is created once and handed to the adapter. refreshList clears and refills
            // this same instance, so the adapter always sees the current rows.
            alItems = new ArrayList<Table_OrderItems>();

            raItems = new RecyclerListAdapter<Table_OrderItems>(mContext, rvItems,
                    R.layout.lv_order_items,
                    alItems,
                    1,
                    1,
                    new SimpleItemTouchHelperCallback.Validator() {
                        @Override
                        public boolean isMovable(int position) {
                            return false;
                        }

                        @Override
                        public boolean isSwipable(int position) {
                            return true;
                        }
                    },
                    new RecyclerListAdapter.Binder() {
                        @Override
                        public void onBindView(RecyclerListAdapter adapter, RecyclerListAdapter.ItemViewHolder holder, int position) {
                            try {
                                TextView tvNumber = holder.mItemView.findViewById(R.id.tvNumber),
                                        tvName = holder.mItemView.findViewById(R.id.tvName),
                                        tvLinkName = holder.mItemView.findViewById(R.id.tvLinkName);
                                EditTextEx edQty = holder.mItemView.findViewById(R.id.edQty),
                                        edRate = holder.mItemView.findViewById(R.id.edRate);
                                LinearLayout llItemSelection = holder.mItemView.findViewById(R.id.llItemSelection);
                                Button btnStockAvailable = holder.mItemView.findViewById(R.id.btnStockAvailable),
                                        btnNoStock = holder.mItemView.findViewById(R.id.btnNoStock);

                                // Recycled rows still carry the watchers from the position they
                                // last showed. Removing them before setText stops the new values
                                // from being written into the old row's item and falsely marking
                                // the order as changed.
                                try {
                                    edQty.removeTextChangedListeners();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                try {
                                    edRate.removeTextChangedListeners();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // Shows a 1-based row number, so position 0 displays "#1".
                                tvNumber.setText("#" + (position + 1));
                                tvName.setText(alItems.get(position).getField("item_name"));
                                edQty.setText(alItems.get(position).getField("qty"));
                                edRate.setText(alItems.get(position).getField("rate"));

                                // Link resolution runs once per row, because its result is cached
                                // in the item_name_linked field. The lookup uses the item_link id
                                // when it is above 0, and otherwise uses item_name. If no item is
                                // found, the link becomes 0 and the row's own name is shown as the
                                // linked name.
                                if (alItems.get(position).getData().containsKey("item_name_linked") == false) {
                                    Table_Items item;
                                    if (alItems.get(position).getFieldInt("item_link") > 0) {
                                        item = Table_Items.get(DB, alItems.get(position).getFieldInt("item_link"));
                                    } else {
                                        item = Table_Items.get(DB, alItems.get(position).getField("item_name"));
                                    }

                                    if (item == null) {
                                        alItems.get(position).setFieldInt("item_link", 0);
                                        alItems.get(position).setField("item_name_linked", alItems.get(position).getField("item_name"));
                                    } else {
                                        alItems.get(position).setFieldInt("item_link", item.getFieldInt("id"));
                                        alItems.get(position).setField("item_name_linked", item.getField("item_name"));
                                    }
                                }

                                tvLinkName.setText(alItems.get(position).getField("item_name_linked"));

                                // Quantity and rate are editable only when the order is not locked
                                // and the status is AVAIL. Any other status, including a missing
                                // one, shows the no-stock button and locks both fields.
                                if (mDisabled == false && TextUtils.equals("AVAIL", alItems.get(position).getField("item_status"))) {
                                    btnStockAvailable.setVisibility(View.VISIBLE);
                                    btnNoStock.setVisibility(View.GONE);

                                    edQty.setEnabled(true);
                                    edRate.setEnabled(true);
                                } else {
                                    btnStockAvailable.setVisibility(View.GONE);
                                    btnNoStock.setVisibility(View.VISIBLE);

                                    edQty.setEnabled(false);
                                    edRate.setEnabled(false);
                                }

                                // In a locked order, the status button still reflects the row but
                                // cannot be pressed.
                                if (mDisabled) {
                                    btnStockAvailable.setEnabled(false);
                                    btnNoStock.setEnabled(false);
                                } else {
                                    btnStockAvailable.setEnabled(true);
                                    btnNoStock.setEnabled(true);
                                }

                                // The watchers are added after setText, so filling the fields
                                // during binding does not count as an edit. Column 0 maps to qty
                                // and column 1 to rate.
                                edQty.addTextChangedListener(new MyTextWatcher(position, 0));
                                edRate.addTextChangedListener(new MyTextWatcher(position, 1));

                                // One listener serves all three views and tells them apart by view
                                // id.
                                MyClickListener clickListener = new MyClickListener(position);
                                btnStockAvailable.setOnClickListener(clickListener);
                                btnNoStock.setOnClickListener(clickListener);
                                llItemSelection.setOnClickListener(clickListener);

                                edQty.setOnFocusChangeListener(onFocusChangeListener);
                                edRate.setOnFocusChangeListener(onFocusChangeListener);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public boolean onLongClick(RecyclerListAdapter adapter, View view, int position) {
                            return false;
                        }

                        @Override
                        public void onClick(RecyclerListAdapter adapter, View view, int position) {
                        }

                        @Override
                        public boolean onItemMove(RecyclerListAdapter adapter, int fromPosition, int toPosition) {
                            return false;
                        }

                        @Override
                        public boolean onItemDismiss(RecyclerListAdapter adapter, int position) {
                            // A swipe posts a reference to the host's chat helper, with type "I"
                            // and text such as "Item: Sugar". It returns false and leaves alItems
                            // unchanged.
                            mMainActivity.getActivity().mChatHelper.addMessageRef(alItems.get(position).getFieldInt("id"), "I", "Item: " + alItems.get(position).getField("item_name"));
                            return false;
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes a field edit back into the item at the position captured when the row was bound. This
     * is why stale watchers must be removed on rebind.
     */
    private class MyTextWatcher implements TextWatcher {
        private final int mPosition, mColumn;

        MyTextWatcher(int position, int column) {
            mPosition = position;
            mColumn = column;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            try {
                switch (mColumn) {
                    case 0:
                        // The value is stored as the raw typed text. updateSummary reads it back
                        // through getFieldDouble.
                        alItems.get(mPosition).setField("qty", editable.toString());
                        break;
                    case 1:
                        alItems.get(mPosition).setField("rate", editable.toString());
                        break;
                }
                // Every keystroke flags the host as changed and recomputes the totals.
                mMainActivity.getActivity().mIsContentChanged = true;
                updateSummary();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * When a quantity or rate field gains focus, the host's header collapses: the address
     * container is hidden, the address is limited to 3 lines and the notes to 1, and both get
     * expand-more icons. Losing focus does nothing.
     */
    private final View.OnFocusChangeListener onFocusChangeListener = (view, hasFocus) -> {
        if(hasFocus) {
            try {
                mMainActivity.getActivity().llAddressContainer.setVisibility(View.GONE);
                mMainActivity.getActivity().tvAddress.setMaxLines(3);
                mMainActivity.getActivity().tvAddress.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_expand_more,0);
                mMainActivity.getActivity().tvNotes.setMaxLines(1);
                mMainActivity.getActivity().tvNotes.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_expand_more,0);
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private class MyClickListener implements View.OnClickListener {
        private final int mPosition;

        MyClickListener(int position) {
            mPosition = position;
        }

        @Override
        public void onClick(View view) {
            try {
                // The binder disables only the stock buttons and leaves llItemSelection clickable.
                // This check is what also blocks relinking in a locked order.
                if (mDisabled) {
                    return;
                }

                // llItemSelection opens the picker. Either stock button toggles the status: AVAIL
                // becomes EMPTY, and any other value becomes AVAIL.
                if (view.getId() == R.id.llItemSelection) {
                    selectItem(mPosition);
                } else {
                    if (TextUtils.equals("AVAIL", alItems.get(mPosition).getField("item_status"))) {
                        alItems.get(mPosition).setField("item_status", "EMPTY");
                    } else {
                        alItems.get(mPosition).setField("item_status", "AVAIL");
                    }
                    // The row is rebound so its buttons and enabled fields match the new status.
                    raItems.notifyItemChanged(mPosition);
                    mMainActivity.getActivity().mIsContentChanged = true;
                    updateSummary();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void selectItem(int position) {
        try {
            Intent intent = new Intent(mContext, ItemSelection.class);
            // The picker is prefilled with the current linked name. The position rides along so
            // the result can be applied to this row. Request code 600 must match the check in
            // onActivityResult.
            intent.putExtra(Intent.EXTRA_TEXT, alItems.get(position).getField("item_name_linked"));
            intent.putExtra("POSITION", position);
            startActivityForResult(intent, 600);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void refreshList() {
        try {
            // The order is locked when its status is FINISH, CANCEL or REJECT; any other status,
            // including none, leaves it editable.
            mDisabled = TextUtils.equals("FINISH", mMainActivity.getOrder().getField("order_status")) ||
                    TextUtils.equals("CANCEL", mMainActivity.getOrder().getField("order_status")) ||
                    TextUtils.equals("REJECT", mMainActivity.getOrder().getField("order_status"));

            alItems.clear();
            // A null or empty result leaves alItems empty.
            ArrayList<Table_OrderItems> alTmpItems = Table_OrderItems.getList(DB, mMainActivity.getOrderID());
            if (alTmpItems != null) {
                if (alTmpItems.size() > 0) {
                    alItems.addAll(alTmpItems);
                }
            }

            raItems.notifyDataSetChanged();

            updateSummary();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateSummary() {
        try {
            // Counts are kept as doubles and concatenated, so Java prints whole values with a
            // trailing ".0". The checks below strip that suffix.
            double dblTotalItems = 0, dblTotalQty = 0, dblTotalAmount = 0, dblEmptyItems = 0;

            // Only AVAIL rows count toward items, quantity and amount; every other row counts as
            // No Stock. Example: a row with AVAIL, qty 2 and rate 5, plus one EMPTY row, gives
            // "Items: 1 (qty: 2), Amt: 10,  No Stock: 1".
            for (Table_OrderItems item : alItems) {
                if (TextUtils.equals("AVAIL", item.getField("item_status"))) {
                    double dblQty = item.getFieldDouble("qty");

                    dblTotalItems += 1;
                    dblTotalQty += dblQty;
                    dblTotalAmount += (dblQty * item.getFieldDouble("rate"));
                } else {
                    dblEmptyItems += 1;
                }
            }

            String totalStr = "Items: " + dblTotalItems;

            // Each check looks only at the tail just appended. A whole number such as 3.0 becomes
            // 3, while 2.5 is left as is.
            if (totalStr.endsWith(".0")) {
                totalStr = totalStr.substring(0, totalStr.length() - 2);
            }

            totalStr += " (qty: " + dblTotalQty + ")";

            // The ")" is already appended for the quantity, so the check includes it and adds it
            // back after cutting ".0)".
            if (totalStr.endsWith(".0)")) {
                totalStr = totalStr.substring(0, totalStr.length() - 3) + ")";
            }

            totalStr += ", Amt: " + dblTotalAmount;

            if (totalStr.endsWith(".0")) {
                totalStr = totalStr.substring(0, totalStr.length() - 2);
            }

            // The No Stock part appears only when at least one row is not AVAIL.
            if (dblEmptyItems > 0) {
                totalStr += ",  No Stock: " + dblEmptyItems;

                if (totalStr.endsWith(".0")) {
                    totalStr = totalStr.substring(0, totalStr.length() - 2);
                }
            }

            tvItemCount.setText(totalStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only ItemSelection results (code 600) with RESULT_OK are applied, and a negative
        // POSITION is ignored.
        if (requestCode == 600) {
            if (resultCode == Activity.RESULT_OK) {
                int position = data.getIntExtra("POSITION", -1);
                if (position >= 0) {
                    // Only the link fields change; item_name keeps its original text. ITEM_ID is 0
                    // when the user typed a new name. Totals are not recomputed, because links do
                    // not affect them.
                    alItems.get(position).setField("item_name_linked", data.getStringExtra("ITEM_NAME"));
                    alItems.get(position).setFieldInt("item_link", data.getIntExtra("ITEM_ID", 0));
                    raItems.notifyItemChanged(position);

                    mMainActivity.getActivity().mIsContentChanged = true;
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
}
