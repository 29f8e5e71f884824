/*
 * Drives an in-progress walk screen: it starts and stops the GyroService and LocationService, runs
 * a one-second timer that counts elapsed time, shows time and distance, and flips between walking
 * and stopped layouts. Walk progress lives in shared preferences (WALK_ID, WALK_STATE,
 * WALK_ELAPSED_TIME, WALK_TOTAL_ELAPSED_TIME, WALK_DISTANCE, WALK_COORDINATES), so the timer, the
 * services and the static save helpers all read and write the same keys. Broadcast receivers
 * registered in the lifecycle callbacks react to activity-recognition results, GPS and network
 * changes, and gift events. The walk is sent to the server on stop, on pause and on finish; a
 * finished save clears the stored walk and pops back to the history menu.
 */
package com.dorledor.global.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dorledor.global.R;
import com.dorledor.global.activities.MenuActivity;
import com.dorledor.global.activityrecognitionlibrary.ActivityRecognizer;
import com.dorledor.global.activityrecognitionlibrary.UserActivity;
import com.dorledor.global.customviews.AlertView;
import com.dorledor.global.customviews.CatwalkButton;
import com.dorledor.global.customviews.CatwalkTextView;
import com.dorledor.global.datas.walkDatas.WalkParentData;
import com.dorledor.global.helpers.GiftHelper;
import com.dorledor.global.interfaces.MenuActivityInterface;
import com.dorledor.global.interfaces.StateConstants;
import com.dorledor.global.network.RequestManager;
import com.dorledor.global.services.GyroService;
import com.dorledor.global.services.LocationService;
import com.dorledor.global.utils.CatwalkApplication;
import com.dorledor.global.utils.CatwalkUtils;
import com.dorledor.global.utils.Log;
import com.dorledor.global.utils.NumberUtils;
import com.dorledor.global.utils.SharedPreferenceHelper;
import com.dorledor.global.utils.UnitLocale;
import com.dorledor.global.utils.Utils;

import org.json.JSONObject;

public class GomcWalkFragment extends BaseFragment implements View.OnClickListener
{
    public static String ACTIVITY_ERROR_TITLE = "ACTIVITY ERROR";

    public static String ACTIVITY_ERROR_DESC = "We cannot establish a connection with GPS or the internet; please check your internet connection and settings.";

    public static String GYRO_ERROR_TITLE = "Keep on moving!";

    /**
     * Ends mid-sentence on purpose: configureErrorBarMessage appends the minimum and maximum
     * speeds to it to form GYRO_ERROR_DESCRIPTION.
     */
    public static String GYRO_ERROR_DESC = "We cannot detect any motion from either Gps or gyro sensor. The app will not continue counting the time without you being active. You must move faster than ";
    
    public static String FAST_MOVING_ERROR = "You’re moving too fast!";

    /**
     * Static and rebuilt on every onCreateView, so it reflects the speed limits and unit locale
     * stored at that moment.
     */
    public static String GYRO_ERROR_DESCRIPTION;

    private LinearLayout llStoppedState;

    private LinearLayout llWalkingState;

    private CatwalkButton btnStop;

    private CatwalkButton btnResume;

    private CatwalkButton btnFinish;
    
    private CatwalkButton btnShareCatwalk;

    private CatwalkTextView tvTime;
    
    private CatwalkTextView tvDistance;

    /**
     * Drives updateTimerThread; startTimer and the pause paths add and remove its callbacks.
     */
    private Handler customHandler = new Handler();

    LocationManager manager;

    /**
     * Runs only checkRunnable, posted when Resume is tapped and removed on every pause path and in
     * onDestroy.
     */
    private Handler checkHandler = new Handler();

    private static String UI_UPDATE_RECEIVER = "UI_UPDATE_RECEIVER";

    public static String ACTIVITY_RECEIVER = "ACTIVITY_RECEIVER";

    /**
     * Read by networkStateReceiver in place of any intent extra; true restarts GyroService, false
     * pauses the walk.
     */
    public static boolean networkState = false;

    /**
     * Watchdog posted ten seconds after Resume: if walkActivityReceiver has not delivered any
     * activity result by then, it stops the walk as if Stop had been tapped.
     */
    Runnable checkRunnable = new Runnable()
    {

        @Override
        public void run()
        {
            // isResponseFromService is cleared on Resume and set on every activity broadcast, so a
            // single broadcast within the ten seconds cancels the forced stop.
            if (!isResponseFromService)
            {
                onClick(btnStop);
            }

        }
    };

    /**
     * Shows raw speed, minimum speed, activity, manual-stop flag and accuracy in a text view;
     * registered in onResume and unregistered in onPause.
     */
    BroadcastReceiver testReceiver;
    
    BroadcastReceiver walkActivityReceiver;

    BroadcastReceiver gpsStatusChangedReceiver, networkStateReceiver;

    boolean isReceivedWalkGift;

    /**
     * Time for checking walks max duration
     */
    int totalElapsedTime;

    Context context;

    /**
     * Mirrors WALK_STATE but is not always written back: the receivers change only this field,
     * while the button handlers also persist it.
     */
    int walkState;

    String walkID;

    /**
     * Passed as the onAnswer callback of every save, so it runs on both success and error and
     * re-enables the buttons that Finish disables.
     */
    private final Runnable enableButtonsCallback = new Runnable()
    {

        @Override
        public void run()
        {
            btnResume.setEnabled(true);
            btnFinish.setEnabled(true);
        }
    };

    /**
     * Runs only after a save whose response arrives while WALK_STATE is FINISHED; it stops
     * distance calculation and both handler chains before leaving the screen.
     */
    private final Runnable leaveToHistoryCallback = new Runnable()
    {
        @Override
        public void run()
        {
            pauseTimer(getActivity());
            customHandler.removeCallbacks(updateTimerThread);
            checkHandler.removeCallbacks(checkRunnable);
            try
            {
                // An immediate pop can throw, for example when the fragment manager's state is
                // already saved; the catch falls back to the queued popBackStack.
                getActivity().getSupportFragmentManager().popBackStackImmediate();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                try
                {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
                catch (Exception ee)
                {
                    ee.printStackTrace();
                }
            }
            // Runs after the pop attempts whether or not they succeeded, so the menu always
            // switches to HISTORY.
            menuActivityCommunicator.getMenuFragment().selectMenuItem(MenuActivityInterface.MenuItemIdentifier.HISTORY);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.gomc_walk_screen, null);
        LinearLayout llGomc = (LinearLayout) view.findViewById(R.id.ll_content);
        llGomc.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        // The container's context is kept for later use; the rest of the method uses getActivity()
        // directly.
        context = container.getContext();
        llStoppedState = (LinearLayout) view.findViewById(R.id.ll_stopped_state);
        llWalkingState = (LinearLayout) view.findViewById(R.id.ll_walking_state);
        tvTime = (CatwalkTextView) view.findViewById(R.id.tv_time);
        tvDistance = (CatwalkTextView) view.findViewById(R.id.tv_distance);
        btnStop = (CatwalkButton) view.findViewById(R.id.btn_stop);
        btnResume = (CatwalkButton) view.findViewById(R.id.btn_resume);
        btnFinish = (CatwalkButton) view.findViewById(R.id.btn_finish);
        btnShareCatwalk = (CatwalkButton)view.findViewById(R.id.btn_share_catwalk);
        btnStop.setOnClickListener(this);
        btnResume.setOnClickListener(this);
        btnFinish.setOnClickListener(this);
        btnShareCatwalk.setOnClickListener(this);

        /**
         * Configuration of gyro error message
         */
        GYRO_ERROR_DESCRIPTION = configureErrorBarMessage(GYRO_ERROR_DESC);
        
        // WALK_ID is loaded here, but onResume and the save helpers reread it from preferences
        // rather than using this field.
        walkID = SharedPreferenceHelper.loadStringFromPreference(getActivity(),
                "WALK_ID");

        // The stored distance is divided by 1000 and labelled km, so it is held in metres: 2500
        // shows as "DISTANCE: 2.5 km". Any locale other than Imperial or Metric leaves the
        // layout's text unchanged.
        float distance = SharedPreferenceHelper.loadFloatFromPreference(getActivity(), "WALK_DISTANCE");
        if(UnitLocale.getDefault().equals(UnitLocale.Imperial))
        {
            this.tvDistance.setText("DISTANCE: " + String.format("%.1f", (float)UnitLocale.convertKmToMiles(distance / 1000))+ " mi");
        }else if(UnitLocale.getDefault().equals(UnitLocale.Metric)){
            this.tvDistance.setText("DISTANCE: " + String.format("%.1f", distance / 1000)+ " km");
        }

        // Writes the field's current value, which is its initial false on a newly created
        // fragment, so a fresh screen does not inherit an old manual stop.
        SharedPreferenceHelper.storeBooleanInPreference(getActivity(),
                "USER_MANUALLY_STOPPED_PREFERENCE", isUserStoppedManually);

        // Restores the state from the last session; it may be forced to PAUSED below if GPS is
        // off.
        walkState = SharedPreferenceHelper.loadIntFromPreference(getActivity(),
                "WALK_STATE");

        manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // GyroService is started only when both GPS and internet are available; otherwise the
        // connection error bar is shown, and only if the fragment is visible.
        if (getActivity() != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                && CatwalkUtils.checkInternetConnection(getActivity()))
        {
            Intent serviceIntent = new Intent(getActivity(), GyroService.class);
            getActivity().startService(serviceIntent);
        }
        else
        {
            try
            {
                if (isVisible())
                {
                    menuActivityCommunicator.showConnectionError(ACTIVITY_ERROR_TITLE, ACTIVITY_ERROR_DESC);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        testReceiver = new BroadcastReceiver()
        {

            @Override
            public void onReceive(Context context, Intent intent)
            {
                float speed = intent.getFloatExtra("speed", 0);
                float minSpeed = intent.getFloatExtra("minSpeed", 0);
                float accuracy = intent.getFloatExtra("accuracy", 0);

                // The text view is looked up on the application's current activity instead of this
                // fragment's view, and each value is wrapped in red font tags rendered by
                // Html.fromHtml.
                TextView speedTestTv = (TextView) CatwalkApplication.getActivity().findViewById(R.id.speed_test_tv);
                String message = "speed: <font color=\"red\">" + String.format("%.2f", speed) + "</font>"
                        + "  minSpeed: <font color=\"red\">" + String.format("%.2f", minSpeed) + "</font>"
                        + "  activity: <font color=\"red\">" + intent.getExtras().get("activity") + "</font>"
                        + "  user stopped: <font color=\"red\">"
                        + SharedPreferenceHelper.loadBooleanFromPreference(context,
                                "USER_MANUALLY_STOPPED_PREFERENCE") + "</font>"
                        + " accuracy: <font color=\"red\">" + String.format("%.2f", accuracy) + "</font>";
                speedTestTv.setText(Html.fromHtml(message));

            }
        };

        // Reacts to the system PROVIDERS_CHANGED broadcast: turning GPS on restarts GyroService
        // and hides the error; turning it off only shows the error and does not pause the timer.
        gpsStatusChangedReceiver = new BroadcastReceiver()
        {

            @Override
            public void onReceive(Context context, Intent intent)
            {
                if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER) && getActivity() != null)
                {
                    Intent serviceIntent = new Intent(context, GyroService.class);
                    context.startService(serviceIntent);
                    menuActivityCommunicator.hideConnectionError();
                }
                else
                {
                    try
                    {
                        if (isVisible())
                        {
                            menuActivityCommunicator.showConnectionError(ACTIVITY_ERROR_TITLE, ACTIVITY_ERROR_DESC);
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        };
        // Registered on the application's activity, not this fragment's, and unregistered on the
        // same object in onDestroyView; the catch keeps view creation going if registration
        // throws.
        try
        {
            CatwalkApplication.getActivity().registerReceiver(gpsStatusChangedReceiver,
                    new IntentFilter("android.location.PROVIDERS_CHANGED"));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Listens for the app's "internetStatusChangeReceiver" action. On loss it stops distance
        // calculation, cancels both handler chains, shows the stopped layout and stops
        // GyroService, while WALK_STATE in preferences stays as it was.
        networkStateReceiver = new BroadcastReceiver()
        {

            @Override
            public void onReceive(Context context, Intent intent)
            {
                if (networkState)
                {
                    Intent serviceIntent = new Intent(context, GyroService.class);
                    context.startService(serviceIntent);
                    menuActivityCommunicator.hideConnectionError();
                }
                else
                {
                    pauseTimer(getActivity());
                    customHandler.removeCallbacks(updateTimerThread);
                    checkHandler.removeCallbacks(checkRunnable);
                    walkState = StateConstants.PAUSED;
                    checkWalkStateButtonsVisibility(walkState);
                    Intent serviceIntent = new Intent(context, GyroService.class);
                    context.stopService(serviceIntent);
                    try
                    {
                        if (isVisible())
                        {
                            menuActivityCommunicator.showConnectionError(ACTIVITY_ERROR_TITLE, ACTIVITY_ERROR_DESC);
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                }
            }
        };
        IntentFilter intFilter = new IntentFilter("internetStatusChangeReceiver");
        if (CatwalkApplication.getActivity() != null)
        {
            try
            {
                CatwalkApplication.getActivity().registerReceiver(networkStateReceiver, intFilter);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        
        // Central reaction to activity recognition; registered in onActivityCreated and
        // unregistered in onDestroyView, so it keeps running while the fragment is paused but
        // still has a view.
        walkActivityReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Marks that the service answered, which disarms checkRunnable.
                isResponseFromService = true;
                String walkActivity = intent.getExtras().get("USER_ACTIVITY_STATE").toString();
                // Reread from preferences because Stop and Resume persist the flag, and this keeps
                // the receiver consistent with the latest button press.
                isUserStoppedManually = SharedPreferenceHelper.loadBooleanFromPreference(context,
                        "USER_MANUALLY_STOPPED_PREFERENCE");

                // Only RUNNING or WALKING resumes the timer, and only if the user did not press
                // Stop; a manual stop is never overridden by detected movement.
                if (walkActivity.equals(UserActivity.RUNNING.toString()) || walkActivity.equals(UserActivity.WALKING.toString()))
                {
                    if (!isUserStoppedManually)
                    {
                        walkState = StateConstants.WALKING;
                        startTimer();
                        checkWalkStateButtonsVisibility(walkState);
                        menuActivityCommunicator.hideActivityError();
                    }
                }
                else
                {
                    // VEHICLE gets the too-fast message, UNKNOWN the generic activity error, and
                    // any other activity the keep-moving title; all three share the speed-range
                    // text. The pause below runs whether or not the fragment is visible.
                    if (isVisible())
                    {
                        if(walkActivity.equals(UserActivity.VEHICLE.toString())){
                            menuActivityCommunicator.showActivityError(FAST_MOVING_ERROR, configureFastMoveMessage("You’re moving too fast! You must move faster than "), true);
                        }else if(walkActivity.equals(UserActivity.UNKNOWN.toString())){
                            menuActivityCommunicator.showActivityError(ACTIVITY_ERROR_TITLE, GYRO_ERROR_DESCRIPTION, true);
                        }else{
                            menuActivityCommunicator.showActivityError(GYRO_ERROR_TITLE, GYRO_ERROR_DESCRIPTION, true);
                        }
                    }
                    pauseTimer(getActivity());
                    customHandler.removeCallbacks(updateTimerThread);
                    checkHandler.removeCallbacks(checkRunnable);
                    walkState = StateConstants.PAUSED;
                    checkWalkStateButtonsVisibility(walkState);
                }

            }
        }; 

        // Fires on the package's SHOW_FREE_GIFT action and shows the free gear bar only when
        // GIFT_ZONE_TYPE is positive; onResume makes the same check once on its own.
        showFreeGiftReceiver = new BroadcastReceiver()
        {
            
            @Override
            public void onReceive(Context context, Intent intent)
            {
                int giftZoneType = SharedPreferenceHelper.loadIntFromPreference(getActivity(), "GIFT_ZONE_TYPE");
                if (giftZoneType > 0)
                {
                    menuActivityCommunicator.showBlueBar("FREE GEAR", GiftFragment.class);
                }
            }
        };

        /**
         * Start time for checking walks max duration
         */
        totalElapsedTime = SharedPreferenceHelper.loadIntFromPreference(getActivity(), "WALK_TOTAL_ELAPSED_TIME");
        // When WALK_MAX_HOURS is empty, maxWalkHours keeps its previous value, which starts at 0,
        // so any positive stored total passes the check below.
        String maxHours = SharedPreferenceHelper.loadStringFromPreference(getActivity(), "WALK_MAX_HOURS");

        if (!maxHours.equals(""))
        {
            maxWalkHours = Double.parseDouble(maxHours);
        }
        // Past the limit, the gift is marked available exactly when the walk gift has not been
        // shown yet.
        if (totalElapsedTime > maxWalkHours)
        {
            // reached max walk time
            SharedPreferenceHelper.storeBooleanInPreference(getActivity(), "IS_GIFT_AVAILABLE_FOR_USER",
                    !SharedPreferenceHelper.loadBooleanFromPreference(getActivity(), "WALK_GIFT_SHOWN"));
        }

        // Without GPS the walk is shown as paused no matter what was stored, which also sends
        // onActivityCreated to the error branch instead of starting the timer.
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER))
        {
            walkState = StateConstants.PAUSED;
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        isFragmentVisible = true;
        // Casts the host to MenuActivity, so this fragment needs that activity. A non-walking
        // state shows the activity error only if this fragment is the current one; the timer
        // starts only when the state is WALKING.
        if(walkState != StateConstants.WALKING && (((MenuActivity)getActivity()).getCurrentFragment() instanceof GomcWalkFragment)){
            menuActivityCommunicator.showActivityError(ACTIVITY_ERROR_TITLE, GYRO_ERROR_DESCRIPTION, true);
        }else{
            startTimer();
        }
           
        // Registered here, not in onResume, so activity results keep arriving between onPause and
        // onDestroyView.
        getActivity().registerReceiver(walkActivityReceiver, new IntentFilter(
                ACTIVITY_RECEIVER));
        
        // Each of the three views b1, b2 and b3 writes a fixed speed into the shared
        // ActivityRecognizer (1.5, 0 and 8) and asks it to recompute the user activity at once.
        getActivity().findViewById(R.id.b1).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View view)
            {
               
                ActivityRecognizer.getInstance().speed = 1.5f;
                ActivityRecognizer.getInstance().calculateUserActivity();
                                
            }
        });
        
        getActivity().findViewById(R.id.b2).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View view)
            {
                ActivityRecognizer.getInstance().speed = 0;
                ActivityRecognizer.getInstance().calculateUserActivity();
                                
            }
        });
        
        getActivity().findViewById(R.id.b3).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View view)
            {
                ActivityRecognizer.getInstance().speed = 8f;
                ActivityRecognizer.getInstance().calculateUserActivity();
                                
            }
        });
        
        
        
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The whole resume path, including receiver registration, is skipped while isGoingToClear
        // is set; onPause still tries to unregister, and its catch absorbs the failure.
        if (!isGoingToClear)
        {
            isFragmentVisible = true;
            // Sends a screen-view hit named "Walk screen" through the application's analytics
            // Tracker.
            Tracker t = ((CatwalkApplication) getActivity().getApplication()).getTracker();
            t.setScreenName("Walk screen");
            t.send(new HitBuilders.ScreenViewBuilder().build());

            // WALK_ELAPSED_TIME holds seconds; the display is rebuilt from it and updatedTime is
            // set to the same value in milliseconds so the next tick continues from it, e.g. 125 s
            // shows 00:02:05 and updatedTime becomes 125000.
            long wet = SharedPreferenceHelper.loadLongFromPreference(getActivity(), "WALK_ELAPSED_TIME");

            countTimeUnits((int) wet);
            this.tvTime.setText(String.format("%02d", hours) + ":" + String.format("%02d", minutes) + ":"
                    + String.format("%02d", seconds));
            updatedTime = wet * 1000;

            // Paired with the unregister in onPause, so the gift receiver is active only while the
            // screen is in the foreground.
            getActivity().registerReceiver(showFreeGiftReceiver, new IntentFilter(getActivity().getPackageName() + ".SHOW_FREE_GIFT"));

            int giftZoneType = SharedPreferenceHelper.loadIntFromPreference(getActivity(), "GIFT_ZONE_TYPE");
            if(giftZoneType > 0){
                menuActivityCommunicator.showBlueBar("FREE GEAR", GiftFragment.class);
            }
            
            // The walk gift bar shows only when the gift is available and not yet shown; otherwise
            // it is hidden.
            isReceivedWalkGift = SharedPreferenceHelper.loadBooleanFromPreference(getActivity(), "WALK_GIFT_SHOWN");
            if (!isReceivedWalkGift && SharedPreferenceHelper.loadBooleanFromPreference(getActivity(), "IS_GIFT_AVAILABLE_FOR_USER"))
            {
                menuActivityCommunicator.showWalkGiftBar(FillInTheFormWalkGiftFragment.class);
            }
            else
            {
                menuActivityCommunicator.hideWalkGiftBar();
            }

            // Only warns here; unlike the network receiver it does not pause the walk or stop any
            // service.
            if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || !CatwalkUtils.checkInternetConnection(getActivity()))
            {
                try
                {
                    if (isVisible())
                    {
                        menuActivityCommunicator.showConnectionError(ACTIVITY_ERROR_TITLE, ACTIVITY_ERROR_DESC);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            // A running LocationService is just told that gift data changed; otherwise it is
            // started when a walk ID exists and stopped when WALK_ID is empty.
            if (Utils.isMyServiceRunning(getActivity(), LocationService.class))
            {
                GiftHelper.notifyGiftDataChanged(getActivity());
            }
            else
            {
                Intent serviceIntent = new Intent(getActivity(), LocationService.class);

                if (SharedPreferenceHelper.loadStringFromPreference(CatwalkApplication.getActivity(),
                        "WALK_ID").length() > 0)
                {
                    getActivity().startService(serviceIntent);
                }
                else
                {
                    getActivity().stopService(serviceIntent);
                }

            }
            CatwalkApplication.getActivity().registerReceiver(testReceiver,
                    new IntentFilter(CatwalkApplication.getActivity().getPackageName() + ".test"));

            // Syncs the layouts with walkState as it stands after onCreateView and any receiver
            // updates.
            checkWalkStateButtonsVisibility(walkState);
        }
    }

    @Override
    public void onDestroy()
    {
        // Removes both runnables so neither touches the fragment or its activity after
        // destruction.
        customHandler.removeCallbacks(updateTimerThread);
        checkHandler.removeCallbacks(checkRunnable);
        super.onDestroy();
    }

    @Override
    public void onDestroyView()
    {
        try
        {
            // The three unregisters share one try, so if the first throws because that receiver is
            // not registered, the other two stay registered.
            getActivity().unregisterReceiver(walkActivityReceiver);
            CatwalkApplication.getActivity().unregisterReceiver(gpsStatusChangedReceiver);
            CatwalkApplication.getActivity().unregisterReceiver(networkStateReceiver);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        super.onDestroyView();
    }
    
    @Override
    public void onPause()
    {
        isFragmentVisible = false;
        try
        {
            // Both receivers share one try, so a failure on the first skips the second.
            getActivity().unregisterReceiver(showFreeGiftReceiver);
            CatwalkApplication.getActivity().unregisterReceiver(testReceiver);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        menuActivityCommunicator.hideBlueBar();
        menuActivityCommunicator.hideActivityError();
        menuActivityCommunicator.hideConnectionError();

        // Reads WALK_STATE from preferences instead of the field, since receivers may have changed
        // the field without saving it; an active or paused walk is sent to the server with no
        // reset.
        int walkState = SharedPreferenceHelper.loadIntFromPreference(getActivity(), "WALK_STATE");
        if (walkState == StateConstants.WALKING || walkState == StateConstants.PAUSED)
        {
            loadSavedValuesAndSaveWalk(getActivity(), false, enableButtonsCallback, leaveToHistoryCallback);
        }
        super.onPause();
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        switch (id)
        {
        case R.id.btn_resume:
            // Resume needs both GPS and internet; without them the tap changes nothing except the
            // layout refresh below.
            if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    && CatwalkUtils.checkInternetConnection(getActivity()))
            {
                // Arms the watchdog: checkRunnable fires Stop unless an activity broadcast arrives
                // within ten seconds.
                isResponseFromService = false;
                walkState = StateConstants.WALKING;
                SharedPreferenceHelper.storeIntInPreference(getActivity(), "WALK_STATE",
                        walkState);

                isUserStoppedManually = false;
                SharedPreferenceHelper.storeBooleanInPreference(getActivity(),
                        "USER_MANUALLY_STOPPED_PREFERENCE", isUserStoppedManually);
                if (getActivity() != null)
                {
                    Intent serviceIntent = new Intent(getActivity(), GyroService.class);
                    getActivity().startService(serviceIntent);
                }
                
                // Keeps the recognizer's last result in this fragment and clears it there, so Stop
                // can fall back to this value when no newer result has arrived since Resume.
                lastUserActivity = ActivityRecognizer.getInstance().lastUserActivity;
                ActivityRecognizer.getInstance().lastUserActivity = null;
                
                startTimer();
                menuActivityCommunicator.hideActivityError();
                checkHandler.postDelayed(checkRunnable, 10000);
            }

            break;
        case R.id.btn_share_catwalk :
            // Opens the photo screen only when online; this branch is also excluded from the
            // layout refresh after the switch.
            if(CatwalkUtils.checkInternetConnection(getActivity())){
                menuActivityCommunicator.setContent(TakePhotoFragment.class, false, null, true);
            }
            break;
        case R.id.btn_stop:

            // Stop persists PAUSED and the manual-stop flag before stopping GyroService, so
            // walkActivityReceiver will not restart the timer until Resume clears the flag.
            walkState = StateConstants.PAUSED;
            SharedPreferenceHelper.storeIntInPreference(getActivity(), "WALK_STATE",
                    walkState);

            isUserStoppedManually = true;
            SharedPreferenceHelper.storeBooleanInPreference(getActivity(),
                    "USER_MANUALLY_STOPPED_PREFERENCE", isUserStoppedManually);
            if (getActivity() != null)
            {
                Intent serviceIntent = new Intent(getActivity(), GyroService.class);
                getActivity().stopService(serviceIntent);
            }
            pauseTimer(getActivity());
            customHandler.removeCallbacks(updateTimerThread);
            checkHandler.removeCallbacks(checkRunnable);
            
            // Picks the activity to report: the recognizer's current result, else the one saved at
            // Resume, else UNKNOWN. Only UNKNOWN shows the activity error, and only when this
            // fragment is on top.
            UserActivity userActivity = ActivityRecognizer.getInstance().lastUserActivity;
            if(userActivity == null){
                if(lastUserActivity != null){
                    userActivity = lastUserActivity;
                }else{
                    userActivity = UserActivity.UNKNOWN;
                }
            }
            String walkActivity = userActivity.toString();
            if((((MenuActivity)getActivity()).getCurrentFragment() instanceof GomcWalkFragment))
            {
                if(walkActivity.equals(UserActivity.VEHICLE.toString())){
                    
                }else{
                    if(walkActivity.equals(UserActivity.UNKNOWN.toString())){
                        menuActivityCommunicator.showActivityError(ACTIVITY_ERROR_TITLE, GYRO_ERROR_DESCRIPTION, true);
                    }
                }       
            }
            // Saves as a pause without reset; both callbacks are passed, but
            // leaveToHistoryCallback runs only if the stored state is FINISHED when the response
            // arrives.
            loadSavedValuesAndSaveWalk(getActivity(), false, enableButtonsCallback, leaveToHistoryCallback);

            break;
        case R.id.btn_finish:
            // Finish needs internet; the buttons stay disabled until enableButtonsCallback runs on
            // the server's answer.
            if (CatwalkUtils.checkInternetConnection(getActivity()))
            {
                btnResume.setEnabled(false);
                btnFinish.setEnabled(false);
                walkState = StateConstants.FINISHED;
                SharedPreferenceHelper.storeIntInPreference(getActivity(), "WALK_STATE",
                        walkState);
                loadSavedValuesAndSaveWalk(getActivity(), true, enableButtonsCallback, leaveToHistoryCallback);
                // Safe to zero only after loadSavedValuesAndSaveWalk above has already read the
                // distance into the request; swapping these two lines would send a distance of 0.
                SharedPreferenceHelper.storeFloatInPreference(getActivity(), "WALK_DISTANCE", 0f);
                if (getActivity() != null)
                {
                    ActivityRecognizer.getInstance().stopGpsChecker();
                }
                getActivity().stopService(new Intent(CatwalkApplication.getActivity(), GyroService.class));
            }
            break;
        default:
            break;
        }
        // FINISHED matches neither branch of checkWalkStateButtonsVisibility, so after Finish the
        // layouts stay as they were until the screen is left.
        if (v.getId() != R.id.btn_share_catwalk)
        {
            checkWalkStateButtonsVisibility(walkState);
        }
    }

    /**
     * WALKING shows the walking layout and PAUSED the stopped layout; any other state leaves both
     * untouched.
     */
    private void checkWalkStateButtonsVisibility(int walkState)
    {
        if (walkState == StateConstants.WALKING)
        {
            llWalkingState.setVisibility(View.VISIBLE);
            llStoppedState.setVisibility(View.GONE);
        }
        else if (walkState == StateConstants.PAUSED)
        {
            llWalkingState.setVisibility(View.GONE);
            llStoppedState.setVisibility(View.VISIBLE);
        }
    }

    private long startTime = 0L;

    private long timeInMilliseconds = 0L;

    /**
     * Elapsed milliseconds built up one second per tick; it is synced from WALK_ELAPSED_TIME in
     * onResume, and the timer derives whole seconds from it.
     */
    private long updatedTime = 0L;

    /**
     * Filled by countTimeUnits and read right after to format the HH:MM:SS text.
     */
    int hours, minutes, seconds;

    /**
     * Mirrors USER_MANUALLY_STOPPED_PREFERENCE; set by Stop, cleared by Resume, reloaded on every
     * activity broadcast.
     */
    private boolean isUserStoppedManually = false;

    /**
     * Tells us if gyro service sent us message
     */
    private boolean isResponseFromService = false;

    private boolean ifNotificationSent = false;

    /**
     * Limits the walk gift alert to once per fragment instance, on top of the
     * WALK_GIFT_ALERT_SHOWN preference check.
     */
    private boolean isAlertViewShown = false;

    /**
     * Limit compared against WALK_TOTAL_ELAPSED_TIME; parsed from WALK_MAX_HOURS when that
     * preference is not empty.
     */
    double maxWalkHours = 0;

    /**
     * The recognizer's result as it was when Resume was tapped; used by Stop only when the
     * recognizer has none.
     */
    UserActivity lastUserActivity;
    
    private boolean isFragmentVisible = false;

    /**
     * Removing any pending tick before posting keeps a single timer chain, since receivers can
     * call this many times while walking. The first tick comes one second later.
     */
    private void startTimer()
    {
        startTime = System.currentTimeMillis();

        customHandler.removeCallbacks(updateTimerThread);
        // Turns distance accumulation on; pauseTimer turns it off again.
        SharedPreferenceHelper.storeBooleanInPreference(getActivity(), "CALC_DISTANCE_KEY", true);
        SharedPreferenceHelper.storeBooleanInPreference(getActivity(), "FUCK_KEY", true);
        customHandler.postDelayed(updateTimerThread, 1000);
    }
    
    /**
     * Static so static paths can use it; it only clears CALC_DISTANCE_KEY, so callers must also
     * remove updateTimerThread and checkRunnable from their handlers.
     */
    private static void pauseTimer(Context context){
        SharedPreferenceHelper.storeBooleanInPreference(context, "CALC_DISTANCE_KEY", false);
    }

    /**
     * Reposts itself every second until its callbacks are removed. Each tick adds one second,
     * stores the new elapsed seconds, and grows the all-walks total by the same delta.
     */
    private Runnable updateTimerThread = new Runnable()
    {

        @Override
        public void run()
        {

                
            timeInMilliseconds = System.currentTimeMillis() - startTime;

                // Counts by fixed one-second steps, not by the wall clock, so delayed handler runs
                // lengthen the real time per counted second.
                updatedTime += 1000;

                int secs = (int) (updatedTime / 1000);

                // Reposted before the preference and UI work, so a later exception in this run
                // does not stop the chain from being queued.
                customHandler.postDelayed(this, 1000);
                
                long oldET = SharedPreferenceHelper.loadLongFromPreference(getActivity(), "WALK_ELAPSED_TIME");
                // The delta against the stored value is normally 1: with 120 stored and
                // updatedTime moving to 121000, secs is 121 and the total grows by 1.
                long deltaET = secs - oldET;
                int totalElapsedTime = SharedPreferenceHelper.loadIntFromPreference(getActivity(), "WALK_TOTAL_ELAPSED_TIME");
                totalElapsedTime += deltaET;
                SharedPreferenceHelper.storeIntInPreference(getActivity(), "WALK_TOTAL_ELAPSED_TIME", totalElapsedTime);
                SharedPreferenceHelper.storeLongInPreference(getActivity(), "WALK_ELAPSED_TIME", secs);
                countTimeUnits(secs);
                tvTime.setText(String.format("%02d", hours) + ":" + String.format("%02d", minutes) + ":"
                        + String.format("%02d", seconds));
                
                // Broadcasts the new total under the UI_UPDATE_RECEIVER action, skipped when the
                // fragment is detached.
                Intent retIntent = new Intent();
                retIntent.putExtra("ui_total_elapsed_time", totalElapsedTime);
                retIntent.setAction(UI_UPDATE_RECEIVER);
                if(getActivity() != null){
                	getActivity().sendBroadcast(retIntent);
                }

                // Checks the gift rules on every tick with the freshly stored total.
                checkGiftFunctionality(totalElapsedTime);
                
                // Distance is read from the application's activity and refreshed every second with
                // the same metre-to-km or mile formatting as onCreateView.
                float distance = SharedPreferenceHelper.loadFloatFromPreference(CatwalkApplication.getActivity(), "WALK_DISTANCE");
                if(UnitLocale.getDefault().equals(UnitLocale.Imperial))
                {
                    tvDistance.setText("DISTANCE: " + String.format("%.1f", (float)UnitLocale.convertKmToMiles(distance / 1000))+ " mi");
                }else if(UnitLocale.getDefault().equals(UnitLocale.Metric)){
                    tvDistance.setText("DISTANCE: " + String.format("%.1f", distance / 1000)+ " km");
                }

        }
    };

    /**
     * Splits seconds into clock fields, e.g. 3725 gives 1 hour, 2 minutes, 5 seconds; hours are
     * not capped at 24.
     */
    private void countTimeUnits(int seconds)
    {
        this.hours = seconds / 3600;
        int remainder = seconds % 3600;
        this.minutes = remainder / 60;
        int secondsLeft = remainder % 60;
        this.seconds = secondsLeft;

    }

    /**
     * Collects the walk's fields from preferences and hands them to requestForSavingWalk. Static,
     * so it works from any context without a fragment instance.
     */
    public static void loadSavedValuesAndSaveWalk(Context context, boolean setValuesToZero, Runnable onAnswer,
            Runnable onWalkFinished)
    {
        String walkID = SharedPreferenceHelper.loadStringFromPreference(context,
                "WALK_ID");
        int elapsedTime = (int) SharedPreferenceHelper.loadLongFromPreference(context,
                "WALK_ELAPSED_TIME");
        int totalElapsedTime = SharedPreferenceHelper.loadIntFromPreference(context,
                "WALK_TOTAL_ELAPSED_TIME");
        float distance = SharedPreferenceHelper.loadFloatFromPreference(context,
                "WALK_DISTANCE");
        String coordinates = SharedPreferenceHelper.loadStringFromPreference(context,
                "WALK_COORDINATES");
        int walkState = SharedPreferenceHelper.loadIntFromPreference(context,
                "WALK_STATE");
        requestForSavingWalk(context, walkID, walkState, distance, elapsedTime, totalElapsedTime, coordinates,
                setValuesToZero, onAnswer, onWalkFinished);
    }

    /**
     * Sends the walk through the shared RequestManager and does nothing when no manager exists.
     * onAnswer runs on success and on a non-null error; onWalkFinished runs only when the response
     * parses and WALK_STATE is FINISHED at that moment.
     */
    public static void requestForSavingWalk(final Context context, String walkID, int walkState, float distance,
            int elapsedTime, int totalElapsedTime, String coordinates, final boolean setValuesToZero,
            final Runnable onAnswer, final Runnable onWalkFinished)
    {
        if (RequestManager.getManager() != null)
        {
            RequestManager.getManager().saveWalk(new Response.Listener<JSONObject>()
            {
                @Override
                public void onResponse(JSONObject response)
                {
                    // Runs before parsing, so the buttons come back even if the response is null
                    // or cannot be parsed.
                    if (onAnswer != null)
                    {
                        onAnswer.run();
                    }
                    if (response != null)
                    {
                        WalkParentData walkParentData = (WalkParentData) Utils.parseDataFromJson(
                                response.toString(), WalkParentData.class);
                        if (walkParentData != null)
                        {
                            // Reads the stored state at response time instead of the walkState
                            // sent, so a save started as a pause still finishes the walk if Finish
                            // was tapped before the answer came.
                            int walkState = SharedPreferenceHelper.loadIntFromPreference(context,
                                    "WALK_STATE");
                            if (walkState == StateConstants.FINISHED)
                            {
                                SharedPreferenceHelper.storeBooleanInPreference(context,
                                        "USER_MANUALLY_STOPPED_PREFERENCE", true);
                                // A finished walk marks the user as stopped and stops both
                                // services before any reset, so nothing keeps tracking a walk that
                                // is over.
                                context.stopService(new Intent(context, GyroService.class));
                                context.stopService(new Intent(context, LocationService.class));
                                // Only the Finish path passes true; it clears the walk ID, elapsed
                                // time and coordinates and stores FINISHED. WALK_DISTANCE is reset
                                // by the Finish button instead.
                                if (setValuesToZero)
                                {
                                    SharedPreferenceHelper.storeStringInPreference(context,
                                            "WALK_ID", "");
                                    SharedPreferenceHelper.storeIntInPreference(context,
                                            "WALK_STATE", StateConstants.FINISHED);
                                    SharedPreferenceHelper.storeLongInPreference(context,
                                            "WALK_ELAPSED_TIME", 0);
                                    SharedPreferenceHelper.storeStringInPreference(context,
                                            "WALK_COORDINATES", "");
                                }
                                if (onWalkFinished != null)
                                {
                                    onWalkFinished.run();
                                }
                            }
                        }
                    }
                }
            }, new Response.ErrorListener()
            {
                @Override
                public void onErrorResponse(VolleyError error)
                {
                    // A null error runs neither the callback nor the logging, so the buttons stay
                    // disabled in that case.
                    if (error != null)
                    {
                        if (onAnswer != null)
                        {
                            onAnswer.run();
                        }
                        Log.a(error);
                    }
                }
            }, walkID, walkState, distance, elapsedTime, totalElapsedTime, coordinates);
        }
    }

    /**
     * Rereads WALK_MAX_HOURS on each call, then shows the walk gift alert once the total passes
     * the limit, unless the gift or its alert was already shown.
     */
    private void checkGiftFunctionality(int totalElapsedTime)
    {
        isReceivedWalkGift = SharedPreferenceHelper.loadBooleanFromPreference(getActivity(), "WALK_GIFT_SHOWN");
        String maxHours = SharedPreferenceHelper.loadStringFromPreference(getActivity(), "WALK_MAX_HOURS");

        if (!maxHours.equals(""))
        {
            maxWalkHours = Double.parseDouble(maxHours);
        }
        if (totalElapsedTime > maxWalkHours)
        {
            // reached max walk time
            if (!isReceivedWalkGift && !isAlertViewShown
                    && !SharedPreferenceHelper.loadBooleanFromPreference(getActivity(), "WALK_GIFT_ALERT_SHOWN"))
            {
                // The in-memory flag is set before the alert appears, so the next tick, one second
                // later, will not open a second alert.
                isAlertViewShown = true;
                SharedPreferenceHelper.storeBooleanInPreference(getActivity(), "IS_GIFT_AVAILABLE_FOR_USER", true);
                // Marks the gift available before showing the alert and passes this fragment to
                // WalkGiftAlertCallback, whose code decides what the buttons do.
                new AlertView(getActivity()).setTitle("FREE GEAR").setDescription(getString(R.string.gear_20hours_push))
                        .setPositiveButtonTitle(R.string.alert_ok).setNegativeButtonTitle(R.string.skip)
                        .showWithCallback(new WalkGiftAlertCallback(this));
            }
        }

    }
    
    private BroadcastReceiver showFreeGiftReceiver;
    
    /**
     * Appends the allowed speed range to the given text. Limits come from WALK_MIN_SPEED and
     * WALK_MAX_SPEED, fall back to 0 when empty or not a float, and a locale other than Imperial
     * or Metric returns an empty string.
     */
    public static  String configureErrorBarMessage(String message){
        String errorMassage = "";
        float maxSpeed = 0;
        float minSpeed = 0;
        String mnSpeed = SharedPreferenceHelper.loadStringFromPreference(CatwalkApplication.getActivity(), "WALK_MIN_SPEED");
        String mxSpeed = SharedPreferenceHelper.loadStringFromPreference(CatwalkApplication.getActivity(), "WALK_MAX_SPEED");
        if (!mxSpeed.equals("") && NumberUtils.isFloat(mxSpeed))
        {
            maxSpeed = Float.parseFloat(mxSpeed);
        }
        if (!mnSpeed.equals("") && NumberUtils.isFloat(mnSpeed))
        {
            minSpeed = Float.parseFloat(mnSpeed);
        }

        // Scaling by 3.6 turns metres per second into km/h; each bound is then rounded up, e.g. a
        // minimum of 1.0 gives 3.6, shown as 4 km/h, and a maximum of 2.5 gives 9 km/h.
        maxSpeed = (float) (maxSpeed * 3.6);
        minSpeed = (float) (minSpeed * 3.6);
        // Imperial converts the km/h values to mph before rounding up, so both bounds are shown in
        // the same unit.
        if (UnitLocale.getDefault().equals(UnitLocale.Imperial))
        {
            double minValue = UnitLocale.convertKmphToMph(minSpeed);
            double maxValue = UnitLocale.convertKmphToMph(maxSpeed);
            errorMassage = message
                    + (int) Math.ceil(minValue) + " mph"
                    + " and slower than " + (int) Math.ceil(maxValue) + " mph.";
        }
        else if (UnitLocale.getDefault().equals(UnitLocale.Metric))
        {
            errorMassage = message
                    + (int) Math.ceil(minSpeed)+ " km/h"
                    + " and slower than " + (int) Math.ceil(maxSpeed) + " km/h.";
        }
        
        return errorMassage;
        
    } 
    
    /**
     * Builds the text for the VEHICLE case the same way configureErrorBarMessage does: the given
     * prefix plus the rounded-up speed range in the current unit locale.
     */
    public static  String configureFastMoveMessage(String message){
        String errorMassage = "";
        float maxSpeed = 0;
        float minSpeed = 0;
        String mnSpeed = SharedPreferenceHelper.loadStringFromPreference(CatwalkApplication.getActivity(), "WALK_MIN_SPEED");
        String mxSpeed = SharedPreferenceHelper.loadStringFromPreference(CatwalkApplication.getActivity(), "WALK_MAX_SPEED");
        if (!mxSpeed.equals("") && NumberUtils.isFloat(mxSpeed))
        {
            maxSpeed = Float.parseFloat(mxSpeed);
        }
        if (!mnSpeed.equals("") && NumberUtils.isFloat(mnSpeed))
        {
            minSpeed = Float.parseFloat(mnSpeed);
        }

        maxSpeed = (float) (maxSpeed * 3.6);
        minSpeed = (float) (minSpeed * 3.6);
        if (UnitLocale.getDefault().equals(UnitLocale.Imperial))
        {
            double minValue = UnitLocale.convertKmphToMph(minSpeed);
            double maxValue = UnitLocale.convertKmphToMph(maxSpeed);
            errorMassage = message
                    + (int) Math.ceil(minValue) + " mph"
                    + " and slower than " + (int) Math.ceil(maxValue) + " mph.";
        }
        else if (UnitLocale.getDefault().equals(UnitLocale.Metric))
        {
            errorMassage = message
                    + (int) Math.ceil(minSpeed)+ " km/h"
                    + " and slower than " + (int) Math.ceil(maxSpeed) + " km/h.";
        }
        
        return errorMassage;
        
    } 
  
    
    
}
