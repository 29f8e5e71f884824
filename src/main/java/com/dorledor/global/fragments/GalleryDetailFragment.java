/*
 * Displays one catwalk photo with its like count, description and uploader name, and lets the user
 * like or unlike it by tapping the heart row or double-tapping the photo. The item to show is
 * taken from static fields set by the gallery screens. If a like notification left a picture id in
 * preferences, that picture is fetched and drawn over the first item. A like toggle updates the
 * heart icons at once and plays a fade animation. It then sends a POST to like or a DELETE to
 * unlike, and refreshes only the count from the server's reply.
 */
package com.dorledor.global.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dorledor.global.R;
import com.dorledor.global.customviews.CatwalkTextView;
import com.dorledor.global.datas.catwalkLastestImageDatas.LatestImageData;
import com.dorledor.global.datas.catwalkLastestImageDatas.LatestImageParentData;
import com.dorledor.global.network.RequestManager;
import com.dorledor.global.utils.CatwalkApplication;
import com.dorledor.global.utils.SharedPreferenceHelper;
import com.dorledor.global.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class GalleryDetailFragment extends BaseFragment implements View.OnClickListener {

    /**
     * The item being shown; it starts as the item handed over by a gallery screen and is replaced
     * when a notification fetch returns.
     */
    private LatestImageData data;

    private ImageView ivPhoto;
    private CatwalkTextView tvLikesCount;
    private CatwalkTextView tvDesc;
    private CatwalkTextView tvUserName;
    private LinearLayout llLike, llShare;
    private ImageView ivAnimatedHearth;
    private ImageView ivLike;
    private GestureDetector gestureDetector;
    private Animation fadeInAnimation;
    String desc;

    protected ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions options;
    String imageUrl;
    /**
     * Shared by the heart-row click and the double tap, so both gestures toggle the same state;
     * drawResults resets it from the server's liked flag.
     */
    boolean isLiked;
    boolean tapped;
    /**
     * Parsed from the item's liked flag: 0 means not liked and 1 means liked; other values leave
     * the icon and isLiked unchanged.
     */
    int likeState = 0;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.gallery_detail_screen, null);

        LinearLayout llGalleryDetail = (LinearLayout) view.findViewById(R.id.ll_gallery_detail);
        llGalleryDetail.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        // A blank item is the fallback so drawResults has something non-null to read when neither
        // gallery has set an item.
        data = new LatestImageData();
        fadeInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.hearth_appear_animation);
        if(GomcActivityFragment.dataItem!=null)
        {
            data = GomcActivityFragment.dataItem;
        }
        // Checked second, so the item from GalleryFragment wins when both static fields are set.
        if(GalleryFragment.dataItemFromGallery!=null)
        {
            data=GalleryFragment.dataItemFromGallery;
        }
        imageLoader = ImageLoader.getInstance();
        // The image loader singleton is set up here with a default configuration before any image
        // is displayed.
        imageLoader.init(ImageLoaderConfiguration.createDefault(getActivity()));
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

            tvLikesCount = (CatwalkTextView) view.findViewById(R.id.tv_linke_count);
            tvDesc = (CatwalkTextView) view.findViewById(R.id.tv_desc);
            tvUserName = (CatwalkTextView) view.findViewById(R.id.tv_username);
            ivAnimatedHearth = (ImageView) view.findViewById(R.id.iv_animation_hearth);
            ivPhoto = (ImageView) view.findViewById(R.id.iv_photo);
            ivLike = (ImageView) view.findViewById(R.id.iv_like);
            llLike = (LinearLayout) view.findViewById(R.id.ll_like);
            llShare = (LinearLayout) view.findViewById(R.id.ll_share);
            llLike.setOnClickListener(this);
            llShare.setOnClickListener(this);
            tvDesc.setMovementMethod(new ScrollingMovementMethod());
            String pictureId = SharedPreferenceHelper.loadStringFromPreference(getActivity(), "LIKE_NOTIFICATION_PICTURE_ID");
            // A stored id means a like notification is pending; it is cleared before the fetch so
            // the same notification is handled only once.
            if(!pictureId.equals(""))
            {
                SharedPreferenceHelper.storeStringInPreference(getActivity(), "LIKE_NOTIFICATION_PICTURE_ID", "");
                reedLikePictureNotificationJsonFeed(pictureId);
            }

        // Draws the handed-over item right away; a notification fetch, if started above, redraws
        // later when its reply arrives.
        drawResults(data);

        menuActivityCommunicator.hideBlueBar();
        gestureDetector = new GestureDetector(getActivity(), new GestureListener());

        //Gesture detectors and Listeners
        ivPhoto.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Feeding every touch on the photo to the detector is what lets onDoubleTap fire.
                return gestureDetector.onTouchEvent(event);
            }
        });
        return view;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch(id){

            case R.id.ll_like:

                isLiked =!isLiked;

                prepareLikeUnlike(isLiked);
                break;
            case R.id.ll_share:

                // The share screen reads its item from this static field, so it must be set before
                // switching content.
                ShareFragment.dataItem = data;
                //Initializing image type for sharing.
                SharedPreferenceHelper.storeBooleanInPreference(getActivity(), "PICTURE_TYPE", false);

                menuActivityCommunicator.setContent(ShareFragment.class, false, null, true);

                break;

        }

    }

    /**
     * Fills the views from one item, skipping any metadata part that is null, then loads the image
     * and sets the heart from the liked flag.
     */
    private void drawResults(LatestImageData data){

        if(data.getMetadata()!=null){

            if(data.getMetadata().getLikesCount()!=null){
                tvLikesCount.setText(data.getMetadata().getLikesCount());
            }
            if(data.getMetadata().getDescription()!=null){
                desc = data.getMetadata().getDescription();
            }else{
                desc = "";
            }

            tvDesc.setText(desc);

            String fullname="";
            if(data.getMetadata().get_user()!=null){

                if(data.getMetadata().get_user().getFirstname()!=null){
                    fullname = data.getMetadata().get_user().getFirstname();
                }

                if(data.getMetadata().get_user().getLastname()!=null){
                    // The last name is appended with a space even when there is no first name, so
                    // a lone last name "Smith" shows as " Smith".
                    fullname = fullname + " "+ data.getMetadata().get_user().getLastname();
                }

            }

            tvUserName.setText(fullname);

        }

        if(data.getId() != null && getActivity() != null){
            // The image address is the API base URL plus /picture/ and the item id, for example
            // base + "/picture/42".
            imageUrl = getActivity().getString(R.string.API_URL) + "/picture/" + data.getId();

            imageLoader.displayImage(imageUrl, ivPhoto, options);
        }

        if(data.getUserLiked()!=null){
            // A liked flag that is not a number makes parseInt throw.
            likeState = Integer.parseInt(data.getUserLiked());
            if(likeState == 0) {
                isLiked = false;
                ivLike.setBackgroundResource(R.drawable.hearth);
            }else if(likeState == 1){
                isLiked = true;
                ivLike.setBackgroundResource(R.drawable.hearth_liked);
            }
        }

    }
    /**
     * Updates the icons before the server answers, so the UI shows the new state even if the
     * request later fails.
     */
    private void prepareLikeUnlike(boolean isLiked){
        if(isLiked){
            ivLike.setBackgroundResource(R.drawable.hearth_liked);
            ivAnimatedHearth.setBackgroundResource(R.drawable.like);
        }
        else
        {
            ivLike.setBackgroundResource(R.drawable.hearth);
            ivAnimatedHearth.setBackgroundResource(R.drawable.unlike);
        }

        ivAnimatedHearth.startAnimation(fadeInAnimation);

        sendLike(isLiked);
    }

    private void sendLike(boolean isLiked) {

        // The like endpoint is /picture/<item id>/like; the method alone tells the server whether
        // to add or remove the like.
        String url = getActivity().getString(R.string.API_URL)+ "/picture/"+data.getId()+"/like";

        int requestType;
        if(isLiked)
            requestType = Request.Method.POST;
        else
            requestType = Request.Method.DELETE;

        if(RequestManager.getManager() != null) {
            RequestManager.getManager().likeUnlikePhotos(url, requestType, new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    if (!response.equals("") && response != null) {
                        // The reply is parsed as a single image item, and only its like count is
                        // applied; the heart icons keep the state set locally.
                        LatestImageData data = parseDataFromJson(response.toString());
                        if (data != null) {
                            if(data.getMetadata()!=null){
                                if(data.getMetadata().getLikesCount()!=null){
                                    tvLikesCount.setText(data.getMetadata().getLikesCount());
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Fetches the picture named by a like notification; for id "42" the address becomes base +
     * "/picture/42/catwalk".
     */
    private void reedLikePictureNotificationJsonFeed(String id) {

        String url = getActivity().getString(R.string.API_URL)+ "/picture/<id>/catwalk";
        url = url.replace("<id>", id);

        if(RequestManager.getManager() != null) {
            RequestManager.getManager().getLikeNotification(url, new Response.Listener() {
                @Override
                public void onResponse(Object response) {

                    if (!response.equals("") && response != null) {
                        LatestImageParentData parentData = (LatestImageParentData) Utils.parseDataFromJson(response.toString(), LatestImageParentData.class);
                        if (parentData != null && parentData.getData() != null && !parentData.getData().isEmpty()) {
                         // Only the first item of the returned list is used, and it replaces the
                         // field so later likes and shares act on this picture.
                         data = parentData.getData().get(0);

                        drawResults(data);
                        }
                    }
                }
            });
        }
    }

    /**
     * Returns null on any parse failure, which callers treat as "nothing to update".
     */
    private LatestImageData parseDataFromJson(String json) {
        LatestImageData obj = null;
        try {
            com.google.gson.Gson gson = new com.google.gson.Gson();
                obj = gson.fromJson(json, LatestImageData.class);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return obj;
    }
    @Override
    public void onResume() {
        super.onResume();
        Tracker t = ((CatwalkApplication) getActivity().getApplication()).getTracker();
        t.setScreenName("Catwalk photo detail screen");
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }
    public class GestureListener extends GestureDetector.SimpleOnGestureListener {


        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true from onDown is needed for GestureDetector to keep tracking the
            // gesture, and without it double taps are not reported.
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // A double tap toggles the like exactly as the heart-row click does.
            isLiked = !isLiked;
            prepareLikeUnlike(isLiked);
            tapped = !tapped;
            return true;
        }

    }
}
