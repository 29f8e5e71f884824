/*
 * Builds the home screen. When the activity is created, it fetches the links feed with Volley and
 * parses it on a worker thread into the static fields of HomeFragmentData. It then posts back to
 * the UI thread to draw the specials pager, four promotion tiles, the playlist block and the
 * tech-clinic block. If the request fails, the same draw methods run from whatever
 * HomeFragmentData still holds from an earlier response, provided its specials list is non-empty.
 * It also schedules or cancels a once-a-minute broadcast alarm depending on whether a WALK_ID is
 * stored, and on each resume it logs a screen view and refreshes gift locations, application
 * constants and terms text into shared preferences. Every draw method finds its views through
 * getActivity(), and they share the imageLoader and options set up in onCreateView.
 */
package com.dorledor.global.fragments;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dorledor.global.R;
import com.dorledor.global.customviews.CatwalkViewPager;
import com.dorledor.global.datas.HomeFragmentData;
import com.dorledor.global.datas.constantDatas.ConstantData;
import com.dorledor.global.fragments.tims.DashBoardFragment;
import com.dorledor.global.fragments.tims.GetStartedFragment;
import com.dorledor.global.fragments.tims.WalkingSessionFragment;
import com.dorledor.global.helpers.FacebookHelper;
import com.dorledor.global.helpers.GiftHelper;
import com.dorledor.global.interfaces.MenuActivityInterface;
import com.dorledor.global.manager.WalkTracker;
import com.dorledor.global.models.PromotionItem;
import com.dorledor.global.models.SpecialItem;
import com.dorledor.global.models.TechclinicItem;
import com.dorledor.global.models.User;
import com.dorledor.global.models.YoutubePlaylistItem;
import com.dorledor.global.models.YoutubeVideoItem;
import com.dorledor.global.network.RequestManager;
import com.dorledor.global.services.LocationService;
import com.dorledor.global.services.LocationServiceStarter;
import com.dorledor.global.utils.CatwalkApplication;
import com.dorledor.global.utils.Log;
import com.dorledor.global.utils.SharedPreferenceHelper;
import com.dorledor.global.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends BaseFragment {
    FragmentTransaction fTrans;
    /**
     * Process-wide singleton shared by every draw method and by the specials adapter; onCreateView
     * assigns the same instance again before configuring it.
     */
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Built in onCreateView with memory and disc caching and RGB_565 bitmaps, which take two bytes
     * per pixel instead of the four of ARGB_8888, so a 400x300 image needs 240000 bytes rather
     * than 480000.
     */
    private DisplayImageOptions options;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fTrans = getActivity().getSupportFragmentManager().beginTransaction();
        // Static field, so from here on any code that reads CatwalkViewPager.PAGER_TYPE sees 1
        // until something else assigns it.
        CatwalkViewPager.PAGER_TYPE = 1;
        imageLoader = ImageLoader.getInstance();
        // The singleton must be configured before displayImage is called by the draw methods and
        // the pager adapter, which only run after this view is created.
        imageLoader.init(ImageLoaderConfiguration.createDefault(getActivity()));

        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Raises the application-wide gift flag only for a logged-in user; nothing in this class
        // sets it back to false.
        if (FacebookHelper.existLoggedUser(getActivity())) {
            CatwalkApplication.canCheckForGifts = true;
        }

        // The request code below calls getActivity() for the queue, the URL string and the
        // headers, so it only runs while the fragment is attached.
        if (isAdded()) {
            // A new queue is made for this single request, and both the success and error
            // callbacks stop it once the request has answered.
            final RequestQueue requestQueue = Volley.newRequestQueue(getActivity());
            final String linksUrl = getActivity().getString(R.string.API_URL) + "/links/all";

            JsonObjectRequest linksJsonObjectRequest = new JsonObjectRequest(Request.Method.GET, linksUrl, null,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(final JSONObject response) {
                            // Stops the one-shot queue's dispatcher threads now that its only
                            // request has completed.
                            requestQueue.stop();
                            Log.a(response.toString());
                            //Parse the JSON response on a background thread
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // A missing key in any of these reads throws
                                        // JSONException, which skips every assignment below and
                                        // the redraw, leaving HomeFragmentData exactly as an
                                        // earlier load left it.
                                        JSONObject data = response.getJSONObject("data");
                                        JSONArray specialsData = data.getJSONArray("specials");
                                        JSONObject promotionsData = data.getJSONObject("promotions");
                                        JSONObject techclinicsData = data.getJSONObject("techclinics");
                                        JSONObject youtubePlaylistData = data.getJSONObject("words_from_pro");
                                        JSONArray youtubePlaylistVideosData = data.getJSONObject("words_from_pro").getJSONObject("youtube_playlist").getJSONArray("items");
                                        //clear previous specials data
                                        HomeFragmentData.specialItems = new ArrayList<>();

                                        // Items are appended in feed order, and that order becomes
                                        // the page order of the specials pager and of its
                                        // indicator dots.
                                        for (int i = 0; i < specialsData.length(); i++) {
                                            HomeFragmentData.specialItems.add(new SpecialItem(specialsData.getJSONObject(i)));
                                        }

                                        // Unlike specialItems, which was replaced by a new list,
                                        // promotionItems is updated in place: a key seen again is
                                        // overwritten, and a key that drops out of the feed keeps
                                        // its entry from an earlier load.
                                        Iterator<String> promotionsKeysIterator = promotionsData.keys();
                                        while (promotionsKeysIterator.hasNext()) {
                                            String key = promotionsKeysIterator.next();
                                            HomeFragmentData.promotionItems.put(key, new PromotionItem(promotionsData.getJSONObject(key)));
                                        }
                                        //parse techclinic data
                                        HomeFragmentData.techclinicItem = new TechclinicItem(techclinicsData);
                                        //parse youtube playlist data
                                        HomeFragmentData.youtubePlaylistItem = new YoutubePlaylistItem(youtubePlaylistData);
                                        //parse youtube playlist video items
                                        HomeFragmentData.youtubeVideoItems.clear();
                                        // The shared video list was just cleared, so it ends up
                                        // holding exactly this response's items in feed order.
                                        for (int i = 0; i < youtubePlaylistVideosData.length(); i++) {
                                            HomeFragmentData.youtubeVideoItems.add(new YoutubeVideoItem(youtubePlaylistVideosData.getJSONObject(i)));
                                        }
                                        // Attaches the freshly filled video list to the playlist
                                        // item created just above.
                                        HomeFragmentData.youtubePlaylistItem.setVideoItems(HomeFragmentData.youtubeVideoItems);
                                        // Called only after every field is assigned; it posts the
                                        // drawing to the UI thread because views must not be
                                        // touched from this worker thread.
                                        asyncUpdateHomePageView();

                                    } catch (JSONException e) {
                                        // On a parse error nothing is redrawn, and the request
                                        // queue has already been stopped.
                                        e.printStackTrace();
                                    }
                                }
                            }).start();
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Both callbacks stop the queue, so it never outlives its single
                            // request.
                            requestQueue.stop();
                            Log.a(error.getMessage());
                            // Treats a non-empty specialItems list as enough to redraw from data
                            // held since an earlier response; getActivity() must be non-null
                            // because every draw method looks up views through it.
                            if(HomeFragmentData.specialItems != null && HomeFragmentData.specialItems.size() != 0 && getActivity() != null){
                                drawSpecials();
                                drawPromotions();
                                drawHearItFromPro();
                                drawTechclinic();
                            }
                        }
                    }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<String, String>();
                    if (isAdded()) {
                        headers.put("Version-Code", Utils.getVersionCode(getActivity()));
                        headers.putAll(super.getHeaders());
                    }
                    return headers;
                }
            };
            requestQueue.add(linksJsonObjectRequest);
        }

        // An empty stored WALK_ID cancels any earlier location alarm; a non-empty one
        // (re)schedules a repeating broadcast to LocationServiceStarter.
        if (SharedPreferenceHelper.loadStringFromPreference(CatwalkApplication.getActivity(), "WALK_ID").length() <= 0) {
            AlarmManager alarm = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
            // The PendingIntent is kept on the application class, so a later instance of this
            // fragment can cancel the alarm that an earlier instance scheduled.
            if (CatwalkApplication.locationServiceIntent != null)
                alarm.cancel(CatwalkApplication.locationServiceIntent);
        } else {
            Intent intent = new Intent(getActivity(), LocationServiceStarter.class);
            // With request code 0 and no flags, an equal intent gets back the same PendingIntent,
            // and setRepeating with it replaces the earlier alarm rather than adding a second one.
            CatwalkApplication.locationServiceIntent = PendingIntent.getBroadcast(getActivity(), 0, intent, 0);
            AlarmManager alarm = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
            // RTC_WAKEUP uses wall-clock time and wakes the device; the first run is now, then
            // every 1000 * 60 = 60000 ms, which the platform may deliver inexactly.
            alarm.setRepeating(
                    AlarmManager.RTC_WAKEUP,
                    Calendar.getInstance().getTimeInMillis(),  // first run
                    1000 * 60,    // interval - 1 min
                    CatwalkApplication.locationServiceIntent
            );
        }

        getView().findViewById(R.id.goto_gomc_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!SharedPreferenceHelper.loadBooleanFromPreference(getActivity(), "DO_NOT_SHOW_COMPETITION_CLOSE_KEY")) {
                }
                // A user who is not logged in is sent to the login menu item; otherwise the target
                // screen depends on whether CurrentUser has a userId and whether a training
                // session is running.
                if (!FacebookHelper.existLoggedUser(getActivity())) {
                    menuActivityCommunicator.getMenuFragment().selectMenuItem(MenuActivityInterface.MenuItemIdentifier.LOGIN);
                } else {
                    // Being logged in is not enough: CurrentUser must also be loaded with a
                    // non-empty userId.
                    boolean isUserLoggedIn = (User.CurrentUser != null && !TextUtils.isEmpty(User.CurrentUser.userId));

                    // Nested choice: with a userId, it opens WalkingSessionFragment while training
                    // is started and DashBoardFragment otherwise; without one, it opens
                    // GetStartedFragment.
                    menuActivityCommunicator.setContent(isUserLoggedIn ?
                            WalkTracker.getInstance().isTrainingStarted() ?
                                    WalkingSessionFragment.class : DashBoardFragment.class : GetStartedFragment.class, true, null, true);
                }
            }
        });

        getView().findViewById(R.id.homePageFindStore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuActivityCommunicator.getMenuFragment().selectMenuItem(MenuActivityInterface.MenuItemIdentifier.STORE_FINDER);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // The tracker comes from the application object, so every screen reports to the same
        // analytics tracker.
        Tracker t = ((CatwalkApplication) getActivity().getApplication()).getTracker();

        t.setScreenName("Home screen");
        t.send(new HitBuilders.ScreenViewBuilder().build());
        // The walk gift bar is hidden every time the home screen comes to the front.
        menuActivityCommunicator.hideWalkGiftBar();

        RequestManager manager = RequestManager.getManager();

        // Without a RequestManager none of the three refreshes run; getGiftLocations calls
        // getManager() again itself, so it relies on this check having passed.
        if (manager != null) {

            getGiftLocations();

            manager.getApplicationConstants(new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    // Skips a null response and one equal to Boolean false; any other response is
                    // turned into a string with toString and mapped onto ConstantData.
                    if (response != null && !response.equals(false)) {
                        ConstantData constantData = (ConstantData) Utils.parseDataFromJson(response.toString(), ConstantData.class);

                        // A non-null shop URL gates all eight writes below; the other values are
                        // stored without checks of their own.
                        if (constantData.getShopUrl() != null) {
                            SharedPreferenceHelper.storeStringInPreference(CatwalkApplication.getActivity(), "SHOP_URL", constantData.getShopUrl());
                            SharedPreferenceHelper.storeStringInPreference(CatwalkApplication.getActivity(), "GIFT_ZONE", constantData.getGiftZone());
                            SharedPreferenceHelper.storeStringInPreference(CatwalkApplication.getActivity(), "GIFT_CHECKIN_ZONE", constantData.getGiftCheckInZone());
                            SharedPreferenceHelper.storeStringInPreference(CatwalkApplication.getActivity(), "WALK_MAX_HOURS", constantData.getSecondsForGift());
                            SharedPreferenceHelper.storeStringInPreference(CatwalkApplication.getActivity(), "WALK_MIN_SPEED", constantData.getMinSpeed());
                            SharedPreferenceHelper.storeStringInPreference(CatwalkApplication.getActivity(), "WALK_MAX_SPEED", constantData.getMaxSpeed());
                            SharedPreferenceHelper.storeIntInPreference(CatwalkApplication.getActivity(), "duel_week_duration", constantData.getDuelWeekDuration());
                            SharedPreferenceHelper.storeIntInPreference(CatwalkApplication.getActivity(), "duel_duration", constantData.getDuelDuration());

                            // Runs only after all eight values are written, so anything it
                            // triggers that reads these preferences gets the new values.
                            GiftHelper.notifyGiftDataChanged(CatwalkApplication.getActivity());
                        }
                    }
                }
            });

            manager.getTCAndEula(new Response.Listener() {
                @Override
                public void onResponse(Object response) {

                    // The same null and Boolean false filter as above, after which the response is
                    // cast to JSONObject.
                    if (response != null && !response.equals(false)) {
                        try {
                            // Eula is written before tc is read, so a response without tc still
                            // stores the eula and only logs the exception.
                            SharedPreferenceHelper.storeStringInPreference(CatwalkApplication.getActivity(), "DISCLAIMER_KEY", ((JSONObject) response).getString("eula"));
                            SharedPreferenceHelper.storeStringInPreference(CatwalkApplication.getActivity(), "TERMS_AND_COND_KEY", ((JSONObject) response).getString("tc"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * Fetches gift locations and, for logged-in users, keeps LocationService in step with whether
     * a walk is stored.
     */
    private void getGiftLocations() {
        RequestManager.getManager().getGiftLocations(new Response.Listener() {
            @Override
            public void onResponse(final Object response) {
                // Null and empty-string responses are ignored; the rest are handled on a new
                // thread, so the gift data update and the service checks run off the thread that
                // delivered the response.
                if (response != null && !response.equals("")) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Utils.log("response123 " + response.toString());
                            GiftHelper.updateGiftData(CatwalkApplication.getActivity(), response.toString());

                            // If LocationService is already running it is only notified of the new
                            // gift data; otherwise it is started when a WALK_ID is stored and
                            // stopped when none is.
                            if (FacebookHelper.existLoggedUser(CatwalkApplication.getActivity())) {
                                if (Utils.isMyServiceRunning(CatwalkApplication.getActivity(), LocationService.class)) {
                                    GiftHelper.notifyGiftDataChanged(CatwalkApplication.getActivity());
                                } else {
                                    Intent intent = new Intent(CatwalkApplication.getActivity(), LocationService.class);
                                    if (SharedPreferenceHelper.loadStringFromPreference(CatwalkApplication.getActivity(), "WALK_ID").length() <= 0) {
                                        CatwalkApplication.getActivity().stopService(intent);
                                    } else {
                                        CatwalkApplication.getActivity().startService(intent);
                                    }
                                }
                            }
                        }
                    }).start();

                }
            }
        });
    }

    /**
     * Moves from the parsing thread to the UI thread; getActivity() is checked inside the runnable
     * because the fragment may have detached between the request and this post.
     */
    private void asyncUpdateHomePageView() {
        CatwalkApplication.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    drawSpecials();
                    drawPromotions();
                    drawHearItFromPro();
                    drawTechclinic();
                }
            }
        });
    }

    /**
     * Rebuilds the indicator dots and a new adapter for the specials pager: one dot per special,
     * with the first marked selected to match setCurrentItem(0).
     */
    private void drawSpecials() {
        try {
            // Looks the views up in the activity's whole hierarchy, so this does nothing useful
            // unless the home layout is attached there.
            final LinearLayout cyclesLayout = (LinearLayout) getActivity().findViewById(R.id.homePageSpecialsPagerCycles);
            if (cyclesLayout != null) {
                // Clears the old dots first, so a second draw, for example a fallback draw
                // followed by a fresh response, does not double them.
                cyclesLayout.removeAllViews();
                for (int i = 0; i < HomeFragmentData.specialItems.size(); i++) {
                    View cycle = new View(getActivity());
                    cyclesLayout.addView(cycle);
                    if (i != 0) {
                        cycle.setBackgroundResource(R.drawable.circle);
                    } else {
                        cycle.setBackgroundResource(R.drawable.circle_selected);
                    }
                    // addView gave the dot LinearLayout.LayoutParams, so the cast holds; sizes are
                    // dp times density, for example at density 2.0 each dot is 20 px square with
                    // 10 px margins on each side.
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) cycle.getLayoutParams();
                    layoutParams.height = (int) (10.0f * getResources().getDisplayMetrics().density);
                    layoutParams.width = (int) (10.0f * getResources().getDisplayMetrics().density);
                    layoutParams.leftMargin = (int) (5.0f * getResources().getDisplayMetrics().density);
                    layoutParams.rightMargin = (int) (5.0f * getResources().getDisplayMetrics().density);
                    cycle.setLayoutParams(layoutParams);
                }
                ViewPager specialsPager = (ViewPager) getActivity().findViewById(R.id.homePageSpecials);
                SpecialsPagerAdapter specialsPagerAdapter = new SpecialsPagerAdapter(HomeFragmentData.specialItems);

                if (specialsPager != null) {
                    specialsPager.setAdapter(specialsPagerAdapter);
                    specialsPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                        @Override
                        public void onPageScrolled(int i, float v, int i2) {
                        }

                        @Override
                        public void onPageSelected(int position) {
                            // Resets every dot to plain, then marks the selected page's dot; this
                            // relies on there being one dot per page at the same index.
                            for (int i = 0; i < cyclesLayout.getChildCount(); i++) {
                                cyclesLayout.getChildAt(i).setBackgroundResource(R.drawable.circle);
                            }
                            cyclesLayout.getChildAt(position).setBackgroundResource(R.drawable.circle_selected);
                        }

                        @Override
                        public void onPageScrollStateChanged(int i) {
                        }
                    });
                    // Starts on the first page, which is the page whose dot was drawn as selected
                    // above.
                    specialsPager.setCurrentItem(0);
                }
            }
        } catch (Exception e) {
            // Any failure while drawing the specials is only printed, leaving the layout as it
            // was.
            e.printStackTrace();
        }

    }

    /**
     * Fills four promotion tiles from the entries keyed promotion_1 to promotion_4, which must all
     * be present in promotionItems; each image URL is API_URL + "/picture/" + the item's image
     * name.
     */
    private void drawPromotions() {
        ImageView femalePromotion = (ImageView) getActivity().findViewById(R.id.promotions_promotion_1);
        ImageView malePromotion = (ImageView) getActivity().findViewById(R.id.promotions_promotion_2);
        ImageView kidsPromotion = (ImageView) getActivity().findViewById(R.id.promotions_promotion_3);
        ImageView salePromotion = (ImageView) getActivity().findViewById(R.id.promotions_promotion_4);
        String imageUrlFemale = getActivity().getString(R.string.API_URL) + "/picture/" + HomeFragmentData.promotionItems.get("promotion_1").image;
        String imageUrlMale = getActivity().getString(R.string.API_URL) + "/picture/" + HomeFragmentData.promotionItems.get("promotion_2").image;
        String imageUrlKids = getActivity().getString(R.string.API_URL) + "/picture/" + HomeFragmentData.promotionItems.get("promotion_3").image;
        String imageUrlSale = getActivity().getString(R.string.API_URL) + "/picture/" + HomeFragmentData.promotionItems.get("promotion_4").image;

        if (femalePromotion != null) {
            imageLoader.displayImage(imageUrlFemale, femalePromotion, options);
            femalePromotion.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The item is looked up again when the tile is clicked, so the click follows
                    // whatever data the latest load put under that key.
                    menuActivityCommunicator.openUrl(HomeFragmentData.promotionItems.get("promotion_1").url, HomeFragmentData.promotionItems.get("promotion_1").target);
                }
            });
        }
        if (malePromotion != null) {
            imageLoader.displayImage(imageUrlMale, malePromotion, options);
            malePromotion.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    menuActivityCommunicator.openUrl(HomeFragmentData.promotionItems.get("promotion_2").url, HomeFragmentData.promotionItems.get("promotion_2").target);
                }
            });
        }
        if (kidsPromotion != null) {
            imageLoader.displayImage(imageUrlKids, kidsPromotion, options);
            kidsPromotion.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    menuActivityCommunicator.openUrl(HomeFragmentData.promotionItems.get("promotion_3").url, HomeFragmentData.promotionItems.get("promotion_3").target);
                }
            });
        }
        if (salePromotion != null) {
            imageLoader.displayImage(imageUrlSale, salePromotion, options);
            salePromotion.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    menuActivityCommunicator.openUrl(HomeFragmentData.promotionItems.get("promotion_4").url, HomeFragmentData.promotionItems.get("promotion_4").target);
                }
            });
        }
    }

    /**
     * Fills the tech-clinic block from techclinicItem; each text is set only when its view exists
     * and the value is non-null, so a null field leaves the layout's existing text.
     */
    private void drawTechclinic() {
        String image = getActivity().getString(R.string.API_URL) + "/picture/" + HomeFragmentData.techclinicItem.image;
        String title = HomeFragmentData.techclinicItem.headline;
        String description = HomeFragmentData.techclinicItem.description;
        TextView headlineTxtView = (TextView) getActivity().findViewById(R.id.techclinicHeadline);
        if (headlineTxtView != null && title != null) {
            headlineTxtView.setText(title);
        }
        TextView descriptionTxtView = (TextView) getActivity().findViewById(R.id.techclinicDescription);
        if (descriptionTxtView != null && description != null) {
            descriptionTxtView.setText(description);
        }
        ImageView imageView = (ImageView) getActivity().findViewById(R.id.techclinicImage);
        if (imageView != null && image != null) {
            imageLoader.displayImage(image, imageView, options);
        }
        RelativeLayout rlTechClinic = (RelativeLayout) getActivity().findViewById(R.id.rl_tech_clinic);
        if(rlTechClinic!=null){
            rlTechClinic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads techclinicItem at click time, so a later reload changes where the
                    // click goes without redrawing.
                    menuActivityCommunicator.openUrl(HomeFragmentData.techclinicItem.url, HomeFragmentData.techclinicItem.target);
                }
            });
        }
    }

    /**
     * Unlike the other blocks, the playlist image is passed to the loader as it stands, without
     * the API_URL "/picture/" prefix.
     */
    private void drawHearItFromPro() {
        String image = HomeFragmentData.youtubePlaylistItem.image;
        String title = HomeFragmentData.youtubePlaylistItem.title;
        String description = HomeFragmentData.youtubePlaylistItem.description;
        String target = HomeFragmentData.youtubePlaylistItem.target;
        TextView headlineTxtView = (TextView) getActivity().findViewById(R.id.playlistTitle);
        if (headlineTxtView != null && title != null) {
            headlineTxtView.setText(title);
        }
        TextView descriptionTxtView = (TextView) getActivity().findViewById(R.id.playlistDescription);
        if (descriptionTxtView != null && description != null) {
            descriptionTxtView.setText(description);
        }
        ImageView imageView = (ImageView) getActivity().findViewById(R.id.playlistImage);
        if (imageView != null) {
            imageLoader.displayImage(image, imageView, options);
        }
        LinearLayout llHearItFrom = (LinearLayout) getActivity().findViewById(R.id.ll_hear_it_from);
        if(llHearItFrom!=null){
            llHearItFrom.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the playlist screen in place of tapping through to a URL as the other
                    // blocks do.
                    menuActivityCommunicator.setContent(HearItFromFragment.class, false, null, true);
                }
            });
        }
    }

    /**
     * Pager adapter over the list it is given; each page is a special's image that opens the
     * special's url and target when tapped.
     */
    public class SpecialsPagerAdapter extends PagerAdapter {
        private ArrayList<SpecialItem> specialItems;

        public SpecialsPagerAdapter(ArrayList<SpecialItem> specialItems) {
            this.specialItems = specialItems;
        }

        @Override
        public Object instantiateItem(ViewGroup viewPager, final int position) {
            // Inflated without a parent, so the page only joins the pager through the explicit
            // addView below.
            View view = ((LayoutInflater) viewPager.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.fragment_home_special_fragment, null);

            ImageView imageView = (ImageView) view.findViewById(R.id.specialPageImage);


            // Only loads an image when the position falls inside the list the adapter was built
            // with.
            if (position < specialItems.size()) {
                String imageUrl = getActivity().getString(R.string.API_URL) + "/picture/" + specialItems.get(position).image;
                imageLoader.displayImage(imageUrl, imageView, options);
            }

            // The page view itself is both added to the container and returned as the key, which
            // is what lets isViewFromObject's identity check and destroyItem's removeView work.
            viewPager.addView(view, 0);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the position captured when the page was created to pick the special's
                    // url and target.
                    menuActivityCommunicator.openUrl(specialItems.get(position).url, specialItems.get(position).target);
                }
            });

            return view;
        }

        @Override
        public int getCount() {
            return specialItems.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Parcelable saveState() {
            // Returns null, so the adapter adds nothing to the pager's saved state.
            return null;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
