/*
 * Shows a list of gifts as fixed-height rows, filling each row's title, description, size, color
 * and remote picture, and lets the user pick one gift. The selection is one flag per row in
 * clickedList. The flags are seeded from a position saved in shared preferences. A row tap clears
 * them, marks the tapped row, saves the new position and tells the owning GiftFragment through
 * checkedPosition().
 */
package com.dorledor.global.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dorledor.global.R;
import com.dorledor.global.customviews.CatwalkTextView;
import com.dorledor.global.datas.giftLocationDatas.GiftItemData;
import com.dorledor.global.datas.giftLocationDatas.GiftLocationData;
import com.dorledor.global.fragments.GiftFragment;
import com.dorledor.global.network.RequestManager;
import com.dorledor.global.utils.SharedPreferenceHelper;

public class GiftListAdapter extends BaseAdapter {

    private Context context;
    private GiftLocationData data;
    /**
     * These row views are adapter fields reassigned on every getView call, so they only refer to
     * the row being bound at that moment.
     */
    private CatwalkTextView tvTitle, tvDesc, tvSize, tvColor;
    private ImageView ivChose, ivGiftPic;
    int itemHeight;
    GiftFragment fragment;

    /**
     * One flag per gift, indexed by list position; at most one is true, marking the chosen row
     * that gets the green circle.
     */
    boolean[] clickedList;

    public GiftListAdapter(Context context, GiftLocationData data, int itemHeight, GiftFragment frag) {
        this.context = context;
        this.data = data;
        this.itemHeight = itemHeight;
        this.fragment = frag;
        clickedList = new boolean[data.getGifts().size()];
        for(int i =0; i<data.getGifts().size(); i++) {
            clickedList[i] = false;
        }

        // Restores the saved choice; -1 or a position at or beyond the gift count selects nothing,
        // e.g. a saved 5 with 3 gifts is ignored.
        int key = SharedPreferenceHelper.loadIntFromPreference(context, "CHOSEN_GIFT_POSITION_IN_LIST");
        if (key != -1 && clickedList.length > key) {
            clickedList[key] = true;
        }
    }

    @Override
    public int getCount() {
        return data.getGifts()!=null? data.getGifts().size():0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.gifts_list_item, parent, false);
        }

        // Every row, freshly inflated or recycled, is forced to full width and the itemHeight
        // given by the caller.
        view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,itemHeight));

        tvTitle = (CatwalkTextView) view.findViewById(R.id.tv_gift_title);
        tvDesc = (CatwalkTextView) view.findViewById(R.id.tv_gift_desc);
        tvSize = (CatwalkTextView) view.findViewById(R.id.tv_gift_size);
        tvColor = (CatwalkTextView) view.findViewById(R.id.tv_gift_color);
        ivChose = (ImageView) view.findViewById(R.id.iv_chose_gift);
        ivGiftPic = (ImageView) view.findViewById(R.id.iv_gift);

        final GiftItemData item = data.getGifts().get(position);

        // Each text is set only when the gift and that field are non-null; otherwise the view
        // keeps whatever text it already had.
        if (item != null) {
            if (item.getGift()!=null&&item.getGift().getName() != null) {
                tvTitle.setText(item.getGift().getName());
            }
            if (item.getGift()!=null&&item.getGift().getDescription() != null) {
                tvDesc.setText(item.getGift().getDescription());
            }
            if (item.getGift()!=null&&item.getGift().getSize() != null) {
                tvSize.setText(item.getGift().getSize());
            }
            if (item.getGift()!=null&&item.getGift().getColor() != null) {
                tvColor.setText(item.getGift().getColor());
            }
        }
        if (item != null && item.getGift() != null && item.getGift().getImage()!=null) {
            // Image names are relative: an image "a.jpg" becomes API_URL followed by
            // "/picture/a.jpg", loaded through the shared image loader with its shared display
            // options.
            String absoluteUrl = context.getString(R.string.API_URL) + "/picture/" +  item.getGift().getImage();
            RequestManager.getManager().imageLoader.displayImage(absoluteUrl, ivGiftPic, RequestManager.getManager().options);
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing every flag before marking the tapped row keeps only one gift chosen.
                // The position is then saved for the next adapter built, the rows are redrawn, and
                // the fragment is told last so it sees the updated choice.
                for (int i = 0; i < data.getGifts().size(); i++) {
                    clickedList[i] = false;
                }
                clickedList[position] = true;
                SharedPreferenceHelper.storeIntInPreference(context, "CHOSEN_GIFT_POSITION_IN_LIST", position);
                notifyDataSetChanged();
                fragment.checkedPosition();
            }
        });

        // Background 0 removes the green circle, so a recycled row does not keep another row's
        // selection mark.
        if (clickedList[position]) {
            ivChose.setBackgroundResource(R.drawable.circle_green);
        } else {
            ivChose.setBackgroundResource(0);
        }
        this.notifyDataSetChanged();
        return view;
    }
}
