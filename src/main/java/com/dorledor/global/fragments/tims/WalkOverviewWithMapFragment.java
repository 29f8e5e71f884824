/*
 * Shows the summary screen after a walk: distance, duration, average pace and unlocked-feature
 * totals are read from the fragment arguments into text views, and a static map with the walked
 * route is drawn above them. Map setup is posted to the empty_area view so its measured size is
 * known. The camera is then fitted to the route, shifted so the route sits in that area, and the
 * route points are projected to screen pixels for RouteDrawer. When the tiles have loaded, a
 * greyscale snapshot is put into an image view. Newly unlocked features appear in a popup, either
 * as a single entry or as a pager of two-feature pages with indicator dots built by drawFeatures.
 */
package com.dorledor.global.fragments.tims;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.dorledor.global.R;
import com.dorledor.global.customviews.CatwalkButton;
import com.dorledor.global.customviews.CatwalkTextView;
import com.dorledor.global.customviews.winterduel.RouteDrawer;
import com.dorledor.global.fragments.BaseFragment;
import com.dorledor.global.models.FeaturePage;
import com.dorledor.global.utils.Constants;
import com.dorledor.global.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WalkOverviewWithMapFragment extends BaseFragment {
    private int unlockedFeaturesCount;
    /**
     * Count of features unlocked by this walk; it decides whether the popup is made visible and
     * which layout it uses. It stays 0 when there are no arguments.
     */
    private int newlyUnlockedFeaturesCount;
    private CatwalkTextView tvDistance;
    private CatwalkTextView tvDuration;
    private CatwalkTextView tvAveragePace;
    private CatwalkTextView tvDistanceUnit;
    private CatwalkTextView tvSpeedUnit;
    private CatwalkTextView tvUnlockedFeatures;

    /**
     * Kept across view recreation: a new map fragment is created only when this is null, and the
     * same instance is placed into map_content again.
     */
    private SupportMapFragment mapFragment;
    /**
     * Parallel to newlyUnlockedFeatureFileNames: the name at index i belongs to the drawable
     * resource name at the same index.
     */
    private String[] newlyUnlockedFeatureNames;
    private String[] newlyUnlockedFeatureFileNames;
    /**
     * Pages of up to two features each, rebuilt on every view creation. FeaturesPagerAdapter holds
     * this same list object.
     */
    private ArrayList<FeaturePage> featurePages = new ArrayList<FeaturePage>();

    private RouteDrawer routeDrawer;

    public WalkOverviewWithMapFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.tims_fragment_overview_with_map, container, false);
        tvDistance = (CatwalkTextView)mainView.findViewById(R.id.tims_map_screen_distance);
        tvDuration = (CatwalkTextView)mainView.findViewById(R.id.tims_map_screen_duration);
        tvAveragePace = (CatwalkTextView)mainView.findViewById(R.id.tims_map_screen_average_pace);
        tvUnlockedFeatures = (CatwalkTextView)mainView.findViewById(R.id.tims_map_screen_unlocked_features);
        tvDistanceUnit = (CatwalkTextView)mainView.findViewById(R.id.tims_map_screen_distance_unit);
        tvSpeedUnit = (CatwalkTextView)mainView.findViewById(R.id.tims_map_screen_speed_unit);

        CatwalkButton homeButton = (CatwalkButton)mainView.findViewById(R.id.btn_map_screen_home);
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The home button swaps the whole content to the dashboard screen through the
                // activity communicator from BaseFragment.
                menuActivityCommunicator.setContent(DashBoardFragment.class, true, null, false);
            }
        });

        return mainView;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        routeDrawer = (RouteDrawer)view.findViewById(R.id.route_drawer);
        if (mapFragment == null) {
            mapFragment = new SupportMapFragment();
        }
        // replace, not add, so map_content holds only one map fragment even when the view is
        // created again.
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.map_content, mapFragment)
                .commit();

        Bundle args = getArguments();
        // Empty defaults used only when there are no arguments; with arguments both arrays are
        // replaced by the ones passed in.
        newlyUnlockedFeatureNames = new String[7];
        newlyUnlockedFeatureFileNames = new String[7];

        if (args != null) {
            // Texts
            float distanceFloat = args.getFloat("distance");
            long durationLong = args.getLong("duration");
            unlockedFeaturesCount = args.getInt("unlockedFeaturesCount");
            newlyUnlockedFeatureNames = args.getStringArray("newlyUnlockedFeatureNames");
            newlyUnlockedFeatureFileNames = args.getStringArray("newlyUnlockedFeatureFileNames");
            newlyUnlockedFeaturesCount = args.getInt("newlyUnlockedFeaturesCount");
            String distanceString = Utils.getDistanceString(distanceFloat);
            String durationString = Utils.getTimeStringFromSec(durationLong);
            String averagePaceString = Utils.getAveragePaceString(distanceFloat, durationLong);
            String unitString = Utils.getUnit();
            String speedUnitString = Utils.getSpeedUnit();
            // Cuts the last three characters off the formatted distance, since the unit comes
            // separately from Utils.getUnit(); the string must be at least three characters long.
            tvDistance.setText(distanceString.substring(0, distanceString.length() - 3));
            tvDistanceUnit.setText(unitString);
            tvDuration.setText(durationString);
            // Cuts the last five characters off the formatted pace; the speed unit is set on its
            // own view just below.
            tvAveragePace.setText(averagePaceString.substring(0, averagePaceString.length() - 5));
            tvSpeedUnit.setText(speedUnitString);
            tvUnlockedFeatures.setText(String.valueOf(unlockedFeaturesCount));

            // Route
            final Parcelable[] parcelables = args.getParcelableArray("coordinates");
            // A Parcelable[] can't be cast to LatLng[], so copyOf builds a new array of the LatLng
            // type. The arguments must contain "coordinates", and every element must be a LatLng,
            // or the copy throws.
            final LatLng[] coordinates = Arrays.copyOf(parcelables, parcelables.length, LatLng[].class);
            // Posted so initMap runs after layout, when empty_area has the non-zero width and
            // height that the bounds camera update needs.
            view.findViewById(R.id.empty_area).post(new Runnable() {
                @Override
                public void run() {
                    initMap(coordinates);
                }
            });
        }

        final View dialogView = view.findViewById(R.id.tims_features_dialog);

        // Features Popup
        if (newlyUnlockedFeaturesCount > 0) {
            // Content
            dialogView.setVisibility(View.VISIBLE);
            CatwalkTextView popupContent = (CatwalkTextView)dialogView.findViewById(R.id.tims_unlocked_dialog_content);

            if (newlyUnlockedFeaturesCount == 1) {
                String contentText = "";
                // When the total reaches Constants.FEATURES_COUNT, this single feature was the
                // last one, so both the title and the content use the "last" wording. Otherwise
                // the title stays as the layout sets it.
                if (unlockedFeaturesCount == Constants.FEATURES_COUNT)
                {
                    contentText = getActivity().getResources().getString(R.string.tims_unlocked_dialog_content_1_feature_last);
                    final String popupTitleText = getActivity().getResources().getString(R.string.tims_unlocked_dialog_title_1_feature_last);
                    ((CatwalkTextView)dialogView.findViewById(R.id.tims_unlocked_dialog_title)).setText(popupTitleText);
                }
                else {
                    contentText = getActivity().getResources().getString(R.string.tims_unlocked_dialog_content_1_feature);
                }

                // The content string is a format pattern, and the first feature name fills its
                // placeholder.
                popupContent.setText(String.format(contentText,
                        newlyUnlockedFeatureNames[0]));

                // One
                dialogView.findViewById(R.id.tims_layout_many_features).setVisibility(View.GONE);
                dialogView.findViewById(R.id.tims_layout_one_feature).setVisibility(View.VISIBLE);

                CatwalkTextView tvFeatureName = (CatwalkTextView)dialogView.findViewById(R.id.tims_popup_feature_name_1);
                tvFeatureName.setText(newlyUnlockedFeatureNames[0].toUpperCase());

                ImageView featureImage = (ImageView)dialogView.findViewById(R.id.tims_iv_unlocked_feature_1);
                String featureFileName = newlyUnlockedFeatureFileNames[0];
                // Looks up the drawable by its resource name; getIdentifier returns 0 when no
                // drawable has that name.
                int resID = getResources().getIdentifier(featureFileName,
                        "drawable", getActivity().getPackageName());
                featureImage.setImageResource(resID);

            } else {
                // Many
                String contentText =  getActivity().getResources().getString(R.string.tims_unlocked_dialog_content_many_features);

                popupContent.setText(contentText);

                dialogView.findViewById(R.id.tims_layout_one_feature).setVisibility(View.GONE);
                dialogView.findViewById(R.id.tims_layout_many_features).setVisibility(View.VISIBLE);

                // Two features fit on one page, so the dot indicator is hidden.
                if (newlyUnlockedFeaturesCount == 2) {
                    dialogView.findViewById(R.id.tims_popup_cycles).setVisibility(View.GONE);
                }

                featurePages.clear();
                // Groups features in pairs. For example, 5 features give i = 0, 2, 4 and so three
                // pages: (0,1), (2,3) and (4, plus 5 only if the array has an element there).
                for (int i = 0; i < newlyUnlockedFeaturesCount; i += 2) {
                    FeaturePage featurePage = new FeaturePage(newlyUnlockedFeatureFileNames[i], newlyUnlockedFeatureNames[i]);

                    // The second slot depends on the array length, not on
                    // newlyUnlockedFeaturesCount.
                    if (i < newlyUnlockedFeatureFileNames.length -1) {
                        featurePage.setImage2(newlyUnlockedFeatureFileNames[i + 1]);
                        featurePage.setName2(newlyUnlockedFeatureNames[i + 1]);
                    }

                    featurePages.add(featurePage);
                }

                drawFeatures();
            }
        }

        CatwalkButton btnDialogOkay = (CatwalkButton) view.findViewById(R.id.tims_features_dialog_okay);
        btnDialogOkay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // INVISIBLE hides the popup but keeps the space it takes in the layout.
                dialogView.setVisibility(View.INVISIBLE);
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // only when left by Back, which has popped its own entry already; not when another screen replaces it or the activity goes
        FragmentManager fragmentManager = getFragmentManager();
        int count = fragmentManager.getBackStackEntryCount();
        // Compares the top back-stack entry's name with this class's full name; when they differ,
        // one entry is popped, and this runs after the fragment's own view teardown.
        if (count > 0 && !getClass().getName().equals(fragmentManager.getBackStackEntryAt(count - 1).getName()))
            fragmentManager.popBackStack();
    }

    private void initMap(final LatLng[] coordinates) {
        // Runs later from the posted Runnable, so the fragment may be detached by then. getMap()
        // returns null while the map isn't ready, and then nothing is drawn; this is the only call
        // site, so there is no retry.
        if (getActivity() == null || getView() == null || mapFragment.getMap() == null)
            return;
        final GoogleMap map = mapFragment.getMap();
        map.getUiSettings().setZoomControlsEnabled(false);
        map.getUiSettings().setAllGesturesEnabled(false);
        // With zero or one coordinate the camera is left alone and no route is drawn.
        if (coordinates.length > 1) {
            LatLngBounds.Builder boundsBuilder = LatLngBounds.builder();
            for (LatLng coordinate : coordinates)
                boundsBuilder.include(coordinate);
            Display display =  getActivity().getWindowManager().getDefaultDisplay();
            final Point size = new Point();
            display.getSize(size);
            final View emptyView = getView().findViewById(R.id.empty_area);
            // Fits the route bounds into a box the size of empty_area with no padding. The map
            // still centres that box on its own centre, which the scroll below corrects.
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(),
                    emptyView.getWidth(), emptyView.getHeight(), 0), new GoogleMap.CancelableCallback() {
                @Override
                public void onFinish() {
                    // Moves the camera by the gap between the display's vertical midpoint and
                    // empty_area's midpoint. For example, display height 1920 with empty_area at
                    // top 200 and height 800 gives 960 - 600 = 360 px. This matches when the map
                    // is centred on the display.
                    map.animateCamera(CameraUpdateFactory.scrollBy(0, size.y/2.f - (emptyView.getTop() + emptyView.getHeight() / 2.f)), new GoogleMap.CancelableCallback() {
                        @Override
                        public void onFinish() {
                            // The projection is read only after both animations finish, so the
                            // screen points match the final camera. They are pixel positions
                            // within the map view.
                            Projection proj = map.getProjection();
                            List<PointF> points = new ArrayList<PointF>();
                            for (LatLng loc : coordinates) {
                                points.add(new PointF(proj.toScreenLocation(loc)));
                            }
                            routeDrawer.setPoints(points);
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
                }

                @Override
                public void onCancel() {
                }
            });

            // The snapshot waits until the map's tiles have loaded, so the bitmap shows rendered
            // map content.
            map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    map.snapshot(new GoogleMap.SnapshotReadyCallback() {
                        @Override
                        public void onSnapshotReady(Bitmap bitmap) {
                            // The snapshot arrives asynchronously and the view may be gone by
                            // then.
                            if (getView() != null) {
                                ColorMatrix matrix = new ColorMatrix();
                                // Saturation 0 turns the snapshot into greyscale.
                                matrix.setSaturation(0);

                                ImageView replacementView = (ImageView)getView().findViewById(R.id.map_replacement);
                                replacementView.setColorFilter(new ColorMatrixColorFilter(matrix));
                                replacementView.setImageBitmap(bitmap);
                            }
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void drawFeatures() {
        try {
            // Searches the whole activity view tree, not just this fragment's view. If the dot
            // layout isn't found, neither the dots nor the pager are set up.
            final LinearLayout cyclesLayout = (LinearLayout) getActivity().findViewById(R.id.tims_popup_cycles);
            if (cyclesLayout != null) {
                cyclesLayout.removeAllViews();

                // Draw the cycles
                for (int i = 0; i < newlyUnlockedFeaturesCount; i += 2) {
                    View cycle = new View(getActivity());

                    cyclesLayout.addView(cycle);

                    if (i != 0) {
                        cycle.setBackgroundResource(R.drawable.circle);
                    } else {
                        cycle.setBackgroundResource(R.drawable.circle_selected);
                    }

                    // The cast is valid only after addView, because the LinearLayout parent then
                    // supplies LinearLayout.LayoutParams.
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) cycle.getLayoutParams();
                    // Size is 25 raw pixels, while the margins are 5 dp scaled by density. For
                    // example, density 2 gives 10 px margins.
                    layoutParams.height = 25;
                    layoutParams.width = 25;
                    layoutParams.leftMargin = (int) (5 * getResources().getDisplayMetrics().density);
                    layoutParams.rightMargin = (int) (5 * getResources().getDisplayMetrics().density);

                    cycle.setLayoutParams(layoutParams);
                }

                ViewPager featuresPager = (ViewPager) getActivity().findViewById(R.id.tims_popup_viewpager);

                FeaturesPagerAdapter featuresAdapter = new FeaturesPagerAdapter(featurePages);

                if (featuresPager != null) {
                    featuresPager.setAdapter(featuresAdapter);

                    featuresPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                        @Override
                        public void onPageScrolled(int i, float v, int i2) {
                            // Radio buttons
                            // New color for selected page
                            for (int j = 0; j < cyclesLayout.getChildCount(); j++) {
                                cyclesLayout.getChildAt(j).setBackgroundResource(R.drawable.circle);
                            }

                            // Guards against a page index with no matching dot.
                            if (cyclesLayout.getChildAt(i) != null) {
                                cyclesLayout.getChildAt(i).setBackgroundResource(R.drawable.circle_selected);
                            }
                        }

                        @Override
                        public void onPageSelected(int i) {
                        }

                        @Override
                        public void onPageScrollStateChanged(int i) {
                        }
                    });

                    featuresPager.setCurrentItem(0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one popup page per FeaturePage. Because it holds the same list the fragment fills,
     * later changes to that list show up in the adapter.
     */
    public class FeaturesPagerAdapter extends PagerAdapter {
        private ArrayList<FeaturePage> featurePages;

        public FeaturesPagerAdapter(ArrayList<FeaturePage> featurePages) {
            this.featurePages = featurePages;
        }

        @Override
        public Object instantiateItem(ViewGroup viewPager, int position) {
            LayoutInflater inflater = (LayoutInflater) viewPager.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent; the view is attached to the pager explicitly below.
            View view = inflater.inflate(R.layout.tims_features_popup_item, null);

            if (position < featurePages.size()) {
                // Icon 1
                ImageView featureImage = (ImageView) view.findViewById(R.id.tims_iv_unlocked_feature1);
                String featureFileName = featurePages.get(position).getImage1();
                int resID = getResources().getIdentifier(featureFileName,
                        "drawable", getActivity().getPackageName());
                featureImage.setImageResource(resID);

                // Text 1
                CatwalkTextView featureName = (CatwalkTextView) view.findViewById(R.id.tims_popup_feature_name1);
                featureName.setText(featurePages.get(position).getName1().toUpperCase());

                // The second icon and name are shown only when both image and name are set.
                // Otherwise that slot keeps its layout defaults.
                if (featurePages.get(position).getImage2() != null && featurePages.get(position).getName2() != null) {
                    // Icon 2
                    ImageView featureImage2 = (ImageView) view.findViewById(R.id.tims_iv_unlocked_feature2);
                    String featureFileName2 = featurePages.get(position).getImage2();
                    int resID2 = getResources().getIdentifier(featureFileName2,
                            "drawable", getActivity().getPackageName());
                    featureImage2.setImageResource(resID2);

                    // Text 2
                    CatwalkTextView featureName2 = (CatwalkTextView) view.findViewById(R.id.tims_popup_feature_name2);
                    featureName2.setText(featurePages.get(position).getName2().toUpperCase());
                }
            }

            // Attaches the page to the pager; the pager then positions it by the page index.
            viewPager.addView(view, 0);

            return view;
        }

        @Override
        public int getCount() {
            return featurePages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // Each page's key object is its own view, as returned by instantiateItem.
            return view == o;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
