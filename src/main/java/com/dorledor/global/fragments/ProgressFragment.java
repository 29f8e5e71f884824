/*
 * Shows how much of a walking time limit has been used, as a bar of green/black line pairs plus an
 * "H.MM HRS" label, or an after-progress panel once the limit is reached. The limit and elapsed
 * time come from shared preferences when the view is created, and later updates arrive through a
 * broadcast receiver that recomputes the label, panel choice and bar. The bar cannot be drawn
 * until layout gives the content width, so a one-time global layout listener splits that width and
 * draws the first bar. The receiver is registered in onCreateView and unregistered in onDestroy.
 */
package com.dorledor.global.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dorledor.global.R;
import com.dorledor.global.customviews.CatwalkTextView;
import com.dorledor.global.utils.NumberUtils;
import com.dorledor.global.utils.SharedPreferenceHelper;

import java.util.concurrent.TimeUnit;

public class ProgressFragment extends BaseFragment {
    
    LinearLayout llProgressBar, llText, llProgressBarContent;
    private LinearLayout llAfterProgress;
    /**
     * Stays 0 when the preference is empty, so any elapsed time, including 0, counts as having
     * reached the limit.
     */
    double maxWalkHours;
    /**
     * Intent action the receiver listens for.
     */
    private static String UI_UPDATE_RECEIVER = "UI_UPDATE_RECEIVER";
    /**
     * 0 until the first layout pass; a broadcast before then draws no lines.
     */
    int progressPartWidth;
    BroadcastReceiver uiUpdateReceiver;
    CatwalkTextView tvTet, tvTotalAfterProgress;
    /**
     * Elapsed time in seconds, as formatted by countTime.
     */
    int totalElapsedTime;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.progress_layout, null);
        
        llProgressBar = (LinearLayout) view.findViewById(R.id.ll_progressbar);
        llText = (LinearLayout) view.findViewById(R.id.ll_text);
        llProgressBarContent = (LinearLayout) view.findViewById(R.id.ll_progress_content);
        llAfterProgress = (LinearLayout) view.findViewById(R.id.ll_after_progress);        
        tvTet = (CatwalkTextView) view.findViewById(R.id.tv_tet);        
        tvTotalAfterProgress = (CatwalkTextView) view.findViewById(R.id.tv_total);    
        
        String maxHours = SharedPreferenceHelper.loadStringFromPreference(getActivity(), "WALK_MAX_HOURS");
        if (!maxHours.equals("")){ 
            maxWalkHours = Double.parseDouble(maxHours);
        }
        totalElapsedTime = SharedPreferenceHelper.loadIntFromPreference(getActivity(), "WALK_TOTAL_ELAPSED_TIME");

        countTime();
        checkProgressBarState(totalElapsedTime, maxWalkHours);
        
        ViewTreeObserver viewTreeObserver = llProgressBar.getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {                
                @Override
                public void onGlobalLayout() {
                    // Removed on the first call so the width split and first draw happen once.
                    llProgressBarContent.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    
                    int viewWidth = llProgressBarContent.getWidth();
                    
                    // The bar gets 80% of the width and the label the rest, e.g. width 1000 gives
                    // 800 and 200.
                    progressPartWidth = viewWidth * 80 / 100;
                    int logoPartWidth = viewWidth * 20 / 100; 
                    
                    LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(logoPartWidth, LinearLayout.LayoutParams.MATCH_PARENT);
                    llText.setLayoutParams(layoutParam);
                    
                    drawProgressBar(progressPartWidth, totalElapsedTime, maxWalkHours);
                }
            });
        }
        
        uiUpdateReceiver = new BroadcastReceiver() {            
            @Override
            public void onReceive(Context context, Intent intent) {  
                // Keeps the previous value when the broadcast has no elapsed time.
                totalElapsedTime = intent.getIntExtra("ui_total_elapsed_time", totalElapsedTime);
                countTime();
                checkProgressBarState(totalElapsedTime, maxWalkHours);
                
                String tet = intent.getExtras().get("ui_total_elapsed_time").toString();
                if (tet != null && !tet.equals("") && NumberUtils.isInteger(tet)){
                    int totalElTime = Integer.parseInt(tet);
                    checkProgressBarState(totalElTime, maxWalkHours);
                    // The bar is only redrawn below the limit; at or above it the bar is hidden by
                    // checkProgressBarState.
                    if (totalElTime < maxWalkHours) {
                        drawProgressBar(progressPartWidth,totalElTime, maxWalkHours);
                    }
                }                                                 
            }           
        };
        getActivity().registerReceiver(uiUpdateReceiver, new IntentFilter(UI_UPDATE_RECEIVER));
        
        return view;
    }
    
    /**
     * Compares both values as plain numbers: equal or greater shows the after-progress panel and
     * hides the bar, otherwise the reverse.
     */
    private void checkProgressBarState(int totalElapsedTime, double maxWalkHours){
        if (totalElapsedTime >= maxWalkHours){
                llAfterProgress.setVisibility(View.VISIBLE);
                llProgressBarContent.setVisibility(View.GONE);
        } else {
            llProgressBarContent.setVisibility(View.VISIBLE);
            llAfterProgress.setVisibility(View.GONE);
        }
    }
    
    private void drawProgressBar(int width, int seconds, double limitTime){
        // Each step is a 6 px green line plus a 6 px black line, so 12 px per step; 800 px gives
        // 66 steps.
        int linesCount = width / (6 * 2);
        // Scales elapsed time to the step count, e.g. 1800 with a limit of 3600 and 66 steps gives
        // 33.0; ceil then rounds any partial step up.
        double secondsApropiateLinesCount = seconds * linesCount / limitTime;
        int realLineCount = ((int)Math.ceil(secondsApropiateLinesCount));
        
        //remove old lines
        llProgressBar.removeAllViews();

        for (int i = 0; i < realLineCount; i++) {
            ImageView greenLine = new ImageView(getActivity());
            greenLine.setBackgroundResource(R.drawable.progress_green_line);
            LinearLayout.LayoutParams paramsGreen = new LinearLayout.LayoutParams(6, LinearLayout.LayoutParams.WRAP_CONTENT);
            greenLine.setLayoutParams(paramsGreen);
            llProgressBar.addView(greenLine);
            
            ImageView blackLine = new ImageView(getActivity());
            blackLine.setBackgroundResource(R.drawable.progress_black_line);
            LinearLayout.LayoutParams paramsBlack = new LinearLayout.LayoutParams(6, LinearLayout.LayoutParams.WRAP_CONTENT);
            blackLine.setLayoutParams(paramsBlack);
            llProgressBar.addView(blackLine);                        
        }
    }
    
    /**
     * Splits seconds into whole hours and remaining minutes, e.g. 5430 gives 1 and 30, shown as
     * "1.30 HRS" on both labels.
     */
    private void countTime(){
        long hours = TimeUnit.SECONDS.toHours(totalElapsedTime);
        long minute=TimeUnit.SECONDS.toMinutes(totalElapsedTime) - TimeUnit.SECONDS.toHours(totalElapsedTime) * 60;
        long seconds=TimeUnit.SECONDS.toSeconds(totalElapsedTime) - TimeUnit.SECONDS.toMinutes(totalElapsedTime) * 60;        
        
        tvTet.setText(hours + "." + String.format("%02d", minute) + " HRS");
        tvTotalAfterProgress.setText(hours + "." + String.format("%02d", minute) + " HRS");        
    }
    
    @Override
    public void onDestroy() {
        if (uiUpdateReceiver != null){
            getActivity().unregisterReceiver(uiUpdateReceiver);
        }
        super.onDestroy();
    }
}
