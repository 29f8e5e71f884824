/*
 * Shows the screen from which a walk is started. On creation it requests the latest gallery images
 * for a horizontal pager and loads stored walk totals from preferences. On resume it reports a
 * screen view, registers a receiver that shows a free-gear bar when a positive gift zone type is
 * stored, shows or hides the walk gift bar, and starts or stops the location service depending on
 * whether a walk id is stored. The start button either opens the walk screen for a walk already
 * under way, or asks the server for a new walk, stores its id, resets walk progress, opens the
 * walk screen, and separately fetches gift locations on a background thread.
 */
package com.dorledor.global.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.volley.Response;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.dorledor.global.R;
import com.dorledor.global.customviews.AlertView;
import com.dorledor.global.customviews.CatwalkButton;
import com.dorledor.global.customviews.CatwalkViewPager;
import com.dorledor.global.datas.catwalkLastestImageDatas.LatestImageData;
import com.dorledor.global.datas.catwalkLastestImageDatas.LatestImageParentData;
import com.dorledor.global.datas.walkDatas.WalkParentData;
import com.dorledor.global.helpers.FacebookHelper;
import com.dorledor.global.helpers.GiftHelper;
import com.dorledor.global.interfaces.AlertCallback;
import com.dorledor.global.interfaces.MenuActivityInterface;
import com.dorledor.global.interfaces.StateConstants;
import com.dorledor.global.manager.WalkTracker;
import com.dorledor.global.network.RequestManager;
import com.dorledor.global.services.LocationService;
import com.dorledor.global.utils.CatwalkApplication;
import com.dorledor.global.utils.SharedPreferenceHelper;
import com.dorledor.global.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.List;

/**
 *  Start your activity screen.
 */


public class GomcActivityFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Assigned only in drawPhotos once the image response arrives, so it stays null until then;
     * the arrow click checks for that.
     */
    private ViewPager specialsPager;


    /**
     * Static, so the page last tapped in the pager outlives this fragment instance and is visible
     * to other classes; it is set just before GalleryDetailFragment is opened.
     */
    public static LatestImageData dataItem;
    private LinearLayout llGoToGalery;
    /**
     * Reloaded from WALK_GIFT_SHOWN on each onResume, before it decides whether to show the walk
     * gift bar.
     */
    boolean isReceivedWalkGift;
    /**
     * Created in onCreateView, registered in onResume and unregistered in onPause, so broadcasts
     * are handled only while the screen is resumed.
     */
    private BroadcastReceiver showFreeGiftReceiver;
    /**
     * Both values are loaded once in onCreateView; maxWalkHours stays 0 unless a non-empty
     * WALK_MAX_HOURS value is stored.
     */
    int totalElapsedTime;
    double maxWalkHours = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.gomc_activity_screen, container, false);
        final FrameLayout flGOMC = (FrameLayout) view.findViewById(R.id.fl_gomc);
        flGOMC.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Sets the static pager type on CatwalkViewPager to 2 before this screen's pager is
        // filled; the value is shared by every CatwalkViewPager.
        CatwalkViewPager.PAGER_TYPE = 2;
        // Only starts an asynchronous request. drawPhotos later finds the pager through the
        // activity rather than through this view, so it relies on the response arriving after this
        // view has been attached.
        reedJsonFeed();
        llGoToGalery = (LinearLayout) view.findViewById(R.id.ll_go_to_galery);
        final ImageView ivArrow = (ImageView) view.findViewById(R.id.iv_arrow_right);
        final CatwalkButton btnShareCatwalk = (CatwalkButton) view.findViewById(R.id.btn_share_catwalk);
        final CatwalkButton btnStartCatwalk = (CatwalkButton) view.findViewById(R.id.btn_start_your_activity);
        llGoToGalery.setOnClickListener(this);
        ivArrow.setOnClickListener(this);
        btnShareCatwalk.setOnClickListener(this);
        btnStartCatwalk.setOnClickListener(this);

        // On each broadcast the gift zone type is read again from preferences, and the free-gear
        // bar is shown only when it is greater than 0.
        showFreeGiftReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int giftZoneType = SharedPreferenceHelper
                        .loadIntFromPreference(getActivity(), "GIFT_ZONE_TYPE");
                    if (giftZoneType > 0) {
                         Utils.log("showBlueBar");
                        menuActivityCommunicator.showBlueBar("FREE GEAR", GiftFragment.class);
                    }


            }
        };
        totalElapsedTime = SharedPreferenceHelper.loadIntFromPreference(getActivity(),"WALK_TOTAL_ELAPSED_TIME");
        String maxHours = SharedPreferenceHelper.loadStringFromPreference(getActivity(),"WALK_MAX_HOURS");
        if(!maxHours.equals("")) maxWalkHours = Double.parseDouble(maxHours);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // isGoingToClear comes from BaseFragment. When it is set, the whole block is skipped,
        // including receiver registration, while onPause still tries to unregister.
        if (!isGoingToClear) {
            Tracker t = ((CatwalkApplication) getActivity().getApplication()).getTracker();
            t.setScreenName("Start your activity screen");
            t.send(new HitBuilders.ScreenViewBuilder().build());
            getActivity().registerReceiver(showFreeGiftReceiver,
                    new IntentFilter(getActivity().getPackageName() + ".SHOW_FREE_GIFT"));
                // Checked here as well because a broadcast sent while the receiver was
                // unregistered is not delivered later.
                int giftZoneType = SharedPreferenceHelper
                        .loadIntFromPreference(getActivity(), "GIFT_ZONE_TYPE");
                if (giftZoneType > 0) {
                    Utils.log("showBlueBar2");
                    menuActivityCommunicator.showBlueBar("FREE GEAR", GiftFragment.class);
                }

            isReceivedWalkGift = SharedPreferenceHelper
                    .loadBooleanFromPreference(getActivity(), "WALK_GIFT_SHOWN");

            // The walk gift bar is shown only when it has not been shown yet and the user is
            // marked as eligible; otherwise it is hidden.
            if (!isReceivedWalkGift && SharedPreferenceHelper.loadBooleanFromPreference(getActivity(), "IS_GIFT_AVAILABLE_FOR_USER")) {
                menuActivityCommunicator.showWalkGiftBar(FillInTheFormWalkGiftFragment.class);
            } else {
                menuActivityCommunicator.hideWalkGiftBar();
            }
            /**
             * Start the location service if it's not running (or stop it when there is no walk), if instead it's running then try to notify about gift list changed
             */
            if (Utils.isMyServiceRunning(getActivity(), LocationService.class)) {
                // The service is already running, so it only needs to hear that the gift data
                // changed.
                GiftHelper.notifyGiftDataChanged(getActivity());
            } else {
                // The service is not running: it is started when a walk id is stored and stopped
                // otherwise.
                Intent serviceIntent = new Intent(getActivity(), LocationService.class);
                if (SharedPreferenceHelper.loadStringFromPreference(CatwalkApplication.getActivity(), "WALK_ID").length() > 0) {
                    getActivity().startService(serviceIntent);
                } else {
                    getActivity().stopService(serviceIntent);
                }
            }
        }
    }

    @Override
    public void onPause() {
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver was never
            // registered, which happens when onResume skipped registration.
            getActivity().unregisterReceiver(showFreeGiftReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Hidden on every pause; onResume shows it again if the gift zone type is still positive.
        menuActivityCommunicator.hideBlueBar();
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.ll_go_to_galery:
                this.menuActivityCommunicator.getMenuFragment().selectMenuItem(MenuActivityInterface.MenuItemIdentifier.CATWALK_GALLERY);
                break;
            case R.id.iv_arrow_right:
                if (specialsPager != null) {
                    int currentItem = specialsPager.getCurrentItem();
                    // The check allows currentItem + 1 to equal the count. For example, on page 2
                    // of 3 images it asks for page 3, which ViewPager clamps to the last page, so
                    // nothing moves.
                    if(specialsPager.getAdapter()!=null && (currentItem+1 <= specialsPager.getAdapter().getCount())) {
                        specialsPager.setCurrentItem(currentItem + 1, true);
                    }
                }
                break;
            case R.id.btn_share_catwalk:
                this.menuActivityCommunicator.setContent(TakePhotoFragment.class, false, null, true);
                 break;
            case R.id.btn_start_your_activity:
                int walkState = SharedPreferenceHelper.loadIntFromPreference(getActivity(), "WALK_STATE");
                // A new walk is created only when no walk exists or the last one finished; any
                // other state opens the walk screen for the walk in progress.
                if (walkState == StateConstants.NO_WALK || walkState == StateConstants.FINISHED) {
                    // The tracker is reset and then restored from stored state so that
                    // isTrainingStarted reflects persisted data. If a training is found, the user
                    // must confirm before it is ended; Cancel leaves everything unchanged.
                    WalkTracker.getInstance().init();
                    WalkTracker.getInstance().restoreState(getActivity());
                    if (WalkTracker.getInstance().isTrainingStarted()) {
                        new AlertView(getActivity())
                                .setDescription(getString(R.string.you_have_walk_in_wd))
                                .setTitle("")
                                .setPositiveButtonTitle(R.string.alert_ok)
                                .setNegativeButtonTitle(R.string.alert_cancel)
                                .showWithCallback(new AlertCallback() {
                                    @Override
                                    public void onNegativeCallback() {
                                        // do nothing
                                    }

                                    @Override
                                    public void onPositiveCallback() {
                                        WalkTracker.getInstance().endTrainingSilently();
                                        // Both requests are asynchronous and independent, so the
                                        // gift response can arrive before the new walk id is
                                        // stored, and its service start or stop then sees the
                                        // previous WALK_ID.
                                        requestForCreatingWalk();
                                        getGiftLocations();
                                    }
                                });
                    } else {
                        // begin without ending
                        requestForCreatingWalk();
                        getGiftLocations();
                    }
                }else {
                    // Any other walk state reopens the walk screen without creating a walk.
                    this.menuActivityCommunicator.setContent(GomcWalkFragment.class, false, null, true);
                }
                break;
        }
    }

    private void requestForCreatingWalk(){
        // Without a request manager nothing is sent, and the user stays on this screen.
        if (RequestManager.getManager()!=null) {
            RequestManager.getManager().createWalk(new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    if (response != null && !response.equals("")) {
                        WalkParentData walkParentData = (WalkParentData) Utils.parseDataFromJson(response.toString(), WalkParentData.class);
                        if (walkParentData != null) {
                            if (walkParentData.getData() != null &&
                                    walkParentData.getData().getWalk() != null &&
                                    walkParentData.getData().getWalk().getId() != null) {
                                // The walk id is stored only when every level of the parsed
                                // response is non-null; otherwise the earlier WALK_ID stays in
                                // place.
                                SharedPreferenceHelper.storeStringInPreference(CatwalkApplication.getActivity(), "WALK_ID", walkParentData.getData().getWalk().getId());
                                Utils.log("walkid    start walk" + walkParentData.getData().getWalk().getId());
                            }

                            // The state becomes PAUSED whenever the response parses, even when no
                            // walk id was found in it.
                            SharedPreferenceHelper.storeIntInPreference(CatwalkApplication.getActivity(), "WALK_STATE", StateConstants.PAUSED);

                            // getActivity is null if this fragment was detached before the
                            // response arrived, and then the back stack pop is skipped.
                            if (getActivity() != null) {
                                try {
                                    getActivity().getSupportFragmentManager().popBackStackImmediate();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // Elapsed time, coordinates and distance are reset so the new walk
                            // starts from zero rather than continuing the previous one's totals.
                            SharedPreferenceHelper.storeLongInPreference(CatwalkApplication.getActivity(), "WALK_ELAPSED_TIME", 0L);
                            SharedPreferenceHelper.storeStringInPreference(CatwalkApplication.getActivity(), "WALK_COORDINATES", "");
                            SharedPreferenceHelper.storeFloatInPreference(CatwalkApplication.getActivity(), "WALK_DISTANCE", 0f);
                            menuActivityCommunicator.setContent(GomcWalkFragment.class, false, null, true);
                        }
                    }


                }
            });
        }
    }
    /**
     * Read the latest images from the server
     */
    private void reedJsonFeed() {

        // Without a request manager no request is made, and the pager keeps no adapter.
        if (RequestManager.getManager()!=null) {
            RequestManager.getManager().getLatestCatwalkImages(new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    // Empty or null responses are ignored, and the pager is left as it was.
                    if (response != null && !response.equals("")) {
                        LatestImageParentData latestImageData = parseDataFromJson(response.toString());
                        if (latestImageData != null) {
                            if (latestImageData.getData() != null) {
                                List<LatestImageData> dataList = latestImageData.getData();
                                drawPhotos(dataList);
                            }
                        }
                    }
                }
            });
        }

    }

    /**
     * Returns null when Gson throws on malformed JSON; the caller checks for null before drawing.
     */
    private LatestImageParentData parseDataFromJson(String json) {
        LatestImageParentData obj = null;
        try {
            Gson gson = new Gson();
            obj = gson.fromJson(json, LatestImageParentData.class);
        } catch (Exception ex) {
            ex.printStackTrace();
        }


        return obj;
    }


    /**
     * The pager is looked up through the application's current activity. The adapter is set only
     * when this fragment is still attached and the pager exists in that activity's views, and it
     * always opens on the first page.
     */
    private void drawPhotos(List<LatestImageData> dataList) {
        specialsPager = (ViewPager) CatwalkApplication.getActivity().findViewById(R.id.vp_latest_catwalks);
        if (getActivity() != null) {
            LatestCatwalksAdapter latestCatwalksAdapter = new LatestCatwalksAdapter(dataList, getActivity());
            if (specialsPager != null) {
                specialsPager.setAdapter(latestCatwalksAdapter);
                specialsPager.setCurrentItem(0);
            }
        }
    }


    /**
     * The response is handled on a new thread so that GiftHelper.updateGiftData does not run on
     * the main thread; getActivity is read on that thread after the update.
     */
    private void getGiftLocations() {

        RequestManager.getManager().getGiftLocations(new Response.Listener() {
            @Override
            public void onResponse(final Object response) {
                if (response != null && !response.equals("")) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Utils.log("response123 " + response.toString());
                            GiftHelper.updateGiftData(CatwalkApplication.getActivity(), response.toString());
                            Context context = getActivity();
                            // The service is touched only while this fragment is attached and a
                            // Facebook user is logged in. The start or stop rule is the same as in
                            // onResume.
                            if (context != null && FacebookHelper.existLoggedUser(context)) {

                                if (Utils.isMyServiceRunning(context, LocationService.class)) {
                                    GiftHelper.notifyGiftDataChanged(context);
                                } else {
                                    Intent serviceIntent = new Intent(context, LocationService.class);
                                    if (SharedPreferenceHelper.loadStringFromPreference(CatwalkApplication.getActivity(), "WALK_ID").length() > 0) {
                                        context.startService(serviceIntent);
                                    } else {
                                        context.stopService(serviceIntent);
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
     * Each page takes 70% of the pager width, so part of the next page shows beside the current
     * one.
     */
    public class LatestCatwalksAdapter extends PagerAdapter {
        protected ImageLoader imageLoader = ImageLoader.getInstance();
        private List<LatestImageData> dataList;
        private DisplayImageOptions options;

        public LatestCatwalksAdapter(List<LatestImageData> dataList, Context context) {
            this.dataList = dataList;
            // ImageLoader is an app-wide singleton. These options cache images in memory and on
            // disk and decode them as RGB_565, which uses half the bytes per pixel of ARGB_8888.
            imageLoader = ImageLoader.getInstance();
            imageLoader.init(ImageLoaderConfiguration.createDefault(context));
            options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true).cacheOnDisc(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
        }


        @Override
        public Object instantiateItem(ViewGroup viewPager, final int position) {
            LayoutInflater inflater = (LayoutInflater) viewPager.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.catwalk_pager_item, null);

            final ImageView imageView = (ImageView) view.findViewById(R.id.iv_pager);
            // The image, click handler and addView run only when the item has an id and the
            // fragment is attached; otherwise the inflated view is returned without being added to
            // the pager.
            if (dataList.get(position).getId() != null && getActivity() != null) {
                // Built as API_URL + "/picture/" + id, so an item with id 42 loads
                // API_URL/picture/42.
                final String imageUrl =
                        getActivity().getString(R.string.API_URL)+"/picture/"
                                +dataList.get(position).getId();
                imageLoader.displayImage(imageUrl, imageView, options);


                viewPager.addView(view, 0);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tapped item is stored in the static field, and GalleryFragment's
                        // item is cleared before the detail screen opens.
                        dataItem = dataList.get(position);
                        GalleryFragment.dataItemFromGallery = null;
                        menuActivityCommunicator.setContent(GalleryDetailFragment.class, false, null, true);
                    }
                });
            }
            return view;
        }

        @Override
        public float getPageWidth(int position) {
            return 0.7f;
        }

        @Override
        public int getCount() {
            return dataList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the page view itself, so the key object and the view are the
            // same instance.
            return view == o;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Parcelable saveState() {
            // Nothing is saved, so pages are rebuilt from dataList after a state restore.
            return null;
        }
    }
}
