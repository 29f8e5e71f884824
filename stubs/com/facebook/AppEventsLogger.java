// Stand-in for the Facebook Android SDK 3.x (sign-in service): app-event reporting; nothing is reported.
package com.facebook;

import android.content.Context;

public class AppEventsLogger {

    private AppEventsLogger() {
    }

    /** No-op: the stand-in reports no app activations. */
    public static void activateApp(Context context, String applicationId) {
    }
}
