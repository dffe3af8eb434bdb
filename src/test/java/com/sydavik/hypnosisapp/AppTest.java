package com.sydavik.hypnosisapp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.scottyab.aescrypt.AESCrypt;
import com.sydavik.hypnosisapp.Activity.MainDrawerActivity;
import com.sydavik.hypnosisapp.MusicControl.MusicControl;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowPopupMenu;

import storeserver.StoreServer;

/** Shared set-up: the store server stand-in, the host's permission grant and SD card, sign-in and waiting. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppTest.SdCard.class, AppTest.SentHits.class})
public abstract class AppTest {
    protected static final String EMAIL = "anna@example.com";
    protected static final String PASSWORD = "anna-pass";

    protected Application app;

    @Before
    public void startHost() {
        app = RuntimeEnvironment.getApplication();
        StoreServer.start(Uri.parse(app.getString(R.string.domain_url)).getPort());
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SentHits.sent.clear();
    }

    /** FileProvider keeps its roots in a static map; each test's host has its own storage folder. */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @After
    public void dropPlayer() {
        MusicControl.getInstance(app).destroySingleton();
    }

    /**
     * The host's SD card: Robolectric lists only the phone's external files folder; with this
     * shadow each volume given to ShadowEnvironment.addExternalDir follows it, created as a device
     * does.
     */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class SdCard extends ShadowContextImpl {
        @Implementation
        @Override
        protected File[] getExternalFilesDirs(String type) {
            List<File> dirs = new ArrayList<>(Arrays.asList(super.getExternalFilesDirs(type)));
            for (File volume : Environment.buildExternalStorageAppFilesDirs(RuntimeEnvironment.getApplication().getPackageName())) {
                File dir = type == null ? volume : new File(volume, type);
                dir.mkdirs();
                dirs.add(dir);
            }
            return dirs.toArray(new File[0]);
        }
    }

    /**
     * Records the hits the app hands to its one tracker (Google Analytics itself sends nothing
     * here). AnalyticsApplication keeps that tracker across tests, so every test records with this
     * one shadow.
     */
    @Implements(Tracker.class)
    public static class SentHits {
        static final List<Map<String, String>> sent = new ArrayList<>();

        @Implementation
        protected void send(Map<String, String> hit) {
            sent.add(hit);
        }
    }

    protected SharedPreferences prefs() {
        return app.getSharedPreferences("MyPREFERENCES", Context.MODE_PRIVATE);
    }

    /** Stores the credentials as LoginActivity does after a sign-in. */
    protected void signIn() throws Exception {
        prefs().edit()
                .putString("user_email", AESCrypt.encrypt("YOUR_AES_PASSWORD", EMAIL))
                .putString("user_password", AESCrypt.encrypt("YOUR_AES_PASSWORD", PASSWORD))
                .commit();
    }

    /** Signs in, puts these downloaded files into HypnosisDownloads, opens My Downloads and waits for its list and toolbar menu. */
    protected MainDrawerActivity openDownloads(String... files) throws Exception {
        downloads().mkdirs();
        for (String name : files) {
            Files.write(new File(downloads(), name).toPath(), new byte[2089]);
        }
        signIn();
        final MainDrawerActivity main = Robolectric.buildActivity(MainDrawerActivity.class).setup().get();
        waitUntil(() -> main.adapter != null && main.searchView != null && main.findViewById(R.id.btn_toolbar_refresh) != null);
        return main;
    }

    /** The row at an adapter position, once the list is shown; scrolls and waits only when it has to. */
    protected static View row(final MainDrawerActivity main, final int position) throws Exception {
        final Callable<RecyclerView> list = () -> main.findViewById(R.id.rv_download_list);
        if (list.call() == null || list.call().getAdapter() == null) {
            waitUntil(() -> list.call() != null && list.call().getAdapter() != null);
        }
        if (list.call().findViewHolderForAdapterPosition(position) == null) {
            list.call().scrollToPosition(position);
            waitUntil(() -> list.call().findViewHolderForAdapterPosition(position) != null);
        }
        return list.call().findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses a row and returns the menu it shows. */
    protected static PopupMenu longPress(MainDrawerActivity main, int position) throws Exception {
        row(main, position).performLongClick();
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    protected static String[] entries(PopupMenu popup) {
        Menu menu = popup.getMenu();
        String[] titles = new String[menu.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = menu.getItem(i).getTitle().toString();
        }
        return titles;
    }

    /** Picks a popup menu entry by its title, as a tap on it does. */
    protected static void choose(PopupMenu popup, String entry) {
        Menu menu = popup.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(entry)) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.getItem(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(entry + " not in the menu");
    }

    protected void goOffline() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** Notification 1: the playback notification, or the last download's completion notice. */
    protected Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    protected static File downloads() {
        return new File(Environment.getExternalStorageDirectory(), "HypnosisDownloads");
    }

    /** Runs the main looper until the condition holds (background tasks post their results). */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    protected static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
