/*
 * Robolectric tests of the order details screen against the test server: the header fields, and
 * each order action checked both on the server's copy of the order and in the local Table_Orders
 * row. Every test starts signed in, with a full read from the server already finished. Each action
 * goes through a confirm dialog followed by settle, which waits for the Reader and Writer flags to
 * drop. With the server stopped, an action must leave the order, its labels and its buttons as
 * they were.
 */
package com.fendaria.johnnysapp.store.ui.order_details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;

import com.fendaria.johnnysapp.store.R;
import com.fendaria.johnnysapp.store.ServerTest;
import com.fendaria.johnnysapp.store.data.Table_Orders;
import com.fendaria.johnnysapp.store.online.Reader;
import com.fendaria.johnnysapp.store.online.Writer;
import com.fendaria.johnnysapp.store.utils.DateUtils;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class OrderDetailsTest extends ServerTest {

    private OrderDetails d;

    @Before
    public void synced() throws Exception {
        signIn();
        // Clears the static instances of OrderDetails and Main so that no screen from an earlier
        // test is reused.
        OrderDetails.mInstance = null;
        com.fendaria.johnnysapp.store.ui.Main.mInstance = null;
        // A full read fills the local tables before any screen opens.
        Reader.read(app, null);
        waitFor(() -> !Reader.IS_READING);
    }

    private void open(int id) throws Exception {
        // The order id goes in the "ID" extra; setup runs the activity through create, start and
        // resume.
        d = Robolectric.buildActivity(OrderDetails.class, new Intent(app, OrderDetails.class).putExtra("ID", id)).setup().get();
        settle();
    }

    /** Runs the main looper until no call to the server is pending. */
    private void settle() throws Exception {
        // Idling first runs queued main-thread work, which may start a read or write; waiting on
        // the flags before that could pass while such a call has yet to begin.
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> !Reader.IS_READING && !Writer.IS_WRITING);
    }

    private static String text(View v) {
        return ((android.widget.TextView) v).getText().toString();
    }

    /** Taps a button and confirms its dialog. */
    private void confirm(View button) throws Exception {
        button.performClick();
        // The dialog the click opened is the latest one, and its positive button confirms.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    private JsonObject onServer() {
        synchronized (server) {
            // Returns a deep copy, so the test reads a snapshot taken under the server's lock.
            return server.order(101).deepCopy();
        }
    }

    private int shown(View... views) {
        int n = 0;
        // Counts only VISIBLE views; GONE and INVISIBLE both count as hidden.
        for (View v : views) n += v.getVisibility() == View.VISIBLE ? 1 : 0;
        return n;
    }

    @Test
    public void headerShowsTheOrder() throws Exception {
        open(101);
        assertEquals("Asha Rao", text(d.tvName));
        assertEquals("9000000001", text(d.tvNumber));
        // The date is expected exactly as DateUtils.getLocalDateTime formats the server's value.
        assertEquals(DateUtils.getLocalDateTime("2024-05-10 09:15:00"), text(d.tvDate));
        assertEquals("New", text(d.tvStatus));
        assertEquals("#5001", text(d.tvOrderID));
        assertEquals("Please deliver before noon. Ring the bell twice.", text(d.tvNotes));
        assertEquals(View.VISIBLE, d.tvNotes.getVisibility());
        // Notes start on one line, and a tap expands them to 20.
        assertEquals(1, d.tvNotes.getMaxLines());
        d.tvNotes.performClick();
        assertEquals(20, d.tvNotes.getMaxLines());
        // An unpaid order hides the paid info and shows the Paid button.
        assertEquals(View.GONE, d.tvPaidInfo.getVisibility());
        assertEquals(View.VISIBLE, d.btnPaid.getVisibility());
        // The avatar loads asynchronously; waits until a 64-pixel-wide bitmap has replaced what
        // was shown first.
        waitFor(() -> d.imgAvatar.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) d.imgAvatar.getDrawable()).getBitmap().getWidth() == 64);

        assertEquals(View.GONE, d.llAddressContainer.getVisibility());
        d.btnAddress.performClick();
        assertEquals(View.VISIBLE, d.llAddressContainer.getVisibility());
        assertEquals("12, 3rd Cross, Indiranagar", text(d.tvAddress));
        // The address starts at three lines and also expands to 20 on a tap.
        assertEquals(3, d.tvAddress.getMaxLines());
        d.tvAddress.performClick();
        assertEquals(20, d.tvAddress.getMaxLines());
        d.imgLocate.performClick();
        Intent map = shadowOf(d).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The locate button opens a geo: URI at 0,0 whose query holds the order's coordinates with
        // the customer's name as a label.
        assertEquals("geo:0,0?q=12.9716,77.5946(Asha Rao)", map.getDataString());
        d.btnAddress.performClick();
        assertEquals(View.GONE, d.llAddressContainer.getVisibility());

        // Paid, no location, no notes, the default avatar.
        open(102);
        assertEquals(View.VISIBLE, d.tvPaidInfo.getVisibility());
        assertEquals("Paid on " + DateUtils.getLocalDateTime("2024-05-09 18:40:00"), text(d.tvPaidInfo));
        assertEquals(View.GONE, d.btnPaid.getVisibility());
        assertEquals(View.GONE, d.tvNotes.getVisibility());
        assertEquals(View.VISIBLE, d.btnAddress.getVisibility());
        assertEquals(View.GONE, d.imgLocate.getVisibility());
        // With no avatar the screen shows the wmv drawable.
        assertEquals(R.drawable.wmv, shadowOf(d.imgAvatar.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void actionsChangeTheOrderOnTheServerAndHere() throws Exception {
        open(101);
        // A new order offers Reject, Complete and Update.
        assertEquals(3, shown(d.btnReject, d.btnComplete, d.btnUpdate));

        confirm(d.btnReject);
        assertEquals("REJECT", onServer().get("order_status").getAsString());
        // Reject sets stage 5 on the server, shows Accept and hides the other three buttons.
        assertEquals(5, onServer().get("order_stage").getAsInt());
        assertEquals("REJECT", Table_Orders.get(d.DB, 101).getField("order_status"));
        assertEquals("Rejected", text(d.tvStatus));
        assertEquals(View.VISIBLE, d.btnAccept.getVisibility());
        assertEquals(0, shown(d.btnReject, d.btnComplete, d.btnUpdate));

        confirm(d.btnAccept);
        assertEquals("ACCEPT", onServer().get("order_status").getAsString());
        assertEquals("ACCEPT", Table_Orders.get(d.DB, 101).getField("order_status"));
        assertEquals(View.GONE, d.btnAccept.getVisibility());

        d.tvStatus.performClick();
        ShadowAlertDialog stages = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // Tapping the status lists seven stages; item 3, "Packed", is stage 4, so stage numbers
        // run one above the item index.
        assertEquals(7, stages.getItems().length);
        assertEquals("Packed", stages.getItems()[3].toString());
        stages.clickOnItem(3);
        settle();
        assertEquals(4, onServer().get("order_stage").getAsInt());
        assertEquals(4, Table_Orders.get(d.DB, 101).getFieldInt("order_stage"));
        assertEquals("Packed", text(d.tvStatus));

        confirm(d.btnPaid);
        // Marking paid stores payment_done as "T" both on the server and locally.
        assertEquals("T", onServer().get("payment_done").getAsString());
        assertEquals("T", Table_Orders.get(d.DB, 101).getField("payment_done"));
        assertEquals(View.VISIBLE, d.tvPaidInfo.getVisibility());
        assertTrue(text(d.tvPaidInfo).startsWith("Paid on "));

        confirm(d.btnComplete);
        assertEquals("FINISH", onServer().get("order_status").getAsString());
        // Complete sets FINISH at stage 7 and hides every action button and the compose bar.
        assertEquals(7, onServer().get("order_stage").getAsInt());
        assertEquals("Completed", text(d.tvStatus));
        assertEquals(0, shown(d.btnAccept, d.btnReject, d.btnComplete, d.btnUpdate, d.findViewById(R.id.llCompose)));
    }

    @Test
    public void actionsTheServerMissesLeaveTheOrderAsItWas() throws Exception {
        open(101);
        // With the server stopped every call fails, so nothing below may change the order.
        server.stop();
        for (View b : new View[] {d.btnReject, d.btnPaid, d.btnComplete}) confirm(b);
        d.tvStatus.performClick();
        // Item 3 would set stage 4 if the server answered.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        settle();
        Table_Orders o = Table_Orders.get(d.DB, 101);
        assertEquals("NEW", o.getField("order_status"));
        assertEquals(1, o.getFieldInt("order_stage"));
        assertEquals("New", text(d.tvStatus));
        assertEquals(View.VISIBLE, d.btnPaid.getVisibility());
        assertEquals(3, shown(d.btnReject, d.btnComplete, d.btnUpdate));

        // Order 104 starts rejected; accepting it with the server down leaves it rejected with
        // Accept still shown.
        open(104);
        confirm(d.btnAccept);
        assertEquals("REJECT", Table_Orders.get(d.DB, 104).getField("order_status"));
        assertEquals(View.VISIBLE, d.btnAccept.getVisibility());
    }

    @Test
    public void theEstimateIsSentAfterTheScreenIsRecreated() throws Exception {
        ActivityController<OrderDetails> c = Robolectric.buildActivity(OrderDetails.class, new Intent(app, OrderDetails.class).putExtra("ID", 101)).setup();
        settle();
        // recreate() destroys and rebuilds the activity; the Update button of the new instance
        // must still reach the server.
        d = c.recreate().get();
        settle();
        confirm(d.btnUpdate);
        // Sending the estimate moves the order to stage 2.
        assertEquals(2, onServer().get("order_stage").getAsInt());
        assertEquals("Estimate sent", text(d.tvStatus));
    }
}
