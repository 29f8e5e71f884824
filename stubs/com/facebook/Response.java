// Stand-in for the Facebook Android SDK 3.x (sign-in service): the answer of a Graph request (opaque here).
package com.facebook;

public class Response {

    Response() {
    }
}
