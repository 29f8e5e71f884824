/*
 * Shows one picture with its description and sends taps on to the terms screen or to
 * ShareSocialSitesFragment. A server picture is passed in through the static dataItem before the
 * fragment is created, and is loaded by URL into nivPhoto. A photo taken on the device is read
 * from the content URI stored under "TAKEN_PHOTO" when the "PICTURE_TYPE" preference is true. The
 * description is typed into etDescription and copied into tvShareDesc when the field loses focus.
 * The share button passes that text on in a Bundle and clears ShareSocialSitesFragment.dataItem,
 * so the next screen takes its local-photo branch.
 */
package com.dorledor.global.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dorledor.global.R;
import com.dorledor.global.customviews.CatwalkButton;
import com.dorledor.global.customviews.CatwalkEditText;
import com.dorledor.global.customviews.CatwalkTextView;
import com.dorledor.global.datas.catwalkLastestImageDatas.LatestImageData;
import com.dorledor.global.utils.BitmapUtils;
import com.dorledor.global.utils.CatwalkApplication;
import com.dorledor.global.utils.SharedPreferenceHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Fragment about Catwalk Share screen
 *
 */
public class ShareFragment extends BaseFragment implements View.OnClickListener {

    /**
	 * LatestImageData which contains current image data.
	 */
	public static LatestImageData dataItem;
	
	/**
	 * Universal ImageLoader used for loading the shared image.
	 */
	protected ImageLoader imageLoader = ImageLoader.getInstance();

	/**
	 * Elements of interface. Description and terms TextViews.
	 */
	private CatwalkTextView tvShareDesc, tvTermsConditions;

	/**
	 * Network image view imageView.
	 */
	private ImageView nivPhoto;

	/**
	 * Image view imageView.
	 */
	private ImageView ivPhoto;

	/**
	 * All three buttons are handled by this fragment's onClick, switched on view id.
	 */
	private CatwalkButton btnSingleShare, btnEdit, btnShare;
	
	/**
	 * Edit field for the image description.
	 */
	private CatwalkEditText etDescription;

	/**
	 * Show and hide linearlayouts
	 */
	private LinearLayout llMyPicture, llShare;

	/**
	 * imageUrl is set only when dataItem has an id, and description only when dataItem carries
	 * metadata with a description.
	 */
	String imageUrl, description;

	/**
	 * Contains only Use Universal Image Loader. DisplayImageOptions defines
	 * options for imageLoader object.
	 */
	private DisplayImageOptions options;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.share_screen, null);
		LinearLayout llGallery = (LinearLayout) view.findViewById(R.id.ll_content);
		// ll_content is forced to fill its parent in both directions.
		llGallery.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(getActivity()));
		// Images are cached in memory and on disc. RGB_565 stores two bytes per pixel instead of
		// four for ARGB_8888, so a 1000x1000 picture takes about 2 MB rather than 4 MB.
		options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();

		tvShareDesc = (CatwalkTextView) view.findViewById(R.id.tv_share_desc);
		tvTermsConditions = (CatwalkTextView) view.findViewById(R.id.tv_terms_conditions);
		nivPhoto = (ImageView) view.findViewById(R.id.niv_share_picture);
		ivPhoto = (ImageView) view.findViewById(R.id.iv_share_picture);
		btnSingleShare = (CatwalkButton) view.findViewById(R.id.btn_single_share);
		btnEdit = (CatwalkButton) view.findViewById(R.id.btn_edit);
		btnShare = (CatwalkButton) view.findViewById(R.id.btn_share);

		etDescription = (CatwalkEditText) view.findViewById(R.id.et_share_desc);
		etDescription.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// On leaving the field, INVISIBLE keeps the field's layout space, so the text view
				// shown in its place does not shift the layout. The typed text then replaces the
				// shown description.
				if (!hasFocus) {
					etDescription.setVisibility(View.INVISIBLE);
					tvShareDesc.setVisibility(View.VISIBLE);
					tvShareDesc.setText(etDescription.getText());
				}
			}
		});
		llMyPicture = (LinearLayout) view.findViewById(R.id.ll_my_picture);
		llShare = (LinearLayout) view.findViewById(R.id.ll_share);
		tvTermsConditions.setOnClickListener(this);
		btnSingleShare.setOnClickListener(this);
		btnEdit.setOnClickListener(this);
		btnShare.setOnClickListener(this);

		// A server picture hides the local image view and uses nivPhoto instead.
		if (dataItem != null) {
			ivPhoto.setVisibility(View.GONE);

			if (dataItem.getId() != null) {
				// For example, an id of "42" gives API_URL + "/picture/42".
				imageUrl = getActivity().getString(R.string.API_URL) + "/picture/" + dataItem.getId();
				imageLoader.displayImage(imageUrl, nivPhoto, options);
			}

			if (dataItem.getMetadata() != null && dataItem.getMetadata().getDescription() != null) {
				description = dataItem.getMetadata().getDescription();
				tvShareDesc.setText(description);
			}
		}
		
		// This runs after the dataItem branch, so when the flag is true its visibilities override
		// those set above. The edit field is shown and the share-options layout is hidden.
		if (SharedPreferenceHelper.loadBooleanFromPreference(getActivity(), "PICTURE_TYPE")) {
			llMyPicture.setVisibility(View.VISIBLE);
			etDescription.setVisibility(View.VISIBLE);
			llShare.setVisibility(View.GONE);
			tvShareDesc.setVisibility(View.GONE);
			
			String pictureName = SharedPreferenceHelper.loadStringFromPreference(getActivity(), "TAKEN_PHOTO");
			
			try {
				// The decode is skipped while isGoingToClear is set.
				if (!isGoingToClear) {
					Bitmap btm = BitmapUtils.decodeStream(getActivity().getContentResolver().openInputStream(Uri.parse(pictureName)));
					ivPhoto.setImageBitmap(btm);
				}
			} catch (Exception exception) {
				exception.printStackTrace();
			}		
		}
		
		return view;
	}

	@Override
	public void onClick(View v) {
		// Clicks do nothing when no menuActivityCommunicator is attached.
		if (menuActivityCommunicator != null) {
			switch (v.getId()) {
			case R.id.tv_terms_conditions:
				menuActivityCommunicator.setContent(TermsFragment.class, false, null, true);
				break;
			case R.id.btn_single_share:
				// The same server picture is handed on through the static field, so the next
				// screen loads it by URL.
				ShareSocialSitesFragment.dataItem = dataItem;
				menuActivityCommunicator.setContent(ShareSocialSitesFragment.class, false, null, true);
				break;
			case R.id.btn_edit:
				etDescription.setVisibility(View.VISIBLE);
				tvShareDesc.setVisibility(View.INVISIBLE);
				// The field is shown and focused before the keyboard is forced open. Its focus
				// listener switches back to the text view once focus leaves.
				etDescription.requestFocus();
				// Force to show keyboard
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0); 
				break;
			case R.id.btn_share:
				// A null dataItem makes ShareSocialSitesFragment read the photo from "TAKEN_PHOTO"
				// and the description from this Bundle. Because the Bundle is non-null, that
				// screen also starts an upload on its own.
				ShareSocialSitesFragment.dataItem = null;
				Bundle bundle = new Bundle();
				bundle.putString("description", etDescription.getText().toString());
				menuActivityCommunicator.setContent(ShareSocialSitesFragment.class, false, bundle, true);
				break;
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Sends a screen-view hit each time the screen resumes.
		Tracker t = ((CatwalkApplication) getActivity().getApplication()).getTracker();
		t.setScreenName("Catwalk photo edit screen");
		t.send(new HitBuilders.ScreenViewBuilder().build());
	}
}
