/*
 * Shows the picture chosen on ShareFragment and offers three ways out: Facebook, Instagram, or an
 * upload to the server. The static dataItem picks the source. When it is set, the server picture
 * loads by URL and its id becomes currentImageId. When it is null, the local photo from
 * "TAKEN_PHOTO" is decoded and the description comes from the "description" argument. onClick
 * takes the bitmap shown, writes it to "picture.jpg" and, while currentImageId is null, starts the
 * upload through loaderInitiator and MultipartRequestManager. onLoadFinished stores the id the
 * server returns. Facebook sharing and the gallery button act only once currentImageId is known.
 */
package com.dorledor.global.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dorledor.global.R;
import com.dorledor.global.customviews.CatwalkButton;
import com.dorledor.global.customviews.CatwalkTextView;
import com.dorledor.global.datas.catwalkLastestImageDatas.LatestImageData;
import com.dorledor.global.interfaces.MenuActivityInterface;
import com.dorledor.global.network.MultipartRequestLoader;
import com.dorledor.global.utils.BitmapUtils;
import com.dorledor.global.utils.CatwalkApplication;
import com.dorledor.global.utils.CatwalkUtils;
import com.dorledor.global.utils.SharedPreferenceHelper;
import com.dorledor.global.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.io.InputStream;

/**
 * Fragment about Catwalk Share screen
 *
 */
public class ShareSocialSitesFragment extends BaseFragment implements View.OnClickListener {

    /**
	 * LatestImageData which contains current image data.
	 */
	public static LatestImageData dataItem;
	
	/**
	 * Id of the current image on the server.
	 */
	private String currentImageId;
	
	/**
	 * Universal ImageLoader used for loading the shared image.
	 */
	protected ImageLoader imageLoader = ImageLoader.getInstance();

	/**
	 * Current Share way type
	 */
	private int buttonType;
	
	/**
	 * Name of the saved shared photo.
	 */
	private String savedImageName;
	
	/**
	 * Element of interface. TextView.
	 */
	private CatwalkTextView tvShareDesc;

	/**
	 * NetworkImageView imageView.
	 */
	private ImageView nivPhoto;
	
	/**
	 * Image view imageView.
	 */
	private ImageView ivPhoto;
	
	/**
	 * Bitmap taken from whichever image view is showing, refreshed on every onClick.
	 */
	Bitmap bitmap;
	
	/**
	 * JPEG written in onClick just before loaderInitiator runs; onCreateLoader reads it for the
	 * upload body.
	 */
	private File file;
	
	/**
	 * Created in onCreateView; it holds the URL that onCreateLoader uses.
	 */
	private MultipartRequestManager loader;

	/**
	 * Share buttons.
	 */
	private CatwalkButton btnFacebook, btnInstagram, btnGallery;

	private String imageUrl;
	private DisplayImageOptions options;

	/**
	 * Path of shared photo, it is by default in SD card.
	 */
	String savedImagePath = Environment.getExternalStorageDirectory().toString() + "/Catwalk Pictures/";
	/**
	 * Starts empty and is replaced by the metadata description or the "description" argument. It
	 * is sent with the upload and used in the Facebook dialog.
	 */
	private String description = "";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.share_social_sites_screen, null);
		LinearLayout llGallery = (LinearLayout) view.findViewById(R.id.ll_content);
		llGallery.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(getActivity()));
		options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();

		tvShareDesc = (CatwalkTextView) view.findViewById(R.id.tv_share_desc);
		nivPhoto = (ImageView) view.findViewById(R.id.niv_share_picture);
		ivPhoto = (ImageView) view.findViewById(R.id.iv_share_picture);
		btnFacebook = (CatwalkButton) view.findViewById(R.id.btn_facebook);
		btnInstagram = (CatwalkButton) view.findViewById(R.id.btn_instagram);
		btnGallery = (CatwalkButton) view.findViewById(R.id.btn_gallery);
		btnFacebook.setOnClickListener(this);
		btnInstagram.setOnClickListener(this);
		btnGallery.setOnClickListener(this);

		// A server picture: the local image view is hidden, and the id marks the picture as
		// already uploaded.
		if (ShareSocialSitesFragment.dataItem != null) {
			ivPhoto.setVisibility(View.GONE);
			
			if (ShareSocialSitesFragment.dataItem.getId() != null) {
				currentImageId = ShareSocialSitesFragment.dataItem.getId();
				imageUrl = getActivity().getString(R.string.API_URL) + "/picture/" + ShareSocialSitesFragment.dataItem.getId();
				imageLoader.displayImage(imageUrl, nivPhoto, options);
			}

			if (ShareSocialSitesFragment.dataItem.getMetadata() != null && ShareSocialSitesFragment.dataItem.getMetadata().getDescription() != null) {
				description = ShareSocialSitesFragment.dataItem.getMetadata().getDescription();
				tvShareDesc.setText(description);
			}
		} else {
			// A local photo: nivPhoto is hidden and the decoded bitmap goes into ivPhoto.
			nivPhoto.setVisibility(View.GONE);
			String pictureName = SharedPreferenceHelper.loadStringFromPreference(getActivity(), "TAKEN_PHOTO");
			
			
			try {
				if (!isGoingToClear) {
					System.gc();
					BitmapFactory.Options bfoptions = new BitmapFactory.Options();
					// inPurgeable lets older Android versions reclaim the decoded pixel memory
					// under pressure.
					bfoptions.inPurgeable = true;
					InputStream stream = getActivity().getContentResolver().openInputStream(Uri.parse(pictureName));
					Bitmap btm = BitmapFactory.decodeStream(stream, null, bfoptions);
					stream.close();

					ivPhoto.setImageBitmap(btm);
				}
			} catch (Exception exception) {
				exception.printStackTrace();
			}

			// This branch depends on the Bundle that ShareFragment passes with its share button.
			description = getArguments().getString("description");
			tvShareDesc.setText(description);
		}

		loader = new MultipartRequestManager();

		// When arguments are present, the upload path runs once after 500 ms, and only if a
		// connection is available. onClick returns early if the image view has no drawable yet.
		if (getArguments() != null) {
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					if (CatwalkUtils.checkInternetConnection(CatwalkApplication.getActivity())) {
						onClick(btnGallery);
					}
				}
			}, 500L);
		}

		// Retries the upload each time the custom "internetStatusChangeReceiver" broadcast arrives
		// with a connection up. After an id is known, onClick still rewrites the file but no
		// longer uploads.
		networkStateReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				boolean hasInternetConnection = CatwalkUtils.checkInternetConnection(context);
				if (hasInternetConnection) {
					onClick(btnGallery);
				}
			}
		};

		IntentFilter intFilter = new IntentFilter("internetStatusChangeReceiver");
		// The receiver is registered here and unregistered in onPause. After a pause it stays
		// unregistered until the view is created again.
		if (CatwalkApplication.getActivity() != null) {
			try {
				CatwalkApplication.getActivity().registerReceiver(networkStateReceiver, intFilter);
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		}
		
		// This listener replaces the fragment listener set on btnGallery above. So a tap navigates
		// to the start screen only after an upload has produced an id, while direct
		// onClick(btnGallery) calls still reach the upload path.
		btnGallery.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (currentImageId != null) {
				menuActivityCommunicator.getMenuFragment().selectMenuItem(MenuActivityInterface.MenuItemIdentifier.START_ACTIVITY);
				Tracker t = ((CatwalkApplication) getActivity().getApplication()).getTracker();
				t.send(new HitBuilders.EventBuilder().setCategory("ui_action")
						.setAction("button_press").setLabel("Taked Catwalk photo not shared")
						.setValue(0L).build());
				}
			}
		});

		return view;
	}

	BroadcastReceiver networkStateReceiver;

	/**
	 * LoaderCallbacks which uploads image data to server.
	 * 
	 */
	public class MultipartRequestManager implements LoaderManager.LoaderCallbacks<LatestImageData> {
		private String url;

		private void initLoader(String url) {
			this.url = url;
			// initLoader reuses an existing loader with id 0 and ignores the new URL. For that
			// reason loaderInitiator restarts instead whenever one exists.
			getLoaderManager().initLoader(0, null, this);
		}

		private void restartLoader(String url) {
			this.url = url;
			getLoaderManager().restartLoader(0, null, this);

		}

		@Override
		public Loader<LatestImageData> onCreateLoader(int i, Bundle bundle) {
			// The token, description and file are read when the loader is created, so they must be
			// set beforehand.
			String accessToken = SharedPreferenceHelper.loadStringFromPreference(getActivity(), "Access-Token");
			return new MultipartRequestLoader(getActivity(), url, accessToken, description, file);
		}

		@Override
		public void onLoadFinished(Loader<LatestImageData> loader, LatestImageData latestImageData) {

			// The progress bar is hidden even for a null result. A null keeps currentImageId null,
			// so a later click or broadcast uploads again.
			menuActivityCommunicator.hideProgressBar();
			if (latestImageData != null) {
            currentImageId = latestImageData.getId();
			}
		}

		@Override
		public void onLoaderReset(Loader<LatestImageData> loader) {
		}
	}


	@Override
	public void onClick(View v) {
		// getActivity() is null once the fragment is detached, for example if the delayed runnable
		// fires after leaving the screen.
		if(getActivity() != null) {
			if(ShareSocialSitesFragment.dataItem != null) {
				if(nivPhoto == null || nivPhoto.getDrawable() == null) return;
				BitmapDrawable bitmapDrawable = (BitmapDrawable) nivPhoto.getDrawable();
				bitmap = bitmapDrawable.getBitmap();
			} else {
				if(ivPhoto == null || ivPhoto.getDrawable() == null) return;
				BitmapDrawable bitmapDrawable = (BitmapDrawable) ivPhoto.getDrawable();
				bitmap = bitmapDrawable.getBitmap();
			}

			// The file is rewritten on every click, including the Facebook and Instagram taps that
			// return below.
			file = BitmapUtils.convertBitmapToFile(getActivity(), bitmap, "picture.jpg");
			String url = getActivity().getString(R.string.API_URL) + "/picture";
			
			switch (v.getId()) {
			case R.id.btn_facebook:
				// The feed dialog points at the server copy of the picture, so without an uploaded
				// id the tap does nothing.
				if (currentImageId != null) {
					String thumbnailUrl = getActivity().getString(R.string.API_URL) + "/picture/" + currentImageId;
					String link = "Catwalk";
					shareImageToFacebook(thumbnailUrl, link);
				}
				
				return;
			case R.id.btn_instagram:
				if (verifyInstagram()) {
					if (bitmap != null) {
						String imageName = BitmapUtils.saveImageIntoExternalStorage(bitmap, savedImagePath);
						if (imageName != null) {
							Uri uri = Uri.parse("file://" + savedImagePath + imageName);
							shareImageToInstagram(uri);
						}
					}
				} else {
					CatwalkUtils.showDialog(getActivity(), "Error",
							"You have not Instagram app in device.");
				}
				return;
			case R.id.btn_gallery:
				buttonType = 3;
				break;
			// Any other view id also falls through to the upload below.
			default:
				break;
			}

			// Once the server has returned an id, no upload runs again.
			if (currentImageId == null) {
				loaderInitiator(url);
			}
		}
	}

	/**
	 * Open a dialog which enable sharing image to Facebook.
	 * 
	 * @param thumbnail thumbnail which will be on Facebook
	 * @param link link of post on Facebook
	 */
	private void shareImageToFacebook(String thumbnail, String link) {
		// The dialog shows this name, the current description, the link text as caption, the
		// server thumbnail, and the share_link string as the target.
		Bundle params = new Bundle();
		
		//title
		params.putString("name", "Catwalk Image");
		params.putString("description", description);
		params.putString("caption", link);
		params.putString("picture", thumbnail);
		params.putString("link", getString(R.string.share_link));

		Utils.log("share_111 2");
		WebDialog feedDialog = (
				new WebDialog.FeedDialogBuilder(getActivity(),
						Session.getActiveSession(),
						params))
						.setOnCompleteListener(new WebDialog.OnCompleteListener() {

							@Override
							public void onComplete(Bundle values, FacebookException error) {
								Utils.log("facebook share is ok.");

							}
						})
						.build();
		// Touching outside the dialog closes it without posting.
		feedDialog.setCanceledOnTouchOutside(true);
		feedDialog.show();
	}

	/**
	 * Open activity in Android which enable sharing data in a compatible way.
	 * 
	 */
	private void shareImageToInstagram(Uri uri) {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);

		shareIntent.setType("image/*");
		shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
		// Setting the package limits the send intent to the Instagram app. verifyInstagram is
		// checked first, so the app is known to be installed.
		shareIntent.setPackage("com.instagram.android");

		startActivity(shareIntent);
	}

	private boolean verifyInstagram() {
		boolean isInstalled = false;

		try {
			// getApplicationInfo throws NameNotFoundException when the package is absent, so the
			// flag is set only if the call returns.
			getActivity().getPackageManager().getApplicationInfo("com.instagram.android", 0);
			isInstalled = true;
		} catch (PackageManager.NameNotFoundException e) {

		}
		return isInstalled;
	}

	/**
	 * Shows the progress bar and starts or restarts the upload loader.
	 * 
	 * @param url url of UploadLoader
	 */
	private void loaderInitiator(String url) {
		menuActivityCommunicator.showProgressBar("UPLOADING...");
		// An existing loader is restarted so it is rebuilt with the current URL, file and
		// description; otherwise a new one is created.
		Loader<?> loader = getLoaderManager().getLoader(0);
		if (loader != null) {
			this.loader.restartLoader(url);
		} else {
			this.loader.initLoader(url);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		Tracker t = ((CatwalkApplication) getActivity().getApplication()).getTracker();
		t.setScreenName("Catwalk photo share screen");
		t.send(new HitBuilders.ScreenViewBuilder().build());
	}

	@Override
	public void onPause() {
		super.onPause();
		try {
			// The exception thrown when the receiver is not registered, as on a second pause, is
			// caught and printed.
			CatwalkApplication.getActivity().unregisterReceiver(networkStateReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
