/*
 * Turns each received broadcast into a connectivity check. It stores the result in
 * connectionStatus and in the static GomcWalkFragment.networkState, then sends an
 * "internetStatusChangeReceiver" broadcast so listeners can read the new value. isInternetOn
 * returns true only when the mobile or Wi-Fi network reports CONNECTED. Every other path yields
 * false, including a caught exception.
 */
package com.dorledor.global.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.dorledor.global.fragments.GomcWalkFragment;
import com.dorledor.global.utils.Utils;

public class NetworkStateReceiver extends BroadcastReceiver {

    public boolean connectionStatus;
    private boolean isConnected = false;
    private Context context;

    public NetworkStateReceiver() {
        super();
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        // Must be set first: isNetworkAvailable and isInternetOn use this context for the
        // broadcast and the system service lookup.
        this.context = context;

        Log.v("", "Receieved notification about network status");
        connectionStatus = isNetworkAvailable();
        System.out.println();
    }


    private boolean isNetworkAvailable() {

        boolean isConnected = isInternetOn();
        // The static flag is written before the broadcast, so receivers see the new value when
        // they react.
        GomcWalkFragment.networkState = isConnected;

        // This action has no package prefix, unlike the actions built in LocationService.
        Intent intent = new Intent("internetStatusChangeReceiver");
        context.sendBroadcast(intent);

        return isConnected;
    }

    public final boolean isInternetOn() {

        boolean isConnected = false;

        // get Connectivity Manager object to check connection
        try {
            Utils.log("activity 11111 " + context.getApplicationContext().toString());
            // A null NetworkInfo in the second condition throws, and the empty catch then returns
            // false.
            ConnectivityManager connec =
                    (ConnectivityManager) context.getApplicationContext()
                            .getSystemService(Context.CONNECTIVITY_SERVICE);


            // Check for network connections
            if (connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED ||
                    connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null && connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED
            ) {

                // if connected with internet
                return true;
            } else if (
                    connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.DISCONNECTED ||
                            connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.DISCONNECTED) {
                return false;
            }
        } catch (Exception e) {

        }
        return isConnected;
    }

}
