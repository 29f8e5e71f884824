/*
 * Base for the app's activities: each screen is locked to portrait. Each resume reports app
 * activation to the Facebook events logger and records the activity as CatwalkApplication's
 * current one.
 */
package com.dorledor.global.activities;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.facebook.AppEventsLogger;
import com.dorledor.global.R;
import com.dorledor.global.utils.CatwalkApplication;

public class BaseActivity extends FragmentActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    }

    @Override
    protected void onResume()
    {
        super.onResume();
        AppEventsLogger.activateApp(getApplicationContext(), getString(R.string.FACEBOOK_APP_ID));
        CatwalkApplication.activity = this;
    }
}
