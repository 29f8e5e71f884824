/*
 * Shows a screen where the user can edit a prefilled message and post it to their feed through a
 * web feed dialog. onCreateView reads the stored picture id and full name from shared preferences,
 * fills the header and message box, and wires the share button. shareImageToFacebook reads the
 * message box only when the button is pressed, so any edits made before pressing are what get
 * posted. A share that completes without error switches the menu to the start-activity item. Each
 * button press and each resume sends an analytics hit.
 */
package com.dorledor.global.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dorledor.global.R;
import com.dorledor.global.interfaces.MenuActivityInterface;
import com.dorledor.global.utils.CatwalkApplication;
import com.dorledor.global.utils.SharedPreferenceHelper;
import com.dorledor.global.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class WalkGiftShareFragment extends BaseFragment {


    private Button btnShare;
    private TextView tvUserName;
    private ImageView ivProfile;
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions options;
    private EditText etMessage;

    private String description="I just received a free gear.";



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout attributes are not applied; the content
        // container is given match-parent size in both directions on the next line.
        View view = inflater.inflate(R.layout.gift_share_layout, null);
        LinearLayout llContent = (LinearLayout) view.findViewById(R.id.ll_content);
        llContent.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        // The loader is initialised with the default configuration before the displayImage call
        // below. The options cache images in memory and on disk and decode to RGB_565, which takes
        // two bytes per pixel instead of four.
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(getActivity()));
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        etMessage= (EditText) view.findViewById(R.id.et_message);
        btnShare = (Button) view.findViewById(R.id.btn_share);
        tvUserName = (TextView) view.findViewById(R.id.tv_user_name);
        ivProfile = (ImageView) view.findViewById(R.id.iv_profile_picture);
        String pictureId= SharedPreferenceHelper.loadStringFromPreference(getActivity(),"FACEBOOK_PICTURE");
        String username= SharedPreferenceHelper.loadStringFromPreference(getActivity(), "FACEBOOK_FULLNAME");

        // The picture is requested only when a non-empty id is stored; the user name is set either
        // way.
        if(!pictureId.equals(""))
        {
            // The stored id replaces the placeholder in the Graph picture path. For example, id 42
            // yields the picture path for object 42.
            String imageUrl="https://graph.facebook.com/<id>/picture".replace("<id>",pictureId);
            imageLoader.displayImage(imageUrl, ivProfile, options);
        }
        tvUserName.setText(username);
        // Only prefills the box; the text sent is whatever the box holds when share is pressed.
        etMessage.setText(getString(R.string.gear_20hours_share));
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                shareImageToFacebook();
            }
        });
        return view;
    }

    /**
     * Builds the feed parameters, shows the dialog with the active session and logs an analytics
     * event. It returns at once; the outcome arrives later in the completion listener.
     */
    private void shareImageToFacebook()
    {
        
        Bundle params = new Bundle();
        params.putString("link", getString(R.string.share_link));
        params.putString("name", "Northfjell Free Gear");
        // Taken from the edit box at call time, so the user's edits replace the prefilled text.
        params.putString("description", etMessage.getText().toString());
        params.putString("caption", "Catwalk");
        params.putString("picture", "http://media.example/images/fb_share_20_hours.jpg");

        WebDialog feedDialog = (
                new WebDialog.FeedDialogBuilder(getActivity(),
                        Session.getActiveSession(), 
                        params))
                .setOnCompleteListener(new WebDialog.OnCompleteListener() {

                    @Override
                    public void onComplete(Bundle values, FacebookException error) {
                        // Any non-null error leaves this screen in place; only a completed share
                        // moves the menu on.
                        if (error == null) {
                            Utils.log("facebook share is ok.");
                            menuActivityCommunicator.getMenuFragment().selectMenuItem(MenuActivityInterface.MenuItemIdentifier.START_ACTIVITY);
                        }
                    }
                })
                .build();
        // Touching outside the dialog dismisses it.
        feedDialog.setCanceledOnTouchOutside(true);
        feedDialog.show();


        // Sent right after the dialog is shown, so this event counts button presses, not completed
        // shares.
        Tracker t = ((CatwalkApplication) getActivity().getApplication()).getTracker();
        t.send(new HitBuilders.EventBuilder()
                .setCategory("ui_action")
                .setAction("button_press")
                .setLabel("FREE GEAR fb share event")
                .setValue(0)
                .build());


    }



    @Override
    public void onResume() {
        super.onResume();
        // Records the screen view each time the fragment resumes, not just when it is first
        // created.
        Tracker t = ((CatwalkApplication) getActivity().getApplication()).getTracker();
        t.setScreenName("Gift share screen");
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }


}
