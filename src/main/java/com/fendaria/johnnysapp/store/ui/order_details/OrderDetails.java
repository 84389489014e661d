/*
 * Shows one order, loaded from the local database by the "ID" intent extra, and lets the store
 * accept, reject, complete, mark paid, send an estimate or change its stage. Each action asks for
 * confirmation and sends the change through Writer. Only when the server reports success does it
 * write the same change into the cached Table_Orders row, save it and call refreshData(true).
 * refreshData redraws the header, button visibility and address block from that row and, when
 * asked, reloads the items and messages pages held by SectionsPagerAdapter. The pages reach the
 * row, id and database through the FragmentListener getters, and the static mInstance points at
 * the live screen between onCreate and onDestroy.
 */
package com.fendaria.johnnysapp.store.ui.order_details;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fendaria.johnnysapp.store.R;
import com.fendaria.johnnysapp.store.data.DatabaseHandler;
import com.fendaria.johnnysapp.store.data.Table_OrderItems;
import com.fendaria.johnnysapp.store.data.Table_Orders;
import com.fendaria.johnnysapp.store.data.Table_Stages;
import com.fendaria.johnnysapp.store.online.AsyncListener;
import com.fendaria.johnnysapp.store.online.ProgressHelper;
import com.fendaria.johnnysapp.store.online.Reader;
import com.fendaria.johnnysapp.store.online.Writer;
import com.fendaria.johnnysapp.store.ui.base.ActivityEx;
import com.fendaria.johnnysapp.store.utils.DateUtils;
import com.fendaria.johnnysapp.store.utils.Http;
import com.fendaria.johnnysapp.store.utils.ImageUtils;

import java.util.ArrayList;

public class OrderDetails extends ActivityEx implements FragmentListener, View.OnClickListener {
    /**
     * Set in onCreate and cleared in onDestroy, so it holds the most recently created screen and
     * is null when none is alive.
     */
    public static OrderDetails mInstance;

    ImageView imgAvatar;
    TextView tvName, tvNumber, tvDate, tvStatus, tvOrderID, tvNotes, tvPaidInfo;
    Button btnCall, btnAccept, btnReject, btnMessage, btnUpdate, btnComplete, btnPaid, btnAddress;
    LinearLayout llAddressContainer;
    TextView tvAddress;
    ImageButton imgLocate;

    /**
     * Shown for open orders, hidden once an order is finished or cancelled, and stopped in
     * onDestroy.
     */
    ChatHelper mChatHelper;

    /**
     * Re-read from the database on every refreshData; the action callbacks change and save this
     * same object before refreshing.
     */
    Table_Orders mOrder;
    /**
     * Order id from the "ID" extra, 0 when the extra is absent; every database read and server
     * call here uses it.
     */
    int ID;

    TabLayout tabs;
    ViewPager vpContainer;
    SectionsPagerAdapter mPagerAdapter;

    boolean mIsContentChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mInstance = this;
        setContentView(R.layout.activity_order_details);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        imgAvatar = findViewById(R.id.imgAvatar);
        tvName = findViewById(R.id.tvName);
        tvNumber = findViewById(R.id.tvNumber);
        tvDate = findViewById(R.id.tvDate);
        tvStatus = findViewById(R.id.tvStatus);
        tvOrderID = findViewById(R.id.tvOrderID);
        tvNotes = findViewById(R.id.tvNotes);
        tvPaidInfo = findViewById(R.id.tvPaidInfo);
        btnCall = findViewById(R.id.btnCall);
        btnAccept = findViewById(R.id.btnAccept);
        btnReject = findViewById(R.id.btnReject);
        btnMessage = findViewById(R.id.btnMessage);
        btnUpdate = findViewById(R.id.btnUpdate);
        btnComplete = findViewById(R.id.btnComplete);
        btnPaid = findViewById(R.id.btnPaid);
        btnAddress = findViewById(R.id.btnAddress);
        llAddressContainer = findViewById(R.id.llAddressContainer);
        tvAddress = findViewById(R.id.tvAddress);
        imgLocate = findViewById(R.id.imgLocate);

        mChatHelper = new ChatHelper(this);

        ID = getIntent().getIntExtra("ID", 0);
        // Passes false because mPagerAdapter is only built further down; with true, reloading the
        // pages would fail on the null adapter.
        refreshData(false);

        // The underline marks the stage label as clickable; a click opens the stage picker through
        // changeStage.
        tvStatus.setPaintFlags(tvStatus.getPaintFlags()| Paint.UNDERLINE_TEXT_FLAG);
        tabs = findViewById(R.id.tabs);
        vpContainer = findViewById(R.id.vpContainer);

        mPagerAdapter = new SectionsPagerAdapter(this, getSupportFragmentManager());

        tabs.setTabGravity(TabLayout.GRAVITY_FILL);
        // Tab titles come from the adapter's getPageTitle, so tab 0 is items and tab 1 is
        // messages.
        tabs.setupWithViewPager(vpContainer);

        // With only two pages, a limit of 3 keeps both fragments alive, so mItems and mMessages
        // stay usable for refreshList and updateOrder while the other tab is shown.
        vpContainer.setOffscreenPageLimit(3);
        vpContainer.setAdapter(mPagerAdapter);

        mIsContentChanged = false;

        btnCall.setOnClickListener(this);
        btnAccept.setOnClickListener(this);
        btnReject.setOnClickListener(this);
        btnMessage.setOnClickListener(this);
        btnUpdate.setOnClickListener(this);
        btnComplete.setOnClickListener(this);
        btnPaid.setOnClickListener(this);
        btnAddress.setOnClickListener(this);
        tvNotes.setOnClickListener(this);
        tvAddress.setOnClickListener(this);
        imgLocate.setOnClickListener(this);
        tvStatus.setOnClickListener(this);

        // The "MSGS" extra opens the screen on index 1, the position where the adapter places
        // MessagesFragment.
        if (getIntent().getBooleanExtra("MSGS", false)) {
            tabs.getTabAt(1).select();
            vpContainer.setCurrentItem(1);
        }
    }

    /**
     * Re-reads the order row and redraws every view from it; with isCalledFromChild true it also
     * reloads both pages' lists. Any exception is printed, and views already set keep their new
     * values.
     */
    public void refreshData(boolean isCalledFromChild) {
        try {
            mOrder = Table_Orders.get(DB, ID);
            tvName.setText(mOrder.getField("user_name"));
            tvNumber.setText(mOrder.getField("user_number"));
            tvDate.setText(DateUtils.getLocalDateTime(mOrder.getField("order_date")));
            tvStatus.setText(Table_Stages.getName(DB, mOrder.getFieldInt("order_stage")));
            tvOrderID.setText("#" + mOrder.getFieldInt("order_ref"));
            tvNotes.setText(mOrder.getField("order_notes"));
            // Empty notes hide the notes line entirely rather than leaving a blank row.
            tvNotes.setVisibility(tvNotes.getText().toString().isEmpty() ? View.GONE : View.VISIBLE);
            ImageUtils.applyAvatar(this, imgAvatar, mOrder.getField("user_avatar"));

            // FINISH and CANCEL both count as closed: all four action buttons and the chat are
            // hidden, whatever the payment state.
            boolean isFinished = (TextUtils.equals("FINISH", mOrder.getField("order_status")) ||
                    TextUtils.equals("CANCEL", mOrder.getField("order_status")));
            if (isFinished) {
                btnAccept.setVisibility(View.GONE);
                btnReject.setVisibility(View.GONE);
                btnComplete.setVisibility(View.GONE);
                btnUpdate.setVisibility(View.GONE);
                mChatHelper.hide();
            } else {
                // An open order shows either accept alone (status REJECT) or reject, complete and
                // update together. For example, status ACCEPT gives accept hidden and the other
                // three visible, while a rejected order offers only accept.
                btnAccept.setVisibility(TextUtils.equals("REJECT", mOrder.getField("order_status")) ? View.VISIBLE : View.GONE);
                btnReject.setVisibility(TextUtils.equals("REJECT", mOrder.getField("order_status")) ? View.GONE : View.VISIBLE);
                btnComplete.setVisibility(TextUtils.equals("REJECT", mOrder.getField("order_status")) ? View.GONE : View.VISIBLE);
                btnUpdate.setVisibility(TextUtils.equals("REJECT", mOrder.getField("order_status")) ? View.GONE : View.VISIBLE);
                mChatHelper.show();
            }

            // "T" marks the order as paid: the paid button gives way to a label with the payment
            // time in local form.
            if (TextUtils.equals("T", mOrder.getField("payment_done"))) {
                btnPaid.setVisibility(View.GONE);
                tvPaidInfo.setVisibility(View.VISIBLE);
                tvPaidInfo.setText("Paid on " + DateUtils.getLocalDateTime(mOrder.getField("payment_time")));
            } else {
                btnPaid.setVisibility(View.VISIBLE);
                tvPaidInfo.setVisibility(View.GONE);
            }

            // With no address the toggle button is hidden and tvAddress is left unchanged, so it
            // keeps any earlier text.
            if (TextUtils.isEmpty(mOrder.getField("place_address"))) {
                btnAddress.setVisibility(View.GONE);
            } else {
                tvAddress.setText(mOrder.getField("place_address"));
                // A latitude of exactly 0 counts as no location, so the map button is hidden even
                // though an address exists.
                imgLocate.setVisibility(mOrder.getFieldDouble("place_lat") != 0 ? View.VISIBLE : View.GONE);
                btnAddress.setVisibility(View.VISIBLE);
            }

            // Only the action callbacks pass true, and by then both fragments must exist in the
            // adapter.
            if (isCalledFromChild) {
                mPagerAdapter.mItems.refreshList();
                mPagerAdapter.mMessages.refreshList();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // Any exception from a click, such as a missing maps app, is printed and the screen stays
        // as it was.
        try {
            switch (v.getId()) {

                case R.id.btnCall:
                    // ACTION_DIAL opens the dialer with the customer's number filled in; it does
                    // not place the call.
                    Uri call = Uri.parse("tel:" + mOrder.getField("user_number"));
                    Intent dialIntent = new Intent(Intent.ACTION_DIAL, call);
                    mContext.startActivity(dialIntent);
                    break;

                case R.id.btnAccept:
                    // Accept, reject, complete, paid and update all confirm first. Cancel has a
                    // null listener, so it only closes the dialog, and the server call starts only
                    // from the positive button.
                    new AlertDialog.Builder(mContext)
                            .setTitle(R.string.confirm)
                            .setMessage(R.string.accept_the_order)
                            .setNegativeButton(R.string.action_cancel, null)
                            .setPositiveButton(R.string.accept,
                                                (dialog, which) -> acceptOrder())
                            .show();
                    break;

                case R.id.btnReject:
                    new AlertDialog.Builder(mContext)
                            .setTitle(R.string.confirm)
                            .setMessage(R.string.reject_the_order)
                            .setNegativeButton(R.string.action_cancel, null)
                            .setPositiveButton(R.string.reject,
                                                (dialog, which) -> rejectOrder())
                            .show();
                    break;

                case R.id.btnComplete:
                    new AlertDialog.Builder(mContext)
                            .setTitle(R.string.confirm)
                            .setMessage(R.string.complete_the_order)
                            .setNegativeButton(R.string.action_cancel, null)
                            .setPositiveButton(R.string.label_completed,
                                                (dialog, which) -> completeOrder())
                            .show();
                    break;

                case R.id.btnPaid:
                    new AlertDialog.Builder(mContext)
                            .setTitle(R.string.confirm)
                            .setMessage(R.string.update_payment_received)
                            .setNegativeButton(R.string.action_cancel, null)
                            .setPositiveButton(R.string.confirm,
                                    (dialog, which) -> paymentReceived())
                            .show();
                    break;

                case R.id.btnUpdate:
                    new AlertDialog.Builder(mContext)
                            .setTitle(R.string.confirm)
                            .setMessage(R.string.send_the_estimate)
                            .setNegativeButton(R.string.action_cancel, null)
                            .setPositiveButton(R.string.send,
                                                (dialog, which) -> updateOrder())
                            .show();
                    break;

                case R.id.btnAddress:
                    // btnAddress is hidden when the order has no address, so this branch toggles
                    // the container open or closed; the else keeps it closed.
                    if (btnAddress.getVisibility() == View.VISIBLE) {
                        if (llAddressContainer.getVisibility() == View.VISIBLE) {
                            llAddressContainer.setVisibility(View.GONE);
                        } else {
                            llAddressContainer.setVisibility(View.VISIBLE);
                        }
                    } else {
                        llAddressContainer.setVisibility(View.GONE);
                    }
                    break;

                case R.id.tvNotes:
                    // The current max line count is the only state: notes switch between one line
                    // and up to 20, and the arrow icon flips to match.
                    if (tvNotes.getMaxLines() > 1) {
                        tvNotes.setMaxLines(1);
                        tvNotes.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_expand_more, 0);
                    } else {
                        tvNotes.setMaxLines(20);
                        tvNotes.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_expand_more_up, 0);
                    }
                    break;

                case R.id.tvAddress:
                    // Same toggle as the notes, but the collapsed address keeps 3 lines instead of
                    // one.
                    if (tvAddress.getMaxLines() > 3) {
                        tvAddress.setMaxLines(3);
                        tvAddress.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_expand_more, 0);
                    } else {
                        tvAddress.setMaxLines(20);
                        tvAddress.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_expand_more_up, 0);
                    }
                    break;

                case R.id.imgLocate:
                    // Builds a geo query that drops a pin at the stored coordinates, labelled with
                    // the customer name. For example, lat 12.5 and lng 77.1 give
                    // geo:0,0?q=12.5,77.1(name).
                    Uri mapUri = Uri.parse("geo:0,0?q=" +
                            mOrder.getFieldDouble("place_lat") + "," +
                            mOrder.getFieldDouble("place_lng") +
                            "(" + mOrder.getField("user_name") + ")");
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, mapUri);
                    // Limits the intent to the Google Maps app; if no activity can take it,
                    // startActivity throws and the catch below prints it.
                    mapIntent.setPackage("com.google.android.apps.maps");

                    startActivity(mapIntent);
                    break;

                case R.id.tvStatus:
                    changeStage();
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // The chat helper is stopped before the static reference is dropped.
        mChatHelper.stop();
        mInstance = null;
        super.onDestroy();
    }

    /**
     * The FragmentListener getters hand the pages this screen's database, order id and cached row.
     */
    @Override
    public DatabaseHandler getDatabase() {
        return DB;
    }

    @Override
    public int getOrderID() {
        return ID;
    }

    @Override
    public Table_Orders getOrder() {
        // Null until refreshData first loads the row, and it stays null if that load threw.
        return mOrder;
    }

    /**
     * Each action follows the same steps: the progress dialog shows in onStart and hides in
     * onFinish. When the server reports success, onResult copies the new state into the local row
     * and then refreshes with true so both pages reload; on failure the row stays as it was.
     */
    private void acceptOrder() {
        try {
            // A progress helper is fetched for each call and held by the listener, which shows it
            // in onStart and hides it in onFinish.
            final ProgressHelper progress = ProgressHelper.get(this);
            Writer.accepted(mContext, ID, new AsyncListener() {
                @Override
                public void onStart() {
                    progress.show(R.string.updating_order);
                }

                @Override
                public void onResult(Boolean success, Http.Response response) {
                    try {
                        // A failed request returns before the row is touched, so the screen keeps
                        // its old state.
                        if (!success) return;
                        // Accepting changes only the status; order_stage keeps its current value.
                        mOrder.setField("order_status", "ACCEPT");
                        mOrder.save(DB);
                        refreshData(true);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onProgressUpdate(Integer... values) {
                }

                @Override
                public void onFinish() {
                    progress.hide();
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void rejectOrder() {
        try {
            final ProgressHelper progress = ProgressHelper.get(this);
            Writer.reject(mContext, ID, new AsyncListener() {
                @Override
                public void onStart() {
                    progress.show(R.string.updating_order);
                }

                @Override
                public void onResult(Boolean success, Http.Response response) {
                    try {
                        if (!success) return;
                        mOrder.setField("order_status", "REJECT");
                        // Rejecting also writes the fixed stage id 5, so the status label changes
                        // along with the buttons.
                        mOrder.setFieldInt("order_stage", 5);
                        mOrder.save(DB);
                        refreshData(true);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onProgressUpdate(Integer... values) {
                }

                @Override
                public void onFinish() {
                    progress.hide();
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void completeOrder() {
        try {
            final ProgressHelper progress = ProgressHelper.get(this);
            Writer.finish(mContext, ID, new AsyncListener() {
                @Override
                public void onStart() {
                    progress.show(R.string.completing_order);
                }

                @Override
                public void onResult(Boolean success, Http.Response response) {
                    try {
                        if (!success) return;
                        mOrder.setField("order_status", "FINISH");
                        // Completing writes stage id 7, and status FINISH makes the next
                        // refreshData hide all actions and the chat.
                        mOrder.setFieldInt("order_stage", 7);
                        mOrder.save(DB);
                        refreshData(true);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onProgressUpdate(Integer... values) {
                }

                @Override
                public void onFinish() {
                    progress.hide();
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void paymentReceived() {
        try {
            final ProgressHelper progress = ProgressHelper.get(this);
            Writer.paymentReceived(mContext, ID, new AsyncListener() {
                @Override
                public void onStart() {
                    progress.show(R.string.updating_order);
                }

                @Override
                public void onResult(Boolean success, Http.Response response) {
                    try {
                        if (!success) return;
                        // The payment time comes from DateUtils.getDateTimeStr() when the reply
                        // arrives, and refreshData then shows it through getLocalDateTime.
                        mOrder.setField("payment_done", "T");
                        mOrder.setField("payment_time", DateUtils.getDateTimeStr());
                        mOrder.save(DB);
                        refreshData(true);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onProgressUpdate(Integer... values) {
                }

                @Override
                public void onFinish() {
                    progress.hide();
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void updateOrder() {
        try {
            // Takes the items page's own list object, so whatever that page holds at this moment
            // is what gets sent. It needs mItems to be set.
            final ArrayList<Table_OrderItems> alItems = mPagerAdapter.mItems.alItems;
            final ProgressHelper progress = ProgressHelper.get(this);
            Writer.update(mContext, ID, alItems, new AsyncListener() {
                @Override
                public void onStart() {
                    progress.show(R.string.sending_estimate);
                }

                @Override
                public void onResult(Boolean success, Http.Response response) {
                    try {
                        if (!success) return;
                        // Starts a read whose listener refreshes the screen again when it reports,
                        // ignoring whether the read succeeded.
                        Reader.read(mContext, new AsyncListener() {
                            @Override
                            public void onStart() {
                            }

                            @Override
                            public void onResult(Boolean success, Http.Response response) {
                                refreshData(true);
                            }

                            @Override
                            public void onProgressUpdate(Integer... values) {
                            }

                            @Override
                            public void onFinish() {
                            }
                        });
                        // Stage 2 is saved right after the read is started, not inside its
                        // listener, so the screen refreshes once here and again when the read
                        // reports.
                        mOrder.setFieldInt("order_stage", 2);
                        mOrder.save(DB);
                        refreshData(true);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onProgressUpdate(Integer... values) {
                }

                @Override
                public void onFinish() {
                    progress.hide();
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Lists every stage by name in a picker dialog. Choosing one sends its id to the server, and
     * on success it saves only order_stage, leaving order_status as it was.
     */
    private void changeStage() {
        try {
            final ArrayList<Table_Stages> list = Table_Stages.getList(DB);
            String[] items = new String[list.size()];
            // items is filled in the same order as list, so the dialog position pos picked in the
            // listener indexes straight back into list.
            for (int c = 0, cSize = list.size(); c < cSize; c++) {
                items[c] = list.get(c).getField("stage_name");
            }
            final DialogInterface.OnClickListener listener = (dialog, pos) -> {
                final ProgressHelper progress = ProgressHelper.get(this);
                // The stage id is taken from the row's "id" column, not from the list position.
                // The lambda keeps it and saves it once the server call reports success.
                int stageId = list.get(pos).getFieldInt("id");
                Writer.updateStage(mContext, ID, stageId, new AsyncListener() {
                    @Override
                    public void onStart() {
                        progress.show(R.string.updating_stage);
                    }

                    @Override
                    public void onResult(Boolean success, Http.Response response) {
                        try {
                            if (!success) return;
                            // Only the stage changes; the status, and so the set of visible
                            // buttons, stays the same.
                            mOrder.setFieldInt("order_stage", stageId);
                            mOrder.save(DB);
                            refreshData(true);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void onProgressUpdate(Integer... values) {
                    }

                    @Override
                    public void onFinish() {
                        progress.hide();
                    }
                });
            };
            // The picker has no explicit buttons; picking an item runs the listener above.
            new AlertDialog.Builder(mContext)
                    .setItems(items, listener)
                    .show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Lets the pages reach this screen as an activity through FragmentListener.
     */
    @Override
    public OrderDetails getActivity() {
        return this;
    }
}
