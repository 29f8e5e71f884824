// Stand-in for Fabric (crash reporting): starting kits does nothing here.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private static final Fabric INSTANCE = new Fabric();

    private Fabric() {
    }

    /** No-op: the kits are not started. */
    public static Fabric with(Context context, Kit... kits) {
        return INSTANCE;
    }
}
