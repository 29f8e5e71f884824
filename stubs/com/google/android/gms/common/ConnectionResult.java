// Stand-in for Google Play services (a device service): connection result codes.
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
