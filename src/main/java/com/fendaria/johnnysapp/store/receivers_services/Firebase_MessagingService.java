/*
 * Turns incoming Firebase messages into Android notifications and hands store-order messages to
 * Store. onMessageReceived copies the data payload into a Bundle, takes a title and body from it
 * or from a notification payload, and calls showNotification. showNotification first asks
 * handleWhat whether the "what" key marks the message as handled without a notification. Otherwise
 * it builds a notification that opens OrderDetails for shopping orders or Main for anything else.
 * Notification IDs come from a static counter shared by all calls. Other helpers create the
 * notification channel, send the token through Customer.updateFCM and read the device ID and name.
 */
package com.fendaria.johnnysapp.store.receivers_services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.fendaria.johnnysapp.store.R;
import com.fendaria.johnnysapp.store.online.Customer;
import com.fendaria.johnnysapp.store.ui.Main;
import com.fendaria.johnnysapp.store.ui.order_details.OrderDetails;
import com.fendaria.johnnysapp.store.utils.PermissionManager;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class Firebase_MessagingService extends FirebaseMessagingService {

    private static final String TAG = "MessagingService";
    private static final String NOTIFICATION_CHANNEL_ID = "com.fendaria.johnnysapp.store_v1";
    private static final String NOTIFICATION_CHANNEL_NAME = "Internal Messages";
    /**
     * Next notification ID, starting at 1200; each shown notification takes one value, which is
     * also its PendingIntent request code.
     */
    private static int NOTIFICATION_ID = 1200;
    private static int TRACKER_NOTIFICATION_ID = 1190;

    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {
        try {
            Log.d(TAG, "From: " + remoteMessage.getFrom());

            if (remoteMessage.getFrom().startsWith("/topics/")) {
                // message received from some topic.
                String topic;
                String[] parts = remoteMessage.getFrom().split("/");
                topic = parts[parts.length - 1];
            }

            Map<String, String> remoteMessageData = remoteMessage.getData();
            Bundle data = new Bundle();
            // Each data entry is copied into a Bundle so it can be passed to handleWhat, to Store
            // and as an Intent extra.
            if (remoteMessageData != null && remoteMessageData.size() > 0) {
                for (String key : remoteMessageData.keySet()) {
                    data.putString(key, remoteMessageData.get(key));
                }
            }

            String title = "";
            String message = "";

            // The data keys "title" and "body" are only a fallback; a notification payload below
            // replaces both.
            if (data.size() > 0) {
                title = data.getString("title", "");
                message = data.getString("body", "");
            }

            // Check if message contains a notification payload.
            if (remoteMessage.getNotification() != null) {
                title = remoteMessage.getNotification().getTitle();
                message = remoteMessage.getNotification().getBody();
                Log.d(TAG, "Message Notification Body: " + message);
            }

            showNotification(this, title, message, "", null, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }

    public static void showNotification(Context context, String messageTitle, String messageBody, String NotificationNumber, Bitmap image, Bundle data) {
        try {
            // Returns with no notification when handleWhat reports the message as fully handled,
            // for example "new_im", a missing "what", or a store receipt.
            if (handleWhat(context, messageTitle, messageBody, data))
                return;

            String what = (data != null && data.containsKey("what")) ? data.getString("what") : "";
            // getString can still return null for a key stored with a null value, so it is
            // normalised to "" before the equals checks.
            if (TextUtils.isEmpty(what)) what = "";

            // Nothing is shown when there is neither a title nor a body.
            if (TextUtils.isEmpty(messageTitle) && TextUtils.isEmpty(messageBody))
                return;

            // Post-increment, so the first call uses 1200, the next 1201, and so on for the life
            // of the process.
            final int NOTIFY_ID = Firebase_MessagingService.NOTIFICATION_ID++;

            Intent intent = null;

            if (what.equals("shopping_order")) {
                intent = new Intent(context, OrderDetails.class);
                // order_id must be an integer string; a missing or non-numeric value throws, and
                // the outer catch drops the notification.
                intent.putExtra("ID", Integer.parseInt(data.getString("order_id")));
                // MSGS is true only when the task is "message".
                intent.putExtra("MSGS", TextUtils.equals(data.getString("task"), "message"));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            } else {
                intent = new Intent(context, Main.class);
                // Other messages reopen Main with the notification ID and the whole data Bundle.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("nid", NOTIFY_ID);
                intent.putExtra("FCM_MESSAGE", true);
                intent.putExtra("data", data);
            }

            // A distinct request code per notification keeps PendingIntents apart. With
            // FLAG_UPDATE_CURRENT, a matching one would otherwise have its extras replaced.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, NOTIFY_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            String id = NOTIFICATION_CHANNEL_ID;

            // Channels are only needed on Android 8.0 (API 26) and above; older versions use the
            // ID constant as is.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                id = createNotificationChannel(context, NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME);
            }

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, id)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle((messageTitle == null || messageTitle.equals("") ? context.getString(R.string.app_name) : messageTitle))
                    .setContentText(messageBody)
                    .setContentInfo(NotificationNumber)
                    .setSubText("Message")
                    .setAutoCancel(true)
                    .setOngoing(true)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setContentIntent(pendingIntent);

            notificationBuilder.setDefaults(Notification.DEFAULT_ALL);

            if (PermissionManager.is26()) {
                notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
            } else {
                notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
            }

            // A bitmap, when given, is used both as the large icon and as an expanded big-picture
            // style.
            if (image != null)
                notificationBuilder.setLargeIcon(image)
                        .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(image));

            Notification notification = notificationBuilder.build();
            // Set on the built object, these flags mark the notification as ongoing and keep it
            // from being removed by the user's clear-all action.
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
            notification.flags |= Notification.FLAG_NO_CLEAR;

            final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(NOTIFY_ID, notification);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers a high-importance channel with blue lights, vibration, public lock-screen
     * visibility and the default notification sound. It returns the given id unchanged, and on
     * versions below API 26 it only returns it.
     */
    public static String createNotificationChannel(Context context, String id, String name) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();

            NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
            channel.enableLights(true);
            channel.setLightColor(Color.BLUE);
            channel.enableVibration(true);
            channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), attributes);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
            return id;
        }
        return id;
    }

    /**
     * Passes the token to Customer.updateFCM with a callback that reads the "result" field; any
     * exception is only printed.
     */
    public static void sendFCMToServer(Context context, String token){
        try{
            Customer.updateFCM(context, token, mainJObj -> {
                if (mainJObj != null){
                    try{
                        mainJObj.getString("result").equalsIgnoreCase("success");
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    // Returns true when the message is fully handled and no notification should be shown.
    public static boolean handleWhat(Context context, String messageTitle, String messageBody, Bundle data) {
        try {
            String what = (data != null && data.containsKey("what")) ? data.getString("what") : "";
            // A missing or empty "what" counts as "new_im". Both "new_im" and unknown values are
            // suppressed, "activity_alert" is shown, and "shopping_order" defers to Store's return
            // value.
            if (TextUtils.isEmpty(what)) what = "new_im";

            switch (what) {
                case "new_im":
                    return true;

                case "activity_alert":
                    return false;

                case "shopping_order":
                    // Store Notifications
                    return Store.handleStoreNotification(context, messageTitle, messageBody, data);
                default:
                    return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // On an exception it returns false, so showNotification still tries to show the
            // message.
            return false;
        }
    }

    /**
     * Reads Settings.Secure.ANDROID_ID and returns "" instead of null or empty.
     */
    public static String getUniqueID(Context context) {
        String device_id = "";
        try {
            device_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            device_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        return TextUtils.isEmpty(device_id) ? "" : device_id;
    }

    /**
     * Prefixes the manufacturer unless the model already starts with it (case-sensitive), then
     * uppercases the first letter. For example, manufacturer "acme" and model "X1" give "acme X1",
     * then "Acme X1". On an exception it returns "unknown".
     */
    public static String getDeviceName() {
        try {
            String manufacturer = Build.MANUFACTURER;
            String name = Build.MODEL;
            if (!name.startsWith(manufacturer)) {
                name = manufacturer + " " + name;
            }
            if (name.length() == 0) {
                return "";
            }
            char first = name.charAt(0);
            if (Character.isUpperCase(first)) {
                return name;
            }
            return Character.toUpperCase(first) + name.substring(1);
        } catch (Exception e) {
            Log.e("getDeviceName", e.toString());
            return "unknown";
        }
    }

    private void scheduleJob() {
    }

}
