/*
 * Plain stand-in for Firebase Cloud Messaging (no Google services here): holds the push token
 * made on the device by FirebaseInstanceIdService.
 */
package com.google.firebase.iid;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private volatile String token;

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * The token made on the device, or null while none has been made yet.
     */
    public String getToken() {
        return token;
    }

    void setToken(String token) {
        this.token = token;
    }
}
