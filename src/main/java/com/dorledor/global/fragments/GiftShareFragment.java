/*
 * Lets the user post a feed entry about the claimed gift: it shows the stored profile name and
 * picture, prefills an editable message and opens a feed dialog on the share button. Its arguments
 * come from the check-in step, where imageID builds the picture link. When no user is logged in, a
 * session is opened first and the dialog follows in its callback. A post that completes with
 * returned values moves on to the gift detail screen, passing the same arguments.
 */
package com.dorledor.global.fragments;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.facebook.FacebookException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dorledor.global.R;
import com.dorledor.global.customviews.CatwalkButton;
import com.dorledor.global.customviews.CatwalkEditText;
import com.dorledor.global.customviews.CatwalkTextView;
import com.dorledor.global.helpers.FacebookHelper;
import com.dorledor.global.utils.CatwalkApplication;
import com.dorledor.global.utils.SharedPreferenceHelper;
import com.dorledor.global.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class GiftShareFragment extends BaseFragment{
	private CatwalkEditText etMessage;
	private CatwalkButton btnShare;
	private CatwalkTextView tvUserName;
	private ImageView ivProfile;
	private DisplayImageOptions options;

	/**
	 * Reassigned in onCreateView before use.
	 */
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	
    @Override
    public View onCreateView(LayoutInflater inflater,
    		ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.gift_share_layout, null);
		
		LinearLayout llGOMC=(LinearLayout)view.findViewById(R.id.ll_content);
	    llGOMC.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
	    
	    imageLoader = ImageLoader.getInstance();
		// Initialises the shared image loader with the default configuration each time the view is
		// built; RGB_565 uses 2 bytes per pixel instead of 4.
		imageLoader.init(ImageLoaderConfiguration.createDefault(getActivity()));
		options = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();

        etMessage = (CatwalkEditText) view.findViewById(R.id.et_message);
        btnShare = (CatwalkButton) view.findViewById(R.id.btn_share);
        tvUserName = (CatwalkTextView) view.findViewById(R.id.tv_user_name);
        ivProfile = (ImageView) view.findViewById(R.id.iv_profile_picture);
        
        
        String pictureId = SharedPreferenceHelper.loadStringFromPreference(getActivity(), "FACEBOOK_PICTURE");
        String username = SharedPreferenceHelper.loadStringFromPreference(getActivity(), "FACEBOOK_FULLNAME");
        
        // An empty stored id skips loading; otherwise the id replaces the placeholder in the Graph
        // picture address.
        if(!pictureId.equals("")){
			String imageUrl = "https://graph.facebook.com/<id>/picture";
			
			imageUrl = imageUrl.replace("<id>", pictureId);
			
			imageLoader.displayImage(imageUrl, ivProfile, options);
        }
        
		Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(),getResources().getString(R.string.DINOT_MEDIUM));
        tvUserName.setText(username);
        tvUserName.setTypeface(typeface);
        
        // getString with a "" default does not return null for a missing key, so this mostly
        // checks that arguments exist; the message is then set from a fixed string resource.
        if (getArguments() != null && getArguments().getString("gift_name","") != null) {
			String gift_name = getArguments().getString("gift_name","");
			etMessage.setText(R.string.gift_share_description);
			etMessage.setTypeface(typeface);
		}
		
		btnShare.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				shareImageToFacebook();
			}
		});

		return view;
    }

	private void shareImageToFacebook(){
		// Without a logged-in user, a login session with UI is opened and the share runs in its
		// completion callback.
		if(!FacebookHelper.existLoggedUser(getActivity())){
			FacebookHelper.openSessionWithUI(getActivity(), new Request.GraphUserCallback() {

				@Override
				public void onCompleted(GraphUser user , Response response) {
					// shareImage reads the active session itself, so it needs no data from this
					// callback.
					shareImage();
				}
			});
		}else{
			shareImage();
		}
	}
	
	private void shareImage(){
		final Bundle params = new Bundle();
		// The picture link is API_URL + PATH_PICTURES + imageID; picture and link are added only
		// when arguments exist.
		if (getArguments() != null && getArguments().getString("imageID","") != null) {
			String imageID = getArguments().getString("imageID","");
			String link = getString(R.string.API_URL) + getString(R.string.PATH_PICTURES ) + imageID;
			params.putString("picture", link );
			params.putString("link", getString(R.string.share_link) );
		}
		params.putString("name", getString(R.string.free_gift_share_name));
		params.putString("description", etMessage.getText().toString());
		params.putString("caption", "Catwalk");
		
		WebDialog feedDialog = (
			new WebDialog.FeedDialogBuilder(getActivity(), Session.getActiveSession(), params)
			.setOnCompleteListener(new WebDialog.OnCompleteListener() {
		    	@Override
				public void onComplete(Bundle values, FacebookException error) {
		    		Utils.log("facebook share is ok.");
		    		// Moves on only when the dialog returns non-empty values with no error; a
		    		// cancel or an error leaves this screen showing, though the log line runs for
		    		// every completion.
		    		if (values != null && error == null && !values.isEmpty()) {
		    			menuActivityCommunicator.setContent( GiftDetailFragment.class, false, getArguments() ,true);
		    		}
		    	}
		    }).build());
		
		// A tap outside the dialog cancels it.
		feedDialog.setCanceledOnTouchOutside(true);
		feedDialog.show();
		
		// The share event is sent when the dialog opens, whether or not the post completes.
		Tracker t =((CatwalkApplication) getActivity().getApplication()).getTracker(); 
		t.send(new HitBuilders.EventBuilder()
			.setCategory("ui_action")
			.setAction("button_press")
			.setLabel("HIDDEN GEAR fb share event")
			.setValue(0)
			.build());

	}
	
	@Override
	public void onResume() {
		super.onResume();
		// A screen view is recorded on every resume.
		Tracker t =((CatwalkApplication) getActivity().getApplication()).getTracker(); 
		t.setScreenName("Gift share screen");  
		t.send(new HitBuilders.ScreenViewBuilder().build()); 
	}
}
