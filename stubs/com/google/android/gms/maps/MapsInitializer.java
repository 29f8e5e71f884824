// Stand-in for Google Play services maps (a device service): the stand-in maps need no initialising.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    /** No-op. */
    public static void initialize(Context context) {
    }
}
