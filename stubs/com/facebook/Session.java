// Stand-in for the Facebook Android SDK 3.x (sign-in service): a session that signs in as StandInAccount's user.
// Logging in opens the session at once (no login activity): a new access token with the requested
// permissions, cached in a SharedPreferences file of its own so that a later Session finds it.
// Status callbacks are posted on the main looper.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class Session {

    private static final String CACHE_FILE = "com.facebook.Session.standin_token_cache";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_PERMISSIONS = "permissions";

    private static Session activeSession;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
    private final List<String> permissions = new ArrayList<String>();
    private SessionState state;
    private String accessToken;

    /** Told of every state change of the session. */
    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    /** What to open a session with. */
    public static class OpenRequest {
        private StatusCallback callback;
        private List<String> permissions = Collections.emptyList();

        public OpenRequest(Activity activity) {
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }

        public OpenRequest setPermissions(List<String> permissions) {
            this.permissions = permissions;
            return this;
        }
    }

    /** Permissions to add to an open session. */
    public static class NewPermissionsRequest {
        private final List<String> permissions;

        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            this.permissions = permissions;
        }

        /** The stand-in grants without an activity round-trip, so the code is not used. */
        public NewPermissionsRequest setRequestCode(int requestCode) {
            return this;
        }
    }

    /** A new session; CREATED_TOKEN_LOADED when a token is cached, else CREATED. */
    public Session(Context context) {
        this.context = context.getApplicationContext();
        SharedPreferences cache = cache();
        accessToken = cache.getString(KEY_TOKEN, null);
        if (accessToken != null) {
            String cached = cache.getString(KEY_PERMISSIONS, "");
            if (cached.length() > 0) {
                permissions.addAll(Arrays.asList(cached.split(",")));
            }
            state = SessionState.CREATED_TOKEN_LOADED;
        } else {
            state = SessionState.CREATED;
        }
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    /** The session opened from the cached token (now active), or null when no token is cached. */
    public static Session openActiveSessionFromCache(Context context) {
        Session session = new Session(context);
        if (session.state != SessionState.CREATED_TOKEN_LOADED) {
            return null;
        }
        session.state = SessionState.OPENED;
        setActiveSession(session);
        return session;
    }

    /** Makes a new active session and opens it (logging in unless a token is cached and allowLoginUI is false). */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI,
            List<String> permissions, StatusCallback callback) {
        Session session = new Session(activity);
        if (!allowLoginUI && session.state != SessionState.CREATED_TOKEN_LOADED) {
            return null;
        }
        setActiveSession(session);
        session.openForRead(new OpenRequest(activity).setCallback(callback).setPermissions(permissions));
        return session;
    }

    /** Opens from the cached token, or logs in: a new token with the requested permissions. */
    public void openForRead(OpenRequest request) {
        if (request.callback != null) {
            callbacks.add(request.callback);
        }
        if (state == SessionState.CREATED_TOKEN_LOADED) {
            changeState(SessionState.OPENED, null);
        } else if (StandInAccount.failNextLogin) {
            StandInAccount.failNextLogin = false;
            changeState(SessionState.CLOSED_LOGIN_FAILED, new FacebookException("Login failed"));
        } else {
            accessToken = UUID.randomUUID().toString().replace("-", "");
            permissions.clear();
            permissions.addAll(request.permissions);
            saveToken();
            changeState(SessionState.OPENED, null);
        }
    }

    /** Adds the permissions to the token; the callbacks then get OPENED_TOKEN_UPDATED. */
    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        for (String permission : request.permissions) {
            if (!permissions.contains(permission)) {
                permissions.add(permission);
            }
        }
        saveToken();
        changeState(SessionState.OPENED_TOKEN_UPDATED, null);
    }

    /** Logs out: CLOSED, and the cached token is forgotten. */
    public void closeAndClearTokenInformation() {
        cache().edit().clear().apply();
        accessToken = null;
        permissions.clear();
        changeState(SessionState.CLOSED, null);
    }

    /** Nothing to finish: the stand-in logs in without a login activity. */
    public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
        return true;
    }

    public SessionState getState() {
        return state;
    }

    public boolean isOpened() {
        return state.isOpened();
    }

    public boolean isClosed() {
        return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public List<String> getPermissions() {
        return Collections.unmodifiableList(new ArrayList<String>(permissions));
    }

    private void changeState(final SessionState newState, final Exception exception) {
        state = newState;
        for (final StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.call(Session.this, newState, exception);
                }
            });
        }
    }

    private void saveToken() {
        cache().edit()
                .putString(KEY_TOKEN, accessToken)
                .putString(KEY_PERMISSIONS, TextUtils.join(",", permissions))
                .apply();
    }

    private SharedPreferences cache() {
        return context.getSharedPreferences(CACHE_FILE, Context.MODE_PRIVATE);
    }
}
