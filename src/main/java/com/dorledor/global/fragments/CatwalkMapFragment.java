/*
 * Shows stores on a map and lets the user search them. Once the activity exists, the fragment sets
 * up the map view and its click handlers, then loads nearby stores from a saved location if it is
 * under ten minutes old, or else asks for one network location fix and saves it. Every store
 * response's "data" array goes through populateMap, which saves it as currentStores, redraws the
 * markers with each marker's title set to the store's index, and fits the camera to them. A marker
 * click uses that title to look up the store in currentStores. The MapView's onCreate, onResume,
 * onPause and onDestroy are passed on from the fragment's matching callbacks.
 */
package com.dorledor.global.fragments;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.android.volley.Response;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dorledor.global.R;
import com.dorledor.global.customviews.AlertView;
import com.dorledor.global.customviews.CatwalkEditText;
import com.dorledor.global.network.RequestManager;
import com.dorledor.global.utils.CatwalkApplication;
import com.dorledor.global.utils.SharedPreferenceHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CatwalkMapFragment extends BaseFragment {

    /**
     * Hosted directly rather than as a map fragment, so each lifecycle callback below must be
     * passed on to it.
     */
    private MapView mapView;

    /**
     * Result of the nearby lookup, kept so the GPS arrow and an empty search can show it again
     * without a new request.
     */
    private JSONArray initialStores;
    private JSONArray searchedStores;
    /**
     * Always the array populateMap last drew; marker titles are indexes into it.
     */
    private JSONArray currentStores;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_map, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            // Must run before the marker icons and camera updates below are built; any exception
            // is dropped so view setup still goes ahead.
            MapsInitializer.initialize(getActivity());
        } catch (Exception e) {
        }

        mapView = (MapView) getView().findViewById(R.id.map);
        // Hands the saved state to the map view, as the lifecycle passing requires.
        mapView.onCreate(savedInstanceState);

        mapView.getMap().setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

            @Override
            public boolean onMarkerClick(Marker marker) {
                try{
                    if(marker.getTitle() != null && currentStores != null){
                        // The title is the index string set in populateMap; e.g. title "3" selects
                        // the fourth entry of currentStores. This works because currentStores is
                        // only replaced when the markers are redrawn.
                        JSONObject object = currentStores.getJSONObject(Integer.parseInt(marker.getTitle()));
                        String adress ="";
                        // "adress" is optional, but a missing city, postcode, phone, url, season
                        // or name makes getString throw, and the catch below then skips both the
                        // dialog and the camera move.
                        if(object.has("adress")){
                            adress = object.getString("adress");
                        }
                        // The text builds up as lines with "-" separators, e.g. "-\nMain St 1,
                        // Town 1234\nTelephone: 555" followed by website and collection blocks,
                        // each added only when its value is non-empty.
                        String description =
                                "-\n"+
                                        adress+", "+
                                        object.getString("city")+" "+
                                        object.getString("postcode") +"\n";
                        String tel = object.getString("phone");
                        if(tel!=null && tel.length()>0){
                            description += getString(R.string.telephone)+": "+tel;
                        }
                        String website = object.getString("url");
                        if(website!=null && website.length()>0){
                            description += "\n-\n"+getString(R.string.website)+": "+website;
                        }
                        String collection = object.getString("season");
                        if(collection!=null && collection.length()>0){
                            description += "\n-\n"+getString(R.string.collection)+": "+collection;
                        }
                        new AlertView(getActivity()).setTitle(object.getString("name"))
                                .setDescription(description)
                                .setPositiveButtonTitle(R.string.close)
                                .show();
                        centerToPosition(marker.getPosition());
                    }

                }catch (JSONException e){
                    e.printStackTrace();
                }

                // Returning true consumes the click, so the map's default info window and camera
                // move do not run; centerToPosition moves the camera instead.
                return true;
            }
        });

        getView().findViewById(R.id.gps_arrow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stays null until the nearby lookup answers, so early taps do nothing.
                if(initialStores != null)
                    populateMap(initialStores);
            }
        });

        getView().findViewById(R.id.search_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String searchText = ((CatwalkEditText)getView().findViewById(R.id.search_field)).getText().toString().trim();
                // Whitespace-only text sends no request and shows the nearby stores again.
                if(searchText.length()>0)
                RequestManager.getManager().searchStores(searchText, new Response.Listener() {
                        @Override
                        public void onResponse(Object response) {
                            try {
                                // A response is expected to be a JSONObject holding a "data" array
                                // of store objects.
                                searchedStores = ((JSONObject) response).getJSONArray("data");
                                populateMap(searchedStores);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                else populateMap(initialStores);
            }
        });

        Long locationTime = SharedPreferenceHelper.loadLongFromPreference(getActivity(), "locationTime");
        // 600000 ms is ten minutes: a fix saved more recently than that is reused and no location
        // update is requested.
        if(System.currentTimeMillis() - locationTime < 600000) {
            String latitude = SharedPreferenceHelper.loadStringFromPreference(getActivity(), "latitude");
            String longitude = SharedPreferenceHelper.loadStringFromPreference(getActivity(), "longitude");
            RequestManager.getManager().getNearbyStores(latitude, longitude, new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    try {
                        initialStores = ((JSONObject) response).getJSONArray("data");
                        populateMap(initialStores);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }else {
            LocationManager locationManager = (LocationManager) getActivity().getSystemService( Context. LOCATION_SERVICE );
            // Asks for a single fix from the network provider, delivered on the main looper so the
            // callback may update preferences and start requests.
            locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    // Saving the coordinates and the time lets the next map screen opened within
                    // ten minutes skip this request.
                    SharedPreferenceHelper.storeStringInPreference(getActivity(), "latitude", ""+location.getLatitude());
                    SharedPreferenceHelper.storeStringInPreference(getActivity(), "longitude", ""+location.getLongitude());
                    SharedPreferenceHelper.storeLongInPreference(getActivity(), "locationTime", System.currentTimeMillis());
                    RequestManager.getManager().getNearbyStores(""+location.getLatitude(), ""+location.getLongitude(), new Response.Listener() {
                        @Override
                        public void onResponse(Object response) {
                            try {
                                initialStores = ((JSONObject) response).getJSONArray("data");
                                populateMap(initialStores);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {}

                @Override
                public void onProviderEnabled(String provider) {}

                @Override
                public void onProviderDisabled(String provider) {}
            }, Looper.getMainLooper());
        }
    }

    private Location getCurrentLocation(){
        LocationManager locationManager = (LocationManager) getActivity().getSystemService( Context. LOCATION_SERVICE );
        Location location;
        // Takes the GPS provider's last fix first and falls back to the network provider; it can
        // still return null if neither has a fix.
        location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if(location  == null){
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        return location;
    }

    private  void centerToPosition(LatLng position){
        // Pans to the position and leaves the zoom level unchanged.
        mapView.getMap().animateCamera(CameraUpdateFactory.newLatLng(position));
    }

    /**
     * Margin in pixels kept between the fitted marker bounds and the map edges.
     */
    private final int MAP_PADDING =100;
    private void populateMap(JSONArray stores){
        if(stores!=null && getView()!=null) {
            // An empty result hides the keyboard and shows an alert, and leaves the current
            // markers and currentStores unchanged.
            if(stores.length() == 0){
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getView().findViewById(R.id.search_field).getWindowToken(), 0);
                new AlertView(getActivity()).setTitle(getString(R.string.no_store_found))
                        .setDescription(getString(R.string.no_store))
                        .setPositiveButtonTitle(R.string.alert_ok)
                        .show();
            }else {
                // Assigned before drawing so that marker titles match positions in this array.
                currentStores = stores;
                mapView.getMap().clear();
                final LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for (int i = 0; i < stores.length(); i++) {
                    MarkerOptions options = null;
                    try {
                        // A store whose fields fail to parse gets no marker, but the loop index
                        // still advances, so later titles still match their array positions. Its
                        // position is already in the bounds if only "brandstore" is missing.
                        final LatLng position = new LatLng(stores.getJSONObject(i).getDouble("latitude"), stores.getJSONObject(i).getDouble("longitude"));
                        builder.include(position);
                        // Brand stores (brandstore == 1) get hh_marker; all others get the black
                        // variant.
                        if (stores.getJSONObject(i).getInt("brandstore") == 1)
                            options = new MarkerOptions().position(position)
                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.hh_marker)).title("" + i);
                        else
                            options = new MarkerOptions().position(position)
                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.hh_marker_black)).title("" + i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (options != null) {
                        mapView.getMap().addMarker(options);
                    }
                }

                LatLngBounds bounds = builder.build();

                try {
                    // newLatLngBounds with padding throws IllegalStateException if the map has not
                    // been laid out yet; that is caught here and the camera is left where it was.
                    CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, MAP_PADDING);
                    mapView.getMap().animateCamera(cu);
                    System.out.println("Set with padding");

                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        // Sends an analytics screen view on every resume, not just the first display.
        Tracker t = ((CatwalkApplication) getActivity().getApplication()).getTracker();
        t.setScreenName("Store finder screen");
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onPause() {
        // The map is paused before the fragment's own pause runs.
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        mapView.onDestroy();
        super.onDestroy();
    }

}
