package com.sydavik.hypnosisapp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.scottyab.aescrypt.AESCrypt;
import com.sydavik.hypnosisapp.MusicControl.MusicControl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import storeserver.StoreServer;

/** Shared set-up: the store server stand-in, the host's permission grant, sign-in and waiting. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final String EMAIL = "anna@example.com";
    protected static final String PASSWORD = "anna-pass";

    protected Application app;

    @Before
    public void startHost() {
        app = RuntimeEnvironment.getApplication();
        StoreServer.start(Uri.parse(app.getString(R.string.domain_url)).getPort());
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void dropPlayer() {
        MusicControl.getInstance(app).destroySingleton();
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

    protected void goOffline() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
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
