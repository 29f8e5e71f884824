/*
 * Shows a video playlist as a list. On creation it copies the items, target and title from the
 * static HomeFragmentData.youtubePlaylistItem, sizes the list to four rows scaled to the screen
 * height, and binds an adapter that loads thumbnails through the shared ImageLoader. Tapping a row
 * builds a YouTube watch URL from that item's video id and passes it, with the target, to the menu
 * activity. Each resume reports a screen view to analytics.
 */
package com.dorledor.global.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dorledor.global.R;
import com.dorledor.global.customviews.CatwalkTextView;
import com.dorledor.global.datas.HomeFragmentData;
import com.dorledor.global.models.YoutubeVideoItem;
import com.dorledor.global.utils.CatwalkApplication;
import com.dorledor.global.utils.DisplayMetricUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;

/**
 * Fragment shows list of youtube videos
 */

public class HearItFromFragment extends BaseFragment {

    AbsListView lvSpecial;
    String target, title;
    /**
     * Starts empty, so the adapter shows no rows when no playlist is stored; otherwise it is
     * replaced by the playlist's own list.
     */
    public ArrayList<YoutubeVideoItem> youtubeVideoItems = new ArrayList<YoutubeVideoItem>();
    private DisplayImageOptions options;
    protected ImageLoader imageLoader = ImageLoader.getInstance();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_special, null);
        if (getActivity() != null) {
            imageLoader = ImageLoader.getInstance();
            imageLoader.init(ImageLoaderConfiguration.createDefault(getActivity()));
        }
        // With no stored playlist, title and target stay null: the title text is not set, and a
        // null target is passed to openUrl.
        if (HomeFragmentData.youtubePlaylistItem != null) {
            youtubeVideoItems = HomeFragmentData.youtubePlaylistItem.youtubeVideoItems;
            target = HomeFragmentData.youtubePlaylistItem.target;
            title = HomeFragmentData.youtubePlaylistItem.title;
        }

        CatwalkTextView tvSpecialTitle = (CatwalkTextView) view.findViewById(R.id.tv_special_title);
        if (title != null) {
            tvSpecialTitle.setText(title.toUpperCase());
        }


        int screenHeight = DisplayMetricUtils.countScreenRealHeight(getActivity());

        // Computed in int arithmetic before widening to double, so it is already truncated. For
        // example, a height of 1920 gives 1920 * 354 = 679680, and 679680 / 1917 = 354, making the
        // list 1416 pixels tall.
        double itemHeight = screenHeight * 354 / 1917;
        int itemHeightIntValue = (int) Math.floor(itemHeight);
        lvSpecial = (ListView) view.findViewById(R.id.specials_list);
        ViewGroup.LayoutParams params = lvSpecial.getLayoutParams();
        // The list is exactly four rows tall; getView gives every row the same itemHeight so the
        // rows fill it.
        params.height=itemHeightIntValue*4;
        lvSpecial.setLayoutParams(params);
        lvSpecial.requestLayout();

        // The app icon is shown while an image loads, for an empty URI, and when loading fails.
        options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.icon)
                .showImageForEmptyUri(R.drawable.icon)
                .showImageOnFail(R.drawable.icon)
                .cacheInMemory(true).cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        // The adapter receives the same list the click listener reads, so a row's position indexes
        // the same item in both.
        lvSpecial.setAdapter(new ImageAdapter(itemHeightIntValue,youtubeVideoItems));


        lvSpecial.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                String url = "http://www.youtube.com/watch?v=" + youtubeVideoItems.get(position).video_id;
                menuActivityCommunicator.openUrl(url, target);

            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Tracker t = ((CatwalkApplication) getActivity().getApplication()).getTracker();
        t.setScreenName("Hear it from our Pros screen");
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }


    public class ImageAdapter extends BaseAdapter {
        Typeface ttfRegular;
        ArrayList<YoutubeVideoItem> youtubeVideoItems;
        private int itemHeight;

        public ImageAdapter(int itemHeight,ArrayList<YoutubeVideoItem> youtubeVideoItems){
            this.itemHeight = itemHeight;
            this.youtubeVideoItems = youtubeVideoItems;
        }

        public int getCount() {
            return youtubeVideoItems.size();
        }

        public Object getItem(int position) {
            // Neither getItem nor getItemId is used for lookup here; the click listener reads the
            // list by position directly.
            return null;
        }

        public long getItemId(int position) {
            return -1;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as it is, so every field set below must be set again for
            // the new position.
            if (convertView == null) {
                convertView = ((LayoutInflater) HearItFromFragment.this.getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.hear_it_from_list_item, parent, false);

            }

            // Forces each row to the computed height regardless of the layout file, keeping four
            // rows per list height.
            convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, itemHeight));

            ImageView ivSpecial = (ImageView) convertView.findViewById(R.id.iv_special);
            ivSpecial.setScaleType(ImageView.ScaleType.CENTER_CROP);

            TextView tvTitle = (TextView) convertView.findViewById(R.id.tv_special_item_title);
            // A null title or description leaves the text view untouched, so a recycled row keeps
            // the previous item's text.
            if(youtubeVideoItems.get(position).title!=null) {
                tvTitle.setText(youtubeVideoItems.get(position).title);
            }
            CatwalkTextView tvDesc = (CatwalkTextView) convertView.findViewById(R.id.tv_special_item_desc);
            if(youtubeVideoItems.get(position).description!=null) {
                tvDesc.setText(youtubeVideoItems.get(position).description);
            }

            imageLoader.displayImage(youtubeVideoItems.get(position).image, ivSpecial, options);

            return convertView;
        }
    }
}
