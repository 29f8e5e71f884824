// Stand-in for the Facebook Android SDK 3.x (sign-in service): SDK settings; the stand-in does no debug logging.
package com.facebook;

public final class Settings {

    private Settings() {
    }

    /** No-op: the stand-in has no debug logging to switch on. */
    public static void addLoggingBehavior(LoggingBehavior behavior) {
    }
}
