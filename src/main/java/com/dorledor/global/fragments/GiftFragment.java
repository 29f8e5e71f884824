/*
 * Shows a map with a pin for the chosen gift location, labelled with the number of gifts there,
 * and a marker for the device's position, and lets the user check in to claim one gift.
 * onCreateView reads the location id from preferences, looks the location up, stores its
 * coordinates and gift count in fields, builds the map and fills the gift list. onResume starts or
 * stops the location service, applies the check-in visibility preference and registers a receiver
 * that redraws both markers on each location broadcast; onPause unregisters it. On success,
 * check-in validates the gift picked in the list and replaces this screen with the share screen.
 */
package com.dorledor.global.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.dorledor.global.R;
import com.dorledor.global.adapters.GiftListAdapter;
import com.dorledor.global.customviews.AlertView;
import com.dorledor.global.customviews.CatwalkButton;
import com.dorledor.global.customviews.CatwalkTextView;
import com.dorledor.global.datas.giftLocationDatas.GiftItemData;
import com.dorledor.global.datas.giftLocationDatas.GiftLocationData;
import com.dorledor.global.datas.giftLocationDatas.GiftLocationsParentData;
import com.dorledor.global.helpers.GiftHelper;
import com.dorledor.global.network.RequestManager;
import com.dorledor.global.services.LocationService;
import com.dorledor.global.utils.CatwalkApplication;
import com.dorledor.global.utils.SharedPreferenceHelper;
import com.dorledor.global.utils.Utils;

public class GiftFragment extends BaseFragment implements View.OnClickListener{
	
	/** static layout that holds all of the layouts objects*/
	private static View view;
	private GoogleMap googleMap;
	/**
	 * Padding in pixels around the bounds when addMarker fits the camera to the gift pin and the
	 * current position.
	 */
	private final int MAP_PADDING=100;
	private CatwalkButton btnCheckIn;
	private LinearLayout llGiftsList;
	/**
	 * Built once in initilizeMap from the current-location drawable and reused for every location
	 * update.
	 */
	private Bitmap currentLocationMarker;
	/**
	 * Latest gift pin added; the marker click listener compares against it to decide whether to
	 * open the gift list.
	 */
	private Marker giftMarker;
	private GiftListAdapter adapter;
	private ListView lvGifts;
	private ImageView ivCloseList;
	/**
	 * Gift count as text, drawn on the pin; it stays null unless onCreateView found a location,
	 * and onResume builds the map only when it is set.
	 */
	String giftCount;
	double giftLat;
	double giftLng;
	private CatwalkTextView tvHiddenGift;
	public static View instance;
	/**
	 * Options of the latest gift pin, replaced on each addMarker call.
	 */
	MarkerOptions marker;
	/**
	 * Created in onAttach and unregistered in onDetach.
	 */
	private BroadcastReceiver checkinReceiver;
	/** Receiver to handle location changes */
	private BroadcastReceiver locationChangeReceiver = new BroadcastReceiver() {
			
		@Override
		public void onReceive(Context context, Intent intent) {
			// Clearing first means each update removes the old location marker and gift pin before
			// both are added again; with no map there is nothing to draw.
			if(googleMap != null){
				googleMap.clear();
			}
			else{
				return;
			}
			if (intent.hasExtra("latitude") && intent.hasExtra("longitude")) {
				// The 0 defaults are never used because both extras are checked just above.
				LatLng currentLocation = new LatLng(intent.getDoubleExtra("latitude", 0), intent.getDoubleExtra("longitude", 0));
				addCurrentLocationToMap(currentLocation);
				// Re-adds the gift pin from the fields set in onCreateView; addMarker takes
				// longitude first and also schedules the camera fit.
				addMarker(giftLng,giftLat,giftCount);	
			}
		}
	};
	
	/**
	 * Set when check-in opens the gift list and cleared when the close icon hides it; a pin click
	 * opens the list without setting it.
	 */
	boolean checkinCLicked;
	public GiftFragment()
	{
		
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
		// The view is static, so a view from an earlier instance may still sit in a parent. If the
		// inflate below throws InflateException, the exception is swallowed and that earlier view
		// is returned again, so it must already be detached here.
		if (view != null) {
	      ViewGroup parent = (ViewGroup) view.getParent();
	      if (parent != null)
	          parent.removeView(view);
	    }
	    try {
	      view = inflater.inflate(R.layout.gift_screen, null);
	    } catch (InflateException e) {}
	    instance = view;
	    // Makes the content frame fill its parent.
	    FrameLayout llGOMC=(FrameLayout)view.findViewById(R.id.ll_content);
	    llGOMC.setLayoutParams(new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
	   
	    llGiftsList = (LinearLayout) view.findViewById(R.id.ll_gift_list);
		// The list panel starts hidden and is shown later by check-in or by a tap on the gift pin.
		llGiftsList.setVisibility(View.GONE);
		llGiftsList.setClickable(false);
		lvGifts = (ListView) view.findViewById(R.id.lv_gifts);
		ivCloseList = (ImageView) view.findViewById(R.id.iv_close);
	    btnCheckIn = (CatwalkButton) view.findViewById(R.id.btn_checkin);
	    tvHiddenGift = (CatwalkTextView) view.findViewById(R.id.tv_hidden_gift);
		
	    ivCloseList.setOnClickListener(this);
		btnCheckIn.setOnClickListener(this);
		String locationId = SharedPreferenceHelper.loadStringFromPreference(
				getActivity(), "GIFT_LOCATION_ID");
		GiftLocationData locationData = GiftHelper.getLocationById(getActivity(),
				locationId);
		if (locationData != null) {
			// Coordinates are strings with longitude at index 0 and latitude at index 1, e.g.
			// ["34.78","32.08"] gives giftLng 34.78 and giftLat 32.08; text that is not a number
			// throws NumberFormatException here.
			String lng = locationData.getLoc().getCoordinates().get(0);
			String lat = locationData.getLoc().getCoordinates().get(1);
			giftLng = Double.parseDouble(lng);
			giftLat = Double.parseDouble(lat);
			// A location with 3 gifts gives "3", the text drawn on the pin.
			giftCount = ""+locationData.getGifts().size();
			try {
		        // Map errors are printed and swallowed so the gift list below is still set up.
		        initilizeMap();

		    } catch (Exception e) {
		        e.printStackTrace();
		    }
			DisplayMetrics displayMetrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay()
					.getMetrics(displayMetrics);
			// Passes one third of the screen width, e.g. 360 for a 1080-pixel-wide display,
			// together with this fragment.
			adapter = new GiftListAdapter(getActivity(), locationData,
					displayMetrics.widthPixels / 3,this);
			lvGifts.setAdapter(adapter);
		}
	    return view;
    }
	/**
	 * Runs the check-in path as if the button were pressed, but only while the button is visible,
	 * which onResume and the check-in receiver tie to gift zone type 1.
	 */
	public void checkedPosition(){
		if(btnCheckIn.getVisibility()==View.VISIBLE){
			onClick(btnCheckIn);
		}
	}
	
	@Override
	public void onAttach( Activity activity )
	{
		super.onAttach( activity );
		
		// Applies the same visibility rule as onResume: zone type 1 shows the check-in button and
		// hidden-gift text, any other value hides both.
		checkinReceiver = new BroadcastReceiver()
	 	{
			@Override
			public void onReceive(Context context, Intent intent) 
			{
				
				
				if(SharedPreferenceHelper.loadIntFromPreference(getActivity(), "GIFT_ZONE_TYPE") == 1){
					btnCheckIn.setVisibility(View.VISIBLE);
			 		tvHiddenGift.setVisibility(View.VISIBLE);
			 		
				}else{
					btnCheckIn.setVisibility(View.GONE);
			 		tvHiddenGift.setVisibility(View.GONE);
				}
			}
		};
		// Listens for the package-name-prefixed LOGOUT_RECEIVER action, on the activity, until
		// onDetach.
		getActivity().registerReceiver(checkinReceiver, new IntentFilter(getActivity().getPackageName()+".LOGOUT_RECEIVER"));
		
		
	}
	
	@Override
	public void onDetach() {
		try
		{
			// Runs before super.onDetach so the activity is still available; an unregister failure
			// is printed and ignored.
			getActivity().unregisterReceiver( checkinReceiver );
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
		}

		super.onDetach();

	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the registration in onResume, so location broadcasts redraw the map only
		// while this screen is resumed.
		getActivity().unregisterReceiver(locationChangeReceiver);
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_checkin:
			// A stored position of -1 opens the gift list for the user to pick a gift instead of
			// sending a validation.
			final int position = SharedPreferenceHelper
					.loadIntFromPreference(getActivity(),
							"CHOSEN_GIFT_POSITION_IN_LIST");
			
			
			if(position==-1){
				llGiftsList.setVisibility(View.VISIBLE);
				
				Tracker t =((CatwalkApplication) getActivity().getApplication()).getTracker(); 
				t.setScreenName("Choose gift from the list screen"); 
				t.send(new HitBuilders.ScreenViewBuilder().build()); 
				checkinCLicked = true;
			}else{
				final String locationId = SharedPreferenceHelper
						.loadStringFromPreference(getActivity(),
								"GIFT_LOCATION_ID");
				final GiftLocationData locationData = GiftHelper.getLocationById(
						getActivity(), locationId);
				// The stored position must fall inside the location's gift list; when it does not,
				// when the location is missing, or when there is no request manager, the list is
				// opened instead.
				if (locationData != null
						&& locationData.getGifts().size() > position) {
					final GiftItemData currentGift = locationData.getGifts()
							.get(position);
					if (RequestManager.getManager() != null) {
						RequestManager
								.getManager()
								.validateGift(
										currentGift.getGift().getId(),
										locationId,
										new Response.Listener<Object>() {

											@Override
											public void onResponse(Object response) {
												// The response arrives later; if the fragment has
												// left its activity by then, it is ignored.
												if (getActivity() == null) {
													return;
												}
												// A response object that is a VolleyError is treated
												// as failure and shows the gift-taken alert;
												// anything else counts as success.
												if (response instanceof VolleyError) {
													new AlertView(
															CatwalkApplication
																	.getActivity())
															.setTitle(
																	getString(R.string.free_gift_been_taken))
															.setDescription("")
															.show();
												} else {
													String imageID =  locationData
															.getGifts().get(position).getGift().getImage();
													String giftName = locationData
															.getGifts().get(position).getGift().getName();
													// GiftShareFragment reads these two keys from its
													// arguments.
													Bundle bundle = new Bundle();
													bundle.putString("imageID", imageID);
													bundle.putString("gift_name", giftName);
													// After a claim the location service is stopped and
													// IN_MAP_SCREEN cleared before switching to the
													// share screen.
													if (Utils.isMyServiceRunning(
															getActivity(),
															LocationService.class)) {
														getActivity()
																.stopService(
																		new Intent(
																				getActivity(),
																				LocationService.class));
													}
													SharedPreferenceHelper
															.storeBooleanInPreference(
																	getActivity(),
																	"IN_MAP_SCREEN",
																	false);
													menuActivityCommunicator
															.setContent(GiftShareFragment.class,
																	false, bundle,
																	true);
												}
											}
										});
					} else {
						llGiftsList.setVisibility(View.VISIBLE);
						
						Tracker t =((CatwalkApplication) getActivity().getApplication()).getTracker(); 
						t.setScreenName("Choose gift from the list screen"); 
						t.send(new HitBuilders.ScreenViewBuilder().build()); 
						checkinCLicked = true;
					}
				} else {
					llGiftsList.setVisibility(View.VISIBLE);
					
					Tracker t =((CatwalkApplication) getActivity().getApplication()).getTracker(); 
					t.setScreenName("Choose gift from the list screen"); 
					t.send(new HitBuilders.ScreenViewBuilder().build()); 
					checkinCLicked = true;
				}
			}
			break;
		case R.id.iv_close:
			llGiftsList.setVisibility(View.GONE);
			checkinCLicked = false;
			break;
		default:
			break;
		}	
	}
	
	/**
	 * Needs currentLocationMarker, which initilizeMap builds at the same point it sets googleMap,
	 * and the receiver only gets here once googleMap is set.
	 */
	private void addCurrentLocationToMap(LatLng currentLocation) {
		googleMap.addMarker(new MarkerOptions().position(currentLocation).icon(
				BitmapDescriptorFactory.fromBitmap(currentLocationMarker)));
	}
	
	private void initilizeMap() {
		// Runs its body only once per fragment; later calls do nothing while the map exists.
		if(googleMap == null) {
			// Looks for the map fragment in the activity's fragment manager first, then in this
			// fragment's child manager.
			SupportMapFragment mapFragment = (SupportMapFragment) getActivity()
	                .getSupportFragmentManager().findFragmentById(R.id.map);
			if(mapFragment == null){
				mapFragment = (SupportMapFragment) getChildFragmentManager()
		                .findFragmentById(R.id.map);
			}
	        googleMap = mapFragment.getMap();
			if (googleMap != null) {
				currentLocationMarker = getBitmapMarker();
				addMarker(giftLng, giftLat,giftCount);	
				googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
					@Override
					public boolean onMarkerClick(Marker marker) {
						if (marker.equals(giftMarker)) {
							llGiftsList.setVisibility(View.VISIBLE);
							
							Tracker t =((CatwalkApplication) getActivity().getApplication()).getTracker(); 
							t.setScreenName("Choose gift from the list screen"); 
							t.send(new HitBuilders.ScreenViewBuilder().build()); 
						}
						// Returning false keeps the map's default marker behaviour (centring on it
						// and showing its info window) after the list is opened.
						return false;
					}
				});
				
			} 
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Tracker t =((CatwalkApplication) getActivity().getApplication()).getTracker(); 
		t.setScreenName("Map Screen");  
		t.send(new HitBuilders.ScreenViewBuilder().build()); 
		SharedPreferenceHelper.storeBooleanInPreference(getActivity(),
				"IN_MAP_SCREEN", true);
		// Only acts when the service is not running: a stored, non-empty WALK_ID starts it,
		// otherwise a stop is requested.
		if (!Utils.isMyServiceRunning(getActivity(), LocationService.class)) {
			Intent serviceIntent = new Intent(getActivity(), LocationService.class);
			if(SharedPreferenceHelper.loadStringFromPreference(CatwalkApplication.getActivity(), "WALK_ID").length()<=0){
				getActivity().stopService(serviceIntent);
			}else{
				getActivity().startService(serviceIntent);
			}
		}
		// giftCount is set only when onCreateView found a location, so the map is not built for a
		// missing location.
		if (giftCount != null) {
			initilizeMap();
		}
		int giftZoneType = SharedPreferenceHelper.loadIntFromPreference(getActivity(), "GIFT_ZONE_TYPE");
		if(giftZoneType == 1){
			btnCheckIn.setVisibility(View.VISIBLE);
			tvHiddenGift.setVisibility(View.VISIBLE);
		}else{
			btnCheckIn.setVisibility(View.GONE);
			tvHiddenGift.setVisibility(View.GONE);
		}
		// Each resume registers for the package-prefixed LOCATION_RECEIVER action and each pause
		// unregisters, so calls stay paired.
		getActivity().registerReceiver(locationChangeReceiver, new IntentFilter(getActivity().getPackageName()+".LOCATION_RECEIVER"));
	}
	
	@Override
	public void onDestroy() {
		// Clears the flag that onResume sets.
		SharedPreferenceHelper.storeBooleanInPreference(getActivity(),
				"IN_MAP_SCREEN", false);
		super.onDestroy();
	}
	
	/**
	 * Gets last known location from GPS or NETWORK
	 * @return {@link android.location.Location}
	 */
	private Location getCurrentLocation(){
		if (getActivity() == null) {
			return null;
		}
		LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		// GPS is tried first; the network provider is asked only when GPS has no stored fix, and
		// null is returned when neither has one.
		Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (location == null) {
			location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		return location;
	}
	
	
	/**
	 * Returns null when Gson throws on malformed JSON; the exception is printed.
	 */
	public GiftLocationsParentData parseGiftLocationsFromJson(String myJson) {
		GiftLocationsParentData obj = null;
		try {
			Gson gson = new Gson();
			obj = gson.fromJson(myJson, GiftLocationsParentData.class);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return obj;
	}

	/**
	 * Draws the current-location drawable into an ARGB bitmap at its intrinsic size; a dimension
	 * of zero or less becomes 1 pixel, because createBitmap rejects sizes that are not positive.
	 */
	public Bitmap getBitmapMarker(){
		Drawable shape = getResources().getDrawable(R.drawable.current_location_circle);
		int width = shape.getIntrinsicWidth() > 0 ? shape.getIntrinsicWidth() : 1;
		int height = shape.getIntrinsicHeight() > 0 ? shape.getIntrinsicHeight() : 1;
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		shape.setBounds(0, 0, bmp.getWidth(), bmp.getHeight());
		shape.draw(canvas);
		return bmp;
	}
	
	/**
	 * Takes longitude before latitude. The pin resource is copied to a mutable bitmap because
	 * decoded resources are immutable and the Canvas must draw on it.
	 */
	public void addMarker( double lng, double lat, String title ) {
		final LatLng ll = new LatLng(lat, lng);
		Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.red_pin);
        bmp = bmp.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(bmp);
        Paint paint = new Paint( Paint.ANTI_ALIAS_FLAG );
        paint.setColor(Color.WHITE);
        float scale = getResources().getDisplayMetrics().density;
        // 12 density-independent units, e.g. 24 pixels at density 2.0.
        paint.setTextSize(12 * scale);
        paint.setTypeface( Typeface.create("", Typeface.BOLD));
        Rect bounds = new Rect();
        if( title == null ){
        	title = "";
        }
        paint.getTextBounds(title, 0, title.length(), bounds);
        // drawText takes the baseline as y, so this centres the text: a 60x80 pin with text 14x12
        // gives x=(60-14)/2-1=22 and y=(80+12)/2=46.
        int x = (bmp.getWidth() - bounds.width())/2 - 1;
        int y = (bmp.getHeight() + bounds.height())/2;
        canvas.drawText(title, x, y, paint);
        marker = new MarkerOptions().position(ll).icon(BitmapDescriptorFactory.fromBitmap(bmp));
		giftMarker = googleMap.addMarker(marker);
		// After 500 ms the camera is fitted to the pin and the last known position with
		// MAP_PADDING; with no known position the camera is left where it is.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				LatLngBounds.Builder builder = new LatLngBounds.Builder();
				builder.include(ll);
				Location location = getCurrentLocation();
				if (location != null) {
					builder.include(new LatLng(location.getLatitude(),
							location.getLongitude()));
					CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(
							builder.build(), MAP_PADDING);
					googleMap.animateCamera(cu);
				}
			}
		}, 500);
	}
}
