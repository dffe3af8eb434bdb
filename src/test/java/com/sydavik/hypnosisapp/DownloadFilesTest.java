package com.sydavik.hypnosisapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.sydavik.hypnosisapp.Activity.MainDrawerActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Download, open a document, course and physical rows, and the duplicate-file cleanup.
 * Rows: 3 Relaxation Script (pdf), 7 Better Sleep Book (ePub), 8 (Kindle), 10 Stop Smoking CD Set,
 * 12 Deep Relaxation Course, 14 Retired Course.
 */
@Config(qualifiers = "w400dp-h1600dp")
public class DownloadFilesTest extends AppTest {

    private static byte[] served(String file) throws Exception {
        return Files.readAllBytes(Paths.get("stubs/files", file));
    }

    private static File put(File dir, String name, byte[] bytes) throws Exception {
        dir.mkdirs();
        // Returns the written File, so tests can check afterwards whether it still exists.
        return Files.write(new File(dir, name).toPath(), bytes).toFile();
    }

    /** Adds an SD card and returns its app download folder. */
    private File sdCardFolder() {
        // With the SdCard shadow, each added volume is listed after the phone's folder, so index 1
        // is the SD card's HypnosisDownloads folder and index 0 the phone's.
        ShadowEnvironment.addExternalDir("sdcard1");
        return app.getExternalFilesDirs("HypnosisDownloads")[1];
    }

    private static void answer(String message, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Fails before clicking if the latest dialog is not the one expected.
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
    }

    private boolean downloading() {
        // The in-progress list lives in its own "MyPREFERENCES1" file. A download counts as
        // running while that list contains the row's title.
        String list = app.getSharedPreferences("MyPREFERENCES1", Context.MODE_PRIVATE).getString("isDownloading", "");
        return list.contains("Relaxation Script");
    }

    @Test
    public void tappedRowDownloadsTheServersFileAndOffersCancelWhileDownloading() throws Exception {
        MainDrawerActivity main = openDownloads();
        row(main, 3).performClick();
        answer("Do you want to download the file?", AlertDialog.BUTTON_POSITIVE);
        // Gives up after 50 tasks, and the assertion below then fails.
        for (int i = 0; i < 50 && !downloading(); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask(); // up to the ok click, and nothing after it
        }
        assertTrue(downloading());
        row(main, 3).performClick();
        // The negative button declines the cancel, so the download keeps running to the end.
        answer("Cancel Download?", AlertDialog.BUTTON_NEGATIVE);

        // Notification id 1 is also used for the completion notice once a download finishes.
        waitUntil(() -> notification() != null);
        assertEquals("Your download is complete and ready to use.", notification().extras.getString(Notification.EXTRA_TEXT));
        assertArrayEquals(served("relax-script.pdf"), Files.readAllBytes(new File(downloads(), "Relaxation_Script.pdf").toPath()));
        assertFalse(downloading());
        // the row now counts as downloaded: a tap opens the document
        row(main, 3).performClick();
        // Once the file exists, a tap opens it instead of asking to download again.
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void confirmedCancelStopsTheDownload() throws Exception {
        MainDrawerActivity main = openDownloads();
        List<Runnable> held = new ArrayList<>(); // the download's task waits here until after the cancel
        // AsyncTask background work is collected in held instead of running, so the cancel is
        // confirmed before the download starts.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        row(main, 3).performClick();
        answer("Do you want to download the file?", AlertDialog.BUTTON_POSITIVE);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(downloading());
        row(main, 3).performClick();
        answer("Cancel Download?", AlertDialog.BUTTON_POSITIVE);
        shadowOf(Looper.getMainLooper()).idle();
        // The held task runs only now, after the cancel, so no file, notification or list entry
        // may remain.
        held.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(downloading());
        assertNull(notification());
        assertFalse(new File(downloads(), "Relaxation_Script.pdf").exists());
    }

    @Test
    public void failedDownloadShowsTheError() throws Exception {
        put(downloads(), "temp", new byte[0]); // a file where the temp folder belongs: nothing can be saved
        MainDrawerActivity main = openDownloads();
        row(main, 3).performClick();
        answer("Do you want to download the file?", AlertDialog.BUTTON_POSITIVE);
        // Saving fails because "temp" is a file, and the error toast is the only result.
        waitUntil(() -> ShadowToast.showedToast("There was an error while downloading the file"));
        assertFalse(new File(downloads(), "Relaxation_Script.pdf").exists());
        assertFalse(downloading());
    }

    @Test
    public void withSdCardChosenTheFileLandsInTheSdCardsAppFolder() throws Exception {
        File sd = sdCardFolder();
        // "1" selects the SD card as the download location; "0" is phone storage, as the fallback
        // test shows.
        prefs().edit().putString("storage", "1").commit();
        MainDrawerActivity main = openDownloads();
        row(main, 3).performClick();
        answer("Do you want to download the file?", AlertDialog.BUTTON_POSITIVE);
        waitUntil(() -> notification() != null);
        assertArrayEquals(served("relax-script.pdf"), Files.readAllBytes(new File(sd, "Relaxation_Script.pdf").toPath()));
        // The phone folder stays empty when the SD card is chosen.
        assertFalse(new File(downloads(), "Relaxation_Script.pdf").exists());
    }

    @Test
    public void sdCardChosenButGoneFallsBackToPhoneStorage() throws Exception {
        // No SD card volume is added here, so only the phone folder exists. The app switches
        // "storage" back to "0", warns, and saves there.
        prefs().edit().putString("storage", "1").commit();
        MainDrawerActivity main = openDownloads();
        row(main, 3).performClick();
        answer("Do you want to download the file?", AlertDialog.BUTTON_POSITIVE);
        waitUntil(() -> notification() != null);
        assertTrue(ShadowToast.showedToast("SD card is not present. Changing default download location to phone storage"));
        assertEquals("0", prefs().getString("storage", ""));
        assertArrayEquals(served("relax-script.pdf"), Files.readAllBytes(new File(downloads(), "Relaxation_Script.pdf").toPath()));
    }

    @Test
    public void downloadedDocumentsOpenInAViewerWithTheirMimeTypeOrSayNoneIsThere() throws Exception {
        put(downloads(), "Relaxation_Script.pdf", served("relax-script.pdf"));
        put(downloads(), "Better_Sleep_Book.epub", served("sleep-book.epub"));
        put(downloads(), "Better_Sleep_Book.mobi", served("sleep-book.mobi"));
        MainDrawerActivity main = openDownloads();
        // Each case holds a row position, the MIME type expected on the view intent, and the file
        // name expected at the end of the content URI.
        String[][] cases = {{"3", "application/pdf", "Relaxation_Script.pdf"},
                {"7", "application/epub+zip", "Better_Sleep_Book.epub"},
                {"8", "application/x-mobipocket-ebook", "Better_Sleep_Book.mobi"}};
        for (String[] c : cases) {
            row(main, Integer.parseInt(c[0])).performClick();
            Intent view = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            // Files are shared through the app's FileProvider authority, and the read grant lets
            // the viewer open the content URI.
            assertEquals("content", view.getData().getScheme());
            assertEquals("com.sydavik.hypnosisapp.provider", view.getData().getAuthority());
            assertEquals(c[2], view.getData().getLastPathSegment());
            assertEquals(c[1], view.getType());
            assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        }

        // With checkActivities on, starting an activity that no app resolves fails as on a device,
        // so the app's fallback toasts appear.
        shadowOf(app).checkActivities(true); // the host has no viewer app
        row(main, 3).performClick();
        assertEquals("Unable to Open PDF file. Please download PDF Viewer.", ShadowToast.getTextOfLatestToast());
        row(main, 7).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unsupported file format"));
    }

    private static String notice() {
        // Notices appear in a dialog whose tvpopup text view holds the message.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvpopup)).getText().toString();
    }

    @Test
    public void physicalRowShowsShippingNoticeAndCourseRowsOpenTheLinkOrAskToLogIn() throws Exception {
        MainDrawerActivity main = openDownloads();
        row(main, 10).performClick();
        assertEquals("This physical product will have been shipped to you, if you haven't received it within 28 days please contact support.", notice());

        // The retired course needs an answer from the server, hence the wait. It only shows the
        // login notice and starts no browser.
        row(main, 14).performClick();
        waitUntil(() -> notice().equals("Please log in to courses.example/u or your LearnHub app for access to this course"));
        final Dialog loginNotice = ShadowDialog.getLatestDialog();
        assertNull(shadowOf(main).getNextStartedActivity());

        row(main, 12).performClick();
        // Waits for a new dialog instance, since the login notice is still the latest one until
        // the course row answers.
        waitUntil(() -> ShadowDialog.getLatestDialog() != loginNotice);
        final Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        assertEquals("Opening your course in the browser…", notice());
        waitUntil(() -> !notice.isShowing()); // closed with the browser opening, after 4 s
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The URL is passed as the failure message so that a mismatch shows the full link.
        assertTrue(browser.getDataString(), browser.getDataString().endsWith("/courses/deep-relaxation-101"));
    }

    @Test
    public void fileInBothStoragesOffersToDeleteTheCopyOutsideTheDefaultStorage() throws Exception {
        // The same file sits in both storages while the default stays phone storage, so the SD
        // copy is the one outside the default.
        File sdCopy = put(sdCardFolder(), "Relaxation_Script.pdf", served("relax-script.pdf"));
        File phoneCopy = put(downloads(), "Relaxation_Script.pdf", served("relax-script.pdf"));
        MainDrawerActivity main = openDownloads();
        row(main, 3).performClick();
        assertEquals("File found in multiple storages", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        answer("Delete unnecessary file?", AlertDialog.BUTTON_POSITIVE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Download Deleted", ShadowToast.getTextOfLatestToast());
        assertFalse(sdCopy.exists());
        assertTrue(phoneCopy.exists());
        // After the cleanup no viewer is launched; the tap only removed the extra copy.
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
