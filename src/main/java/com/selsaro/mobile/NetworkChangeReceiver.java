/*
 * Turns a connectivity broadcast into a simpler app broadcast. On each receive it classifies the
 * active network as Wi-Fi, mobile, other or not connected. It then sends NETWORK_CHANGE_ACTION
 * with a human-readable status text in the "status" extra.
 */
package com.selsaro.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.util.Log;

public class NetworkChangeReceiver extends BroadcastReceiver {
    public static final String NETWORK_CHANGE_ACTION = "com.selsaro.mobile.NetworkChangeReceiver";

    /**
     * Codes are ordered so any value above NETWORK_NOT_CONNECTED means a connected network, which
     * onReceive relies on.
     */
    public static final int NETWORK_NOT_CONNECTED = 0;
    public static final int NETWORK_WIFI = 1;
    public static final int NETWORK_MOBILE = 2;
    public static final int NETWORK_OTHER = 3;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("APP", this.getClass() + ".onReceive");
        // The status is recomputed from the live network state; the incoming intent's contents are
        // not read.
        int status = getStatus(context);
        Log.d("APP", this.getClass() + ".onReceive.status: " + status);

        if (status > NETWORK_NOT_CONNECTED) {
            if (status == NETWORK_WIFI) {
                sendInternalBroadcast(context, "WIFI Connected");
            } else if (status == NETWORK_MOBILE) {
                sendInternalBroadcast(context, "MOBILE Connected");
            } else {
                sendInternalBroadcast(context, "Internet Connected");
            }
        } else {
            sendInternalBroadcast(context, "Internet Not Connected");
        }
    }

    /**
     * Exceptions while sending are printed and dropped, so a failed broadcast does not escape the
     * receiver.
     */
    private void sendInternalBroadcast(Context context, String status) {
        try {
            Log.d("APP", this.getClass() + ".sendInternalBroadcast.status: " + status);
            Intent messageIntent = new Intent();
            messageIntent.putExtra("status", status);
            messageIntent.setAction(NETWORK_CHANGE_ACTION);
            // No package or component is set, so any receiver registered for this action can
            // receive it.
            context.sendBroadcast(messageIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns NETWORK_NOT_CONNECTED when there is no connected active network, when
     * getActiveNetwork is null, or when any call throws. Wi-Fi is checked first, so a network
     * reporting both Wi-Fi and cellular transports counts as NETWORK_WIFI.
     */
    public int getStatus(Context context) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                Network network = connectivityManager.getActiveNetwork();
                if (network != null) {
                    NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
                    // Capabilities can be missing during a network transition; the network is still connected.
                    if (networkCapabilities == null) return NETWORK_OTHER;
                    if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        return NETWORK_WIFI;
                    } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        return NETWORK_MOBILE;
                    } else return NETWORK_OTHER;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return NETWORK_NOT_CONNECTED;
    }
}
