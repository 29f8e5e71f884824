// Stand-in for the Facebook Android SDK 3.x (sign-in service): Graph requests; /me answers with StandInAccount's user.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {

    /** Called with the /me user, or a null user when the session is not open. */
    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private final Session session;
    private final GraphUserCallback callback;

    private Request(Session session, GraphUserCallback callback) {
        this.session = session;
        this.callback = callback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(session, callback);
    }

    /** Answers on the main looper. */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                GraphUser user = session != null && session.isOpened() ? StandInAccount.currentUser() : null;
                if (callback != null) {
                    callback.onCompleted(user, new Response());
                }
            }
        });
    }
}
