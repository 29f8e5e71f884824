/*
 * Shows the walk history screen. onCreateView inflates the layout, wires the shop button to the
 * menu and requests the history feed. The response listener parses the JSON with Gson, sums item
 * distances and durations into totals shown in the user's unit system, and attaches a list adapter
 * whose row height comes from the screen height. The view fields are assigned before the request
 * is sent, and the listener later writes to them. onResume reports a screen view to Analytics.
 */
package com.dorledor.global.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.android.volley.Response;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.dorledor.global.R;
import com.dorledor.global.adapters.HistoryListAdapter;
import com.dorledor.global.customviews.CatwalkTextView;
import com.dorledor.global.datas.historyDatas.HistoryItem;
import com.dorledor.global.datas.historyDatas.HistoryParentData;
import com.dorledor.global.interfaces.MenuActivityInterface;
import com.dorledor.global.network.RequestManager;
import com.dorledor.global.utils.CatwalkApplication;
import com.dorledor.global.utils.DateUtils;
import com.dorledor.global.utils.DisplayMetricUtils;
import com.dorledor.global.utils.UnitLocale;
import com.dorledor.global.utils.Utils;

public class HistoryFragment extends BaseFragment {

    private ListView lvHistory;
    private CatwalkTextView tvDistance;
    private CatwalkTextView tvTime;
    private HistoryListAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.history_screen, container, false);
        lvHistory = (ListView) v.findViewById(R.id.lv_history);
        tvDistance = (CatwalkTextView) v.findViewById(R.id.tv_distance);
        tvTime = (CatwalkTextView) v.findViewById(R.id.tv_time);
        v.findViewById(R.id.btn_shop).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Switches to the online shop by selecting that entry in the menu
                        // fragment, through the communicator inherited from BaseFragment.
                        menuActivityCommunicator.getMenuFragment().selectMenuItem(MenuActivityInterface.MenuItemIdentifier.SHOP_ONLINE);
                    }
                }
        );
        reedHistoryFeed();
        return v;
    }

    private int countHistoryListItemHeight(){
        int visibleScreenHeight = DisplayMetricUtils.countScreenRealHeight(getActivity());
        // The multiply and divide run in int arithmetic, so the fraction is truncated before
        // widening to double. For example, 1920 * 795 / 1917 gives 796.
        double listViewHeight = visibleScreenHeight * 795 / 1917;
        // The cast applies to the subtraction before the integer divide by 6. For example, (796 -
        // 7) / 6 = 789 / 6 = 131 pixels per row.
        int itemHeight = (int) (listViewHeight - 7) / 6;
        Utils.log("" + listViewHeight);
        return itemHeight;
    }

    private void reedHistoryFeed() {
        if (RequestManager.getManager() != null) {
            RequestManager.getManager().getWalkHistory(
                    new Response.Listener() {
                        @Override
                        public void onResponse(Object response) {
                            // Null or empty responses are ignored, which leaves the totals and the
                            // list as they were.
                            if (response != null && !response.equals("")) {

                                HistoryParentData historyData = parseDataFromJson(response.toString());
                                if (historyData != null && historyData.getData() != null) {
                                    // Totals are shown only when the payload has a total object,
                                    // but the figures are summed from the history items rather
                                    // than read from it.
                                    if (historyData.getData().getTotal() != null) {
                                        float totalDistance = 0;
                                        int totalDuration = 0;

                                        for (HistoryItem item : historyData.getData().getHistory()) {
                                            try {
                                                // Duration is added after the parse, so an item
                                                // whose distance fails to parse adds neither its
                                                // distance nor its duration.
                                                totalDistance += Float.parseFloat(item.getDistance());
                                                totalDuration += item.getDuration();
                                            } catch (NumberFormatException  e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        // Item distances are in meters, so the sum is converted to kilometers
                                        totalDistance = totalDistance / 1000;
                                        tvTime.setText(DateUtils.convertToHHMMSS(totalDuration));
                                        // If the locale is neither Imperial nor Metric, the
                                        // distance text is left unchanged. For example, 5000 m of
                                        // items gives 5.0 km, shown as "5.00 km".
                                        if (UnitLocale.getDefault().equals(UnitLocale.Imperial)) {
                                            tvDistance.setText(String.format("%.2f", (float) UnitLocale.convertKmToMiles(totalDistance)) + " mi");
                                        } else if (UnitLocale.getDefault().equals(UnitLocale.Metric)) {
                                            tvDistance.setText(String.format("%.2f", totalDistance) + " km");
                                        }
                                    }

                                    // The list is rebuilt on every successful response, even when
                                    // the totals were skipped.
                                    adapter = new HistoryListAdapter(getActivity(), historyData.getData(), countHistoryListItemHeight());
                                    lvHistory.setAdapter(adapter);

                                }
                            }
                        }
                    });
        }

    }

    /**
     * Any Gson failure is caught and yields null, which the response listener checks before using
     * the result.
     */
    private HistoryParentData parseDataFromJson(String json) {
        HistoryParentData obj = null;
        try {
            Gson gson = new Gson();
            obj = gson.fromJson(json, HistoryParentData.class);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return obj;
    }

    @Override
    public void onResume() {
        super.onResume();
        // GOOGLE Analytics item
        Tracker t = ((CatwalkApplication) getActivity().getApplication()).getTracker();
        t.setScreenName("History screen");
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
