/*
 * Plain stand-in for Firebase Cloud Messaging (no Google services here): when the service is
 * started and no token exists yet, it makes one on the device and calls onTokenRefresh().
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.UUID;

public class FirebaseInstanceIdService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();
            if (instanceId.getToken() == null) {
                instanceId.setToken(UUID.randomUUID().toString());
                onTokenRefresh();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
