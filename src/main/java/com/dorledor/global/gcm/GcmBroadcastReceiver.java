/*
 * Turns incoming cloud push messages into user-facing events: send-error and deleted messages are
 * dropped, and the JSON "message" extra is read both as a MessageData and as a raw JSONObject. The
 * message type picks a branch. In the background, most branches save the pending action and
 * payload fields in shared preferences and post a system notification whose tap opens
 * SplashActivity. In the foreground, most send a broadcast carrying the same fields instead. A
 * second pass then handles "picture" and "alert" pushes, and sendNotification builds each
 * notification with a sound taken from a raw resource.
 */
package com.dorledor.global.gcm;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.dorledor.global.R;
import com.dorledor.global.activities.SplashActivity;
import com.dorledor.global.customviews.AlertView;
import com.dorledor.global.datas.pushDatas.MessageData;
import com.dorledor.global.fragments.GalleryDetailFragment;
import com.dorledor.global.fragments.HomeFragment;
import com.dorledor.global.interfaces.AlertCallback;
import com.dorledor.global.utils.CatwalkApplication;
import com.dorledor.global.utils.CatwalkUtils;
import com.dorledor.global.utils.SharedPreferenceHelper;
import com.dorledor.global.utils.Utils;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

	/**
	 * Overwritten on every onReceive call; the methods below use their own context parameter
	 * rather than this field.
	 */
	private Context context;

	@Override
	public void onReceive(Context context, Intent intent) {

		this.context = context;
        String messageType = null;

		// Used only to classify the intent, so that send errors and deleted-message notices can be
		// filtered out.
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);

      /*
       * Filter messages based on message type; send errors and deleted
       * messages are ignored.
       */
		messageType = gcm.getMessageType(intent);

		// Both ignored kinds fall straight through to the result code at the end, with no
		// notification or broadcast.
		if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
				.equals(messageType)) {
            /* don't care for send errors */
		} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
				.equals(messageType)) {
            /* don't care for deleted messages */
		} else {

			// The server payload arrives as a JSON string in the "message" extra.
			String pushJsonResult = intent.getStringExtra("message");

			// The typed object supplies the display text, the push type and, for pictures, the
			// picture id; a null result is guarded below.
			MessageData pushMessage = (MessageData) Utils
					.parseDataFromJson(pushJsonResult, MessageData.class);
            // Week-end and walk fields are read straight from the raw JSON, so it is parsed a
            // second time; if parsing fails it stays null and those branches skip their payload
            // fields.
            JSONObject pushJsonObject = null;
            try {
                pushJsonObject = new JSONObject(pushJsonResult);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Both default to "" so the equals checks below are safe when the payload has no type;
            // an unknown type matches no branch.
            String message = "";
			String pushType = "";
			if (pushMessage != null) {
				if (pushMessage.getMessage() != null)
					message = pushMessage.getMessage();
                if (pushMessage.getType() != null)
					pushType = pushMessage.getType();
			}
			// This flag decides, for every type below, between a system notification and an in-app
			// broadcast.
			boolean isAppInBackground = CatwalkUtils.isApplicationSentToBackground(context);

            if (pushType.equals("duel_approved")) {
                if (isAppInBackground) {
					// The PendingIntent carries no extras, so the action is remembered in
					// preferences; this key holds only the latest value, whichever notification
					// the user taps.
					SharedPreferenceHelper.storeStringInPreference(context,"notification_action","action.duel.approved");
                    // Request code 0 with no intent action makes every branch using this pattern
                    // share one PendingIntent, which FLAG_UPDATE_CURRENT updates in place.
                    PendingIntent pendingIntent = PendingIntent
							.getActivity(
                                    context,
									0,
									new Intent(context, SplashActivity.class),
                                    PendingIntent.FLAG_UPDATE_CURRENT);
                    // A fixed resource id per type means a new push of the same type replaces the
                    // earlier notification instead of stacking.
                    sendNotification(context, pendingIntent, R.id.notification_duel_approved, message, R.raw.notification);
                }
				else
                {
                    // In the foreground the same action string is broadcast, with the text in
                    // "push_message".
                    context.sendBroadcast(new Intent()
							.setAction("action.duel.approved")
							.putExtra("push_message", message));
                }
            }
            else if (pushType.equals("duel_give_up"))
            {
                if (isAppInBackground) {
					SharedPreferenceHelper.storeStringInPreference(context,"notification_action","action.duel.canceled");
                    PendingIntent pendingIntent = PendingIntent
                            .getActivity(
                                    context,
                                    0,
									new Intent(context, SplashActivity.class),
                                    PendingIntent.FLAG_UPDATE_CURRENT);
                    sendNotification(context, pendingIntent, R.id.notification_duel_canceled, message, R.raw.notification);
                }
                else
                {
                    context.sendBroadcast(new Intent()
                                    .setAction("action.duel.canceled")
                                    .putExtra("push_message", message)
                    );
                }
            }
            else if (pushType.equals("week_end"))
            {
                // If the raw JSON failed to parse, a week_end push is dropped entirely.
                if(pushJsonObject!=null)
                {
                    // The opt getters fall back to 0, false and "" when a field is absent.
                    int weekNumber = pushJsonObject.optInt("wn");
                    boolean isWin = pushJsonObject.optBoolean("w");
                    String opponentName = pushJsonObject.optString("on");
                    // The stored duel length, compared with the week number, separates a mid-duel
                    // week end from the final one: with duration 4, wn 2 takes the week-end path
                    // and wn 4 takes the duel-end path.
                    int weekCount = SharedPreferenceHelper.loadIntFromPreference(context,"duel_duration");

                    if(weekNumber<weekCount)
                    {
                        // optDouble yields NaN for a missing field, and the cast keeps it as a
                        // float NaN.
                        float myDistance = (float) pushJsonObject.optDouble("md");
                        float opponentDistance = (float) pushJsonObject.optDouble("od");

                        if (isAppInBackground)
                        {
							// All payload fields go to preferences because the notification's
							// intent carries none of them.
							SharedPreferenceHelper.storeStringInPreference(context,"notification_action","action.week.end");
							SharedPreferenceHelper.storeStringInPreference(context,"opponentName",opponentName);
							SharedPreferenceHelper.storeFloatInPreference(context,"opponentDistance",opponentDistance);
							SharedPreferenceHelper.storeFloatInPreference(context,"myDistance",myDistance);
							SharedPreferenceHelper.storeIntInPreference(context,"weekNumber",weekNumber);
							SharedPreferenceHelper.storeBooleanInPreference(context,"win",isWin);

                            PendingIntent pendingIntent = PendingIntent
                                    .getActivity(
                                            context,
                                            0,
                                            new Intent(context, SplashActivity.class),
                                            PendingIntent.FLAG_UPDATE_CURRENT);
                            sendNotification(context, pendingIntent, R.id.notification_week_end, message, R.raw.notification);
                        }
                        else
                        {
                            context.sendBroadcast(new Intent()
                                            .setAction("action.week.end")
                                            .putExtra("myDistance",myDistance)
                                            .putExtra("opponentDistance",opponentDistance)
                                            .putExtra("opponentName",opponentName)
                                            .putExtra("weekNumber", weekNumber)
                                            .putExtra("win",isWin)
                                            .putExtra("push_message", message)
                            );
                        }
                    }
                    else if (isAppInBackground) {
						SharedPreferenceHelper.storeStringInPreference(context,"notification_action","action.duel.end");
						SharedPreferenceHelper.storeStringInPreference(context,"opponentName",opponentName);
						SharedPreferenceHelper.storeBooleanInPreference(context,"win",isWin);

                        PendingIntent pendingIntent = PendingIntent
                                .getActivity(
                                        context,
                                        0,
										new Intent(context, SplashActivity.class),
                                        PendingIntent.FLAG_UPDATE_CURRENT);
                        sendNotification(context, pendingIntent, R.id.notification_duel_end, message, R.raw.notification);
                    }
                    else
                    {
                        // The foreground final-week case reuses the action.duel.canceled action
                        // sent by the give-up branch, adding win and opponentName.
                        context.sendBroadcast(new Intent()
                                        .setAction("action.duel.canceled")
                                        .putExtra("win",isWin)
                                        .putExtra("opponentName",opponentName)
                                        .putExtra("push_message", message)
                        );
                    }
                }
            }
            else if (pushType.equals("opponent_walk_finish")) {
                // The value stays "" when the JSON did not parse or has no walk_id.
                String walkId = "";
                if (pushJsonObject != null)
                {
                    walkId = pushJsonObject.optString("walk_id", "");
                }
                if (isAppInBackground) {
					SharedPreferenceHelper.storeStringInPreference(context,"notification_action","action.opponent.finished.walk");
					SharedPreferenceHelper.storeStringInPreference(context,"walk_id", walkId);

                    PendingIntent pendingIntent = PendingIntent
                            .getActivity(
                                    context,
                                    0,
									new Intent(context, SplashActivity.class),
                                    PendingIntent.FLAG_UPDATE_CURRENT);
                    sendNotification(context, pendingIntent, R.id.notification_opponent_walked, message, R.raw.notification);
                }
                else
                {
                    // This type goes out under the generic action.notification action, with the
                    // specific action in an "action" extra.
                    context.sendBroadcast(new Intent()
                                    .setAction("action.notification")
                                    .putExtra("action","action.opponent.finished.walk")
                                    .putExtra("push_message", message)
                                    .putExtra("walk_id", walkId)
                    );
                }
            }
            else if (pushType.equals("week_end_after_6_hours")) {
                // This type is handled only in the background. It carries its action on the Intent
                // itself, so its PendingIntent is distinct from the shared one above.
                if (isAppInBackground) {
                    PendingIntent pendingIntent = PendingIntent
                            .getActivity(
                                    context,
                                    0,
                                    new Intent(context,
											SplashActivity.class).setAction("action.1.day.left"),
                                    PendingIntent.FLAG_UPDATE_CURRENT);
                    sendNotification(context, pendingIntent, R.id.notification_1_day_left, message, R.raw.notification);
                }
            }
            else if (pushType.equals("duel_challenge")) {

                // Like the one-day-left case, a challenge produces nothing while the app is in the
                // foreground.
                if (isAppInBackground) {
					SharedPreferenceHelper.storeStringInPreference(context,"notification_action","action.duel.challenge");
					PendingIntent pendingIntent = PendingIntent
							.getActivity(
                                    context,
                                    0,
									new Intent(context,
                                            SplashActivity.class),
                                    PendingIntent.FLAG_UPDATE_CURRENT);
                    sendNotification(context, pendingIntent, R.id.notification_duel_challenge, message, R.raw.notification);
                }
            }

			// This second pass runs regardless of which branch above matched. It compares types
			// case-insensitively, whereas the branches above match exact case.
			if (isAppInBackground) {
                if (pushType.equalsIgnoreCase("alert")) {
                    // Background alerts go through a different helper, with fixed id 3 and the
                    // gift sound.
                    CatwalkUtils.sendNotification(context, 3, message, R.raw.gift);
                } else if (pushType.equalsIgnoreCase("picture"))
                {
					// pushMessage is non-null here, because pushType can only equal "picture" when
					// it was read from that object.
					SharedPreferenceHelper.storeStringInPreference(context, "LIKE_NOTIFICATION_PICTURE_ID", pushMessage.getPictureId());

                    Random ran = new Random();
                    // The id falls in 5..104, so several picture notifications can be shown at
                    // once instead of replacing each other.
                    int randNumber = ran.nextInt(100) + 5;
					// The fixed request code 19990 gives picture taps their own PendingIntent,
					// with the gallery-detail flag as an extra.
					PendingIntent pendingIntent = PendingIntent
                            .getActivity(context,
                                    19990,
                                    new Intent(context,
											SplashActivity.class)
                                            .putExtra(
                                                    "OPEN_GALLERY_DETAIL_FRAGMENT",
                                                    true),
                                    PendingIntent.FLAG_UPDATE_CURRENT);
					sendNotification(context, pendingIntent, randNumber, message, R.raw.notification);
				}
			} else {
				// In the foreground a picture push shows an in-app bar instead of a notification,
				// after saving the picture id the same way.
				if (pushType.equalsIgnoreCase("picture"))
				{
					SharedPreferenceHelper.storeStringInPreference(context, "LIKE_NOTIFICATION_PICTURE_ID", pushMessage.getPictureId());
					Utils.log("showBlueBar5");
					CatwalkApplication.menuActivityCommunicator
							.showLikePictureBar(
									message, GalleryDetailFragment.class);

					// onReceive runs on the main thread, so this Handler binds to the main looper
					// and hides the bar 3000 ms later.
					Handler mHandler = new Handler();
					mHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							CatwalkApplication.menuActivityCommunicator
									.hideLikePictureBar();
						}
					}, 3000);
				}
			}

            // The alert dialog shows whenever an activity is available, so a background alert can
            // get both a notification and this dialog.
            if (pushType.equalsIgnoreCase("alert") && CatwalkApplication.getActivity() != null) {
                new AlertView(CatwalkApplication.getActivity())
                        .setTitle(context.getString(R.string.push_notification_title))
                        .setDescription(message)
                        .setPositiveButtonTitle(R.string.alert_yes)
                        .showWithCallback(new AlertCallback() {
                            @Override
                            public void onPositiveCallback() {
                                // Confirming the dialog switches the menu content to HomeFragment.
                                CatwalkApplication.getMenuActivityCommunicator().setContent(HomeFragment.class, false, null, true);
                            }

                            @Override
                            public void onNegativeCallback() {

                            }
                        });
            }
		}
		// RESULT_OK is set for every message, including the ignored kinds.
		setResultCode(Activity.RESULT_OK);
	}

	/**
	 * Builds an auto-cancelling notification with the app name as title and the given text and tap
	 * intent, then posts it under notificationId with the given raw sound.
	 */
	public static void sendNotification(Context context,
			PendingIntent pendingIntent, int notificationId, String message, int rawResId){

		NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.hhicon)
                .setAutoCancel(true)
                        .setVibrate(new long[] { 0, 600, 100, 600 })
                        .setDefaults(Notification.DEFAULT_SOUND)
                        .setDefaults(Notification.DEFAULT_LIGHTS)
                        .setOnlyAlertOnce(true)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(message)
                .setContentIntent(pendingIntent);

		NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = mBuilder.build();

        // The android.resource URI points the sound at the raw resource inside this package.
        notification.sound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + rawResId);
        // Leaving DEFAULT_SOUND out of the final defaults lets the custom sound field above be the
        // one played.
        notification.defaults = Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;

        // Posting with an id already on screen replaces that notification.
        mNotificationManager.notify(notificationId, notification);

	}

}
