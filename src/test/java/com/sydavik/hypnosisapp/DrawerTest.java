/*
 * Exercises MainDrawerActivity's navigation drawer and the screens it opens under Robolectric. It
 * checks titles, the fragment in content_frame, WebView URLs, preferences, toasts, dialogs and
 * analytics hits. The helpers simulate input without animation: openDrawer opens the drawer at
 * once and idles the main looper, tap clicks an ExpandableListView row by flat position, and
 * screen, loadedUrl and highlighted read the result back. Flat positions shift with the drawer's
 * contents: a Player group appears at index 1 while a track is paused or playing, and expanded My
 * Account children follow it, so each tap uses positions worked out for the current list.
 * Permission tests deny storage before the activity starts and then call
 * onRequestPermissionsResult with request code 2 themselves.
 */
package com.sydavik.hypnosisapp;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.scottyab.aescrypt.AESCrypt;
import com.sydavik.hypnosisapp.Activity.LoginActivity;
import com.sydavik.hypnosisapp.Activity.MainDrawerActivity;
import com.sydavik.hypnosisapp.Fragment.DownloadsFragment;
import com.sydavik.hypnosisapp.Fragment.SettingsFragment;
import com.sydavik.hypnosisapp.Fragment.WebFragment;
import com.sydavik.hypnosisapp.MusicControl.MusicControl;
import com.sydavik.hypnosisapp.Pojo.ExpandedMenuModel;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Store pages, download location, drawer, profile header, log out, back, permission, and the logout and shop-visit events. */
public class DrawerTest extends AppTest {
    /**
     * The activity's request must list these two in this order, since the test compares the
     * requested array to this one for equality.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private MainDrawerActivity start() {
        // setup takes the activity through create, start and resume, so it is fully shown when
        // returned.
        return Robolectric.buildActivity(MainDrawerActivity.class).setup().get();
    }

    /** Signed in and online: waits for the list and the profile names. */
    private MainDrawerActivity startOnDownloads() throws Exception {
        final MainDrawerActivity main = openDownloads();
        // Waiting on the first name lets tests assume the profile request has also completed, not
        // only the list load.
        waitUntil(() -> "Anna".equals(main.firstname.getText().toString()));
        return main;
    }

    private static void idle() {
        // Runs queued main-looper tasks so posted UI work, such as fragment transactions, has
        // happened before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the drawer as a swipe does; a close the app started is first let finish, as its animation would. */
    private static ExpandableListView openDrawer(MainDrawerActivity main) {
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START, false);
        }
        drawer.openDrawer(GravityCompat.START, false);
        // Idling runs the drawer's queued callbacks, which the Player checks below show can
        // rebuild the list.
        idle();
        return main.findViewById(R.id.navList);
    }

    /** Taps the drawer row at this flat position (groups and the children shown under them). */
    private static void tap(ExpandableListView list, int flatPosition) {
        // getChildAt takes an index among laid-out views, so the first visible position is
        // subtracted; the flat position is also passed as the row id.
        list.performItemClick(list.getChildAt(flatPosition - list.getFirstVisiblePosition()), flatPosition, flatPosition);
        idle();
    }

    private static Fragment screen(MainDrawerActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static String loadedUrl(MainDrawerActivity main) {
        // getLastLoadedUrl stays null when the WebView was never asked to load anything, which the
        // offline test relies on; the current screen must hold help_webview.
        return shadowOf((WebView) screen(main).getView().findViewById(R.id.help_webview)).getLastLoadedUrl();
    }

    private static boolean highlighted(View row) {
        // A row counts as highlighted only when its background is a ColorDrawable in
        // part_transparent; any other drawable type makes the cast throw ClassCastException.
        return ((ColorDrawable) row.getBackground()).getColor() == row.getResources().getColor(R.color.part_transparent);
    }

    private static List<String> entries(ExpandableListView list) {
        List<String> names = new ArrayList<>();
        // Reads group models from the adapter rather than views, so it sees every group, including
        // any not laid out, but never children.
        for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) {
            names.add(((ExpandedMenuModel) list.getExpandableListAdapter().getGroup(i)).getListName());
        }
        return names;
    }

    @Test
    public void storePagesOpenFromTheDrawerWithTheirTitle() throws Exception {
        MainDrawerActivity main = startOnDownloads();
        // Clears earlier hits so that index 0 below is the shop-visit event from this tap.
        SentHits.sent.clear();
        tap(openDrawer(main), 1);
        assertEquals("Browse", main.mTitleText.getText().toString());
        assertEquals("https://www.shop.example/all-downloads-aw", loadedUrl(main));
        assertEquals("user_visited_shop_website", SentHits.sent.get(0).get("&ea"));
        tap(openDrawer(main), 2);
        assertEquals("Help", main.mTitleText.getText().toString());
        assertEquals("https://www.shop.example/help-center#faq", loadedUrl(main));

        String[] titles = {"My Profile", "My Wishlist", "My Shopping Cart"};
        String[] urls = {"https://www.shop.example/user", "https://www.shop.example/wishlist",
                "https://www.shop.example/cgi-bin/sgx2/shop.cgi?alt_page=shopping.html"};
        // Each pass reopens the drawer and taps My Account at flat position 3 to show its
        // children, which then sit at positions 4 to 6.
        for (int child = 0; child < 3; child++) {
            ExpandableListView list = openDrawer(main);
            tap(list, 3); // My Account
            tap(list, 4 + child);
            assertEquals(titles[child], main.mTitleText.getText().toString());
            assertEquals(urls[child], loadedUrl(main));
        }
    }

    @Test
    public void storePageOfflineShowsTheToastAndLoadsNothing() throws Exception {
        signIn();
        // Offline before start: the Help tap still switches title and fragment, but the WebView
        // loads no URL.
        goOffline();
        MainDrawerActivity main = start();
        tap(openDrawer(main), 2);
        assertEquals("Help", main.mTitleText.getText().toString());
        assertTrue(screen(main) instanceof WebFragment);
        // Only the end of the message is checked, and the assertion message shows the whole toast
        // when it fails.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().endsWith("online store because your device is offline"));
        assertNull(loadedUrl(main));
    }

    @Test
    public void downloadLocationIsSavedAndFallsBackToPhoneWithoutAnSdCard() throws Exception {
        signIn();
        // Storage "1" selects the SD card; with no external dir registered, the settings screen
        // resets it to "0", phone storage, and says so in a toast.
        prefs().edit().putString("storage", "1").commit();
        MainDrawerActivity main = start();
        // Settings is the fifth group, at flat position 4, while no Player group is shown.
        tap(openDrawer(main), 4);
        assertEquals("Settings", main.mTitleText.getText().toString());
        View settings = screen(main).getView();
        assertEquals("SD card is not present. Changing default download location to phone storage", ShadowToast.getTextOfLatestToast());
        assertEquals("0", prefs().getString("storage", null));
        assertEquals("Phone Storage", ((TextView) settings.findViewById(R.id.downloadLocation)).getText().toString());

        // Registering an external dir makes an SD card present, so the Select Storage dialog
        // offers it as the second of two options.
        ShadowEnvironment.addExternalDir("sdcard1");
        settings.findViewById(R.id.rl_download).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Select Storage", shadowOf(dialog).getTitle().toString());
        assertEquals(2, dialog.getListView().getCount());
        assertEquals("SD Card", dialog.getListView().getAdapter().getItem(1));
        // The item click is followed by the positive button before the preference is checked;
        // reopening the dialog then shows item 1 checked.
        shadowOf(dialog).clickOnItem(1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("1", prefs().getString("storage", null));
        assertEquals("SD Card", ((TextView) settings.findViewById(R.id.downloadLocation)).getText().toString());
        settings.findViewById(R.id.rl_download).performClick();
        assertEquals(1, ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPosition());
    }

    @Test
    public void drawerShowsThePlayerWhileATrackIsLoadedAndHighlightsTheCurrentScreen() throws Exception {
        MainDrawerActivity main = startOnDownloads();
        ExpandableListView list = openDrawer(main);
        assertEquals(asList("My Downloads", "Browse", "Help", "My Account", "Settings", "Logout"), texts(list));
        // Row 0 is highlighted because My Downloads is the current screen.
        assertTrue(highlighted(list.getChildAt(0)));
        assertFalse(highlighted(list.getChildAt(1)));

        main.PlayingState = "Pause"; // as the player leaves it
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START, false);
        // After closing and idling, PlayingState Pause adds a Player group at index 1 and shifts
        // later groups down by one.
        idle();
        assertEquals(asList("My Downloads", "Player", "Browse", "Help", "My Account", "Settings", "Logout"), entries(list));
        // With Player present, Settings has moved from flat position 4 to 5.
        tap(list, 5);
        assertTrue(screen(main) instanceof SettingsFragment);

        main.PlayingState = "Playing";
        list = openDrawer(main);
        assertEquals("Player", entries(list).get(1));
        // The highlight follows the current screen, Settings at row 5, and leaves My Downloads
        // unmarked.
        assertTrue(highlighted(list.getChildAt(5)));
        assertFalse(highlighted(list.getChildAt(0)));
        // My Account is now at position 4; tapping a group with children expands it in place.
        tap(list, 4);
        assertTrue(list.isGroupExpanded(4));
        assertTrue(texts(list).toString(), texts(list).containsAll(asList("My Account", "My Profile", "My Wishlist", "My Shopping Cart")));

        main.PlayingState = "NoPlay";
        // With NoPlay the Player group is gone again, leaving six groups.
        assertEquals(6, openDrawer(main).getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void profileComesFromTheServerAndIsKeptForOfflineUse() throws Exception {
        startOnDownloads();
        // The profile names are saved into preferences, which is what lets the offline start below
        // still show them.
        assertEquals("Anna", prefs().getString("first_name", null));
        assertEquals("Lindqvist", prefs().getString("last_name", null));
        final File picture = new File(downloads(), "profile/profile.jpg");
        final byte[] served = Files.readAllBytes(Paths.get("stubs/files/anna.png"));
        // The picture is saved separately, so the test polls until the file exists and matches the
        // served bytes exactly.
        waitUntil(() -> picture.exists() && Arrays.equals(served, Files.readAllBytes(picture.toPath())));

        goOffline();
        // Offline, the header names can only come from the preferences saved above.
        MainDrawerActivity main = start();
        assertEquals("Anna", main.firstname.getText().toString());
        assertEquals("Lindqvist", main.lastname.getText().toString());
        main.findViewById(R.id.profilelayout).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals("My Profile", popup.getMenu().getItem(0).getTitle().toString());
        assertEquals("Sync Profile Info", popup.getMenu().getItem(1).getTitle().toString());
        // Menu clicks go straight to the popup's listener: Sync needs the network and only toasts,
        // while My Profile opens a WebFragment even offline.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(1));
        assertEquals("You need to be online to update the profile info", ShadowToast.getTextOfLatestToast());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(0));
        idle();
        assertEquals("My Profile", main.mTitleText.getText().toString());
        assertTrue(screen(main) instanceof WebFragment);
    }

    @Test
    public void refusedCredentialsShowTheProfileError() throws Exception {
        // These credentials decrypt with the same key the sign-in screen uses, so the error comes
        // from the server refusing the wrong password.
        prefs().edit()
                .putString("user_email", AESCrypt.encrypt("YOUR_AES_PASSWORD", EMAIL))
                .putString("user_password", AESCrypt.encrypt("YOUR_AES_PASSWORD", "wrong"))
                .commit();
        final MainDrawerActivity main = start();
        waitUntil(() -> ShadowToast.showedToast("Error getting profile details"));
        // On refusal nothing is kept: the name field stays empty and no first_name preference is
        // written.
        assertEquals("", main.firstname.getText().toString());
        assertFalse(prefs().contains("first_name"));
    }

    @Test
    public void logoutStopsTheMusicClearsEverythingAndOpensSignIn() throws Exception {
        MainDrawerActivity main = startOnDownloads();
        SentHits.sent.clear();
        String track = new File(downloads(), "Sleep_and_Relax.mp3").getPath();
        // ShadowMediaPlayer needs media info for the path before it can play it: here 60000 ms
        // long with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track), new ShadowMediaPlayer.MediaInfo(60000, 0));
        MusicControl.getInstance(main).playMusic(track);
        // A shop cookie is set so the logout can be seen clearing it.
        CookieManager.getInstance().setCookie("https://www.shop.example/", "session=1");

        // Position 5 brings up the logout confirmation dialog; pressing yes performs the logout
        // checked below.
        tap(openDrawer(main), 5);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_yes).performClick();
        assertFalse(MusicControl.getInstance(main).isIsplaying());
        // The whole prefs() store is emptied, not only the credentials.
        assertTrue(prefs().getAll().isEmpty());
        assertEquals("logout", SentHits.sent.get(0).get("&ea"));
        assertNull(CookieManager.getInstance().getCookie("https://www.shop.example/"));
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The sign-in screen is started and this activity finishes, so back cannot return to the
        // drawer.
        assertTrue(main.isFinishing());
    }

    @Test
    public void backReturnsToMyDownloadsAndThereAsksBeforeExiting() throws Exception {
        MainDrawerActivity main = startOnDownloads();
        tap(openDrawer(main), 1);
        // Back from another screen returns to My Downloads; idle lets the fragment switch
        // complete.
        main.onBackPressed();
        idle();
        assertTrue(screen(main) instanceof DownloadsFragment);
        assertEquals("My Downloads", main.mTitleText.getText().toString());

        // On My Downloads, back asks for confirmation in a dialog with the same logout_message and
        // btn_yes views as the logout dialog.
        main.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Do you want to exit?", ((TextView) dialog.findViewById(R.id.logout_message)).getText().toString());
        dialog.findViewById(R.id.btn_yes).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void storagePermissionIsAskedForAndOnlyAGrantOpensMyDownloads() throws Exception {
        signIn();
        // Denying before start makes the activity request both permissions and show no screen yet.
        shadowOf(app).denyPermissions(STORAGE);
        final MainDrawerActivity main = start();
        assertEquals(asList(STORAGE), asList(shadowOf(main).getLastRequestedPermission().requestedPermissions));
        assertNull(screen(main));

        int denied = PackageManager.PERMISSION_DENIED;
        // The result is delivered by hand with request code 2, as the host would after its dialog;
        // a denial only toasts and leaves content_frame empty.
        main.onRequestPermissionsResult(2, STORAGE, new int[]{denied, denied});
        assertEquals("Please grant permissions to read/write data", ShadowToast.getTextOfLatestToast());
        assertNull(screen(main));

        shadowOf(app).grantPermissions(STORAGE);
        int granted = PackageManager.PERMISSION_GRANTED;
        // After the grant, the same callback opens My Downloads, and the adapter appears once its
        // data has loaded.
        main.onRequestPermissionsResult(2, STORAGE, new int[]{granted, granted});
        waitUntil(() -> main.adapter != null);
        assertTrue(screen(main) instanceof DownloadsFragment);
        assertEquals("My Downloads", main.mTitleText.getText().toString());
    }

    /** A first start from a push: the storage grant is missing, then the host grants it. */
    private MainDrawerActivity grantedAfterStart(Intent push) {
        shadowOf(app).denyPermissions(STORAGE);
        // The push Intent is passed at build time so its extras are present from onCreate on.
        MainDrawerActivity main = Robolectric.buildActivity(MainDrawerActivity.class, push).setup().get();
        assertNull(screen(main));
        shadowOf(app).grantPermissions(STORAGE);
        main.onRequestPermissionsResult(2, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        idle();
        return main;
    }

    @Test
    public void grantOpensTheScreenAPushAskedFor() throws Exception {
        signIn();
        String[] titles = {"Browse", "Help", "My Profile", "My Wishlist", "My Shopping Cart", "Settings"};
        for (int i = 0; i < titles.length; i++) {
            // activityToBeOpened values "2" to "7" pick Browse, Help, My Profile, My Wishlist, My
            // Shopping Cart and Settings in turn; only "7" gives a SettingsFragment, the rest a
            // WebFragment.
            MainDrawerActivity main = grantedAfterStart(new Intent(app, MainDrawerActivity.class).putExtra("activityToBeOpened", String.valueOf(i + 2)));
            assertEquals(titles[i], main.mTitleText.getText().toString());
            assertEquals(i == 5 ? SettingsFragment.class : WebFragment.class, screen(main).getClass());
        }
        String offer = "https://www.shop.example/offer";
        // A weburl extra instead opens a web screen that loads exactly that address once storage
        // is granted.
        assertEquals(offer, loadedUrl(grantedAfterStart(new Intent(app, MainDrawerActivity.class).putExtra("weburl", offer))));
    }
}
