/*
 * Lists collections and offers as a column of images sized to the screen. onCreateView takes the
 * shared item list from HomeFragmentData, makes the list four rows tall with each row 354/1917 of
 * the screen height, and hands the items to ImageAdapter, which loads each picture from the API
 * picture path through Universal Image Loader. A tap opens the item's url and target through the
 * menu activity, and onResume reports a screen view to Analytics.
 */
package com.dorledor.global.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dorledor.global.R;
import com.dorledor.global.customviews.CatwalkTextView;
import com.dorledor.global.datas.HomeFragmentData;
import com.dorledor.global.models.SpecialItem;
import com.dorledor.global.utils.CatwalkApplication;
import com.dorledor.global.utils.DisplayMetricUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;

/**
 * Fragment shows list of collections and offers (the specials of links/all)
 */

public class SpecialsFragment extends BaseFragment {

    AbsListView lvSpecial;
    /**
     * Empty by default; replaced by the HomeFragmentData list when that one is set, so both then
     * refer to the same object.
     */
    public ArrayList<SpecialItem> specialItems = new ArrayList<SpecialItem>();
    private DisplayImageOptions options;
    /**
     * Library singleton, fetched again in onCreateView.
     */
    protected ImageLoader imageLoader = ImageLoader.getInstance();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without a parent, so layout_ attributes on the root of the XML are dropped.
        View view = inflater.inflate(R.layout.fragment_special, null);
        if (getActivity() != null) {
            imageLoader = ImageLoader.getInstance();
            // Must run before the adapter calls displayImage; it is skipped if there is no
            // activity yet.
            imageLoader.init(ImageLoaderConfiguration.createDefault(getActivity()));
        }
        // Keeps the empty default when the shared list is null, so the adapter count is zero.
        if (HomeFragmentData.specialItems != null) {
            specialItems = HomeFragmentData.specialItems;
        }

        CatwalkTextView tvSpecialTitle = (CatwalkTextView) view.findViewById(R.id.tv_special_title);
        tvSpecialTitle.setText(getString(R.string.collection_and_offers).toUpperCase());

        int screenHeight = DisplayMetricUtils.countScreenRealHeight(getActivity());

        // Integer arithmetic on the right before widening: for a 1920 px screen, 1920 * 354 =
        // 679680, / 1917 = 354 (truncated), so itemHeight is already whole.
        double itemHeight = screenHeight * 354 / 1917;
        // The floor leaves a whole value unchanged; this pixel height is used for both the list
        // and each row.
        int itemHeightIntValue = (int) Math.floor(itemHeight);
        lvSpecial = (ListView) view.findViewById(R.id.specials_list);
        ViewGroup.LayoutParams params = lvSpecial.getLayoutParams();
        // Four rows tall: with 1920 px that is 4 * 354 = 1416 px, and further items scroll.
        params.height = itemHeightIntValue * 4;
        lvSpecial.setLayoutParams(params);
        lvSpecial.requestLayout();

        // The app icon shows while loading, for an empty URI and on failure; RGB_565 takes two
        // bytes per pixel instead of four for ARGB_8888, and images are cached in memory and on
        // disk.
        options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.icon)
                .showImageForEmptyUri(R.drawable.icon)
                .showImageOnFail(R.drawable.icon)
                .cacheInMemory(true).cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        // Gets the same list reference the click handler reads, so a tapped position indexes the
        // same item.
        lvSpecial.setAdapter(new ImageAdapter(itemHeightIntValue, specialItems));

        lvSpecial.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                menuActivityCommunicator.openUrl(specialItems.get(position).url, specialItems.get(position).target);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // One screen-view hit per resume under this name; getActivity() must be non-null here.
        Tracker t = ((CatwalkApplication) getActivity().getApplication()).getTracker();
        t.setScreenName("Collection and offers screen");
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }


    /**
     * Non-static inner class, so it reaches the fragment's activity, imageLoader and options.
     */
    public class ImageAdapter extends BaseAdapter {
        /**
         * The list passed in, kept by reference with no copy.
         */
        ArrayList<SpecialItem> specialItems;
        private int itemHeight;

        public ImageAdapter(int itemHeight, ArrayList<SpecialItem> specialItems) {
            this.itemHeight = itemHeight;
            this.specialItems = specialItems;
        }

        public int getCount() {
            return specialItems.size();
        }

        public Object getItem(int position) {
            return specialItems.get(position);
        }

        public long getItemId(int position) {
            // The position doubles as the id, so ids change when the list changes.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when given one; otherwise inflates list_item_special without
            // attaching it to the parent.
            if (convertView == null) {
                convertView = ((LayoutInflater) SpecialsFragment.this.getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_item_special, parent, false);
            }

            // Applied on every call, recycled rows included, so each row takes the computed height
            // whatever the XML says.
            convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, itemHeight));

            ImageView ivSpecial = (ImageView) convertView.findViewById(R.id.special_image);
            ivSpecial.setScaleType(ImageView.ScaleType.CENTER_CROP);

            // Joins API_URL, "/picture/" and the item's image, so an image "abc.jpg" gives
            // API_URL/picture/abc.jpg; a null image puts "null" in the path.
            String imageUrl = getActivity().getString(R.string.API_URL) + "/picture/" + specialItems.get(position).image;
            imageLoader.displayImage(imageUrl, ivSpecial, options);

            return convertView;
        }
    }
}
