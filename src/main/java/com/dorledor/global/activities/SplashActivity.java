/*
 * Launch screen that decides when to open MenuActivity. onCreate first checks Google Play
 * services. It then either reuses a GCM registration id cached in shared preferences with the app
 * version, or registers in the background. MenuActivity opens after registration, after a
 * three-second delay, or when the Play services error dialog is dismissed, and it gets the launch
 * intent's action and extras. When launched from a local notification with a gift location, the
 * screen compares the device's last known position with that gift's coordinates and shows an
 * out-of-range alert unless the device is inside the stored gift zone.
 */
package com.dorledor.global.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.AppEventsLogger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;
import com.dorledor.global.R;
import com.dorledor.global.customviews.AlertView;
import com.dorledor.global.datas.constantDatas.ConstantData;
import com.dorledor.global.datas.giftLocationDatas.GiftLocationsParentData;
import com.dorledor.global.helpers.GiftHelper;
import com.dorledor.global.network.RequestManager;
import com.dorledor.global.utils.CatwalkApplication;
import com.dorledor.global.utils.Log;
import com.dorledor.global.utils.SharedPreferenceHelper;

import java.io.IOException;

public class SplashActivity extends BaseActivity
{
    private GoogleCloudMessaging gcm;
    private String gcmRegistrationId;
    /**
     * One week in milliseconds: 1000 * 3600 * 24 * 7 = 604,800,000. The product is computed in int
     * arithmetic and stays below Integer.MAX_VALUE before it is widened to long.
     */
    public static final long REGISTRATION_EXPIRY_TIME_MS = 1000 * 3600 * 24 * 7;
    private long splashDuration = 3000;
    private boolean playServicesErrorDialogShown;
    /**
     * Action of the broadcast that onNewIntent sends when an intent asks for the gallery detail
     * fragment.
     */
    private static String LIKE_NOTIFICATION = "com.dorledor.global.activities";
    private AlertView alertView;
    private Context context;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        initializeManagers();
        // When Play services are unavailable, nothing is scheduled here: checkPlayServices either
        // shows a dialog whose dismissal opens the menu or finishes the activity.
        if (checkPlayServices())
        {
            gcmRegistrationId = getRegistrationId();

            // An empty id means none is stored, or it was stored under another app version, so a
            // fresh registration is needed; the menu then opens once that attempt completes.
            if (gcmRegistrationId.isEmpty())
            {
                registerInBackground();
            }
            else
            {
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        startMenuActivity();
                    }
                }, splashDuration);
            }
        }

        // Handles the extras of the intent that launched this activity, because the framework
        // calls onNewIntent only for later intents.
        onNewIntent(getIntent());
        SharedPreferenceHelper.storeBooleanInPreference(this, "IN_MAP_SCREEN", false);
        SharedPreferenceHelper.storeBooleanInPreference(this, "DO_NOT_SHOW_COMPETITION_CLOSE_KEY",true);

        checkGift();
    }

    LocationManager locationManager;

    private void checkGift()
    {
        // Removes a view with id alert_layout from the content root if one is present, before a
        // new alert can be shown.
        FrameLayout alertLayout = (FrameLayout)findViewById(R.id.alert_layout);
        if(alertLayout != null)
        {
            ViewGroup rootView = (ViewGroup) findViewById(android.R.id.content);
            rootView.removeView(alertLayout);
        }

        String fromLocalNote = getIntent().getStringExtra("fromLocalNote");
        String from20hourGear = getIntent().getStringExtra("from20hourGear");

        // Only launches with the fromLocalNote extra set to "1" reach the range check, and a
        // from20hourGear value of "1" skips it even then.
        if(from20hourGear != null && from20hourGear.equals("1"))
        {
            return;
        }

        if(fromLocalNote == null || !fromLocalNote.equals("1"))
        {
            return;
        }

        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        // Stays true unless a matching gift location lies inside the zone, so an empty locationId
        // always produces the alert.
        boolean outOfRange = true;
        String locationId = getIntent().getStringExtra("locationId");

        if(!locationId.equals(""))
        {
            //get current location on reciving the gift.

            Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            // Falls back from the GPS last-known position to the network one, then to an empty
            // Location whose coordinates default to 0,0.
            if(location == null)
            {
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if(location == null)
                {
                    location = new Location("");
                }
            }

            //loading gift zone from preferences

            String gift_zone = SharedPreferenceHelper.loadStringFromPreference(this.getApplicationContext(), "GIFT_ZONE");
            double gift_zone_value = 0.0;
            // With no stored zone the radius stays 0.0, and a distance is never below 0, so every
            // gift then counts as out of range.
            if(gift_zone != null && !gift_zone.equals(""))
            {
                gift_zone_value = Double.parseDouble(gift_zone);
            }

            //check current gps location range with the gift location

            GiftLocationsParentData giftLocationsParentData = GiftHelper.loadGiftData(this);
            // Several entries may share the id; the first one inside the zone ends the search.
            for (int x = 0; x < giftLocationsParentData.getData().size(); x++)
            {
                if(giftLocationsParentData.getData().get(x).getId().equals(locationId))
                {
                    // Coordinates are read in [longitude, latitude] order, as in GeoJSON, and are
                    // strings that must parse as doubles.
                    String pointLong = giftLocationsParentData.getData().get(x).getLoc().getCoordinates().get(0);
                    String pointLat = giftLocationsParentData.getData().get(x).getLoc().getCoordinates().get(1);

                    double lng = Double.parseDouble(pointLong);
                    double lat = Double.parseDouble(pointLat);

                    double distance = getDistanceInMeters(location, lng, lat);
                    if(distance < gift_zone_value)
                    {
                        outOfRange = false;
                        break;
                    }
                }
            }
        }

        if(outOfRange )
        {
            alertView = new AlertView(this).setTitle(getString(R.string.out_of_range)).setDescription(getString(R.string.out_of_range_description));
            alertView.show();
        }
    }

    /**
     * Builds a Location for the point and uses Location.distanceTo, which returns the approximate
     * distance in metres between the two.
     */
    public double getDistanceInMeters(Location currentLocation, double pointLong, double pointLat)
    {
        Location pointLocation = new Location("point");
        pointLocation.setLatitude(pointLat);
        pointLocation.setLongitude(pointLong);
        return currentLocation.distanceTo(pointLocation);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        // Only the presence of the key matters, not its value; the broadcast carries no extras.
        Bundle extras = intent.getExtras();
        if (extras != null && extras.containsKey("OPEN_GALLERY_DETAIL_FRAGMENT"))
        {
            Intent localIntent = new Intent();
            localIntent.setAction(LIKE_NOTIFICATION);
            sendBroadcast(localIntent);
        }
    }

    private void initializeManagers()
    {
        RequestManager.initialize(this);
    }

    /**
     * Returns null when Gson fails to parse the text; the exception is only printed.
     */
    private ConstantData parseDataFromJson(String jsonData)
    {
        ConstantData data = null;
        try
        {
            Gson gson = new Gson();
            data = gson.fromJson(jsonData, ConstantData.class);

        }
        catch (java.lang.Exception ex)
        {
            ex.printStackTrace();
        }

        return data;
    }

    /**
     * This method starts menu activity
     */
    private void startMenuActivity()
    {
        // The menu gets the splash intent's action and extras so notification data survives the
        // hop, and finish removes the splash screen from the back stack.
        Intent intent = new Intent(SplashActivity.this, MenuActivity.class);
        intent.setAction(getIntent().getAction());
        if(getIntent() != null && getIntent().getExtras() != null)
        {
            intent.putExtras(getIntent().getExtras());
        }
        startActivity(intent);
        finish();
    }

    /**
     * This method performs play services checking.
     */
    private boolean checkPlayServices()
    {
        boolean result = true;

        // Returns true only for ConnectionResult.SUCCESS; both failure branches return false, so
        // onCreate skips registration.
        final int playServicesStatus =
                GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (playServicesStatus != ConnectionResult.SUCCESS)
        {
            if (GooglePlayServicesUtil.isUserRecoverableError (playServicesStatus))
            {
                // 9000 is the request code handed to the resolution dialog. Dismissing the dialog
                // clears the flag and opens the menu even if the error was not resolved, and the
                // flag stops a second call from showing the dialog again while one is up.
                final Dialog dialog = GooglePlayServicesUtil.getErrorDialog(
                        playServicesStatus,
                        this,
                        9000);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface)
                    {
                        playServicesErrorDialogShown = false;
                        startMenuActivity();
                    }
                });
                if (!playServicesErrorDialogShown)
                {
                    playServicesErrorDialogShown = true;
                    dialog.show();
                }
            }
            else
            {
                // Errors the user cannot resolve end the activity without opening the menu.
                finish();
            }

            result = false;
        }

        return result;
    }

    /**
     * This method obtains registration id and returns it.
     * @return String
     */
    private String getRegistrationId()
    {
        SharedPreferences preferences = getSharedPreferences(getPackageName(),
                MODE_PRIVATE);
        // The preferences file is named after the package; an absent id reads as the empty string.
        String registrationId = preferences.getString(getString(
                R.string.KEY_REGISTRATION_ID), "");
        if (registrationId.isEmpty())
        {
            registrationId = "";
        }
        else
        {
            // The Integer.MIN_VALUE default makes a missing stored version count as a mismatch,
            // and an id stored by an older build is discarded after an upgrade.
            final int registeredVersionCode = preferences.getInt(
                    getString(R.string.KEY_APP_VERSION),
                    Integer.MIN_VALUE);
            int currentVersionCode = getAppVersion();
            if (registeredVersionCode != currentVersionCode)
            {
                registrationId = "";
            }
        }

        return registrationId;
    }

    /**
     * This method stores registration id.
     * @param regId String
     */
    private void storeRegistrationId(String regId)
    {
        final SharedPreferences prefs = getSharedPreferences(getPackageName(),
                Context.MODE_PRIVATE);

        // The current version code is stored with the id so that getRegistrationId can detect a
        // later app update.
        int appVersion = getAppVersion();

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(getString(R.string.KEY_REGISTRATION_ID), regId);
        editor.putInt(getString(R.string.KEY_APP_VERSION), appVersion);
        editor.commit();
    }

    /**
     * This method obtains app version
     * @return int
     */
    private int getAppVersion()
    {
        try
        {
            // Looks up this app's own package, so NameNotFoundException is not handled and is
            // wrapped in a RuntimeException instead.
            PackageInfo packageInfo = getPackageManager()
                    .getPackageInfo(getPackageName(), 0);
            return packageInfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * This method performs registration in background.
     */
    private void registerInBackground()
    {
        new AsyncTask()
        {
            @Override
            protected String doInBackground(Object... params)
            {
                try
                {
                    if (gcm == null)
                    {
                        gcm = GoogleCloudMessaging.getInstance(SplashActivity.this);
                    }
                    // register blocks on the network, which is why it runs in doInBackground. On
                    // IOException nothing is stored, so the next launch finds no id and tries
                    // again.
                    String regId = gcm.register(getString(R.string.GCM_SENDER_ID));
                    Log.log(regId);
                    storeRegistrationId(regId);
                }
                catch (IOException ex)
                {

                }
                return "";
            }

            @Override
            protected void onPostExecute(Object o)
            {
                super.onPostExecute(o);
                // Runs on the UI thread after doInBackground, whether registration succeeded or
                // not, so the menu always opens.
                startMenuActivity();
            }
        }.execute(null, null, null);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        AppEventsLogger.activateApp(getApplicationContext(), getString(R.string.FACEBOOK_APP_ID));
        CatwalkApplication.activity = this;
    }
}
