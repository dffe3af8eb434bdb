/*
 * Tests the OneSignal notification-opened handler the application registers: open() fetches it
 * from OneSignal's init builder by reflection, feeds it a hand-built OSNotificationOpenResult, and
 * returns the MainDrawerActivity intent it starts. Each test then starts the activity from that
 * intent and checks which screen shows and which page its web view loaded. A launch URL takes
 * precedence over additional data, the "1" key picks a screen by number, other data falls back to
 * My Downloads, and action buttons only show a toast.
 */
package com.sydavik.hypnosisapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.webkit.WebView;

import com.onesignal.OSNotification;
import com.onesignal.OSNotificationAction;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OSNotificationPayload;
import com.onesignal.OneSignal;
import com.sydavik.hypnosisapp.Activity.MainDrawerActivity;
import com.sydavik.hypnosisapp.Fragment.DownloadsFragment;
import com.sydavik.hypnosisapp.Fragment.SettingsFragment;
import com.sydavik.hypnosisapp.Notification.MyNotificationOpenedHandler;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Push notification opened. */
public class PushNotificationTest extends AppTest {
    private static final String OFFER = "https://www.shop.example/spring-offer";

    /** Delivers an opened notification, as OneSignal does, to the handler the application registered. */
    private Intent open(String launchUrl, JSONObject data, String actionId) throws Exception {
        // getDeclaredField throws NoSuchFieldException if the builder has no field of this name,
        // so the test fails at once rather than using some other handler.
        Field registered = OneSignal.Builder.class.getDeclaredField("mNotificationOpenedHandler");
        registered.setAccessible(true);
        OneSignal.NotificationOpenedHandler handler = (OneSignal.NotificationOpenedHandler) registered.get(OneSignal.getCurrentOrNewInitBuilder());
        // The handler's string form is the failure message, so a wrong or null registration is
        // shown as it is.
        assertTrue(String.valueOf(handler), handler instanceof MyNotificationOpenedHandler);

        OSNotificationOpenResult result = new OSNotificationOpenResult();
        result.notification = new OSNotification();
        result.notification.payload = new OSNotificationPayload();
        result.notification.payload.launchURL = launchUrl;
        result.notification.payload.additionalData = data;
        result.action = new OSNotificationAction();
        // No action id stands for a tap on the notification body; any id stands for a button press
        // with that id.
        result.action.type = actionId == null ? OSNotificationAction.ActionType.Opened : OSNotificationAction.ActionType.ActionTaken;
        result.action.actionID = actionId;
        handler.notificationOpened(result);
        // Takes the next started activity from the application's queue; FLAG_ACTIVITY_NEW_TASK is
        // needed because the start does not come from an activity.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainDrawerActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        return started;
    }

    private static MainDrawerActivity startFrom(Intent intent) {
        // setup() runs the activity through create, start and resume, so the intent's extras are
        // acted on before the checks.
        return Robolectric.buildActivity(MainDrawerActivity.class, intent).setup().get();
    }

    private static Fragment screen(MainDrawerActivity main) {
        // The fragment in content_frame is the screen the activity chose to show.
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static String loadedUrl(MainDrawerActivity main) {
        // The URL last loaded into the current screen's help_webview, read from its shadow.
        return shadowOf((WebView) screen(main).getView().findViewById(R.id.help_webview)).getLastLoadedUrl();
    }

    @Test
    public void launchUrlOpensTheAppOnThatPageEvenWithAdditionalData() throws Exception {
        signIn();
        MainDrawerActivity main = startFrom(open(OFFER, null, null));
        assertEquals("Browse", main.mTitleText.getText().toString());
        assertEquals(OFFER, loadedUrl(main));

        // Even with data naming screen 7, the intent carries the launch URL under "weburl" and no
        // "activityToBeOpened" extra.
        Intent withData = open(OFFER, new JSONObject().put("1", "7"), null);
        assertEquals(OFFER, withData.getStringExtra("weburl"));
        assertFalse(withData.hasExtra("activityToBeOpened"));
    }

    @Test
    public void additionalDataOpensTheNamedScreen() throws Exception {
        signIn();
        String[] titles = {"Browse", "Help", "My Profile", "My Wishlist", "My Shopping Cart"};
        String[] urls = {"https://www.shop.example/all-downloads-aw", "https://www.shop.example/help-center#faq",
                "https://www.shop.example/user", "https://www.shop.example/wishlist",
                "https://www.shop.example/cgi-bin/sgx2/shop.cgi?alt_page=shopping.html"};
        // Values 2 to 6 index the arrays at screen - 2: "4", for example, gives index 2, My
        // Profile and its user page.
        for (int screen = 2; screen <= 6; screen++) {
            MainDrawerActivity main = startFrom(open(null, new JSONObject().put("1", String.valueOf(screen)), null));
            assertEquals(titles[screen - 2], main.mTitleText.getText().toString());
            assertEquals(urls[screen - 2], loadedUrl(main));
        }
        // Value 7 opens the Settings fragment instead of a web page.
        MainDrawerActivity settings = startFrom(open(null, new JSONObject().put("1", "7"), null));
        assertEquals("Settings", settings.mTitleText.getText().toString());
        assertTrue(screen(settings) instanceof SettingsFragment);

        // other data: the app opens as usual, on My Downloads
        assertTrue(screen(startFrom(open(null, new JSONObject().put("promo", "x"), null))) instanceof DownloadsFragment);
    }

    @Test
    public void actionButtonsShowTheirToast() throws Exception {
        // Button presses show a toast named after the action id, also when data naming a screen is
        // present, and no sign-in is needed.
        open(null, null, "ActionOne");
        assertEquals("ActionOne Button was pressed", ShadowToast.getTextOfLatestToast());
        open(null, new JSONObject().put("1", "3"), "ActionTwo");
        assertEquals("ActionTwo Button was pressed", ShadowToast.getTextOfLatestToast());
    }
}
