/*
 * Covers LoginActivity's sign-in paths and WebViewActivity's store page under Robolectric.
 * signInWith builds the sign-in screen, fills both fields and presses the button, then returns the
 * activity so each test can check toasts, finishing and the next started activity. A successful
 * sign-in is checked by decrypting the stored preferences with AESCrypt: the values are stored
 * encrypted and come back unchanged. Each failing attempt checks that the screen stays open, that
 * nothing is stored, or that nothing is started.
 */
package com.sydavik.hypnosisapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.scottyab.aescrypt.AESCrypt;
import com.sydavik.hypnosisapp.Activity.LoginActivity;
import com.sydavik.hypnosisapp.Activity.MainDrawerActivity;
import com.sydavik.hypnosisapp.Activity.WebViewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Sign in, the online store while signed out. */
public class LoginTest extends AppTest {

    private LoginActivity signInWith(String email, String password) {
        // setup completes the lifecycle first, so the views exist before the fields are filled.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_email)).setText(email);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        // The click returns at once; callers wait for server-backed outcomes, while the empty and
        // offline cases report without waiting.
        login.findViewById(R.id.btn_login).performClick();
        return login;
    }

    @Test
    public void knownAccountOpensMyDownloadsWithCredentialsStoredEncrypted() throws Exception {
        final LoginActivity login = signInWith(EMAIL, PASSWORD);
        // Waiting for the screen to finish puts the checks below after the server's reply.
        waitUntil(login::isFinishing);
        assertEquals(MainDrawerActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        String stored = prefs().getString("user_email", "");
        // The stored email must differ from the plain one yet decrypt back to it exactly.
        assertNotEquals(EMAIL, stored);
        assertEquals(EMAIL, AESCrypt.decrypt("YOUR_AES_PASSWORD", stored));
        assertEquals(PASSWORD, AESCrypt.decrypt("YOUR_AES_PASSWORD", prefs().getString("user_password", "")));
    }

    @Test
    public void refusedSignInShowsTheServersMessageAndStays() throws Exception {
        final LoginActivity login = signInWith(EMAIL, "wrong");
        // Any toast ends the wait, and its text must then be the server's own message.
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Invalid email or password.", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        // No credentials are written when sign-in is refused.
        assertFalse(prefs().contains("user_email"));
    }

    @Test
    public void emptyFieldSaysSoAndStays() {
        // The empty password is caught before any request, so the toast is there without waiting.
        LoginActivity login = signInWith(EMAIL, "");
        assertEquals("Please enter your email and password", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void offlineSignInSaysSo() {
        // Being offline is checked before sending, so no wait is needed and nothing is started.
        goOffline();
        LoginActivity login = signInWith(EMAIL, PASSWORD);
        assertEquals("You need to be online to sign in", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void savedSignInSkipsTheScreen() throws Exception {
        signIn();
        // With saved credentials the sign-in screen finishes during setup and hands over to the
        // drawer activity.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(login.isFinishing());
        assertEquals(MainDrawerActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void storeButtonOpensTheStorePageAndBackReturnsToSignIn() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btn_store).performClick();
        // The store button starts WebViewActivity with the address in its weburl extra, which the
        // next lines load.
        Intent store = shadowOf(login).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), store.getComponent().getClassName());

        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, store).setup().get();
        assertEquals(store.getStringExtra("weburl"), shadowOf(((android.webkit.WebView) web.findViewById(R.id.webview))).getLastLoadedUrl());
        // Signed out, back from the store goes to sign-in and closes the web screen.
        web.onBackPressed();
        assertEquals(LoginActivity.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
        assertTrue(web.isFinishing());
    }

    @Test
    public void storeOfflineShowsTheOfflineToastAndUpLeadsToDownloadsWhenSignedIn() throws Exception {
        signIn();
        goOffline();
        Intent store = new Intent(app, WebViewActivity.class).putExtra("weburl", "https://www.shop.example/");
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, store).setup().get();
        assertEquals("We cannot display the Hypnosis Downloads online store because your device is offline", ShadowToast.getTextOfLatestToast());
        android.support.v7.widget.Toolbar toolbar = web.findViewById(R.id.toolbar_message);
        // The up button is created by the toolbar itself, so it is reached as an ImageButton
        // child.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        // Signed in, up leads to the drawer activity rather than to sign-in.
        assertEquals(MainDrawerActivity.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
    }
}
