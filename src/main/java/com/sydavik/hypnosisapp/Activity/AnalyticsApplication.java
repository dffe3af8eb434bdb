package com.sydavik.hypnosisapp.Activity;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.onesignal.OneSignal;
import com.sydavik.hypnosisapp.Notification.MyNotificationOpenedHandler;
import com.sydavik.hypnosisapp.R;

/**
 * The app's Application: keeps the application context for the push handler and owns the one
 * analytics tracker.
 */
public class AnalyticsApplication extends Application {

    private static Context mContext;
    /**
     * Static, so that the adapter's and fragments' own "new AnalyticsApplication()" instances hand
     * out the tracker that the running application made.
     */
    private static Tracker mTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
        // An opened push notification reaches MyNotificationOpenedHandler.
        OneSignal.startInit(this)
                .setNotificationOpenedHandler(new MyNotificationOpenedHandler())
                .init();
    }

    public static Context getContext() {
        return mContext;
    }

    /**
     * Made on first use from res/xml/global_tracker.xml; the same tracker is returned after.
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(R.xml.global_tracker);
        }
        return mTracker;
    }
}
