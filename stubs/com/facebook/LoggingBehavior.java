// Stand-in for the Facebook Android SDK 3.x (sign-in service): debug logging categories.
package com.facebook;

public enum LoggingBehavior {
    INCLUDE_ACCESS_TOKENS,
    REQUESTS
}
