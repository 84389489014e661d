/*
 * Opens OrderDetails for a chosen order the way Main's rows do, after a full sync, and drives its
 * items list. The tests edit quantity and rate, toggle stock, link a row to a catalog item through
 * ItemSelection, swipe a row to quote it in the compose box and send the estimate. OrderScreenTest
 * holds the shared steps: open() syncs, builds the screen and waits for the read-marking sync it
 * starts; row() scrolls a position into view; swipe() fakes a finger drag; forgetScreen() resets
 * the statics after each test. Results handed between the separately built activities are passed
 * back with receiveResult.
 */
package com.fendaria.johnnysapp.store.ui.order_details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.fendaria.johnnysapp.store.R;
import com.fendaria.johnnysapp.store.ServerTest;
import com.fendaria.johnnysapp.store.data.Table_OrderMessages;
import com.fendaria.johnnysapp.store.online.AsyncListener;
import com.fendaria.johnnysapp.store.online.Reader;
import com.fendaria.johnnysapp.store.receivers_services.Firebase_InstanceIDService;
import com.fendaria.johnnysapp.store.utils.Http;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Opens an order's screen the way Main does, on a phone-sized screen, and drives its lists. */
@Config(qualifiers = "w411dp-h891dp")
abstract class OrderScreenTest extends ServerTest {

    /**
     * The messages flag becomes the MSGS extra, the same flag Main's message badge sets.
     */
    OrderDetails open(int id, boolean messages) throws Exception {
        signIn();
        Robolectric.setupService(Firebase_InstanceIDService.class); // the host makes the push token
        boolean[] done = {false};
        // Waits for a full Reader sync, so the order, its items and its messages are in the local
        // database before the screen reads them.
        Reader.read(app, new AsyncListener() {
            public void onStart() { }
            public void onProgressUpdate(Integer... v) { }
            public void onResult(Boolean ok, Http.Response r) { done[0] = true; }
            public void onFinish() { }
        });
        waitFor(() -> done[0]);
        Intent intent = new Intent(app, OrderDetails.class).putExtra("ID", id).putExtra("MSGS", messages);
        OrderDetails d = Robolectric.buildActivity(OrderDetails.class, intent).setup().get();
        // Opening marks the customer's messages read and syncs again: let that finish.
        waitFor(() -> Table_OrderMessages.getUnread(d.DB, id) == null && !Reader.IS_READING);
        // A final half-second idle lets the lists lay out after the sync's callbacks.
        idle();
        return d;
    }

    /**
     * Resets the statics that OrderDetails and ChatHelper keep across activities, setting the
     * last-played index to -1, so player or screen state from one test does not leak into the
     * next.
     */
    @After
    public void forgetScreen() {
        OrderDetails.mInstance = null;
        ChatHelper.MEDIA_PLAYER_OBJ = null;
        ChatHelper.mLastPlayedIndex = -1;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    static View row(RecyclerView rv, int pos) {
        idle();
        // Scrolls only when the position has no view holder yet, then idles again so the scrolled
        // row is laid out. A position still off screen after that throws NullPointerException.
        if (rv.findViewHolderForAdapterPosition(pos) == null) {
            rv.scrollToPosition(pos);
            idle();
        }
        return rv.findViewHolderForAdapterPosition(pos).itemView;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Returns the resource id the drawable was inflated from, so tests can compare icons by
     * resource.
     */
    static int res(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    /** Swipes a row to the right with a finger. */
    static void swipe(RecyclerView rv, int pos) {
        View v = row(rv, pos);
        // The drag runs along the row's vertical centre and starts 5 px from the left edge.
        float y = v.getTop() + v.getHeight() / 2f, w = rv.getWidth();
        long t = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
        // Ten moves 10 ms apart, each w/12 further right, end at 5 + 10w/12. On a 1080-pixel list
        // that is steps of 90 px finishing at x = 905, about 84% of the width, with the release at
        // 110 ms.
        for (int i = 1; i <= 10; i++) {
            rv.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 5 + i * w / 12, y, 0));
        }
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 5 + w * 10 / 12, y, 0));
        idle();
    }
}

public class ItemsTest extends OrderScreenTest {

    @Test
    public void itemsEditLinkQuoteAndSendTheEstimate() throws Exception {
        OrderDetails d = open(101, false);
        ItemsFragment f = d.mPagerAdapter.mItems;
        // These are the starting totals for order 101's three items. Typing into the fields
        // recomputes them with no button press: qty rises from 7 to 8 and the amount from 45 to
        // 195.
        assertEquals("Items: 3 (qty: 7), Amt: 45", f.tvItemCount.getText().toString());
        View r0 = row(f.rvItems, 0);
        ((TextView) r0.findViewById(R.id.edQty)).setText("3");
        ((TextView) r0.findViewById(R.id.edRate)).setText("50");
        assertEquals("Items: 3 (qty: 8), Amt: 195", f.tvItemCount.getText().toString());
        // Marking row 2 out of stock drops it from the item count and quantity (3 items to 2, qty
        // 8 to 4) but leaves the amount at 195. The row is listed as No Stock and its quantity
        // field is locked.
        row(f.rvItems, 2).findViewById(R.id.btnStockAvailable).performClick();
        View r2 = row(f.rvItems, 2);
        assertEquals("Items: 2 (qty: 4), Amt: 195,  No Stock: 1", f.tvItemCount.getText().toString());
        assertEquals(View.VISIBLE, r2.findViewById(R.id.btnNoStock).getVisibility());
        assertFalse(r2.findViewById(R.id.edQty).isEnabled());

        // Link row 0 ("Rice") to the catalog: the picker opens filtered by its name.
        row(f.rvItems, 0).findViewById(R.id.llItemSelection).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(d).getNextStartedActivityForResult();
        // The picker is built from the intent OrderDetails started, so it opens filtered by the
        // row's name and shows one catalog match. Tapping that match finishes the picker with a
        // result, which is passed back by hand.
        ItemSelection sel = Robolectric.buildActivity(ItemSelection.class, pick.intent).setup().get();
        assertEquals(1, sel.alItems.size());
        row(sel.rvItems, 0).performClick();
        assertTrue(sel.isFinishing());
        shadowOf(d).receiveResult(pick.intent, shadowOf(sel).getResultCode(), shadowOf(sel).getResultIntent());
        assertEquals("Rice 5kg", text(row(f.rvItems, 0), R.id.tvLinkName));

        // Swiping row 1 quotes that item above the compose box as "Item: Sugar".
        swipe(f.rvItems, 1);
        View compose = d.findViewById(R.id.llCompose);
        assertEquals(View.VISIBLE, compose.findViewById(R.id.cvMessageRef).getVisibility());
        assertEquals("Item: Sugar", text(compose, R.id.tvMessageRef));

        // Confirming the update dialog posts the estimate, and the wait ends when the stub records
        // order_stage 2.
        d.btnUpdate.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> { synchronized (server) { return server.order(101).get("order_stage").getAsInt() == 2; } });
        synchronized (server) {
            // The edited qty and rate arrive as strings, the catalog link as item 11, and the
            // out-of-stock row 303 as EMPTY.
            JsonObject rice = server.orderItem(301);
            assertEquals("3", rice.get("qty").getAsString());
            assertEquals("50", rice.get("rate").getAsString());
            assertEquals(11, rice.get("item_link").getAsInt());
            assertEquals("EMPTY", server.orderItem(303).get("item_status").getAsString());
        }
        waitFor(() -> d.tvStatus.getText().toString().equals("Estimate sent"));
        // After the reload the quantity reads "3.0", formatted from the synced value rather than
        // the typed "3", and the link name is still there.
        waitFor(() -> text(row(f.rvItems, 0), R.id.edQty).equals("3.0"));
        assertEquals("Rice 5kg", text(row(f.rvItems, 0), R.id.tvLinkName));
    }

    @Test
    public void pickerNewNameEmptyNameToggleBackAndClosedOrder() throws Exception {
        synchronized (server) {
            server.items.clear(); // a shop with no catalog yet: the picker offers New at once
        }
        OrderDetails d = open(101, false);
        ItemsFragment f = d.mPagerAdapter.mItems;
        row(f.rvItems, 0).findViewById(R.id.llItemSelection).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(d).getNextStartedActivityForResult();
        ItemSelection sel = Robolectric.buildActivity(ItemSelection.class, pick.intent).setup().get();
        // With no catalog the picker still carries the row's name into the search box. Once the
        // box is cleared, New refuses the empty name with a toast and the picker stays open.
        assertEquals("Rice", sel.edSearchFor.getText().toString());
        sel.btnClearSearch.performClick();
        sel.btnNew.performClick();
        assertEquals("Please enter Item Name", ShadowToast.getTextOfLatestToast());
        assertFalse(sel.isFinishing());
        sel.edSearchFor.setText("Basmati Rice");
        // New with a name returns that name as the link name but leaves item_link at 0, since no
        // catalog item stands behind it.
        sel.btnNew.performClick();
        shadowOf(d).receiveResult(pick.intent, shadowOf(sel).getResultCode(), shadowOf(sel).getResultIntent());
        assertEquals("Basmati Rice", text(row(f.rvItems, 0), R.id.tvLinkName));
        assertEquals(0, f.alItems.get(0).getFieldInt("item_link"));

        // Toggling stock off and on restores the row: the stock button shows again, the rate is
        // editable, and the totals return to their starting values.
        row(f.rvItems, 1).findViewById(R.id.btnStockAvailable).performClick();
        row(f.rvItems, 1).findViewById(R.id.btnNoStock).performClick();
        View r1 = row(f.rvItems, 1);
        assertEquals(View.VISIBLE, r1.findViewById(R.id.btnStockAvailable).getVisibility());
        assertTrue(r1.findViewById(R.id.edRate).isEnabled());
        assertEquals("Items: 3 (qty: 7), Amt: 45", f.tvItemCount.getText().toString());

        // A rejected order is read-only: fields and toggles locked, the name opens no picker.
        OrderDetails closed = open(104, false);
        View r = row(closed.mPagerAdapter.mItems.rvItems, 0);
        assertFalse(r.findViewById(R.id.edQty).isEnabled());
        assertFalse(r.findViewById(R.id.btnNoStock).isEnabled());
        r.findViewById(R.id.llItemSelection).performClick();
        // A locked name starts no activity, so the next started-for-result intent is null.
        assertEquals(null, shadowOf(closed).getNextStartedActivityForResult());
    }
}
