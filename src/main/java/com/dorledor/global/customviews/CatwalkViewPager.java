/*
 * ViewPager that advances its page every five seconds on its own and, during a mostly horizontal
 * drag, stops its parent from taking over the touch stream. The auto-advance Runnable is posted
 * from the constructor and re-posts itself after each step. It is cancelled when the view leaves
 * its window.
 */
package com.dorledor.global.customviews;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class CatwalkViewPager extends ViewPager {
    private GestureDetector mGestureDetector;
    /**
     * Once a horizontal scroll is detected, this stays true for the rest of the gesture and is
     * cleared only on ACTION_UP.
     */
    private boolean mIsLockOnHorizontalAxis = false;
    private Handler swipeHandler;
    private Runnable swipeRunnable;
    private final int SWIPE_INTERVAL = 5000;

    /**
     * Static, so one value steers every instance: 2 advances without wrapping, and any other value
     * loops back to the first page.
     */
    public static int PAGER_TYPE  = 1;

    public CatwalkViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestureDetector = new GestureDetector(context, new XScrollDetector());

        //auto swipe handler
        swipeHandler = new Handler();
        swipeRunnable = new Runnable() {
            @Override
            public void run() {
                int currentIndex = getCurrentItem();
                if(getAdapter() != null){
                    if(PAGER_TYPE == 2){
                        currentIndex++;
                        if(currentIndex <= getAdapter().getCount()){
                            setCurrentItem(currentIndex, true);
                        }

                    }else{
                        currentIndex++;
                        // Past the last page it wraps: with 3 pages, index 2 becomes 3, which is
                        // not below the count, so it goes back to 0.
                        if(currentIndex >= getAdapter().getCount()){
                            currentIndex = 0;
                        }
                        setCurrentItem(currentIndex, true);
                    }
                }

                // Re-posted even when there is no adapter, so the loop keeps ticking until
                // onDetachedFromWindow removes it.
                swipeHandler.postDelayed(this, SWIPE_INTERVAL);
            }
        };
        swipeHandler.postDelayed(swipeRunnable, SWIPE_INTERVAL);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if(!mIsLockOnHorizontalAxis) {
            mIsLockOnHorizontalAxis = mGestureDetector.onTouchEvent(ev);
        }

        if(ev.getAction() == MotionEvent.ACTION_UP) {
            mIsLockOnHorizontalAxis = false;
        }

        // True asks the parent to stop intercepting, so a vertically scrolling container does not
        // grab a sideways swipe.
        getParent().requestDisallowInterceptTouchEvent(mIsLockOnHorizontalAxis);

        return super.onTouchEvent(ev);
    }

    @Override
    protected void onDetachedFromWindow() {
        swipeHandler.removeCallbacks(swipeRunnable);
        super.onDetachedFromWindow();
    }

    private class XScrollDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // A scroll counts as horizontal when its x step exceeds its y step; equal steps do not
            // count.
            return Math.abs(distanceX) > Math.abs(distanceY) ;
        }
    }
}
