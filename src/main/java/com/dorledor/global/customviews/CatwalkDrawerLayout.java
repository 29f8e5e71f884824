package com.dorledor.global.customviews;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;

/**
 * Drawer layout of the main shell (activity_menu); behaves as the support DrawerLayout.
 */
public class CatwalkDrawerLayout extends DrawerLayout {

    public CatwalkDrawerLayout(Context context) {
        super(context);
    }

    public CatwalkDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CatwalkDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
