// Stand-in for the Facebook Android SDK 3.x (sign-in service): the feed dialog. Shown, it posts the feed
// story at once: the listener gets (on the main looper) a Bundle with a new "post_id", and the dialog closes.
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookException;
import com.facebook.Session;

import java.util.UUID;

public class WebDialog extends Dialog {

    private static Bundle lastFeedParams;

    private final Bundle params;
    private final OnCompleteListener listener;

    /** Told how the dialog ended: values (with "post_id") on success, or an error. */
    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    /** Builds a dialog posting a feed story with the given params (name, description, caption, picture, link). */
    public static class FeedDialogBuilder {
        private final Context context;
        private final Bundle params;
        private OnCompleteListener listener;

        public FeedDialogBuilder(Context context, Session session, Bundle params) {
            this.context = context;
            this.params = params;
        }

        public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
            this.listener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(context, params, listener);
        }
    }

    private WebDialog(Context context, Bundle params, OnCompleteListener listener) {
        super(context);
        this.params = params;
        this.listener = listener;
    }

    @Override
    public void show() {
        super.show();
        lastFeedParams = new Bundle(params);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Bundle values = new Bundle();
                values.putString("post_id", UUID.randomUUID().toString());
                dismiss();
                if (listener != null) {
                    listener.onComplete(values, null);
                }
            }
        });
    }

    /** For tests: the params of the last feed dialog shown, or null. */
    public static Bundle getLastFeedParams() {
        return lastFeedParams;
    }
}
