/*
 * Shows a paged grid of pictures fetched from the API, with two tabs that switch between the
 * "/picture/gallery" feed and the "/picture/my" feed. onCreateView wires up the tabs, the scroll
 * listener and the underline sizing, then reedJsonFeed requests page 1. Each response is parsed
 * with Gson and appended to the shared dataList, which GridViewAdapter draws as square cells.
 * Scrolling to the end requests the next page and appends it, while a tab tap resets currentPage
 * and reloads from page 1. Tapping a cell puts its item in a static field and asks the host to
 * show the detail screen.
 */
package com.dorledor.global.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.volley.Response;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.dorledor.global.R;
import com.dorledor.global.customviews.CatwalkTextView;
import com.dorledor.global.datas.catwalkLastestImageDatas.LatestImageData;
import com.dorledor.global.datas.catwalkLastestImageDatas.LatestImageParentData;
import com.dorledor.global.network.RequestManager;
import com.dorledor.global.utils.CatwalkApplication;
import com.dorledor.global.utils.DisplayMetricUtils;
import com.dorledor.global.utils.SharedPreferenceHelper;
import com.dorledor.global.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;

public class GalleryFragment extends BaseFragment implements View.OnClickListener {

	private CatwalkTextView tvAllCatwalks;
	private CatwalkTextView tvMyCatwalks;
	private ImageView ivAllCatwalks;
	private ImageView ivMyCatwalks;
	private GridView gridView;

	/**
	 * item can be access from other classes
	 */
	public static LatestImageData dataItemFromGallery;

	protected ImageLoader imageLoader = ImageLoader.getInstance();

	boolean isCLicked = false;
	int tvAllCatwalkWidth = 0;
	int tvMyCatwalksWidth = 0;
	private GridViewAdapter adapter;

	private DisplayImageOptions options;

	/**
	 * Selects the feed: 1 requests /picture/gallery and 2 requests /picture/my. reedJsonFeed
	 * builds the URL from it, and its response handler drops results whose type no longer matches
	 * this field.
	 */
	private int catwalkRequestType = 1;
	/**
	 * Page number last requested; it is incremented before each scroll-triggered load and reset to
	 * 1 on a tab tap.
	 */
	private int currentPage = 1;
	/**
	 * Backing list shared by reedJsonFeed, which clears it and appends to it, and GridViewAdapter,
	 * which reads it directly. Later pages are appended, so existing positions stay stable.
	 */
	List<LatestImageData> dataList = new ArrayList<>();
	/**
	 * Usable grid width in pixels, computed at the end of onCreateView and divided by three to
	 * size the cells.
	 */
	int listViewWidth;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.gallery_screen, null);

		final LinearLayout llGallery = (LinearLayout) view
				.findViewById(R.id.ll_gallery);
		llGallery.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(getActivity()));

		tvAllCatwalks = (CatwalkTextView) view
				.findViewById(R.id.tv_all_catwalks);
		tvMyCatwalks = (CatwalkTextView) view.findViewById(R.id.tv_my_catwalks);
		tvAllCatwalks.setOnClickListener(this);
		tvMyCatwalks.setOnClickListener(this);
		ivAllCatwalks = (ImageView) view.findViewById(R.id.iv_all_catwalks);
		ivMyCatwalks = (ImageView) view.findViewById(R.id.iv_my_catwalks);
		gridView = (GridView) view.findViewById(R.id.gridview);

		// set visibility for underline
		Utils.log("onCreateView " + catwalkRequestType);
		// Shows the underline for whichever tab catwalkRequestType holds, so a recreated view of
		// the same fragment instance matches the feed it reloads.
		if (catwalkRequestType == 1) {
			ivMyCatwalks.setVisibility(View.GONE);
			ivAllCatwalks.setVisibility(View.VISIBLE);
		} else {
			ivMyCatwalks.setVisibility(View.VISIBLE);
			ivAllCatwalks.setVisibility(View.GONE);
		}

		// read data from api
		reedJsonFeed(1, true, catwalkRequestType);

		// Shows the app icon while loading, for an empty URI and on failure. Images are cached in
		// memory and on disk, and decoding as RGB_565 uses two bytes per pixel.
		options = new DisplayImageOptions.Builder().showStubImage(R.drawable.icon)
				.showImageForEmptyUri(R.drawable.icon)
				.showImageOnFail(R.drawable.icon).cacheInMemory(true)
				.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();

		gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView listView,
					int scrollState) {
				// The check runs only when scrolling settles, so each idle stop at the bottom
				// requests one more page. Example: with 12 items, a last visible position of 11
				// satisfies 11 >= 11, so page 2 is requested and appended.
				if (scrollState == SCROLL_STATE_IDLE) {
					if (listView.getLastVisiblePosition() >= listView
							.getCount() - 1) {
						Utils.log("listView.getCount() " + listView.getCount());
						// Threshold reached, load next data
						currentPage++;
						reedJsonFeed(currentPage, false, catwalkRequestType);
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}

		});

		tvAllCatwalks.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// The listener removes itself first, so the widths are measured on the
						// first layout pass only. Each underline image then gets its tab text's
						// width and a height of 4 pixels.
						tvAllCatwalks.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						// this is a dynamic solution to get width of textView
						// and call underline width
						tvAllCatwalkWidth = tvAllCatwalks.getWidth();
						ivAllCatwalks
								.setLayoutParams(new LinearLayout.LayoutParams(
										tvAllCatwalkWidth, 4));

						tvMyCatwalksWidth = tvMyCatwalks.getWidth();
						ivMyCatwalks
								.setLayoutParams(new LinearLayout.LayoutParams(
										tvMyCatwalksWidth, 4));
					}
				});

		// reset liked picture ID
		SharedPreferenceHelper.storeStringInPreference(this.getActivity(),
				"LIKE_NOTIFICATION_PICTURE_ID", "");
		// Cell size derives from this value. A 1080-pixel-wide screen gives 1080 * 98 / 108 = 980,
		// and the adapter gets 980 / 3 = 326 per side (integer division). It must be set before a
		// first-load response builds the adapter.
		int screenWidth = DisplayMetricUtils.getDisplayWidth(getActivity());
		listViewWidth = screenWidth * 98 / 108;

		return view;
	}

	/**
	 * read json data from api server
	 */
	private void reedJsonFeed(int pageNumber, boolean isListLoadedFirstTime,
			int catwalkRequestType) {
		Utils.log("page:: " + pageNumber);

		// A first load empties the list before requesting, so the new adapter starts from this
		// page alone. Later pages keep the existing items and append to them.
		if (isListLoadedFirstTime) {
			dataList.clear();
		}

		String url = "";

		// Any type other than 1 or 2 leaves the URL empty. Example: type 1 and page 3 give API_URL
		// + "/picture/gallery?page=3".
		if (catwalkRequestType == 1) {
			url = getActivity().getString(R.string.API_URL)
					+ "/picture/gallery?page=" + pageNumber;
		}

		if (catwalkRequestType == 2) {
			url = getActivity().getString(R.string.API_URL)
					+ "/picture/my?page=" + pageNumber;
		}

		// If no RequestManager is available, no request is made and the grid keeps its current
		// content.
		if (RequestManager.getManager() != null) {
			RequestManager.getManager().getAllCatwalkImages(url,
					new Response.Listener() {
						@Override
						public void onResponse(Object response) {
							// The captured parameter is compared with the current field, so a late
							// response for a tab the user has since left is dropped instead of
							// mixed into the other feed's list.
							if (response != null && !response.equals("") && catwalkRequestType == GalleryFragment.this.catwalkRequestType) {
								LatestImageParentData latestImageData = parseDataFromJson(response
										.toString());
								if (latestImageData != null
										&& latestImageData.getData() != null) {
									// Items are appended in arrival order. A null parse result or
									// a missing data array leaves the list unchanged.
									dataList.addAll(latestImageData.getData());

									// A first load builds a fresh adapter sized from
									// listViewWidth. Later pages only notify the existing adapter,
									// which relies on a first load having already succeeded.
									if (isListLoadedFirstTime) {
										adapter = new GridViewAdapter(
												(listViewWidth / 3), dataList);
										gridView.setAdapter(adapter);
										adapter.notifyDataSetChanged();
									} else {
										adapter.notifyDataSetChanged();
									}
								}
							}
						}
					});
		}
	}

	@Override
	public void onClick(View v) {
		// Each tab tap, even on the tab already shown, moves the underline, resets paging to page
		// 1 and reloads with the list cleared.
		int id = v.getId();
		switch (id) {
		case R.id.tv_all_catwalks:

			ivMyCatwalks.setVisibility(View.GONE);
			ivAllCatwalks.setVisibility(View.VISIBLE);

			catwalkRequestType = 1;
			currentPage = 1;
			reedJsonFeed(1, true, catwalkRequestType);

			break;

		case R.id.tv_my_catwalks:

			ivMyCatwalks.setVisibility(View.VISIBLE);
			ivAllCatwalks.setVisibility(View.GONE);

			catwalkRequestType = 2;
			currentPage = 1;
			reedJsonFeed(1, true, catwalkRequestType);

			break;
		default:
			break;
		}
	}

	/**
	 * parse data from json object
	 * @param json json object to be parsed
	 * @return LatestImageParentData
	 */
	private LatestImageParentData parseDataFromJson(String json) {
		// Any parse exception is printed and null is returned, which the response handler treats
		// as no data.
		LatestImageParentData obj = null;
		try {
			Gson gson = new Gson();
			obj = gson.fromJson(json, LatestImageParentData.class);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return obj;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Sends a screen-view hit for this screen to the application's analytics tracker each time
		// the fragment resumes.
		final CatwalkApplication catwalkApp = ((CatwalkApplication) getActivity()
				.getApplication());

		final Tracker t = catwalkApp.getTracker();
		t.setScreenName("Gallery screen");
		t.send(new HitBuilders.ScreenViewBuilder().build());

	}

	/**
	 * adapter for grid view
	 *
	 */
	private class GridViewAdapter extends BaseAdapter {

		/**
		 * Side length of each square cell in pixels; the constructor's width argument is used for
		 * both dimensions. The count and the views come from the fragment's dataList field.
		 */
		private int itemHeight;

		public GridViewAdapter(int gridWidth, List<LatestImageData> dataList) {
			this.itemHeight = gridWidth;
		}

		@Override
		public int getCount() {
			return dataList != null ? dataList.size() : 0;
		}

		@Override
		public Object getItem(int position) {

			return null;
		}

		@Override
		public long getItemId(int position) {
			return -1;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// Inflates only when no recycled view is offered; recycled cells are reused and fully
			// reset below.
			if (convertView == null) {
				LayoutInflater li = (LayoutInflater) getActivity()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = li
						.inflate(R.layout.gallery_item, parent, false);
			}

			// Forces every cell to a square of the computed side, for example 326 x 326.
			convertView.setLayoutParams(new AbsListView.LayoutParams(itemHeight,
					itemHeight));

			final CatwalkTextView tvLikesCount = (CatwalkTextView) convertView
					.findViewById(R.id.tv_like_count);
			final ImageView ivLike = (ImageView) convertView
					.findViewById(R.id.iv_like);

			final ImageView imgView = (ImageView) convertView
					.findViewById(R.id.iv_grid_photo);
			if (dataList != null && dataList.size() != 0) {
				// The image URL is API_URL + "/picture/" + the item id, and the loader shows the
				// icon until the image arrives.
				String imageUrl = getActivity().getString(R.string.API_URL)
						+ "/picture/" + dataList.get(position).getId();

				imageLoader.displayImage(imageUrl, imgView, options);

				// Resets the count text and the heart before applying this item's values, because
				// a recycled cell would otherwise keep the previous item's likes.
				tvLikesCount.setText("");
				ivLike.setBackgroundResource(R.drawable.hearth);
				if (dataList.get(position).getMetadata() != null
						&& dataList.get(position).getMetadata().getLikesCount() != null) {
					tvLikesCount.setText(dataList.get(position).getMetadata()
							.getLikesCount());
				}

				// userLiked is a numeric string: 0 shows the plain heart and 1 the filled heart.
				// Any other number keeps the plain heart set above.
				if (dataList.get(position).getUserLiked() != null) {
					int likeState = Integer.parseInt(dataList.get(position)
							.getUserLiked());
					if (likeState == 0) {
						ivLike.setBackgroundResource(R.drawable.hearth);
					} else if (likeState == 1) {
						ivLike.setBackgroundResource(R.drawable.hearth_liked);
					}
				}

				// A new listener is set on every bind, so a click always refers to the position
				// the cell currently shows.
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						isCLicked = !isCLicked;
						// open the detail screen for the chosen picture
						dataItemFromGallery = dataList.get(position);
						// Of the two static item fields, only the gallery one is left set when
						// GalleryDetailFragment is shown.
						GomcActivityFragment.dataItem = null;
						menuActivityCommunicator.setContent(
								GalleryDetailFragment.class, false, null, true);
					}
				});

			}
			return convertView;
		}
	}
}
