/*
 * Turns a tapped push notification into a launch of MainDrawerActivity from the application
 * context, choosing the extras from the notification payload. A launch URL always wins and travels
 * as the "weburl" extra, whether or not additional data is present. Otherwise a value under key
 * "1" in the additional data travels as "activityToBeOpened", and with neither the activity opens
 * with no extra. After the launch, a button tap with actionID "ActionOne" or "ActionTwo" shows a
 * matching long toast.
 */
package com.sydavik.hypnosisapp.Notification;

import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.onesignal.OSNotificationAction;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;
import com.sydavik.hypnosisapp.Activity.AnalyticsApplication;
import com.sydavik.hypnosisapp.Activity.MainDrawerActivity;

import org.json.JSONObject;

public class MyNotificationOpenedHandler implements OneSignal.NotificationOpenedHandler {
    // This fires when a notification is opened by tapping on it.
    @Override
    public void notificationOpened(OSNotificationOpenResult result) {
        // Read first so the button check at the end sees how the notification was opened,
        // whichever launch branch runs.
        OSNotificationAction.ActionType actionType = result.action.type;
        JSONObject data = result.notification.payload.additionalData;

        // Both values may be null; string concatenation prints them as "null" rather than failing.
        Log.e("data", "data:" + data + " " + result.notification.payload.launchURL);

        if (data != null) {
            if (result.notification.payload.launchURL != null) {

                String url = result.notification.payload.launchURL;
                Intent i = new Intent(AnalyticsApplication.getContext(), MainDrawerActivity.class);
                // Starting an activity from the application context rather than an activity needs
                // FLAG_ACTIVITY_NEW_TASK; NO_HISTORY keeps this launch out of the history stack,
                // and REORDER_TO_FRONT brings an existing instance forward.
                i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                i.putExtra("weburl", url);
                AnalyticsApplication.getContext().startActivity(i);

            } else {
                // With a null fallback, a missing key "1" yields null, which routes to the plain
                // launch below.
                String activityToBeOpened = data.optString("1", null);

                if (activityToBeOpened != null) {
                    Log.i("OneSignalExample", "customkey set with value: " + activityToBeOpened);

                    Intent intent = new Intent(AnalyticsApplication.getContext(), MainDrawerActivity.class);
                    // Only this launch adds CLEAR_TASK, which together with NEW_TASK clears the
                    // existing task so MainDrawerActivity starts fresh with the requested screen.
                    intent.setFlags(
                            Intent.FLAG_ACTIVITY_NO_HISTORY
                                    | Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtra("activityToBeOpened", activityToBeOpened);

                    AnalyticsApplication.getContext().startActivity(intent);

                } else {
                    // The data names neither a URL nor key "1", so the main screen opens without
                    // extras.
                    Intent intent = new Intent(AnalyticsApplication.getContext(), MainDrawerActivity.class);
                    intent.setFlags(
                            Intent.FLAG_ACTIVITY_NO_HISTORY
                                    | Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    AnalyticsApplication.getContext().startActivity(intent);
                }
            }
        } else {

            // Without additional data only the launch URL decides, taking the same "weburl" route
            // as above.
            if (result.notification.payload.launchURL != null) {

                String url = result.notification.payload.launchURL;
                Intent i = new Intent(AnalyticsApplication.getContext(), MainDrawerActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                i.putExtra("weburl", url);
                AnalyticsApplication.getContext().startActivity(i);

            } else {

                Intent intent = new Intent(AnalyticsApplication.getContext(), MainDrawerActivity.class);
                intent.setFlags(
                        Intent.FLAG_ACTIVITY_NO_HISTORY
                                | Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                AnalyticsApplication.getContext().startActivity(intent);
            }
        }

        // Only a button tap counts as ActionTaken, so a tap on the notification body skips the
        // toasts; any actionID other than the two below shows nothing.
        if (actionType == OSNotificationAction.ActionType.ActionTaken) {
            if (result.action.actionID.equals("ActionOne")) {
                Toast.makeText(AnalyticsApplication.getContext(), "ActionOne Button was pressed", Toast.LENGTH_LONG).show();
            } else if (result.action.actionID.equals("ActionTwo")) {
                Toast.makeText(AnalyticsApplication.getContext(), "ActionTwo Button was pressed", Toast.LENGTH_LONG).show();
            }
        }
    }
}
