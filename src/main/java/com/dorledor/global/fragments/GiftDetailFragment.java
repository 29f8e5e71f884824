/*
 * Shows one gift's name, size and image. The gift is found by reading a location ID and a gift
 * position from shared preferences, then looking the location up through GiftHelper. onCreateView
 * builds the view, and the shop button hands the fragment's own arguments on to
 * FillInTheFormFragment through the host communicator. onResume reports the screen to the
 * analytics tracker. parseGiftLocationsFromJson turns JSON into GiftLocationsParentData and yields
 * null on any parse error.
 */
package com.dorledor.global.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.dorledor.global.R;
import com.dorledor.global.customviews.CatwalkButton;
import com.dorledor.global.customviews.CatwalkTextView;
import com.dorledor.global.datas.giftLocationDatas.GiftItemData;
import com.dorledor.global.datas.giftLocationDatas.GiftLocationData;
import com.dorledor.global.datas.giftLocationDatas.GiftLocationsParentData;
import com.dorledor.global.helpers.GiftHelper;
import com.dorledor.global.utils.CatwalkApplication;
import com.dorledor.global.utils.SharedPreferenceHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class GiftDetailFragment extends BaseFragment {

	private CatwalkButton btnShopNow;
	private ImageView ivGiftImage;
	protected ImageLoader imageLoader = ImageLoader.getInstance();

	private DisplayImageOptions options;

	private CatwalkTextView tvTitle;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.gift_detail_screen, null);

		// get content container
		LinearLayout llGOMC = (LinearLayout) view.findViewById(R.id.ll_content);
		llGOMC.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(getActivity()));

		// Images are cached in memory and on disk and decoded as RGB_565, with no placeholder
		// images configured.
		options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();

		// init btn shop
		btnShopNow = (CatwalkButton) view.findViewById(R.id.btn_shop);

		tvTitle = (CatwalkTextView) view.findViewById(R.id.tv_gift_name);
		ivGiftImage = (ImageView) view.findViewById(R.id.iv_gift_image);

		// get current position of gift
		int currentGiftPosition = SharedPreferenceHelper
				.loadIntFromPreference(
						getActivity(),
						"CHOSEN_GIFT_POSITION_IN_LIST");

		// The stored position indexes the gift list of the location found by this ID, so both
		// values must have been saved from the same selection.
		String locationId = SharedPreferenceHelper.loadStringFromPreference(
				getActivity(),
				"GIFT_LOCATION_ID");
		// If no location matches the ID, the title and image are left as laid out.
		GiftLocationData locationData = GiftHelper.getLocationById(
				getActivity(), locationId);

		if (locationData != null) {
			// currentGiftPosition must be a valid index into this location's gift list.
			GiftItemData currentGift = locationData.getGifts().get(
					currentGiftPosition);
			if (currentGift != null) {

				// The title and the image are guarded separately, so a gift with a name but no
				// image still gets its title. Example: name Scarf and size M give "Scarf, size M".
				if (currentGift.getGift() != null
						&& currentGift.getGift().getName() != null) {
					tvTitle.setText(currentGift.getGift().getName() + ", size "
							+ currentGift.getGift().getSize());
				}

				if (currentGift.getGift() != null
						&& currentGift.getGift().getImage() != null) {
					// The image field holds an ID appended to API_URL + "/picture/", the same
					// picture endpoint the gallery grid uses.
					String imageUrl = getActivity().getString(
							R.string.API_URL) + "/picture/"
							+ currentGift.getGift().getImage();
					imageLoader.displayImage(imageUrl, ivGiftImage, options);
				}

			}
		}

		btnShopNow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Passes this fragment's arguments unchanged, so whatever was given to the detail
				// screen reaches the form.
				menuActivityCommunicator
				.setContent(
						FillInTheFormFragment.class,
						false,
						GiftDetailFragment.this
						.getArguments(), true);

			}
		});

		return view;
	}

	public GiftLocationsParentData parseGiftLocationsFromJson(String myJson) {
		// Returns null, after printing the stack trace, when Gson throws on malformed input.
		GiftLocationsParentData obj = null;
		try {
			Gson gson = new Gson();
			obj = gson.fromJson(myJson, GiftLocationsParentData.class);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return obj;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Sends a screen-view hit for the gift detail screen each time the fragment resumes.
		final CatwalkApplication catwalkApp = ((CatwalkApplication) getActivity()
				.getApplication());

		final Tracker t = catwalkApp.getTracker();
		t.setScreenName("Gift detail screen");
		t.send(new HitBuilders.ScreenViewBuilder().build());

	}

}
