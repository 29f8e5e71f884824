/*
 * Starts LocationService when it is not running and a walk id is stored, and requests a stop when
 * the id is empty.
 */
package com.dorledor.global.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorledor.global.utils.SharedPreferenceHelper;
import com.dorledor.global.utils.Utils;

public class LocationServiceStarter extends BroadcastReceiver
{

    public LocationServiceStarter() {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Skipping a running service avoids another onStartCommand and its delayed listener
        // re-registration.
        if (!Utils.isMyServiceRunning(context, LocationService.class)) {
            Intent i = new Intent(context, LocationService.class);
            String walkID = SharedPreferenceHelper.loadStringFromPreference(context, "WALK_ID");
            if (walkID.length() <= 0) {
                context.stopService(i);
            } else {
                context.startService(i);
            }
        }
    }
}
