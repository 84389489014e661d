/*
 * Lets the user pick an item from the full item table, or type a new name, and returns the choice
 * to the calling screen as an activity result. onCreate loads every item once into alAllItems and
 * prefills the search box from the EXTRA_TEXT extra. It then attaches a text watcher, so each edit
 * reruns refreshList, which filters alAllItems into alItems, the list the adapter shows. Tapping a
 * row returns that item's name and id, while the New button returns the typed name with id 0. Both
 * paths echo back the caller's POSITION extra, or -1 if none was sent, so the caller can match the
 * result to its own row.
 */
package com.fendaria.johnnysapp.store.ui.order_details;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fendaria.johnnysapp.store.R;
import com.fendaria.johnnysapp.store.data.Table_Items;
import com.fendaria.johnnysapp.store.ui.base.ActivityEx;
import com.fendaria.johnnysapp.store.utils.Toast;
import com.mixiaoxiao.fastscroll.FastScrollRecyclerView;
import com.mixiaoxiao.fastscroll.helper.RecyclerListAdapter;

import java.util.ArrayList;

public class ItemSelection extends ActivityEx implements View.OnClickListener {

    /**
     * alAllItems holds every loaded item and is not changed after onCreate. alItems is the
     * filtered subset and is the same list instance handed to the adapter, so it is cleared and
     * refilled in place rather than replaced.
     */
    ArrayList<Table_Items> alItems, alAllItems;
    RecyclerListAdapter<Table_Items> raItems;


    EditText edSearchFor;
    ImageButton btnClearSearch;
    LinearLayout llNoItems;
    Button btnNew;
    FastScrollRecyclerView rvItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_selection);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        edSearchFor = findViewById(R.id.edSearchFor);
        btnClearSearch = findViewById(R.id.btnClearSearch);
        llNoItems = findViewById(R.id.llNoItems);
        btnNew = findViewById(R.id.btnNew);
        rvItems = findViewById(R.id.rvItems);

        btnClearSearch.setOnClickListener(this);
        btnNew.setOnClickListener(this);

        alAllItems = Table_Items.getList(DB);
        // Table_Items.getList may return null. Swapping in an empty list keeps refreshList's loop
        // working, and the screen then shows the no-items panel.
        alAllItems = (alAllItems == null ? new ArrayList<>() : alAllItems);
        alItems = new ArrayList<>();

        // The prefill runs before the text watcher is attached, so it does not trigger refreshList
        // before raItems exists. The explicit refreshList call at the end of onCreate applies this
        // initial filter instead.
        if (getIntent().hasExtra(Intent.EXTRA_TEXT)) {
            edSearchFor.setText(getIntent().getStringExtra(Intent.EXTRA_TEXT));
        }

        edSearchFor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                refreshList();
            }
        });

        // The binder indexes alItems by adapter position, which works only because alItems is the
        // list given to the adapter.
        raItems = new RecyclerListAdapter<Table_Items>(this, rvItems, R.layout.lv_attachment_small, alItems, null, new RecyclerListAdapter.Binder() {
            @Override
            public void onBindView(RecyclerListAdapter adapter, RecyclerListAdapter.ItemViewHolder holder, int position) {
                try {
                    TextView tvName = holder.mItemView.findViewById(R.id.tvName);
                    ImageButton btnRemove = holder.mItemView.findViewById(R.id.btnRemove);
                    tvName.setText(alItems.get(position).getField("item_name"));

                    tvName.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                    tvName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    // The shared row layout has a remove button, which this picker hides; a row's
                    // only action is the tap handled in onClick.
                    btnRemove.setVisibility(View.GONE);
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
                Intent intent = new Intent();
                intent.putExtra("ITEM_NAME", alItems.get(position).getField("item_name"));
                intent.putExtra("ITEM_ID", alItems.get(position).getFieldInt("id"));

                // The caller's POSITION is passed back unchanged, defaulting to -1.
                // ItemsFragment's result handler ignores negative positions.
                intent.putExtra("POSITION", getIntent().getIntExtra("POSITION", -1));

                setResult(Activity.RESULT_OK, intent);
                finish();
            }

            @Override
            public boolean onItemMove(RecyclerListAdapter adapter, int fromPosition, int toPosition) {
                return false;
            }

            @Override
            public boolean onItemDismiss(RecyclerListAdapter adapter, int position) {
                return false;
            }
        });

        refreshList();
    }

    private void refreshList() {
        try {
            // After trimming, an empty search matches every item, because contains("") is true;
            // clearing the box shows the full list.
            String searchText = edSearchFor.getText().toString().trim();

            btnClearSearch.setVisibility((searchText.isEmpty() ? View.GONE : View.VISIBLE));
            alItems.clear();

            for (Table_Items item : alAllItems) {
                String itemName = item.getField("item_name");

                // Matching is case-sensitive except for the whole-name comparison, and contains
                // already covers the startsWith and endsWith cases. For example, "tea" matches
                // "Green tea" and "TEA", but not "Green Tea".
                if (itemName.equalsIgnoreCase(searchText) || itemName.contains(searchText) || itemName.startsWith(searchText) || itemName.endsWith(searchText)) {
                    alItems.add(item);
                }
            }

            raItems.notifyDataSetChanged();

            // The list and the no-items panel are toggled in opposite directions, so exactly one
            // of them is visible.
            rvItems.setVisibility((alItems.size() == 0 ? View.GONE : View.VISIBLE));
            llNoItems.setVisibility((alItems.size() > 0 ? View.GONE : View.VISIBLE));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        try {
            switch (view.getId()) {
                case R.id.btnClearSearch:
                    edSearchFor.setText("");
                    refreshList();
                    break;
                case R.id.btnNew:
                    // A new item needs a non-blank name; otherwise a toast asks for one and the
                    // screen stays open.
                    if (edSearchFor.getText().toString().trim().isEmpty()) {
                        Toast.makeText(ItemSelection.this, "Please enter Item Name", android.widget.Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent();
                        intent.putExtra("ITEM_NAME", edSearchFor.getText().toString().trim());
                        // ITEM_ID 0 marks a name with no existing item. ItemsFragment's binder
                        // looks up links only when they are greater than 0.
                        intent.putExtra("ITEM_ID", 0);
                        intent.putExtra("POSITION", getIntent().getIntExtra("POSITION", -1));

                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
