/*
 * Tracks the device position while a walk is running, broadcasts each fix, adds up walk distance
 * and raises gift alerts when the user comes near a stored gift location. onCreate registers a
 * receiver that reloads the two zone radii and the gift list. onStartCommand waits 4 seconds,
 * reloads the same data and registers MyLocationListener with the network provider, and with GPS
 * when it is enabled. Each fix then runs through a fixed order: broadcast, walk check, pruning of
 * far gift locations, distance, login check, stored position, zone evaluation. The gift list,
 * radii, lastLocation and alertView are fields shared by all these steps, and onDestroy undoes the
 * handler, listener and receiver setup.
 */
package com.dorledor.global.services;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.dorledor.global.R;
import com.dorledor.global.activities.SplashActivity;
import com.dorledor.global.customviews.AlertView;
import com.dorledor.global.datas.giftLocationDatas.GiftLocationData;
import com.dorledor.global.datas.giftLocationDatas.GiftLocationsParentData;
import com.dorledor.global.fragments.GiftFragment;
import com.dorledor.global.gcm.GcmBroadcastReceiver;
import com.dorledor.global.helpers.FacebookHelper;
import com.dorledor.global.helpers.GiftHelper;
import com.dorledor.global.interfaces.AlertCallback;
import com.dorledor.global.utils.CatwalkApplication;
import com.dorledor.global.utils.CatwalkUtils;
import com.dorledor.global.utils.SharedPreferenceHelper;
import com.dorledor.global.utils.Utils;

import java.util.Calendar;

public class LocationService extends Service {

    private static final int TWO_MINUTES = 1000 * 60 * 2;
    /**
     * Pruning radius in meters, since getDistanceInMeters returns meters; 100000 m is 100 km, so a
     * gift 150 km away is dropped and one 5 km away is kept.
     */
    private static final int MAX_DISTANCE = 100000;
    private static Activity currentActivity;
    public LocationManager locationManager;
    public MyLocationListener listener;
    public static final String BROADCAST_ACTION = "Hello World";
    private BroadcastReceiver refreshGiftData;
    Intent intent;
    /**
     * Null until the first fix is processed; that null state forces pruning of the gift list on
     * the first fix.
     */
    Location lastLocation;
    /**
     * Gift locations from GiftHelper; this list is pruned in place, gets entered flags and enter
     * times, and is written back with GiftHelper.storeGiftData.
     */
    GiftLocationsParentData objectData;
    /**
     * Radii in meters parsed from preferences; each stays 0 until a nonempty value is stored, and
     * with 0 no distance is below it, so that zone is never entered.
     */
    double giftCheckinZone, giftZone;
    /**
     * Segment length last computed by calculateDistance; as a field it keeps its value between
     * fixes.
     */
    double distance = 0;
    /**
     * The alert currently on screen; it is removed before a new alert is shown and force-removed
     * when the user leaves every zone.
     */
    AlertView alertView;
    /**
     * Delays the listener setup in onStartCommand; onDestroy clears its pending callbacks.
     */
    private final Handler handler = new Handler();

    @Override
    public void onCreate() {
        super.onCreate();
        intent = new Intent(BROADCAST_ACTION);

        // Whenever this broadcast arrives, the radii and gift list are re-read from storage, so
        // changes saved elsewhere take effect without restarting the service.
        refreshGiftData = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshGiftData();
            }
        };
        // The action is the package name plus ".REFRESH_GIFT_DATA", so senders must build the same
        // string; onDestroy unregisters this receiver.
        registerReceiver(refreshGiftData, new IntentFilter(getPackageName() + ".REFRESH_GIFT_DATA"));
    }


    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Every start command posts another setup 4000 ms later; each setup removes the previous
        // listener first, so repeated starts still leave one registered listener.
        handler.postDelayed(new Runnable() {
            public void run() {
                refreshGiftData();
                locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                // Without this removal the old listener would stay registered and each fix would
                // be processed twice.
                if (listener != null) {
                    locationManager.removeUpdates(listener);
                }
                listener = new MyLocationListener();
                // Network updates are requested at a minimum of 1000 ms and 0 m; GPS is added only
                // when enabled, and both feed the same listener, so fixes from both providers
                // interleave.
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, listener);
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, listener);
                }
            }
        }, 4000);
        // If the process is killed the system does not restart the service; it runs again only
        // after a new startService, for example from LocationServiceStarter.
        return START_NOT_STICKY;
    }

    /**
     * A null or empty preference leaves that radius unchanged, and a non-numeric one throws
     * NumberFormatException. The gift list is replaced with the stored copy, which is unpruned
     * until the next pruning pass.
     */
    private void refreshGiftData() {
        String gftZone=SharedPreferenceHelper.loadStringFromPreference(getApplicationContext(), "GIFT_ZONE");
        String gftCheckinZone=SharedPreferenceHelper.loadStringFromPreference(getApplicationContext(), "GIFT_CHECKIN_ZONE");
        if(gftZone!=null&&!gftZone.equals(""))
        giftZone = Double.parseDouble(gftZone);
        if(gftCheckinZone!=null&&!gftCheckinZone.equals("")){
            giftCheckinZone = Double.parseDouble(gftCheckinZone);
        }
        objectData = GiftHelper.loadGiftData(getApplicationContext());
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the delayed setup if the service dies within the 4 seconds, so no listener is
        // registered after teardown.
        handler.removeCallbacksAndMessages(null);
        // locationManager is still null when the service is destroyed before the delayed setup has
        // run.
        if (listener != null && locationManager != null) {
            locationManager.removeUpdates(listener);
        }
        unregisterReceiver(refreshGiftData);
    }

    /**
     * Does all per-fix work; it is an inner class, so it reads and writes the service fields
     * directly.
     */
    public class MyLocationListener implements LocationListener {

        @Override
        public void onLocationChanged(final Location loc) {

            // The coordinates are broadcast before any check, so receivers get them even on the
            // fix that stops the service.
            Intent locationIntent = new Intent(getPackageName() + ".LOCATION_RECEIVER");
            locationIntent.putExtra("latitude", loc.getLatitude());
            locationIntent.putExtra("longitude", loc.getLongitude());
            sendBroadcast(locationIntent);

            String walkID = SharedPreferenceHelper.loadStringFromPreference(CatwalkApplication.getActivity(), "WALK_ID");

            // An empty WALK_ID means no walk is active, and the service stops itself; the listener
            // is then removed in onDestroy.
            if (walkID.length() <= 0) {
                stopSelf();
            } else {

                // drop gift locations farther away than MAX_DISTANCE
                if (GiftHelper.shouldFilter || lastLocation == null) {

                    // Clearing the flag makes pruning run once per request, and reloading means it
                    // starts from the full stored list.
                    GiftHelper.shouldFilter = false;

                    objectData = GiftHelper.loadGiftData(getApplicationContext());
                    // Returning here skips setting lastLocation, so the next fix tries pruning
                    // again; distance and zone checks are skipped too.
                    if (objectData == null || objectData.getData() == null) {
                        return;
                    }
                    // The list is walked backwards so a removal at index i does not shift the
                    // indices still to be visited; coordinates are read as index 0 longitude,
                    // index 1 latitude.
                    for (int i = objectData.getData().size() - 1; i >= 0; i--) {
                        String longitude = objectData.getData().get(i).getLoc().getCoordinates().get(0);
                        String latitude = objectData.getData().get(i).getLoc().getCoordinates().get(1);
                        double lng = Double.parseDouble(longitude);
                        double lat = Double.parseDouble(latitude);
                        double distance = getDistanceInMeters(loc, lng, lat);
                        if (distance > MAX_DISTANCE) {
                            objectData.getData().remove(objectData.getData().get(i));
                        }
                    }
                }
                // Set only after pruning, so later fixes skip pruning until
                // GiftHelper.shouldFilter is raised again.
                lastLocation = loc;

                // With CALC_DISTANCE_KEY false, nothing is added to WALK_COORDINATES or
                // WALK_DISTANCE.
                boolean calculateDistance = SharedPreferenceHelper.loadBooleanFromPreference(getApplicationContext(), "CALC_DISTANCE_KEY");
                if (calculateDistance) {
                    calculateDistance(loc);
                }

                // This check comes after the distance step, so a fix that stops the service for a
                // missing user still counts toward the walk distance.
                if (!FacebookHelper.existLoggedUser(getApplicationContext())) {
                    stopSelf();
                    return;
                }

                // The latest position is stored as strings, with its time in milliseconds under
                // locationTime.
                SharedPreferenceHelper.storeStringInPreference(getApplicationContext(), "latitude", loc.getLatitude() + "");

                SharedPreferenceHelper.storeStringInPreference(getApplicationContext(), "longitude", loc.getLongitude() + "");
                SharedPreferenceHelper.storeLongInPreference(getApplicationContext(), "locationTime", System.currentTimeMillis());
                if (objectData != null) {
                    // isEnteredToOtherLocation becomes true when a freshly alerted location
                    // differs from the previously stored id; anyLocationEntered becomes true when
                    // the fix is inside any radius.
                    boolean isEnteredToOtherLocation = false;
                    // Read before this fix updates the id, so it names the location entered on an
                    // earlier fix, or is empty when there was none.
                    String currentLocationId = SharedPreferenceHelper.loadStringFromPreference(getApplicationContext(), "GIFT_LOCATION_ID");
                    boolean anyLocationEntered = false;
                    if (CatwalkApplication.canCheckForGifts) {


                        // The first location inside either radius ends the loop with a break, so
                        // at most one location is handled per fix, in list order.
                        for (int i = 0; i < objectData.getData().size(); i++) {
                            String longitude = objectData.getData().get(i).getLoc().getCoordinates().get(0);
                            String latitude = objectData.getData().get(i).getLoc().getCoordinates().get(1);
                            double lng = Double.parseDouble(longitude);
                            double lat = Double.parseDouble(latitude);
                            double distance = getDistanceInMeters(loc, lng, lat);
                            // The check-in radius is tested first. With giftCheckinZone 50 and
                            // giftZone 200: 30 m takes this branch, 120 m the gift-zone branch,
                            // and 300 m neither, so the loop moves on.
                            if (distance < giftCheckinZone) {
                                anyLocationEntered = true;
                                boolean isEntered = objectData.getData().get(i).isEnteredGiftCheckInZone();
                                // Already flagged means the alert was handled on an earlier fix;
                                // with anyLocationEntered true and no switch, the method returns
                                // after the loop without clearing anything.
                                if (isEntered) {
                                    break;
                                }
                                Log.w("", "giftCheckinZone:  " + isEntered);
                                if (objectData.getData().size() > i) {
                                    // GIFT_ZONE_TYPE records where the user is: 1 for the check-in
                                    // zone, 2 for the gift zone, and 0 after leaving.
                                    objectData.getData().get(i).setEnteredGiftCheckInZone(true);
                                    SharedPreferenceHelper.storeStringInPreference(getApplicationContext(), "GIFT_LOCATION_ID", objectData.getData().get(i).getId());

                                    SharedPreferenceHelper.storeIntInPreference(getApplicationContext(), "GIFT_ZONE_TYPE", 1);

                                    // Alerts fire only if more than 60 s have passed since the
                                    // stored check-in entry time; re-entering after 45 s sets the
                                    // flag and id but shows nothing and keeps the old time.
                                    if ((Calendar.getInstance().getTimeInMillis() - objectData.getData().get(i).getGiftCheckInZoneEnterTime()) / 1000d > 60) {

                                        // In the background a system notification opens
                                        // SplashActivity, with extras pointing at the walk
                                        // fragment and this location id; in the foreground only
                                        // the in-app alert below appears.
                                        if (CatwalkUtils.isApplicationSentToBackground(getApplicationContext())) {
                                            SharedPreferenceHelper.storeStringInPreference(CatwalkApplication.getActivity(), "notification_action", "action.open.walk.fragment");
                                            String data = "Congratulations you have reached the hidden gear hotspot, check in to claim it!";
                                            Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
                                            intent.putExtra("OPEN_GOMC_WALK_FRAGMENT", "1");
                                            intent.putExtra("fromLocalNote", "1");
                                            intent.putExtra("locationId", SharedPreferenceHelper.loadStringFromPreference(getApplicationContext(), "GIFT_LOCATION_ID"));
                                            GcmBroadcastReceiver.sendNotification(getApplicationContext(), PendingIntent.getActivity(CatwalkApplication.getActivity(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT), R.id.open_gomc_walk_fragment, data, R.raw.gift);

                                        }
                                        // The new entry time and flags are saved for the whole
                                        // list, so the 60 s throttle holds across reloads of the
                                        // gift data.
                                        objectData.getData().get(i).setGiftCheckInZoneEnterTime(Calendar.getInstance().getTimeInMillis());
                                        GiftHelper.storeGiftData(getApplicationContext(), objectData);


                                        // Both UI steps run through the current activity in this
                                        // order, so the old alert is removed before the field is
                                        // replaced by the new one.
                                        if (alertView != null) {
                                            CatwalkApplication.getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    alertView.remove();
                                                }
                                            });

                                        }
                                        // By this point the entry time is already saved, so a
                                        // missing user skips this alert, and re-entering within 60
                                        // s will not show it either.
                                        if (!FacebookHelper.existLoggedUser(getApplicationContext())) {
                                            stopSelf();
                                            return;
                                        }

                                        CatwalkApplication.getActivity().runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {

                                                alertView = new AlertView(CatwalkApplication.getActivity());
                                                // OK opens GiftFragment through the menu
                                                // communicator; skip broadcasts SHOW_FREE_GIFT.
                                                alertView.setTitle("FREE GEAR").setDescription("Congratulations you have reached the hidden gear hotspot, check in to claim it!").setPositiveButtonTitle(R.string.alert_ok).setNegativeButtonTitle(R.string.skip).showWithCallback(new AlertCallback() {

                                                    @Override
                                                    public void onNegativeCallback() {
                                                        sendBroadcast(new Intent(getPackageName() + ".SHOW_FREE_GIFT"));
                                                    }

                                                    @Override
                                                    public void onPositiveCallback() {
                                                        CatwalkApplication.getMenuActivityCommunicator().setContent(GiftFragment.class, false, null, true);
                                                    }
                                                });
                                            }
                                        });


                                        // An empty previous id counts as no switch; a different
                                        // nonempty id marks a move from one location to another.
                                        if (!currentLocationId.equals("") && !currentLocationId.equals(objectData.getData().get(i).getId())) {
                                            isEnteredToOtherLocation = true;
                                        }
                                        // Sent after each alerted entry, and again below when a
                                        // location is left.
                                        getApplicationContext().sendBroadcast(new Intent(getApplicationContext().getPackageName() + ".LOGOUT_RECEIVER"));
                                    }
                                    break;

                                }
                            } else if (distance < giftZone) {
                                // Reached only outside the check-in radius but inside giftZone.
                                // Clearing the check-in flag below means moving inward later
                                // raises the check-in alert again.
                                anyLocationEntered = true;
                                // The location's description is the text of both the notification
                                // and the alert.
                                String message = objectData.getData().get(i).getDescription();
                                Utils.log("message: " + message);
                                boolean isEntered = objectData.getData().get(i).isEnteredGiftZone();
                                if (isEntered) {
                                    break;
                                }
                                Log.w("", "giftCheckinZone2:  " + isEntered);
                                if (objectData.getData().size() > i) {
                                    objectData.getData().get(i).setEnteredGiftZone(true);
                                    objectData.getData().get(i).setEnteredGiftCheckInZone(false);
                                    SharedPreferenceHelper.storeStringInPreference(getApplicationContext(), "GIFT_LOCATION_ID", objectData.getData().get(i).getId());

                                    SharedPreferenceHelper.storeIntInPreference(getApplicationContext(), "GIFT_ZONE_TYPE", 2);
                                    // Same 60 s throttle, measured from the separate gift-zone
                                    // entry time.
                                    if ((Calendar.getInstance().getTimeInMillis() - objectData.getData().get(i).getGiftZoneEnterTime()) / 1000d > 60) {
                                        if (CatwalkUtils.isApplicationSentToBackground(getApplicationContext())) {
                                            SharedPreferenceHelper.storeStringInPreference(CatwalkApplication.getActivity(), "notification_action", "action.open.walk.fragment");
                                            Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
                                            intent.putExtra("OPEN_GOMC_WALK_FRAGMENT", "1");
                                            intent.putExtra("fromLocalNote", "1");
                                            intent.putExtra("locationId", SharedPreferenceHelper.loadStringFromPreference(CatwalkApplication.getActivity(), "GIFT_LOCATION_ID"));
                                            GcmBroadcastReceiver.sendNotification(getApplicationContext(), PendingIntent.getActivity(CatwalkApplication.getActivity(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT), R.id.open_gomc_walk_fragment, message, R.raw.gift);

                                        }


                                        objectData.getData().get(i).setGiftZoneEnterTime(Calendar.getInstance().getTimeInMillis());
                                        GiftHelper.storeGiftData(getApplicationContext(), objectData);

                                        if (alertView != null) {
                                            CatwalkApplication.getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    alertView.remove();
                                                }
                                            });

                                        }

                                        // Unlike the check-in branch there is no return here;
                                        // control falls through to the break below.
                                        if (!FacebookHelper.existLoggedUser(getApplicationContext())) {
                                            stopSelf();
                                        } else {

                                            CatwalkApplication.getActivity().runOnUiThread(new Runnable() {

                                                @Override
                                                public void run() {
                                                    alertView = new AlertView(CatwalkApplication.getActivity());
                                                    alertView.setTitle(getString(R.string.free_gift_title)).setDescription(message).setPositiveButtonTitle(R.string.alert_yes).setNegativeButtonTitle(R.string.skip).showWithCallback(new AlertCallback() {

                                                        @Override
                                                        public void onNegativeCallback() {
                                                            sendBroadcast(new Intent(getPackageName() + ".SHOW_FREE_GIFT"));
                                                        }

                                                        @Override
                                                        public void onPositiveCallback() {
                                                            CatwalkApplication.getMenuActivityCommunicator().setContent(GiftFragment.class, false, null, true);
                                                        }
                                                    });
                                                }
                                            });
                                            if (!currentLocationId.equals("") && !currentLocationId.equals(objectData.getData().get(i).getId())) {
                                                isEnteredToOtherLocation = true;
                                            }
                                            getApplicationContext().sendBroadcast(new Intent(getApplicationContext().getPackageName() + ".LOGOUT_RECEIVER"));

                                        }
                                    }
                                }
                                // This break also runs when the location was already entered or
                                // the throttle blocked the alert.
                                break;

                            }
                        }

                        // While the user stays inside an already known location, nothing more
                        // happens; the cleanup below runs only after leaving every zone or
                        // switching to another location.
                        if (!isEnteredToOtherLocation && anyLocationEntered) {
                            return;
                        }
                        for (int i = 0; i < objectData.getData().size(); i++) {
                            // Read before the flags are cleared, so it reflects the state from
                            // earlier fixes.
                            boolean wasEntered = objectData.getData().get(i).isEnteredGiftCheckInZone() || objectData.getData().get(i).isEnteredGiftZone();
                            // Outside every zone, each location visited has its flags reset, and
                            // the list is saved on each pass.
                            if (!anyLocationEntered) {
                                objectData.getData().get(i).setEnteredGiftZone(false);
                                objectData.getData().get(i).setEnteredGiftCheckInZone(false);
                                GiftHelper.storeGiftData(getApplicationContext(), objectData);
                            }
                            if (currentLocationId != null) {


                                boolean isEntered = false;
                                // Only the previously stored location is cleared: its blue bar is
                                // hidden if it was flagged, and the loop ends after it.
                                if (objectData.getData().get(i).getId().equals(currentLocationId)) {
                                    if (wasEntered)
                                        isEntered = true;
                                    if (isEntered) {
                                        CatwalkApplication.getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                CatwalkApplication.getMenuActivityCommunicator().hideBlueBar();
                                            }
                                        });
                                    }
                                    objectData.getData().get(i).setEnteredGiftZone(false);
                                    objectData.getData().get(i).setEnteredGiftCheckInZone(false);
                                    // When leaving every zone, the stored id and zone type are
                                    // reset and the alert is force-removed; on a switch, the new
                                    // id and alert stay.
                                    if (!anyLocationEntered) {
                                        SharedPreferenceHelper.storeStringInPreference(getApplicationContext(), "GIFT_LOCATION_ID", "");
                                        SharedPreferenceHelper.storeIntInPreference(getApplicationContext(), "GIFT_ZONE_TYPE", 0);
                                        if (alertView != null) {
                                            CatwalkApplication.getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    alertView.forceRemove();
                                                }
                                            });
                                        }
                                    }
                                    GiftHelper.storeGiftData(getApplicationContext(), objectData);
                                    getApplicationContext().sendBroadcast(new Intent(getApplicationContext().getPackageName() + ".LOGOUT_RECEIVER"));
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            // Shown for whichever provider is disabled, network or GPS.
            Toast.makeText(getApplicationContext(), "Gps Disabled", Toast.LENGTH_SHORT).show();
        }


        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

    }

    /**
     * Appends the fix to WALK_COORDINATES as a flat comma list: "" becomes "52.1,4.3", then
     * "52.1,4.3,52.2,4.4". The segment from the last stored point is added to WALK_DISTANCE.
     */
    private void calculateDistance(Location location) {

        String savedCoords = SharedPreferenceHelper.loadStringFromPreference(CatwalkApplication.getActivity(), "WALK_COORDINATES");

        savedCoords += (savedCoords.isEmpty() ? "" : ",") + location.getLatitude() + "," + location.getLongitude();

        SharedPreferenceHelper.storeStringInPreference(CatwalkApplication.getActivity(), "WALK_COORDINATES", savedCoords);

        float lastInsertedLat = SharedPreferenceHelper.loadFloatFromPreference(CatwalkApplication.getActivity(), "WALK_LATITUDE");


        float lastInsertedLng = SharedPreferenceHelper.loadFloatFromPreference(CatwalkApplication.getActivity(), "WALK_LONGITUDE");
        double currentDistance = SharedPreferenceHelper.loadFloatFromPreference(CatwalkApplication.getActivity(), "WALK_DISTANCE");


        // -1 in either stored coordinate marks that there is no previous point, and then no new
        // segment is measured.
        if (lastInsertedLat != -1 && lastInsertedLng != -1) {
            distance = getDistanceInMeters(location, lastInsertedLng, lastInsertedLat);
        }

        String maxSpeedString = SharedPreferenceHelper.loadStringFromPreference(CatwalkApplication.getActivity(), "WALK_MAX_SPEED");
        // A missing or blank max speed becomes "0", which turns off the cap below.
        if (maxSpeedString == null || maxSpeedString.trim().length() == 0) {
            maxSpeedString = "0";
        }
        float current_max_speed = Float.valueOf(maxSpeedString);

        // Segments longer than the rounded-up max speed count as 0; with "7.2" the limit is 8, so
        // a 12 m jump adds nothing.
        if ((current_max_speed != 0f) && (distance > (Math.ceil(current_max_speed)))) {
            distance = 0;
        }

        // The total is saved as a float, and this fix becomes the starting point of the next
        // segment.
        SharedPreferenceHelper.storeFloatInPreference(CatwalkApplication.getActivity(), "WALK_DISTANCE", (float) (distance + currentDistance));
        SharedPreferenceHelper.storeFloatInPreference(CatwalkApplication.getActivity(), "WALK_LATITUDE", (float) location.getLatitude());

        SharedPreferenceHelper.storeFloatInPreference(CatwalkApplication.getActivity(), "WALK_LONGITUDE", (float) location.getLongitude());

    }

    /**
     * Takes longitude before latitude, matching the coordinate order in the gift data;
     * Location.distanceTo returns meters, and "point" only labels the provider.
     */
    public double getDistanceInMeters(Location loc, double longitude, double latitude) {
        Location locationB = new Location("point");
        locationB.setLatitude(latitude);
        locationB.setLongitude(longitude);
        return loc.distanceTo(locationB);
    }

}
