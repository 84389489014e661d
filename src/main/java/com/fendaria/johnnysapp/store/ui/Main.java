/*
 * Shows the store's active orders in a refreshable list and lets the shop refer customers by a
 * direct request or by a prefilled WhatsApp message. onCreate fills the header from Pref, builds
 * the adapter over alOrders, draws the locally stored orders at once, then starts a Reader fetch
 * whose result redraws the list. Static mInstance exposes the live screen so other activities can
 * update the header. Static mReferActivityResult routes activity results to an open refer dialog.
 * The refer helpers are static and take the calling activity, so other screens can also use them.
 */
package com.fendaria.johnnysapp.store.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fendaria.johnnysapp.store.R;
import com.fendaria.johnnysapp.store.data.Table_OrderMessages;
import com.fendaria.johnnysapp.store.data.Table_Orders;
import com.fendaria.johnnysapp.store.data.Table_Stages;
import com.fendaria.johnnysapp.store.online.AsyncListener;
import com.fendaria.johnnysapp.store.online.ProgressHelper;
import com.fendaria.johnnysapp.store.online.Reader;
import com.fendaria.johnnysapp.store.online.Writer;
import com.fendaria.johnnysapp.store.ui.base.ActivityEx;
import com.fendaria.johnnysapp.store.ui.error_and_feedback.ActivitySendFeedback;
import com.fendaria.johnnysapp.store.ui.order_details.OrderDetails;
import com.fendaria.johnnysapp.store.utils.DateUtils;
import com.fendaria.johnnysapp.store.utils.DialogInput;
import com.fendaria.johnnysapp.store.utils.Http;
import com.fendaria.johnnysapp.store.utils.ImageUtils;
import com.fendaria.johnnysapp.store.utils.PhoneNumberCleaner;
import com.fendaria.johnnysapp.store.utils.Pref;
import com.fendaria.johnnysapp.store.utils.updater.UpdaterHelper;
import com.mixiaoxiao.fastscroll.FastScrollRecyclerView;
import com.mixiaoxiao.fastscroll.helper.RecyclerListAdapter;

import java.util.ArrayList;

public class Main extends ActivityEx {
    /**
     * Set in onCreate and cleared in onDestroy, so it is non-null only while this screen exists;
     * Profile checks it before writing the new shop name into tvShopName.
     */
    public static Main mInstance;
    /**
     * Holds the refer dialog's result handler while that dialog is open; onActivityResult forwards
     * every result to it, and referANumber clears it once the dialog is confirmed.
     */
    public static DialogInput.ActivityResult mReferActivityResult;
    /**
     * Window in milliseconds within which a second back press exits instead of showing the hint
     * toast.
     */
    private static final int TIME_INTERVAL = 2000;
    ImageButton btnClearSearch;
    EditText edSearchFor;
    SwipeRefreshLayout swipeLayout;
    TextView tvNoRecord;
    FastScrollRecyclerView rvOrders;
    /**
     * Adapter over alOrders; refreshList refills that same list object and then calls
     * notifyDataSetChanged on this adapter.
     */
    RecyclerListAdapter<Table_Orders> raOrders;
    ArrayList<Table_Orders> alOrders;
    TextView tvShopName, tvShopNumber;
    ImageButton imgPayment;
    Button btnReferNumber, btnReferNumberWA;
    /**
     * Time of the last back press that showed the hint; it starts at 0, so the first press always
     * shows the toast.
     */
    private long mBackPressed;
    private Toast mToastExit;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mInstance = Main.this;

        final Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        tvShopName = findViewById(R.id.tvShopName);
        tvShopNumber = findViewById(R.id.tvShopNumber);
        imgPayment = findViewById(R.id.imgPayment);
        tvShopName.setText(Pref.getFullName(Main.this));
        tvShopNumber.setText(Pref.getMobile(Main.this));
        imgPayment.setOnClickListener(v -> startActivity(new Intent(Main.this, UpiInfo.class)));
        tvShopName.setOnClickListener(v -> startActivity(new Intent(Main.this, Profile.class)));
        tvShopNumber.setOnClickListener(v -> startActivity(new Intent(Main.this, Profile.class)));

        edSearchFor = findViewById(R.id.edSearchFor);
        btnClearSearch = findViewById(R.id.btnClearSearch);
        swipeLayout = findViewById(R.id.swipeLayout);
        tvNoRecord = findViewById(R.id.tvNoRecord);
        rvOrders = findViewById(R.id.rvOrders);
        btnReferNumber = findViewById(R.id.btnReferNumber);
        btnReferNumberWA = findViewById(R.id.btnReferNumberWA);
        // The WhatsApp refer button is shown only when a launch intent exists for either WhatsApp
        // package.
        btnReferNumberWA.setVisibility(hasWhatsApp(Main.this) ? View.VISIBLE : View.GONE);

        swipeLayout.setOnRefreshListener(Main.this::readContents);
        btnReferNumber.setOnClickListener(v -> referANumber(Main.this));
        btnReferNumberWA.setOnClickListener(v -> referANumberWA(Main.this));

        // initAdapter must run first: refreshList uses alOrders and raOrders, and without them it
        // fails inside its own catch and draws nothing.
        initAdapter();
        // Draws the orders already in the local database right away, so the list is not empty
        // while the network read runs.
        refreshList();
        readContents();
    }

    private void initAdapter() {
        try {
            alOrders = new ArrayList<>();
            // The Binder fills each row from alOrders by position, and onClick opens the order's
            // details screen.
            raOrders = new RecyclerListAdapter<Table_Orders>(Main.this, rvOrders, R.layout.lv_orders, alOrders, null, new RecyclerListAdapter.Binder() {
                @Override
                public void onBindView(RecyclerListAdapter adapter, RecyclerListAdapter.ItemViewHolder holder, int position) {
                    try {
                        ImageView imgAvatar = holder.mItemView.findViewById(R.id.imgAvatar);
                        TextView tvName = holder.mItemView.findViewById(R.id.tvName);
                        TextView tvNumber = holder.mItemView.findViewById(R.id.tvNumber);
                        TextView tvDate = holder.mItemView.findViewById(R.id.tvDate);
                        TextView tvStatus = holder.mItemView.findViewById(R.id.tvStatus);
                        TextView tvOrderID = holder.mItemView.findViewById(R.id.tvOrderID);
                        Button btnCall = holder.mItemView.findViewById(R.id.btnCall);
                        Button btnView = holder.mItemView.findViewById(R.id.btnView);

                        RelativeLayout rlMessageCount = holder.mItemView.findViewById(R.id.rlMessageCount);
                        TextView tvMessageCount = holder.mItemView.findViewById(R.id.tvMessageCount);

                        // Every field is read from the row at this position, so the list must not
                        // change between refreshList's clear and its notify.
                        ImageUtils.applyAvatar(Main.this, imgAvatar, alOrders.get(position).getField("user_avatar"));
                        tvName.setText(alOrders.get(position).getField("user_name"));
                        tvNumber.setText(alOrders.get(position).getField("user_number"));
                        tvDate.setText(DateUtils.getLocalDateTime(alOrders.get(position).getField("order_date")));
                        tvStatus.setText(Table_Stages.getName(DB, alOrders.get(position).getFieldInt("order_stage")));
                        // Shows the order reference with a hash prefix, so an order_ref of 1024
                        // appears as "#1024".
                        tvOrderID.setText("#" + alOrders.get(position).getFieldInt("order_ref"));

                        // ACTION_DIAL only opens the dialer with the number filled in, so the call
                        // is still placed by the user.
                        btnCall.setOnClickListener(v -> {
                            try {
                                final Uri number = Uri.parse("tel:" + alOrders.get(position).getField("user_number"));
                                final Intent callIntent = new Intent(Intent.ACTION_DIAL, number);
                                mContext.startActivity(callIntent);
                            } catch (Exception ee) {
                                ee.printStackTrace();
                            }
                        });

                        // Unread messages for this order's id drive the badge: none or null hides
                        // it, 3 shows "3", and 12 shows "9+" so the count fits the badge.
                        final ArrayList<Table_OrderMessages> alMessages = Table_OrderMessages.getUnread(DB, alOrders.get(position).getFieldInt("id"));
                        if (alMessages != null && alMessages.size() != 0) {
                            tvMessageCount.setText(alMessages.size() > 9 ? "9+" : "" + alMessages.size());
                            rlMessageCount.setVisibility(View.VISIBLE);
                        } else {
                            rlMessageCount.setVisibility(View.GONE);
                        }

                        // The two taps differ only in the view passed: the button passes the row
                        // view, and the badge passes null, which onClick reads as a message
                        // request.
                        btnView.setOnClickListener(v -> onClick(adapter, holder.mItemView, position));
                        rlMessageCount.setOnClickListener(v -> onClick(adapter, null, position));
                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }
                }

                @Override
                public boolean onItemMove(RecyclerListAdapter adapter, int fromPosition, int toPosition) {
                    // Drag, swipe and long press are all declined by returning false.
                    return false;
                }

                @Override
                public boolean onItemDismiss(RecyclerListAdapter adapter, int position) {
                    return false;
                }

                @Override
                public void onClick(RecyclerListAdapter adapter, View view, int position) {
                    try {
                        final Intent orderDetailsIntent = new Intent(mContext, OrderDetails.class);
                        orderDetailsIntent.putExtra("ID", alOrders.get(position).getFieldInt("id"));
                        // A null view marks the call as coming from the unread badge, so the
                        // details screen gets the MSGS flag as well as the order id.
                        if (view == null) {
                            orderDetailsIntent.putExtra("MSGS", true);
                        }
                        // Launched for a result with REQ_CODE_UPDATE; onActivityResult still
                        // forwards that result to any refer dialog handler.
                        startActivityForResult(orderDetailsIntent, Main.REQ_CODE_UPDATE);
                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }
                }

                @Override
                public boolean onLongClick(RecyclerListAdapter adapter, View view, int position) {
                    return false;
                }
            });
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    public void refreshList() {
        try {
            alOrders.clear();
            // Only active orders are listed; a null or empty result leaves the list empty.
            final ArrayList<Table_Orders> alTemp = Table_Orders.getActive(DB);
            if (alTemp != null && alTemp.size() > 0)
                alOrders.addAll(alTemp);
            raOrders.notifyDataSetChanged();
            // The empty-state text and the list are toggled opposite ways, so exactly one of them
            // is visible.
            tvNoRecord.setVisibility(alOrders.size() > 0 ? View.GONE : View.VISIBLE);
            rvOrders.setVisibility(alOrders.size() == 0 ? View.GONE : View.VISIBLE);
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume; the update menu item calls CheckForUpdates with true instead.
        UpdaterHelper.CheckForUpdatesIfRequired(this, false);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Exits only if this press comes within TIME_INTERVAL of the last hint: a hint at 10000 ms
        // followed by a press at 11500 exits, while a press at 12500 shows the hint again and
        // restarts the window.
        if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {
            if (mToastExit != null) {
                // Cancels the hint toast so it does not stay on screen after the activity closes.
                mToastExit.cancel();
            }
            super.onBackPressed();
            return;
        } else {
            mToastExit = com.fendaria.johnnysapp.store.utils.Toast.makeText(getBaseContext(), "Press back once more to exit.", Toast.LENGTH_SHORT);
            mToastExit.show();
        }
        mBackPressed = System.currentTimeMillis();
    }

    private static final int REQ_CODE_UPDATE = 450;

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.enquiries, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        try {
            final MenuItem item = menu.findItem(R.id.action_feedback);
            // Makes the whole feedback title bold; if the item is not in the menu, getTitle fails
            // and the title is left as it is.
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(item.getTitle());
            spannableStringBuilder.setSpan(
                    new StyleSpan(android.graphics.Typeface.BOLD), 0,
                    spannableStringBuilder.length(), 0);
            item.setTitle(spannableStringBuilder);
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_profile:
                startActivity(new Intent(Main.this, Profile.class));
                return true;
            case R.id.action_feedback:
                startActivity(new Intent(Main.this, ActivitySendFeedback.class));
                return true;
            case R.id.action_logout:
                // Clears the logged-in flag before opening Login, and finish removes this screen
                // so back does not return to the orders.
                Pref.init(this).setBoolean(Pref.IS_LOGGED_IN, false);
                startActivity(new Intent(Main.this, Login.class));
                finish();
                return true;
            case R.id.action_update:
                UpdaterHelper.CheckForUpdates(this, true);
                return true;
            case R.id.action_refresh:
                readContents();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Forwarded before super so that an open refer dialog sees results from activities it
        // started.
        if (mReferActivityResult != null) mReferActivityResult.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        mInstance = null;
        super.onDestroy();
    }

    private void readContents() {
        try {
            // The swipe spinner follows the read's start and finish; both the pull gesture and the
            // refresh menu item come through here.
            Reader.read(Main.this, new AsyncListener() {
                @Override
                public void onStart() {
                    swipeLayout.setRefreshing(true);
                }

                @Override
                public void onFinish() {
                    swipeLayout.setRefreshing(false);
                }

                @Override
                public void onResult(final Boolean isSuccess, final Http.Response response) {
                    // Redraws from the local database whether or not the read succeeded, so a
                    // failed read still leaves the stored orders on screen.
                    refreshList();
                }

                @Override
                public void onProgressUpdate(final Integer... values) {
                }
            });
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    public static void referANumber(final ActivityEx context) {
        // Opens the refer dialog with an empty number and name.
        referANumber(context, "", "");
    }

    public static void referANumber(final ActivityEx context, final String number, final String name) {
        try {
            // showRefer returns the dialog's result handler, which is kept so onActivityResult can
            // reach it while the dialog is open.
            mReferActivityResult = DialogInput.showRefer(context, number, name, context.getResources().getString(R.string.enter_customer_details), new DialogInput.AfterDialogEx() {
                @Override
                public void run(final String number, final String name) {
                    try {
                        // The number is passed through PhoneNumberCleaner.format before sending,
                        // and this formatted value is also the one offered again on retry.
                        final String customerNumberInEnglish = PhoneNumberCleaner.format(number);
                        // The dialog has finished, so results stop being forwarded to its handler.
                        mReferActivityResult = null;
                        final ProgressHelper progressHelper = ProgressHelper.get(context);
                        Writer.refer(context, customerNumberInEnglish, name, new AsyncListener() {
                            @Override
                            public void onStart() {
                                progressHelper.show(R.string.inviting_you_customer);
                            }

                            @Override
                            public void onFinish() {
                                progressHelper.hide();
                            }

                            @Override
                            public void onResult(final Boolean isSuccess, final Http.Response response) {
                                try {
                                    // The invitation counts as sent only when both the call and
                                    // the server response report success.
                                    if (isSuccess && response.success()) {
                                        com.fendaria.johnnysapp.store.utils.Toast.makeText(context, R.string.invitation_sent_to_customer, Toast.LENGTH_LONG).show();
                                    } else {
                                        // The server's error text is appended when a response
                                        // exists; with no response, only the generic failure text
                                        // is shown.
                                        com.fendaria.johnnysapp.store.utils.Toast.makeText(context, context.getResources().getString(R.string.invitation_failed_try) + (response == null ? "" : response.error()), Toast.LENGTH_LONG).show();
                                        // Reopens the dialog prefilled with the formatted number
                                        // and the name, so each failure leads to another attempt
                                        // until one succeeds or the user dismisses it.
                                        referANumber(context, customerNumberInEnglish, name);
                                    }
                                } catch (Exception ee) {
                                    ee.printStackTrace();
                                }
                            }

                            @Override
                            public void onProgressUpdate(final Integer... values) {
                            }
                        });
                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }
                }
            });
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    private static void referANumberWA(final Context context) {
        try {
            // The name field is prefilled with the last name saved under local_user_name, or with
            // the shop's full name if none was saved yet.
            DialogInput.showString(context, Pref.init(context).getString("local_user_name", Pref.getFullName(context)), "Enter your name (optional)", new DialogInput.AfterDialog() {
                @Override
                public void run(final String myName) {
                    // The name is saved before sending so that the next referral starts with it.
                    Pref.init(context).setString("local_user_name", myName);
                    referANumberWA(context, myName);
                }
            });
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    private static void referANumberWA(final Context context, final String myName) {
        try {
            // The opening depends on whether a name was given: an empty name leaves out the
            // sender's name and mentions only the shop name.
            final String msg = (TextUtils.isEmpty(myName) ? "This is your your neighborhood shop " + Pref.getFullName(context) + ". " : "I am " + myName + " from your neighborhood shop " + Pref.getFullName(context) + ". ") +
                    "In these difficult days of the global covid-19 pandemic,  we are open, serving you, operating as per the guidelines of the civic authority. Though we do take many precautions, we understand the risk we are taking; risk to ourselves and risk to our community. While we were quite concerned about it all, we found a mobile app, AMAfON, that can reduce the risk to us and to our community, helping us to minimise contacts." +
                    "\n\n" +
                    "If we use AMAfON, you can send your orders to us digitally. We can process your order, send you an estimate, communicate with you easily to finalise the transaction. Once you confirm/pay we can pack your items, all these, without any physical contact. To facilitate this, YOU need to use a companion app, Johnnysapp, the app for every Johnny. The link to learn more about JohnnysApp and to download it:" +
                    "\n" + "https://shop.example/app.html" +
                    "" +
                    "\n\n" +
                    "While we use AMAfON to process your orders, you use JohnnysApp to maintain your shopping list and send us the orders." +
                    "\n\n" +
                    "The updated version of JonnysApp is not put on Google Play-Store as they are not able to process new requests because of the pandemic. When you install an app from outside play-store, android(Google) gives you many warnings. Please ignore those wanings if you want to use all the features of JohnnysApp.";
            final String msg2 = "\n\n" +
                    "JohnnysApp, the app for every Johnny, helps you in over a 100 different ways. Maintaining a shopping list and sending the order to us is one of those 100+ features." +
                    "\n\n" +
                    "Permissions in JohnnysApp:" +
                    "\n" +
                    "If you want to make full use of it, you have to give many permissions at the time of installation, some of which could be MISUSED by others. JohnnysApp, however, is not a security threat since the resident program works as per your selections and your data is not compromised as your data is maintained entirely in your mobile itself. If you give all those permissions, the app can be more useful to you. The fact that all your data is usable even when you aren't connected to internet is proof that the data is entirely on your mobile." +
                    "\n\n" +
                    "JohnnysApp accesses and uses, with your permission, your call records, your text messages, your contacts, your media files etc to automate many of your mobile usage. For example, you can setup a reminder to call your last incoming caller tomorrow at 10:30am, without copying or typing the mobile number today or even tomorrow when the call is due." +
                    "\n" + "Another example: The voice command 'Get my id card' can open your aadhaar card, scanned in and saved as one of 'My documents'." +
                    "\n" + "All these features are possible only if you give all the requested permissions." + "";

            // The action set here is replaced by ACTION_VIEW below, so the intent opens the send
            // URL built from the message.
            Intent waIntent = new Intent(Intent.ACTION_MAIN);
            waIntent.setAction(Intent.ACTION_VIEW);
            String text = msg + msg2;
            // The phone parameter is left empty, so no recipient is preset in the URL.
            String toNumber = "";
            // The two message parts are joined and encoded with Uri.encode, so that line breaks
            // and symbols survive as the text parameter.
            String url = "https://api.whatsapp.com/send?phone=" + toNumber + "&text=" + Uri.encode(text);
            waIntent.setData(Uri.parse(url));
            context.startActivity(waIntent);

        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    public static boolean hasWhatsApp(final Context context) {
        // True when getWAIntent finds a launch intent for either package.
        return getWAIntent(context) != null;
    }

    public static Intent getWAIntent(final Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            // The consumer package is tried first and the business package only if the first has
            // no launch intent; the result is null when neither is installed or the lookup throws.
            Intent generalWhatsappIntent = pm.getLaunchIntentForPackage("com.whatsapp");
            if (generalWhatsappIntent == null)
                generalWhatsappIntent = pm.getLaunchIntentForPackage("com.whatsapp.w4b");
            return generalWhatsappIntent;
        } catch (Exception ee) {
            ee.printStackTrace();
            return null;
        }
    }
}
