/*
 * Builds the dashboard: three controls that swap the content to the walking session, the design
 * gallery or the walk history, and a text block describing how many walks the user has logged. The
 * count comes from a server request started in onCreateView. A progress bar is shown before the
 * request and hidden in its listener, which picks the headline, pre-text and middle text for zero,
 * one or many walks.
 */
package com.dorledor.global.fragments.tims;

import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.android.volley.Response;
import com.dorledor.global.R;
import com.dorledor.global.customviews.CatwalkTextView;
import com.dorledor.global.fragments.BaseFragment;
import com.dorledor.global.network.RequestManager;

import org.json.JSONException;
import org.json.JSONObject;

public class DashBoardFragment extends BaseFragment
{
    private CatwalkTextView tvLoggedRuns;
    private CatwalkTextView tvLoggedRunsPreText;
    private CatwalkTextView tvDashboardMiddleText;


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View mainView = inflater.inflate(R.layout.tims_fragment_dashboard, container, false);

        tvLoggedRuns = (CatwalkTextView) mainView.findViewById(R.id.tv_tims_logged_runs);
        // Bound to the view with id tv_tims_tv_dashboard_middle_text, which receives the pre-text
        // chosen in the response.
        tvLoggedRunsPreText = (CatwalkTextView) mainView.findViewById(R.id.tv_tims_tv_dashboard_middle_text);
        tvDashboardMiddleText = (CatwalkTextView) mainView.findViewById(R.id.tv_tims_dashboard_text);

        // All texts are resolved up front into finals so the anonymous response listener can use
        // them after onCreateView has returned.
        final String loggedOneRunPreText = getActivity().getResources().getString(R.string.tims_logged_one_run_pretext);
        final String loggedManyRunsPreText = getActivity().getResources().getString(R.string.tims_logged_many_runs_pretext);
        final String middleTextOneRun = getActivity().getResources().getString(R.string.tims_dashboard_middle_text_one_run);
        final String loggedOneRun = getActivity().getResources().getString(R.string.tims_logged_one_run);
        final String loggedManyRuns = getActivity().getResources().getString(R.string.tims_logged_many_runs);
        final String middleTextManyRuns = getActivity().getResources().getString(R.string.tims_dashboard_middle_text_many_runs);
        final String loggedZeroRuns = getActivity().getResources().getString(R.string.tims_logged_zero_run);
        final String middleTextZeroRuns = getActivity().getResources().getString(R.string.tims_dashboard_middle_text_zero_runs);

        final Button startRunningButton = (Button) mainView.findViewById(R.id.tims_btn_start_running);
        // Each of the three controls replaces the content through the menu activity, each with a
        // different fragment class.
        startRunningButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuActivityCommunicator.setContent(WalkingSessionFragment.class, true, null, true);
            }
        });
        final Button viewGalleryButton = (Button) mainView.findViewById(R.id.tims_btn_view_gallery);
        viewGalleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuActivityCommunicator.setContent(ViewDesignsFragment.class, true, null , true);
            }
        });

        final CatwalkTextView tvRunningHistory = (CatwalkTextView) mainView.findViewById(R.id.tv_tims_running_history);
        // Underlined so it reads as a link.
        tvRunningHistory.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        tvRunningHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                menuActivityCommunicator.setContent(WalkHistoryFragment.class, true, null, true);
            }
        });

        // Shown before the request starts and hidden at the end of the response listener, after
        // the parse attempt. A JSON error therefore still hides it.
        menuActivityCommunicator.showProgressBar("LOADING...");
        RequestManager.getManager().getLoggedWalksCount(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    // Expects the count at data.walkCount. A missing field or a wrong type throws
                    // JSONException, which leaves the texts as laid out.
                    final int loggedRunsCount = jsonObject.getJSONObject("data").getInt("walkCount");
                    String loggedRunsText = "";
                    String loggedRunsPreText = "";
                    String middleText = "";
                    // Count 0 leaves loggedRunsText empty, so the headline formats to an empty
                    // string. Count 1 uses the singular texts. Every other value, including 2 and
                    // above or a negative count, uses the plural texts.
                    switch (loggedRunsCount) {
                        case 0:
                            loggedRunsPreText = loggedZeroRuns;
                            middleText = middleTextZeroRuns;
                            break;
                        case 1:
                            loggedRunsText = loggedOneRun;
                            loggedRunsPreText = loggedOneRunPreText;
                            middleText = middleTextOneRun;
                            break;
                        default:
                            loggedRunsText = loggedManyRuns;
                            loggedRunsPreText = loggedManyRunsPreText;
                            middleText = middleTextManyRuns;
                            break;
                    }
                    // The chosen template receives the count and is then upper-cased. For example,
                    // if the plural template is "%d runs" and the count is 5, the view shows "5
                    // RUNS".
                    tvLoggedRuns.setText(String.format(loggedRunsText, loggedRunsCount).toUpperCase());
                    tvLoggedRunsPreText.setText(loggedRunsPreText);
                    // Set before hideProgressBar, so the texts are in place when the bar
                    // disappears.
                    tvDashboardMiddleText.setText(middleText);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                menuActivityCommunicator.hideProgressBar();
            }
        });

        return mainView;
    }
}
