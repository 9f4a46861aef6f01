/*
 * On every broadcast it receives, asks _InternetCheckConnection whether a network is connected and
 * passes true or false to HomeActivity.setOnlineStatus; a NullPointerException from either call is
 * printed and swallowed.
 */
package com.evronia.two.chatapp.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evronia.two.chatapp.HomeActivity;
import com.evronia.two.chatapp.utils._InternetCheckConnection;

public class _InternetService  extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (_InternetCheckConnection.isNetworkConnected(context)) {
                HomeActivity.setOnlineStatus(true);
            }else {
                HomeActivity.setOnlineStatus(false);
            }
        }catch (NullPointerException e) {
            e.printStackTrace();
        }
    }
}
