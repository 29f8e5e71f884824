package com.dorledor.global;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorledor.global.activities.MenuActivity;

import org.junit.Test;

/**
 * The start (README): the server stand-in runs, SplashActivity opens MenuActivity, and the screen shown is printed.
 * Not run by the default test command; run it with `mvn -q test -Dtest=StartApp`.
 */
public class StartApp extends JobTestBase {

    @Test
    public void start() {
        // The headline gets its text only once Home has loaded its content.
        MenuActivity activity = launchApp();
        waitUntil(() -> activity.findViewById(R.id.techclinicHeadline) != null
                && ((TextView) activity.findViewById(R.id.techclinicHeadline)).getText().length() > 0);
        System.out.println("Catwalk is running against " + activity.getString(R.string.API_URL));
        System.out.println("Screen: " + activity.getCurrentFragment().getClass().getSimpleName());
        print(activity.findViewById(R.id.content_layout));
    }

    /**
     * Prints the text of every visible, non-empty TextView, depth first. A view that is not
     * visible hides its whole subtree.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
