/*
 * Tests the popup menu shown on a long press of a My Downloads row, whose entries depend on
 * whether the file is downloaded, its type and where it is stored. Details, Download again, Delete
 * and Move to are each chosen from that menu and checked through their effects: the Details
 * dialog's labels, the file on disk, the toast, the next menu's entries and the playback state.
 * Robolectric shadows supply media metadata, a playable track, dialogs, popup menus, toasts and a
 * second external storage directory standing for an SD card; Download again fetches from the local
 * store server.
 */
package com.sydavik.hypnosisapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.sydavik.hypnosisapp.Activity.MainDrawerActivity;
import com.sydavik.hypnosisapp.MusicControl.MusicControl;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The row menu on a long press. Rows: 1 "Sleep & Relax" mp3, 3 "Relaxation Script" pdf, 5 "Better Sleep Audio" mp3. */
public class RowMenuTest extends AppTest {

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void entriesFollowTypeAndStorageAndDetailsDescribeTheFile() throws Exception {
        File track = new File(downloads(), "Sleep_and_Relax.mp3");
        // Registers a duration of 185000 ms for the file's absolute path, which Details shows as
        // "3 minutes 05 seconds".
        ShadowMediaMetadataRetriever.addMetadata(track.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "185000");
        MainDrawerActivity main = openDownloads("Sleep_and_Relax.mp3", "Relaxation_Script.pdf");
        // GregorianCalendar counts months from 0, so month 2 appears as 03 in the Details label;
        // the date is read when the dialog opens, so setting it after the screen loads still
        // counts.
        track.setLastModified(new GregorianCalendar(2024, 2, 15, 12, 0).getTimeInMillis());

        // The downloaded pdf on row 3 offers View where an mp3 offers Play; the row 5 track, not
        // downloaded, offers only Download and Details.
        assertArrayEquals(new String[] {"View", "Download again", "Delete", "Move to", "Details"}, entries(longPress(main, 3)));
        assertArrayEquals(new String[] {"Download", "Details"}, entries(longPress(main, 5)));
        PopupMenu menu = longPress(main, 1);
        assertArrayEquals(new String[] {"Play", "Download again", "Delete", "Move to", "Details"}, entries(menu));

        choose(menu, "Details");
        Dialog details = ShadowDialog.getLatestDialog();
        assertEquals("Sleep & Relax", text(details, R.id.txt_name));
        assertEquals("Yes", text(details, R.id.txt_downloaded));
        assertEquals("Sleep_and_Relax.mp3", text(details, R.id.txt_file_name));
        assertEquals("2.04 KB", text(details, R.id.txt_file_size));
        assertEquals("3 minutes 05 seconds", text(details, R.id.txt_duration));
        assertEquals("/Internal Storage/HypnosisDownloads/", text(details, R.id.txt_path));
        assertEquals("15/03/2024", text(details, R.id.txt_lastupdated));

        choose(longPress(main, 5), "Details");
        details = ShadowDialog.getLatestDialog();
        assertEquals("Better Sleep Audio", text(details, R.id.txt_name));
        assertEquals("Not yet", text(details, R.id.txt_downloaded));
        // For a file not yet downloaded the file name and duration rows are hidden rather than
        // left empty.
        assertEquals(View.GONE, details.findViewById(R.id.ll_filename).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.ll_duration).getVisibility());
    }

    @Test
    public void pauseIsOfferedOnlyForTheTrackThatPlaysAndDeletingItStopsIt() throws Exception {
        File track = new File(downloads(), "Sleep_and_Relax.mp3");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track.getPath()), new MediaInfo(185000, 0));
        MainDrawerActivity main = openDownloads("Sleep_and_Relax.mp3", "Better_Sleep_Audio.mp3");
        // a downloaded track without a duration tag
        choose(longPress(main, 5), "Details");
        // The row 5 mp3 is downloaded but has no duration metadata, so its duration label is
        // empty.
        assertEquals("", text(ShadowDialog.getLatestDialog(), R.id.txt_duration));
        row(main, 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.onBackPressed();

        // Only the row whose track is playing offers Pause; the other mp3 still offers Play.
        assertEquals("Pause", entries(longPress(main, 1))[0]);
        assertEquals("Play", entries(longPress(main, 5))[0]);

        // Deleting the playing track must also stop playback and hide the bottom player bar.
        choose(longPress(main, 1), "Delete");
        assertFalse(track.exists());
        assertFalse(MusicControl.getInstance(app).isIsplaying());
        assertEquals(View.GONE, main.findViewById(R.id.ll_down_player).getVisibility());
    }

    @Test
    public void downloadAgainFetchesTheFileAndDeleteRemovesIt() throws Exception {
        MainDrawerActivity main = openDownloads("Relaxation_Script.pdf");
        final File script = new File(downloads(), "Relaxation_Script.pdf");
        final byte[] served = Files.readAllBytes(Paths.get("stubs/files/relax-script.pdf"));

        choose(longPress(main, 3), "Download again");
        // The download runs off the test thread, so waitUntil polls until the file reaches the
        // served length before its bytes are compared.
        waitUntil(() -> script.length() == served.length);
        assertArrayEquals(served, Files.readAllBytes(script.toPath()));

        choose(longPress(main, 3), "Delete");
        assertFalse(script.exists());
        assertEquals("Download Deleted", ShadowToast.getTextOfLatestToast());
        // After Delete the row is treated as not downloaded again and offers Download and Details
        // only.
        assertArrayEquals(new String[] {"Download", "Details"}, entries(longPress(main, 3)));
    }

    @Test
    public void moveToOffersTheOtherStorageAndNeedsAnSdCard() throws Exception {
        MainDrawerActivity main = openDownloads("Sleep_and_Relax.mp3");
        File onPhone = new File(downloads(), "Sleep_and_Relax.mp3");

        choose(longPress(main, 1), "Move to");
        PopupMenu where = ShadowPopupMenu.getLatestPopupMenu();
        // The Move to submenu lists only the storage the file is not on, here SD Card.
        assertArrayEquals(new String[] {"SD Card"}, entries(where));
        choose(where, "SD Card");
        // With no second external directory the move is refused with a toast and the file stays
        // put.
        assertEquals("SD Card is not present", ShadowToast.getTextOfLatestToast());
        assertTrue(onPhone.exists());

        ShadowEnvironment.addExternalDir("sdcard");
        // After addExternalDir, index 1 of getExternalFilesDirs is the card's HypnosisDownloads
        // folder, where the moved file must land.
        File onCard = new File(ContextCompat.getExternalFilesDirs(app, "HypnosisDownloads")[1], "Sleep_and_Relax.mp3");
        choose(longPress(main, 1), "Move to");
        choose(ShadowPopupMenu.getLatestPopupMenu(), "SD Card");
        assertTrue(onCard.exists());
        assertFalse(onPhone.exists());

        choose(longPress(main, 1), "Move to");
        where = ShadowPopupMenu.getLatestPopupMenu();
        // Once the file is on the card, the only target offered is Phone Storage, and moving back
        // removes it from the card.
        assertArrayEquals(new String[] {"Phone Storage"}, entries(where));
        choose(where, "Phone Storage");
        assertTrue(onPhone.exists());
        assertFalse(onCard.exists());
    }
}
