/*
 * Lists the user's walks with the newest first. onViewCreated creates the adapter, attaches it to
 * the list view and requests the history. The response listener copies the walks into a new list
 * and hands it to the adapter, which sorts it in place and refreshes. Each row shows the formatted
 * date, the distance and the duration as minutes and seconds.
 */
package com.dorledor.global.fragments.tims;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.dorledor.global.R;
import com.dorledor.global.datas.winterduel.Walk;
import com.dorledor.global.fragments.BaseFragment;
import com.dorledor.global.network.RequestManager;
import com.dorledor.global.utils.DateUtils;
import com.dorledor.global.utils.Utils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WalkHistoryFragment extends BaseFragment
{
    private RunListAdapter adapter;
    private ArrayList<Walk> userWalkList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userWalkList = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.tims_fragment_walk_history, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adapter = new RunListAdapter(getActivity());

        menuActivityCommunicator.showProgressBar("LOADING ..");
        // The adapter is attached right after this call, while it still holds its empty list. Rows
        // appear only once the listener delivers data, and the listener also hides the progress
        // bar.
        RequestManager.getManager().getTimsUserHistory(new Response.Listener<List<Walk>>() {
            @Override
            public void onResponse(List<Walk> timsWalkHistories)
            {
                // The walks are copied into a new list, so the adapter's in-place sort reorders
                // this copy and not the list the request manager returned.
                final ArrayList<Walk> filteredWalkList = new ArrayList<>();
                for (Walk walk : timsWalkHistories)
                {
                    filteredWalkList.add(walk);
                }

                adapter.setWalkList(filteredWalkList);
                menuActivityCommunicator.hideProgressBar();
            }
        });



        final ListView runListView = (ListView) view.findViewById(R.id.walk_list);
        runListView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    private static class RunListAdapter extends BaseAdapter
    {
        private final Context context;
        /**
         * Starts as an immutable empty list, so getCount returns 0 before any data arrives.
         */
        private List<Walk> walkList = Collections.emptyList();

        private RunListAdapter(Context context) {
            this.context = context;
        }

        public void setWalkList(List<Walk> walkList)
        {
            // Keeps the caller's list by reference and sorts it in place. The caller's list ends
            // up in newest-first order.
            this.walkList = walkList;

            // Newest walks first
            Collections.sort(walkList, new Comparator<Walk>()
            {
                @Override
                public int compare(Walk lhs, Walk rhs) {
                    // Orders by creation time, descending. Values are compared rather than
                    // subtracted, so large long values cannot overflow. For example, lhs 1000 and
                    // rhs 2000 returns 1, which puts rhs first; equal times return 0.
                    if (rhs.getCreationDateMS() > lhs.getCreationDateMS()) {
                        return 1;
                    }
                    return rhs.getCreationDateMS() < lhs.getCreationDateMS() ? -1 : 0;
                }
            });

            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return walkList == null ? 0 : walkList.size();
        }

        @Override
        public Walk getItem(int i) {
            return walkList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row id is simply the position.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup)
        {
            // Recycled rows are reused; a new row is inflated only when none is passed in.
            if (view == null)
            {
                view = LayoutInflater.from(context).inflate(R.layout.walk_history_item, viewGroup, false);
            }

            final TextView dateView = (TextView) view.findViewById(R.id.tv_date);
            final TextView distanceView = (TextView) view.findViewById(R.id.tv_distance);
            final TextView durationView = (TextView) view.findViewById(R.id.tv_duration);

            final Walk walk = getItem(i);

            try {
                // If the date cannot be parsed, the row shows an empty date instead.
                dateView.setText(DateUtils.convertDateWithMonthName(walk.getCreatedDate()));
            } catch (ParseException e) {
                dateView.setText("");
                e.printStackTrace();
            }
            distanceView.setText(Utils.getDistanceString(walk.getDistance()));
            // The duration is treated as seconds and truncated to an int. For example, 125 gives 2
            // minutes and 5 seconds, shown as "02:05 MINUTES". Minutes above 99 print with more
            // digits, so 6000 gives "100:00 MINUTES".
            final int duration = (int) walk.getDuration();
            final int durationMinutes = duration / 60;
            final int durationSeconds = duration % 60;
            durationView.setText(String.format("%02d", durationMinutes) + ":" + String.format("%02d", durationSeconds)
                    + " MINUTES");

            return view;
        }
    }
}
