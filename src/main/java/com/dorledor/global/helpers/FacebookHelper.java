/*
 * Wraps the Session API of the Facebook SDK. A user counts as logged in only when the session
 * state and a stored access token agree. A cached session can be reopened without any UI, after
 * which the location service is started or stopped, or a gift refresh is broadcast. Interactive
 * login requests publish permission before fetching the user's profile.
 */
package com.dorledor.global.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;

import com.facebook.LoggingBehavior;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.model.GraphUser;
import com.dorledor.global.services.LocationService;
import com.dorledor.global.utils.CatwalkApplication;
import com.dorledor.global.utils.SharedPreferenceHelper;
import com.dorledor.global.utils.Utils;

import java.util.Arrays;
import java.util.List;

public class FacebookHelper {

	/**
	 * These read permissions are used by every open request in this class.
	 */
	static List<String> permissions = Arrays.asList("email","public_profile");

    /**
     * Returns true only when there is no session or an open one, and the stored Access-Token is
     * non-empty. A session that exists but is not opened always returns false.
     */
    public static boolean existLoggedUser(Context cxt) {
        Session session = Session.getActiveSession();
        String oauth_token = SharedPreferenceHelper.loadStringFromPreference(cxt, "Access-Token");
        if (session == null) {

            // This falls back to a session restored from the SDK's token cache.
            session = Session.openActiveSessionFromCache(cxt);

        }

        // Logged in only if there is no unopened FB session
        // and the oauth_token exists in the prefs
        if (session == null || session.isOpened()) {
            if (oauth_token.length() == 0) {
                return false;
            }

        } else {
            return false;
        }

        return true;
    }

    public static void openSessionWithoutUI(final Activity act, final Session.StatusCallback callback) {
        // Access tokens appear in SDK logs only for debuggable builds; request logging is always
        // on.
        if ((act.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);
        }
        Settings.addLoggingBehavior(LoggingBehavior.REQUESTS);

        Session session = Session.getActiveSession();

        // A session is created only when none is active. It is opened for read only if it loaded a
        // cached token, so no login UI can appear here.
        if (session == null) {
            Session sess = new Session(act);
            Session.setActiveSession(sess);

            if (sess.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
                Session.OpenRequest openRequest = new Session.OpenRequest(act)
                        .setCallback(callback);
                openRequest.setPermissions(permissions);
                sess.openForRead(openRequest);

            }
        }
        // For a logged-in user: if the location service is running, gift listeners are told to
        // refresh. Otherwise the service is started only when a non-empty WALK_ID is stored, and
        // stopped when it is not.
        if (existLoggedUser(act))
        {
            if (Utils.isMyServiceRunning(act,LocationService.class))
            {
                GiftHelper.notifyGiftDataChanged(act);
            } else {
                Intent serviceIntent = new Intent(act, LocationService.class);
                // The walk id is read through the application's current activity, not through act.
                String walkId = SharedPreferenceHelper.loadStringFromPreference(CatwalkApplication.getActivity(),"WALK_ID");

                if (walkId.length()>0)
                    act.startService(serviceIntent);
                else
                    act.stopService(serviceIntent);
            }
        }
    }

    public static void openSessionWithUI(final Activity act,
            final Request.GraphUserCallback callback) {
        // Runs on every state change of the session being opened.
        Session.StatusCallback statusCallback = new Session.StatusCallback() {

            @Override
            public void call(Session session, SessionState state,
                    Exception exception) {
                if (state.isOpened()) {
                    Session mySession = Session.getActiveSession();
                    // If publish_actions is missing, it is requested with code 111 and this call
                    // returns. The profile request waits until the callback fires again with the
                    // permission granted.
                    if (!mySession.getPermissions().contains("publish_actions")) {
                        List<String> permissions = Arrays
                                .asList("publish_actions");
                        Session.NewPermissionsRequest reauthRequest = new Session.NewPermissionsRequest(
                                act, permissions).setRequestCode(111);
                        Session.getActiveSession().requestNewPublishPermissions(
                                reauthRequest);
                        return;
                    } else {
                        Request request = Request.newMeRequest(session,
                                new Request.GraphUserCallback() {
                                    @Override
                                    public void onCompleted(GraphUser user,
                                            Response response) {
                                        if (callback != null) {
                                            callback.onCompleted(user,
														response);
                                        }
                                    }
                                });
                        request.executeAsync();
                    }
                } else {
                    // A failed login is reported by passing a null user and a null response.
                    if (state == SessionState.CLOSED_LOGIN_FAILED) {
                        callback.onCompleted(null, null);
                    }
                }
            }
        };


        Session session = Session.getActiveSession();
        // An existing session that is neither opened nor closed is reused. In any other case a new
        // active session is opened with the login UI allowed.
        if (session != null && !session.isOpened()
                && !session.isClosed()) {

            Session.OpenRequest openRequest = new Session.OpenRequest(act)
                    .setCallback(statusCallback);
            openRequest.setPermissions(permissions);
            session.openForRead(openRequest);

        } else {
                session = Session.openActiveSession(act, true,
                        permissions, statusCallback);
        }

    }


}
