/*
 * Reacts to a connectivity broadcast by starting DownloadService whenever the device reports Wi-Fi
 * or mobile data, so queued songs resume downloading after a reconnect; a not-connected status
 * starts nothing.
 */
package com.evtevik.khmersong.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evtevik.khmersong.downloader.DownloadService;

public class NetworkChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        NetworkUtil.getConnectivityStatusString(context);
        int conn = NetworkUtil.getConnectivityStatus(context);
        if (conn == NetworkUtil.TYPE_WIFI || conn == NetworkUtil.TYPE_MOBILE) {
            context.startService(new Intent(context, DownloadService.class));
            if(conn == NetworkUtil.TYPE_MOBILE)
            {
            }
        } else if (conn == NetworkUtil.TYPE_NOT_CONNECTED) {

        }
    }
}
