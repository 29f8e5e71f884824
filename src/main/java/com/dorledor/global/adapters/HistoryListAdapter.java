/*
 * Shows past records as fixed-height rows with a formatted date, a distance in the device's unit
 * system and a formatted duration. Each getView reads the HistoryData entry at the row position
 * and converts its fields through DateUtils and UnitLocale.
 */
package com.dorledor.global.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.dorledor.global.R;
import com.dorledor.global.customviews.CatwalkTextView;
import com.dorledor.global.datas.historyDatas.HistoryData;
import com.dorledor.global.datas.historyDatas.HistoryItem;
import com.dorledor.global.utils.DateUtils;
import com.dorledor.global.utils.UnitLocale;

import java.text.ParseException;

public class HistoryListAdapter extends BaseAdapter {

    private Context context;
    private HistoryData data;
    private CatwalkTextView tvDate, tvDistance, tvTime;
    int itemHeight;

    public HistoryListAdapter(Context context, HistoryData data, int itemHeight) {
        this.context = context;
        this.data = data;
        this.itemHeight = itemHeight;
    }

    @Override
    public int getCount() {
        return data.getHistory()!=null? data.getHistory().size():0;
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
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.history_list_item, parent, false);
        }

        // Every row, inflated or recycled, is forced to full width and the height passed to the
        // constructor.
        view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,itemHeight));

        tvDate = (CatwalkTextView) view.findViewById(R.id.tv_date);
        tvDistance = (CatwalkTextView) view.findViewById(R.id.tv_distance);
        tvTime = (CatwalkTextView) view.findViewById(R.id.tv_time);

        if (data.getHistory().get(position)!=null) {
            // If the date is missing or DateUtils cannot parse it, the row shows an empty date
            // rather than failing.
            String date = "";
            if (data.getHistory().get(position).getUpdatesDate() != null) {
                try {
                    date = DateUtils.convertDate(data.getHistory().get(position).getUpdatesDate());
                } catch (ParseException e1) {
                    e1.printStackTrace();
                }
            }
            tvDate.setText(date);

            // Distance arrives as a string in meters: "2500" becomes 2.5 km, shown as "2.50 km" in
            // metric, or converted to miles by UnitLocale and shown with "mi" in imperial. A null
            // or empty string leaves the field as it was.
            if (data.getHistory().get(position).getDistance() != null && !data.getHistory().get(position).getDistance().equals("")) {
                double distInKm = Double.parseDouble(data.getHistory().get(position).getDistance()) / 1000;
                if (UnitLocale.getDefault().equals(UnitLocale.Imperial)) {
                    float distInMiles = (float)(UnitLocale.convertKmToMiles(distInKm));
                    tvDistance.setText(String.format("%.2f", distInMiles) + " mi");
                } else if (UnitLocale.getDefault().equals(UnitLocale.Metric)) {
                    tvDistance.setText(String.format("%.2f", distInKm) + " km");
                }
            }
            // The raw duration is handed to DateUtils for hours, minutes and seconds text.
            tvTime.setText(DateUtils.convertToHHMMSS(data.getHistory().get(position).getDuration()));
        }
        return view;
    }
}
