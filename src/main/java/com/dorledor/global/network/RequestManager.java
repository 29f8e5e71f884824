/*
 * Wraps one Volley queue and the Universal Image Loader for the app's server. Every public request
 * method hands a method, an address and an optional body to send(), which attaches headers, a
 * 15-second single-try policy and the shared 401 handling before queueing. Most build the address
 * with url() from a path and the body with json(); three take a full address from the caller. Some
 * adapt results first: storing the login token, turning errors into null or an empty list, or
 * routing both outcomes to one Object listener. initialize must run before getManager returns an
 * instance.
 */
package com.dorledor.global.network;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.dorledor.global.R;
import com.dorledor.global.datas.winterduel.Walk;
import com.dorledor.global.utils.SharedPreferenceHelper;
import com.dorledor.global.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Client of the app's server. Every request goes to R.string.API_URL + a path, with a JSON body
 * where there is one, and the headers Access-Token (pref "Access-Token", read when the request is
 * built) and Version-Code. Listeners run on the main thread. When the server refuses the token
 * (HTTP 401) the broadcast <package>.LOGOUT_RECEIVER_IF is sent (MenuActivity logs out).
 */
public class RequestManager {

    /**
     * Socket timeout per request. With zero retries in send(), a request fails after a single
     * 15-second wait.
     */
    private static final int TIMEOUT_MS = 15000;

    /**
     * Process-wide instance. It is null until initialize() runs, so getManager() returns null
     * before then.
     */
    private static RequestManager manager;

    /**
     * Application context where one exists, so the singleton does not keep an Activity alive.
     */
    private final Context context;
    /**
     * The queue every send() adds to. It is replaced, and the old one stopped, when initialize
     * gets a different context.
     */
    private final RequestQueue queue;

    /**
     * Shared Universal Image Loader singleton and display options, public for the views that load
     * pictures with them.
     */
    public ImageLoader imageLoader;
    public DisplayImageOptions options;

    /**
     * Sets up the manager once for the application: request queue and Universal Image Loader
     *
     * @param context - any context of the application
     */
    public static void initialize(Context context) {
        // Falls back to the given context when it has no application context.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Repeated calls from activities of the same application reach the same application
        // context and keep the existing queue.
        if (manager != null && manager.context == appContext) {
            return;
        }
        if (manager != null) {
            // Stops the old queue's dispatchers, so two queues never run side by side.
            manager.queue.stop();
        }
        manager = new RequestManager(appContext);
    }

    public static RequestManager getManager() {
        return manager;
    }

    private RequestManager(Context context) {
        this.context = context;
        queue = Volley.newRequestQueue(context);

        // The loader is process-wide and is configured only once; later managers reuse the
        // existing configuration.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context));
        }
        imageLoader = ImageLoader.getInstance();
        // RGB_565 uses 2 bytes per pixel instead of 4. This halves the memory of decoded images at
        // the cost of transparency.
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    /**
     * Creates or updates the user on the server (POST /login) and keeps the token it issues
     * under "Access-Token" before the listener gets {"user":...}
     */
    public void sendUserInfoToServer(String fbId, String firstName, String lastName, int gender, String email,
                                     String locale, String birthday, String homeTown,
                                     final Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // The registration id is read from the package-named preference file and is sent as an
        // empty string when none is stored.
        String registrationId = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                .getString(context.getString(R.string.KEY_REGISTRATION_ID), "");
        // A null argument, say email, leaves that key out of the body, because org.json's put
        // removes a key whose value is null.
        JSONObject body = json("fb_id", fbId, "first_name", firstName, "last_name", lastName, "gender", gender,
                "email", email, "locale", locale, "birth_date", birthday, "hometown", homeTown,
                "registration_id", registrationId);
        send(Request.Method.POST, url("/login"), body, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Stored before the listener runs, so any request it fires carries the new token.
                // A reply without "token" stores optString's default, an empty string.
                SharedPreferenceHelper.storeStringInPreference(context, "Access-Token", response.optString("token"));
                listener.onResponse(response);
            }
        }, errorListener);
    }

    /** POST /walk: a new walk, {"title":"created","data":{"walk":...}} */
    public void createWalk(Response.Listener<JSONObject> listener) {
        // With no error listener, a failure only triggers the 401 logout broadcast in send().
        send(Request.Method.POST, url("/walk"), new JSONObject(), listener, null);
    }

    /** PUT /walk/<id>: {"title":"updated","data":{"walk":...}} */
    public void saveWalk(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, String walkId,
                         int walkState, float distance, int elapsedTime, int totalElapsedTime, String coordinates) {
        // Local names differ from the server's: elapsedTime goes out as "duration".
        JSONObject body = json("state", walkState, "distance", distance, "duration", elapsedTime,
                "total_elapsed_time", totalElapsedTime, "coordinates", coordinates);
        // walkId is appended as is; for example "42" gives API_URL + "/walk/42".
        send(Request.Method.PUT, url("/walk/" + walkId), body, listener, errorListener);
    }

    /** GET /walk/current: the user's unfinished walk, {"data":{"walk":...}} */
    public void getWalkType(Response.Listener<JSONObject> listener) {
        // Same request, without an error callback.
        getWalkType(listener, null);
    }

    public void getWalkType(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        send(Request.Method.GET, url("/walk/current"), null, listener, errorListener);
    }

    /** GET /walk/history: {"data":{"total":...,"history":[...]}} */
    public void getWalkHistory(Response.Listener<JSONObject> listener) {
        send(Request.Method.GET, url("/walk/history"), null, listener, null);
    }

    /** POST /tims/run/sync with the run's state; latLng is {lat,lng} or null */
    public void syncRunningStateWithServer(long duration, float distance, double[] latLng, int state,
                                           final Runnable onSuccess, final Runnable onError) {
        // Example: latLng {48.5, 2.25} adds "lat":48.5 and "lng":2.25 to the body; null sends only
        // duration, distance and state.
        JSONObject body = latLng == null
                ? json("duration", duration, "distance", distance, "state", state)
                : json("duration", duration, "distance", distance, "state", state, "lat", latLng[0], "lng", latLng[1]);
        send(Request.Method.POST, url("/tims/run/sync"), body, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Both Runnables may be null. The response body is ignored; only success or
                // failure is reported.
                if (onSuccess != null) {
                    onSuccess.run();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (onError != null) {
                    onError.run();
                }
            }
        });
    }

    /** POST /tims/run/finish: {"status":"success","data":{"unlockedFeatures":[...],"walk":...}}; null on an error */
    public void finishRunning(final Response.Listener<JSONObject> listener) {
        send(Request.Method.POST, url("/tims/run/finish"), new JSONObject(), listener, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors reach the listener as null, so it must check for null before reading the
                // result.
                listener.onResponse(null);
            }
        });
    }

    /** GET /tims/unlock-distances: the flat tights_design_unlock_* document */
    public void getUnlockDistancesAndFeaturesCount(Response.Listener<JSONObject> listener) {
        send(Request.Method.GET, url("/tims/unlock-distances"), null, listener, null);
    }

    /** GET /tims/stats: {"data":{unlocked counts, totalWalkDistance}}; null on an error */
    public void getTimsUserCurrentStats(final Response.Listener<JSONObject> listener) {
        send(Request.Method.GET, url("/tims/stats"), null, listener, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onResponse(null);
            }
        });
    }

    /** GET /tims/history: the finished runs, newest first; an empty list on an error */
    public void getTimsUserHistory(final Response.Listener<List<Walk>> listener) {
        send(Request.Method.GET, url("/tims/history"), null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                List<Walk> walks = null;
                try {
                    // Gson maps the "data" array to Walk objects. A missing array or malformed
                    // JSON is caught and ends as an empty list, so the listener never receives
                    // null.
                    walks = new Gson().fromJson(response.getJSONArray("data").toString(),
                            new TypeToken<List<Walk>>() {
                            }.getType());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                listener.onResponse(walks != null ? walks : new ArrayList<Walk>());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onResponse(new ArrayList<Walk>());
            }
        });
    }

    /** GET /tims/count: {"data":{"walkCount":n}} */
    public void getLoggedWalksCount(Response.Listener<JSONObject> listener) {
        send(Request.Method.GET, url("/tims/count"), null, listener, null);
    }

    /** POST /duel/give-up; the listener gets null when done */
    public void giveUpChallenge(final Response.Listener<Void> listener) {
        send(Request.Method.POST, url("/duel/give-up"), new JSONObject(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The listener hears only of success; a failed call is never reported to it.
                listener.onResponse(null);
            }
        }, null);
    }

    /** GET /constants: the flat constants object */
    public void getApplicationConstants(Response.Listener<JSONObject> listener) {
        send(Request.Method.GET, url("/constants"), null, listener, null);
    }

    /** GET /terms: {"tc","eula"} */
    public void getTCAndEula(Response.Listener<JSONObject> listener) {
        send(Request.Method.GET, url("/terms"), null, listener, null);
    }

    /** GET /gift/locations: {"data":[location with its gifts left]} */
    public void getGiftLocations(Response.Listener<JSONObject> listener) {
        send(Request.Method.GET, url("/gift/locations"), null, listener, null);
    }

    /** POST /gift/validate {gift_id, location_id}; the VolleyError goes to the listener */
    public void validateGift(String giftId, String locationId, final Response.Listener<Object> listener) {
        // passOn and passError feed a single Object listener, which tells the outcome apart by
        // checking for a JSONObject or a VolleyError.
        send(Request.Method.POST, url("/gift/validate"), json("gift_id", giftId, "location_id", locationId),
                passOn(listener), passError(listener));
    }

    /** POST /gift/locations/<id>/claim with {"user_data":{email,name},"product_id"}; the VolleyError goes to the listener */
    public void sendGiftCheckerInformation(Response.Listener<Object> listener, String locationId, JSONObject body) {
        send(Request.Method.POST, url("/gift/locations/" + locationId + "/claim"), body, passOn(listener), passError(listener));
    }

    /** POST /gift/walk with {"user_data":{email,name}}; the VolleyError goes to the listener */
    public void sendWalkGiftCheckerInformation(Response.Listener<Object> listener, JSONObject body) {
        send(Request.Method.POST, url("/gift/walk"), body, passOn(listener), passError(listener));
    }

    /** GET /stores/search?q=: {"data":[store]} */
    public void searchStores(String query, Response.Listener<JSONObject> listener) {
        // Uri.encode escapes the query, so "main st" becomes "main%20st" and spaces or an
        // ampersand cannot break the address.
        send(Request.Method.GET, url("/stores/search?q=" + Uri.encode(query)), null, listener, null);
    }

    /** GET /stores/nearby?lat=&lng=: {"data":[store]}, nearest first */
    public void getNearbyStores(String latitude, String longitude, Response.Listener<JSONObject> listener) {
        send(Request.Method.GET, url("/stores/nearby?lat=" + Uri.encode(latitude) + "&lng=" + Uri.encode(longitude)),
                null, listener, null);
    }

    /** GET /picture/latest: {"data":[picture]} */
    public void getLatestCatwalkImages(Response.Listener<JSONObject> listener) {
        send(Request.Method.GET, url("/picture/latest"), null, listener, null);
    }

    /** GET /picture/gallery?page=N or /picture/my?page=N */
    public void getAllCatwalkImages(String url, Response.Listener<JSONObject> listener) {
        // Takes a full address rather than a path; the caller builds it, page number included.
        send(Request.Method.GET, url, null, listener, null);
    }

    /** POST (like) or DELETE (unlike) /picture/<id>/like: the picture */
    public void likeUnlikePhotos(String url, int method, Response.Listener<JSONObject> listener) {
        // DELETE goes out without a body; any other method sends an empty JSON object.
        send(method, url, method == Request.Method.DELETE ? null : new JSONObject(), listener, null);
    }

    /** GET /picture/<id>/catwalk: {"data":[picture]} */
    public void getLikeNotification(String url, Response.Listener<JSONObject> listener) {
        send(Request.Method.GET, url, null, listener, null);
    }

    private String url(String path) {
        // Plain concatenation: the path must start with "/" and carry any query string already
        // encoded.
        return context.getString(R.string.API_URL) + path;
    }

    private void send(int method, String url, JSONObject body, Response.Listener<JSONObject> listener,
                      final Response.ErrorListener errorListener) {
        // Built once per request; getHeaders returns this same map on every call.
        final Map<String, String> headers = new HashMap<>();
        headers.put("Access-Token", SharedPreferenceHelper.loadStringFromPreference(context, "Access-Token"));
        headers.put("Version-Code", Utils.getVersionCode(context));

        JsonObjectRequest request = new JsonObjectRequest(method, url, body, listener, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // networkResponse is null for timeouts and lost connections, so only an actual 401
                // reply triggers the logout broadcast.
                if (error.networkResponse != null && error.networkResponse.statusCode == 401) {
                    context.sendBroadcast(new Intent(context.getPackageName() + ".LOGOUT_RECEIVER_IF"));
                }
                // Callers that passed null get nothing beyond the broadcast.
                if (errorListener != null) {
                    errorListener.onErrorResponse(error);
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return headers;
            }
        };
        // 15-second timeout, no retries, backoff multiplier 1, so Volley never sends a POST such
        // as /walk twice.
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, 0, 1f));
        // Responses are kept out of Volley's cache, so each GET reaches the server.
        request.setShouldCache(false);
        queue.add(request);
    }

    /**
     * Adapts a JSONObject listener to an Object listener, so one callback can also receive the
     * VolleyError from passError.
     */
    private static Response.Listener<JSONObject> passOn(final Response.Listener<Object> listener) {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                listener.onResponse(response);
            }
        };
    }

    private static Response.ErrorListener passError(final Response.Listener<Object> listener) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onResponse(error);
            }
        };
    }

    /**
     * Arguments alternate key and value, and keys must be Strings. For example, json("a", 1, "b",
     * 2) gives {"a":1,"b":2}.
     */
    private static JSONObject json(Object... keysAndValues) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                o.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            // On a JSONException, such as a NaN or infinite number, the pairs added so far are
            // kept and the partial object is returned.
            e.printStackTrace();
        }
        return o;
    }
}
