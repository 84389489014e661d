/*
 * Interprets server replies and offers a few network and device helpers. Response accepts either a
 * JSON object with result, msg and data keys or a plain-text body such as "success" or "denied:No
 * access", and each accessor branches on whether the body parsed as JSON. url lets a system
 * property redirect the host of a request URL, and ImageUtils passes the avatar base through it.
 * The remaining helpers read the FCM token, the device identity from the messaging service and the
 * connectivity state.
 */
package com.fendaria.johnnysapp.store.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import com.fendaria.johnnysapp.store.receivers_services.Firebase_MessagingService;
import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONObject;

public class Http {

    /**
     * Base address that avatar file names are appended to; it is not final, so it can be
     * reassigned.
     */
    public static String HTTP_AVATAR = "https://media.example/app/assets/avatar/";

    public static class Response {

        private final String mResponse;
        private JSONObject jResponse;

        /**
         * A null body is treated like an empty one. Neither parses as JSON, so jResponse stays
         * null and the plain-text branches apply.
         */
        public Response(String response) {
            if (TextUtils.isEmpty(response))
                response = "";
            mResponse = response;
            jResponse = Http.getJSON(response);
        }

        public boolean success() {
            try {
                if (jResponse == null) {
                    // Plain text counts as success when it equals success or starts with success:,
                    // ignoring case, e.g. "SUCCESS: saved". JSON needs result to equal "success"
                    // exactly, and a JSON body without result is a failure.
                    return TextUtils.equals("success", mResponse.toLowerCase()) || mResponse.toLowerCase().startsWith("success:");
                } else if (jResponse.has("result")) {
                    return TextUtils.equals("success", jResponse.getString("result"));
                } else
                    return false;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        /**
         * True only for a failed JSON reply whose result is old_version; plain text never
         * qualifies.
         */
        public boolean old_version() {
            try {
                if (success())
                    return false;
                else if (jResponse != null) {
                    if (jResponse.has("result")) {
                        return TextUtils.equals("old_version", jResponse.getString("result"));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * Empty on success. Otherwise it returns the JSON result value, or for plain text the part
         * before the first colon, or the whole body when there is no colon: "denied:No access"
         * gives "denied".
         */
        public String error() {
            try {
                if (success())
                    return "";
                else {
                    if (jResponse != null) {
                        if (jResponse.has("result")) {
                            return jResponse.getString("result");
                        }
                    }
                    if (mResponse.contains(":")) {
                        String[] s = mResponse.split(":");
                        return s[0];
                    }
                    return mResponse;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }

        /**
         * Does not check success. JSON reads msg, and a missing msg gives an empty string. Plain
         * text takes the part between the first and second colon. An empty result becomes
         * "Connection Error(1)". A body such as "denied:" splits into one element, so s[1] throws
         * inside and "Unknown Error(e)" is returned.
         */
        public String message() {
            try {
                String msg;
                if (jResponse != null) {
                    msg = jResponse.optString("msg");
                } else if (mResponse.contains(":")) {
                    String[] s = mResponse.split(":");
                    msg = s[1];
                } else {
                    msg = mResponse;
                }
                if (TextUtils.isEmpty(msg))
                    msg = "Connection Error(1)";
                return msg;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "Unknown Error(e)";
        }

        /**
         * Joins the two as "error: message", e.g. "denied: No access". On success error() is
         * empty, so only the message is returned.
         */
        public String errorMessage() {

            try {
                String ex = error();
                String s = ex + (TextUtils.isEmpty(ex) ? "" : ": ") + message();

                if (!TextUtils.equals(s, ": "))
                    return s;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }

        /**
         * Returns the nested data object, or null for plain-text bodies, a missing data key or
         * data that is not an object.
         */
        public JSONObject data() {

            try {
                if (jResponse != null) {
                    if (jResponse.has("data")) {
                        return jResponse.getJSONObject("data");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        public JSONObject get() {

            return jResponse;
        }
    }

    /**
     * The store.server system property (e.g. http://127.0.0.1:8080/), when set, replaces the
     * scheme and host of a URL that the code gives; the path stays.
     */
    public static String url(String given) {
        // The server value is used as a regex replacement string, so dollar signs or backslashes
        // in it are treated specially. A URL with no slash after its host matches nothing and
        // comes back unchanged.
        String server = System.getProperty("store.server");
        return TextUtils.isEmpty(server) ? given : given.replaceFirst("^https?://[^/]+/", server.endsWith("/") ? server : server + "/");
    }

    public static String getFCMToken() {
        return getFCMToken(null);
    }

    public static String getFCMToken(String defaultToken) {

        // A non-empty defaultToken is returned as is; only otherwise is Firebase asked for its
        // current token.
        return TextUtils.isEmpty(defaultToken) ? FirebaseInstanceId.getInstance().getToken() : defaultToken;
    }

    public static String getDeviceID(Context context) {
        return Firebase_MessagingService.getUniqueID(context);
    }

    public static String getDeviceName() {
        return Firebase_MessagingService.getDeviceName();
    }

    /**
     * True as soon as any network reports CONNECTED. A missing service, no network list or an
     * exception all give false.
     */
    public static boolean isConnectingToInternet(Context context) {
        try {
            ConnectivityManager connectivity = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivity != null) {
                NetworkInfo[] info = connectivity.getAllNetworkInfo();
                if (info != null)
                    for (int i = 0; i < info.length; i++)
                        if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                            return true;
                        }
            }
        } catch (Exception e) {
            Log.e("isConnectingToInternet", e.toString());
        }
        return false;
    }

    /**
     * Returns null for text that is not a JSON object, which Response uses to choose its
     * plain-text handling.
     */
    public static JSONObject getJSON(String text) {

        try {
            return new JSONObject(text);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
