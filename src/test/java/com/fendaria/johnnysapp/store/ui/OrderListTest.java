/*
 * Drives the order list on Main against the stub store server inherited from ServerTest, checking
 * what each row shows, where its buttons lead and which orders are filtered out. Each test signs
 * in, clears the static activity instances, builds Main through Robolectric and waits until the
 * swipe layout stops refreshing before it reads rows. Server data is changed only inside
 * synchronized (server), the lock the stub holds while it answers. A later refresh, through the
 * swipe listener or the menu item, pulls each change into the list.
 */
package com.fendaria.johnnysapp.store.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendaria.johnnysapp.store.R;
import com.fendaria.johnnysapp.store.ServerTest;
import com.fendaria.johnnysapp.store.data.DatabaseHandler;
import com.fendaria.johnnysapp.store.data.Table_Items;
import com.fendaria.johnnysapp.store.data.Table_OrderItems;
import com.fendaria.johnnysapp.store.data.Table_Orders;
import com.fendaria.johnnysapp.store.ui.order_details.OrderDetails;
import com.fendaria.johnnysapp.store.utils.DateUtils;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

import stubserver.StoreServer;

public class OrderListTest extends ServerTest {

    private Main main;

    /**
     * Clearing Main.mInstance and OrderDetails.mInstance keeps a static reference to an earlier
     * test's screen from carrying into this one.
     */
    @Before
    public void signedIn() {
        signIn();
        Main.mInstance = null;
        OrderDetails.mInstance = null;
    }

    /**
     * setup() starts the first sync, and the wait returns only once the swipe layout stops
     * refreshing, so the rows reflect the server rather than an empty or stored list.
     */
    private Main openMain() throws Exception {
        main = Robolectric.buildActivity(Main.class).setup().get();
        waitFor(() -> !main.swipeLayout.isRefreshing());
        return main;
    }

    /** The row on screen for an adapter position, scrolled into view. */
    private View row(int position) {
        main.rvOrders.scrollToPosition(position);
        // Idling the main looper for 50 ms lets the RecyclerView lay out after the scroll. Without
        // it the view holder lookup below can return null and the call throws
        // NullPointerException.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return main.rvOrders.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Edits the stub's order JSON under the server lock, so the edit never interleaves with the
     * stub building a reply. Any value that is not a Number is cast to String, so other types
     * throw ClassCastException.
     */
    private void setOnServer(int orderId, String field, Object value) {
        synchronized (server) {
            if (value instanceof Number) server.order(orderId).addProperty(field, (Number) value);
            else server.order(orderId).addProperty(field, (String) value);
        }
    }

    @Test
    public void listShowsStoredOrdersAtOnceThenSyncsAndRefreshes() throws Exception {
        // Order 999 exists only in SQLite, so a row showing it on the first frame can only have
        // come from the local database.
        Table_Orders stored = new Table_Orders();
        stored.setFieldInt("id", 999);
        stored.setField("user_name", "Stored customer");
        stored.save(new DatabaseHandler(app));
        synchronized (server) {
            server.message(503).addProperty("msg_status", "R");
            // Ten copies of message 506 under new ids 900 to 909 are what let the second row's
            // badge later read "9+".
            for (int i = 0; i < 10; i++) {
                JsonObject m = server.message(506).deepCopy();
                m.addProperty("id", 900 + i);
                server.messages.add(m);
            }
            // The server answers only once this lock is released: the list comes from SQLite.
            main = Robolectric.buildActivity(Main.class).setup().get();
            assertEquals("Corner Stores", main.tvShopName.getText().toString());
            assertEquals(StoreServer.SEED_PHONE, main.tvShopNumber.getText().toString());
            assertEquals(1, main.rvOrders.getAdapter().getItemCount());
            assertEquals("Stored customer", text(row(0), R.id.tvName));
        }
        waitFor(() -> !main.swipeLayout.isRefreshing());
        // The list holds three orders, not four: after the sync the stored order 999 is no longer
        // listed. The catalog items and order 101's lines are now in the database too.
        assertEquals(3, main.rvOrders.getAdapter().getItemCount());
        assertEquals(5, Table_Items.getList(main.DB).size());
        assertEquals(3, Table_OrderItems.getList(main.DB, 101).size());
        View r = row(0);
        assertEquals("Asha Rao", text(r, R.id.tvName));
        assertEquals("9000000001", text(r, R.id.tvNumber));
        // The date is rewritten into the device's local form. It must equal DateUtils' conversion
        // and must no longer be the raw server string that starts with the year.
        assertEquals(DateUtils.getLocalDateTime("2024-05-10 09:15:00"), text(r, R.id.tvDate));
        assertFalse(text(r, R.id.tvDate).startsWith("2024"));
        assertEquals("New", text(r, R.id.tvStatus));
        assertEquals("#5001", text(r, R.id.tvOrderID));
        assertEquals(View.GONE, r.findViewById(R.id.rlMessageCount).getVisibility());
        ImageView avatar = r.findViewById(R.id.imgAvatar);
        // The avatar is loaded asynchronously, and the wait ends once a 64-pixel-wide bitmap is
        // showing.
        waitFor(() -> avatar.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 64);

        r = row(1);
        assertEquals("Confirmed", text(r, R.id.tvStatus));
        assertEquals("9+", text(r, R.id.tvMessageCount));
        assertEquals(View.VISIBLE, r.findViewById(R.id.rlMessageCount).getVisibility());
        Drawable wmv = ((ImageView) r.findViewById(R.id.imgAvatar)).getDrawable();
        // This row's avatar is the wmv drawable resource rather than a downloaded bitmap.
        assertEquals(R.drawable.wmv, shadowOf(wmv).getCreatedFromResId());
        // Row 2's badge shows a plain count, unlike the "9+" on row 1.
        assertEquals("1", text(row(2), R.id.tvMessageCount));

        setOnServer(103, "order_stage", 6);
        // Calls the swipe layout's private listener by reflection, the callback a pull-down
        // gesture ends in, so the changed stage reaches row 2 without a simulated drag.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(main.swipeLayout, "mListener").onRefresh();
        waitFor(() -> !main.swipeLayout.isRefreshing());
        assertEquals("Out for delivery", text(row(2), R.id.tvStatus));

        setOnServer(103, "user_name", "Meena I.");
        // The toolbar refresh item is a second route to the same sync, and the new name proves
        // that it ran.
        shadowOf(main).clickMenuItem(R.id.action_refresh);
        waitFor(() -> !main.swipeLayout.isRefreshing());
        assertEquals("Meena I.", text(row(2), R.id.tvName));
    }

    @Test
    public void rowsDialTheCustomerAndOpenTheirDetails() throws Exception {
        openMain();
        // The call button opens the dialer with the row's number instead of placing the call.
        row(0).findViewById(R.id.btnCall).performClick();
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:9000000001", dial.getDataString());

        // The view button opens OrderDetails for order 101 without a MSGS extra, while row 1's
        // message badge sets MSGS to true.
        row(0).findViewById(R.id.btnView).performClick();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(OrderDetails.class.getName(), view.getComponent().getClassName());
        assertEquals(101, view.getIntExtra("ID", 0));
        assertFalse(view.hasExtra("MSGS"));

        row(1).findViewById(R.id.rlMessageCount).performClick();
        Intent msgs = shadowOf(main).getNextStartedActivity();
        assertEquals(102, msgs.getIntExtra("ID", 0));
        assertTrue(msgs.getBooleanExtra("MSGS", false));

        // Built from the badge's intent, the details screen starts on pager page 1, and its own
        // call button dials order 102's customer.
        OrderDetails details = Robolectric.buildActivity(OrderDetails.class, msgs).setup().get();
        assertEquals(1, ((android.support.v4.view.ViewPager) details.findViewById(R.id.vpContainer)).getCurrentItem());
        details.findViewById(R.id.btnCall).performClick();
        dial = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:9000000002", dial.getDataString());
    }

    @Test
    public void onlyOpenOrTodaysOrdersAreListedElseNoRecordAndBackTwiceExits() throws Exception {
        // Today's date in UTC, in the stub's own format, so that order 103 counts as placed today.
        String today = LocalDateTime.now(ZoneOffset.UTC).format(StoreServer.DATE_FORMAT);
        setOnServer(101, "order_status", "FINISH");
        setOnServer(102, "order_status", "CANCEL");
        setOnServer(103, "order_status", "FINISH");
        setOnServer(103, "order_date", today);
        // Only order 103 is left: the finished and cancelled orders are hidden unless they are
        // dated today. The empty-state text stays hidden while a row exists.
        openMain();
        assertEquals(1, main.rvOrders.getAdapter().getItemCount());
        assertEquals("Meena Iyer", text(row(0), R.id.tvName));
        assertEquals(View.GONE, main.tvNoRecord.getVisibility());

        // Moving order 103 to an earlier day leaves nothing to list, so the list view is hidden
        // and the no-record text is shown.
        setOnServer(103, "order_date", "2024-05-08 08:05:00");
        shadowOf(main).clickMenuItem(R.id.action_refresh);
        waitFor(() -> !main.swipeLayout.isRefreshing());
        assertEquals(View.VISIBLE, main.tvNoRecord.getVisibility());
        assertEquals(View.GONE, main.rvOrders.getVisibility());

        // The first back press only warns with a toast, and a second one finishes the activity.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        assertEquals("Press back once more to exit.", ShadowToast.getTextOfLatestToast());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
