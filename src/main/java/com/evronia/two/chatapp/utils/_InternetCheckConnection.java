package com.evronia.two.chatapp.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network.
 */
public class _InternetCheckConnection {

    /**
     * Set by openInternetConnectedCheckStatus; its callers read it right after the call.
     */
    public static boolean isOnline = false;

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public static void openInternetConnectedCheckStatus(Context context) {
        isOnline = isNetworkConnected(context);
    }
}
