// Stand-in for the Facebook Android SDK 3.x (sign-in service): the SDK's error type.
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
