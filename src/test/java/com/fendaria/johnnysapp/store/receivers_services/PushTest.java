/*
 * Feeds push messages straight into Firebase_MessagingService.onMessageReceived while the stub
 * server runs. It then checks what reaches the local database, the server and the notification
 * list. push builds a RemoteMessage from key/value pairs, and notifications reads Robolectric's
 * shadow NotificationManager. tapOf recovers the intent a notification opens, and localStatus
 * reads a message's msg_status through a fresh DatabaseHandler. setUp clears the static Main and
 * OrderDetails instances, signs the seed shop in and creates the service.
 */
package com.fendaria.johnnysapp.store.receivers_services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.fendaria.johnnysapp.store.ServerTest;
import com.fendaria.johnnysapp.store.data.DatabaseHandler;
import com.fendaria.johnnysapp.store.data.Table_OrderMessages;
import com.fendaria.johnnysapp.store.data.Table_Orders;
import com.fendaria.johnnysapp.store.ui.Login;
import com.fendaria.johnnysapp.store.ui.Main;
import com.fendaria.johnnysapp.store.ui.order_details.OrderDetails;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.List;

import stubserver.StoreServer;

public class PushTest extends ServerTest {

    private Firebase_MessagingService service;

    @Before
    public void setUp() {
        Main.mInstance = null;
        OrderDetails.mInstance = null;
        signIn();
        // Built through Robolectric so the service's onCreate runs as it would on a device.
        service = Robolectric.buildService(Firebase_MessagingService.class).create().get();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private void push(String... pairs) {
        RemoteMessage.Builder b = new RemoteMessage.Builder("/topics/app_alerts").setNotification("Title", "Body");
        // Pairs are read two at a time, so ("task", "new_order") becomes data task=new_order; an
        // odd number of arguments throws on the last index.
        for (int i = 0; i < pairs.length; i += 2) b.addData(pairs[i], pairs[i + 1]);
        service.onMessageReceived(b.build());
    }

    private Intent tapOf(Notification n) {
        // The Intent saved in the notification's PendingIntent, that is, what a tap would start.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    private String localStatus(int id) {
        // A new handler per call, closed in finally, because waitFor may poll this many times.
        DatabaseHandler db = new DatabaseHandler(app);
        try {
            Table_OrderMessages m = Table_OrderMessages.get(db, id);
            // Returns null until the message is stored, which waitFor uses as the "not yet"
            // signal.
            return m == null ? null : m.getField("msg_status");
        } finally {
            db.close();
        }
    }

    @Test
    public void newOrderSyncsAndMessageIsStoredAcknowledgedAndOpensTheChat() throws Exception {
        push("what", "shopping_order", "task", "new_order", "order_id", "101");
        // The wait ends once message 503, which the stub holds for order 101, has been synced into
        // the local table.
        waitFor(() -> localStatus(503) != null);
        assertEquals(1, notifications().size());
        // The new-order notification carries the order id under the ID extra.
        assertEquals(101, tapOf(notifications().get(0)).getIntExtra("ID", 0));

        JsonObject m = new JsonObject();
        m.addProperty("id", 900);
        m.addProperty("order_id", 101);
        m.addProperty("sent_by", "U");
        m.addProperty("sent_on", "2024-05-10 10:00:00");
        m.addProperty("msg_text", "Any bread?");
        m.addProperty("msg_status", "S");
        m.addProperty("msg_ref", 0);
        m.addProperty("msg_ref_src", "");
        synchronized (server) {
            // A deep copy keeps the server's entry separate from m, whose JSON text is pushed
            // below.
            server.messages.add(m.deepCopy());
        }
        // The push carries the whole message as JSON, plus the order's new status and stage.
        push("what", "shopping_order", "task", "message", "order_id", "101", "msg_data", m.toString(),
                "order_status", "ACCEPT", "order_stage", "3");
        // Checked without waiting: the message is stored and marked D within onMessageReceived,
        // while the server is told only later, hence the wait on the next line.
        assertEquals("D", localStatus(900));
        waitFor(() -> "D".equals(server.message(900).get("msg_status").getAsString()));
        DatabaseHandler db = new DatabaseHandler(app);
        // The order_status from the push is written to the local order.
        assertEquals("ACCEPT", Table_Orders.get(db, 101).getField("order_status"));
        db.close();
        assertEquals(2, notifications().size());
        Intent tap = tapOf(notifications().get(1));
        assertEquals(OrderDetails.class.getName(), tap.getComponent().getClassName());
        assertEquals(101, tap.getIntExtra("ID", 0));
        // MSGS marks that the tap opens the order's messages.
        assertTrue(tap.getBooleanExtra("MSGS", false));
    }

    @Test
    public void receiptsChangeSilentlyAlertsOpenMainOthersShowNothing() throws Exception {
        push("what", "shopping_order", "task", "new_order", "order_id", "101");
        waitFor(() -> localStatus(503) != null);
        // Counted after the new-order notification, so the checks below see only later ones.
        int before = notifications().size();
        // Delivery (message_got) and read (message_read) receipts only change the local status, D
        // then R, and add no notification.
        push("what", "shopping_order", "task", "message_got", "message_id", "503");
        assertEquals("D", localStatus(503));
        push("what", "shopping_order", "task", "message_read", "message_id", "503");
        assertEquals("R", localStatus(503));
        // A message with an unknown what, and one with no what at all, are both ignored.
        push("what", "something_else", "task", "message");
        push("task", "new_order");
        assertEquals(before, notifications().size());
        // activity_alert adds exactly one notification, and its tap opens Main.
        push("what", "activity_alert");
        assertEquals(before + 1, notifications().size());
        assertEquals(Main.class.getName(), tapOf(notifications().get(before)).getComponent().getClassName());
    }

    @Test
    public void tokenMadeLaterReachesTheServerThroughLogin() throws Exception {
        Field token = FirebaseInstanceId.class.getDeclaredField("token");
        token.setAccessible(true);
        // Clearing the token through reflection makes Login start with no token, so the token can
        // reach the server only after the service below creates it.
        token.set(FirebaseInstanceId.getInstance(), null);
        Robolectric.buildActivity(Login.class).setup();
        Robolectric.buildService(Firebase_InstanceIDService.class).create();
        String made = FirebaseInstanceId.getInstance().getToken();
        assertNotNull(made);
        // Polled because the upload runs asynchronously after Login has started.
        waitFor(() -> made.equals(server.account(StoreServer.SEED_PHONE).get("token").getAsString()));
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains("app_alerts"));
    }
}
