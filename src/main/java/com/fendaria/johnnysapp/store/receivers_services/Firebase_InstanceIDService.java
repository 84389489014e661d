/*
 * Subscribes the app to Firebase topics and runs a one-time callback once an FCM token is
 * available. getFCMToken stores the callback in the shared static runAfter. It runs the callback
 * at once if a token already exists or the lookup throws. Otherwise onTokenRefresh runs it later
 * through sendRegistrationToServer, which clears the field so it fires once.
 */
package com.fendaria.johnnysapp.store.receivers_services;

import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessaging;

public class Firebase_InstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = "InstanceIDService";

    public static final String TOPIC_APP_ALERTS = "app_alerts";
    public static final String TOPIC_APP_UPDATE = "app_updates";
    /**
     * Pending callback shared by getFCMToken and onTokenRefresh; null when nothing is waiting.
     */
    private static Runnable runAfter;

    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        sendRegistrationToServer(refreshedToken);
    }

    private void sendRegistrationToServer(String token) {
        if (runAfter != null){
            runAfter.run();
            runAfter = null;
        }
    }

    public static void subscribeToTopic(String topic) {
        try {
            FirebaseMessaging.getInstance().subscribeToTopic(topic);
        } catch (Exception e) {
        }
    }

    public static void unsubscribeFromTopic(String topic) {
        try {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
        } catch (Exception e) {
        }
    }

    public static void getFCMToken(Context context, Runnable runAfter_){
        try{
            runAfter = runAfter_;

            String token = FirebaseInstanceId.getInstance().getToken();

            // A null or empty token leaves the callback stored, so onTokenRefresh runs it later.
            if (token != null && !token.equals("")) {
                if (runAfter != null){
                    // The field is cleared before the call, so a refresh during or after run()
                    // does not run it again.
                    runAfter = null;
                    runAfter_.run();
                }
            }
        } catch (Exception e) {
            // If the token lookup throws, the callback still runs, so the caller goes on without a
            // token.
            if (runAfter != null){
                runAfter.run();
                runAfter = null;
            }
        }
    }
}
