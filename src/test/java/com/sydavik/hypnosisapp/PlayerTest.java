/*
 * Robolectric tests that drive MainDrawerActivity through playing a downloaded track: tapping its
 * row, the player screen's labels, seek bar and play/pause button, the My Downloads bottom bar,
 * the drawer's Player entry and the playback notification with its button and tap intents.
 * downloadsWithTrack registers the file's length with ShadowMediaPlayer so the host player can
 * prepare it, and advance moves the paused main looper's clock so progress updates and track
 * completion fire. Intents the app starts for MediaPlayerService are handed by deliver to a
 * freshly built service, as the system would. Activity and service share playback state through
 * the MusicControl singleton, which playing() reads. The last test checks the time, progress and
 * size formatters the labels, seek bar and Details dialog use.
 */
package com.sydavik.hypnosisapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sydavik.hypnosisapp.Activity.MainDrawerActivity;
import com.sydavik.hypnosisapp.Adapter.DownloadRecycleviewAdapter;
import com.sydavik.hypnosisapp.Fragment.PlayerFragment;
import com.sydavik.hypnosisapp.MusicControl.MediaPlayerService;
import com.sydavik.hypnosisapp.MusicControl.MusicControl;
import com.sydavik.hypnosisapp.MusicControl.Utilities;

import java.io.File;
import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/** Play a downloaded track, the playback notification, and the time formats they show. */
public class PlayerTest extends AppTest {
    /**
     * 185000 ms is 185 s, that is 3 min 5 s; it is both the duration registered with the media
     * player and the time advanced to reach the track's end.
     */
    private static final int LENGTH = 185000; // 3:05

    /** The user's downloaded "Sleep & Relax" (row 1), known to the host's media player; My Downloads open. */
    private MainDrawerActivity downloadsWithTrack() throws Exception {
        File track = new File(downloads(), "Sleep_and_Relax.mp3");
        // MediaInfo takes the duration and a preparation delay of 0 ms, so the track is ready as
        // soon as the looper runs; the third test leaves the file unregistered to get a track the
        // player cannot open.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track.getPath()), new MediaInfo(LENGTH, 0));
        return openDownloads(track.getName());
    }

    /**
     * idleFor moves the main looper's clock forward by ms and runs every task due by then;
     * advance(0) only runs what is already due, such as posted playback starts.
     */
    private static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String text(MainDrawerActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static int icon(MainDrawerActivity main, int id) {
        // getCreatedFromResId gives the drawable resource the ImageView's image was made from, so
        // icons can be compared with R.drawable ids.
        return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private boolean playing() {
        return MusicControl.getInstance(app).isIsplaying();
    }

    /** Delivers the service intent the app last started, as the system would. */
    private void deliverStartedService(String action) {
        // Takes the next intent from the application's started-service queue, so each call
        // consumes one; asserting its action makes a missing or different start fail here rather
        // than later.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(action, started.getAction());
        deliver(started);
    }

    private static void deliver(Intent intent) {
        // A new service instance per intent, created and then given the intent with flags 0 and
        // start id 1; idling afterwards runs the UI updates the service posts.
        Robolectric.buildService(MediaPlayerService.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tappingADownloadedTrackPlaysItAndTheScreensFollow() throws Exception {
        MainDrawerActivity main = downloadsWithTrack();
        row(main, 1).performClick();
        advance(0);
        assertTrue(playing());
        assertEquals("Sleep & Relax", text(main, R.id.play_title));
        assertEquals(R.drawable.ic_pause, icon(main, R.id.player_btn));

        // At 65.5 s the elapsed label shows 1:05 and the second label shows the full length 3:05;
        // the seek bar is 65500 / 185000 = 35.4 %, truncated to 35.
        advance(65500);
        assertEquals("1:05", text(main, R.id.spend_time));
        assertEquals("3:05", text(main, R.id.remaining_time));
        SeekBar seekBar = main.findViewById(R.id.play_seekbar);
        assertEquals(35, seekBar.getProgress());

        // Setting progress alone does not seek; the listener's onStopTrackingTouch does, mapping
        // 50 % of 185000 ms to 92500 ms, which shows as 1:32 even 200 ms later.
        seekBar.setProgress(50);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        advance(200);
        assertEquals("1:32", text(main, R.id.spend_time));

        main.findViewById(R.id.player_playpause_layout).performClick();
        assertFalse(playing());
        assertEquals(R.drawable.ic_play, icon(main, R.id.player_btn));
        // While paused, 5 s of looper time must leave the elapsed label unchanged.
        advance(5000);
        assertEquals("1:32", text(main, R.id.spend_time));
        main.findViewById(R.id.player_playpause_layout).performClick();
        assertTrue(playing());
        assertEquals(R.drawable.ic_pause, icon(main, R.id.player_btn));

        // Back on My Downloads the bottom bar shows the track and toggles it.
        main.onBackPressed();
        advance(0);
        // After Back the bottom bar on My Downloads must be visible and mirror the player's state
        // with its own play_btn icon.
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_down_player).getVisibility());
        assertEquals("Sleep & Relax", text(main, R.id.lbl_play_name));
        assertEquals(R.drawable.ic_pause, icon(main, R.id.play_btn));
        main.findViewById(R.id.player_btn_layout).performClick();
        assertFalse(playing());
        assertEquals(R.drawable.ic_play, icon(main, R.id.play_btn));
        main.findViewById(R.id.player_btn_layout).performClick();
        assertTrue(playing());

        // The bar reopens the player; paused there, the drawer's Player entry starts the track again.
        main.findViewById(R.id.ll_down_player).performClick();
        advance(0);
        assertEquals(R.drawable.ic_pause, icon(main, R.id.player_btn));
        main.findViewById(R.id.player_playpause_layout).performClick();
        main.onBackPressed();
        advance(0);
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        advance(0);
        ExpandableListView drawer = main.findViewById(R.id.navList);
        // Child 1 of the drawer list is the Player entry; position and id are both passed as 1.
        drawer.performItemClick(drawer.getChildAt(1), 1, 1);
        advance(0);
        assertTrue(playing());
        // The activity's PlayingState field and the "playstate" preference must agree after the
        // drawer restarts the paused track.
        assertEquals("Playing", main.PlayingState);
        assertEquals("Playing", prefs().getString("playstate", ""));

        // It shows the play icon again when the track ends.
        advance(LENGTH);
        assertFalse(playing());
        assertEquals(R.drawable.ic_play, icon(main, R.id.player_btn));
    }

    @Test
    public void pausingFromTheNotificationPausesThePlayerAndTheScreensShowPlay() throws Exception {
        MainDrawerActivity main = downloadsWithTrack();
        row(main, 1).performClick();
        advance(0);
        // Tapping the row starts the service with ACTION_PLAY; delivering that intent is what
        // builds the notification read below.
        deliverStartedService(MediaPlayerService.ACTION_PLAY);
        Notification shown = notification();
        assertEquals("Sleep & Relax", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Pause", shown.actions[0].title.toString());
        // The notification's tap opens MainDrawerActivity with "GoPlaying", the track title, and a
        // mystatus of "pause" while playing and "play" once paused.
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainDrawerActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("GoPlaying", open.getStringExtra("value"));
        assertEquals("pause", open.getStringExtra("mystatus"));
        assertEquals("Sleep & Relax", open.getStringExtra("title"));

        Intent button = shadowOf(shown.actions[0].actionIntent).getSavedIntent();
        assertEquals(MediaPlayerService.class.getName(), button.getComponent().getClassName());
        // The notification's first action intent goes to MediaPlayerService; delivering it pauses
        // playback and must update both the player button and the bottom bar button, then rebuild
        // the notification with a "Play" action.
        deliver(button);
        assertFalse(playing());
        assertEquals(R.drawable.ic_play, icon(main, R.id.player_btn));
        assertEquals(R.drawable.ic_play, icon(main, R.id.play_btn));
        Notification paused = notification();
        assertEquals("Play", paused.actions[0].title.toString());
        assertEquals("play", shadowOf(paused.contentIntent).getSavedIntent().getStringExtra("mystatus"));

        deliver(shadowOf(paused.actions[0].actionIntent).getSavedIntent());
        assertTrue(playing());
        assertEquals(R.drawable.ic_pause, icon(main, R.id.player_btn));
        assertEquals(R.drawable.ic_pause, icon(main, R.id.play_btn));

        // Paused on the player's own button, resumed from the notification: the labels move on.
        main.findViewById(R.id.player_playpause_layout).performClick();
        // Pausing from the player's own button also starts the service, with ACTION_PAUSE, so the
        // notification learns of it before its button is used to resume.
        deliverStartedService(MediaPlayerService.ACTION_PAUSE);
        advance(5000);
        String at = text(main, R.id.spend_time);
        deliver(shadowOf(notification().actions[0].actionIntent).getSavedIntent());
        assertEquals("Playing", prefs().getString("playstate", ""));
        advance(5000);
        // After resuming, 5 s of looper time must move the elapsed label away from the value read
        // while paused.
        assertFalse(at.equals(text(main, R.id.spend_time)));

        // The row menu's Pause and Play act through the service.
        main.onBackPressed();
        advance(0);
        // longPress and choose act on row 1's popup menu; each entry starts the service rather
        // than the player directly.
        choose(longPress(main, 1), "Pause");
        deliverStartedService(MediaPlayerService.ACTION_PAUSE);
        assertFalse(playing());
        choose(longPress(main, 1), "Play");
        deliverStartedService(MediaPlayerService.ACTION_PLAY);
        assertTrue(playing());

        // Paused from the notification while on My Downloads, the next screen still shows it paused.
        deliver(shadowOf(notification().actions[0].actionIntent).getSavedIntent());
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        advance(0);
        ExpandableListView drawer = main.findViewById(R.id.navList);
        // Child 3 is Help, below the Player entry; the bottom bar there must still show play after
        // the pause from the notification.
        drawer.performItemClick(drawer.getChildAt(3), 3, 3); // Help, below the Player entry
        advance(0);
        assertEquals("Help", text(main, R.id.tv_heading));
        assertEquals(R.drawable.ic_play, icon(main, R.id.play_btn));

        // The tap intent is saved before ACTION_STOP, because after stop notification() returns
        // null.
        Intent reopen = shadowOf(notification().contentIntent).getSavedIntent();
        deliver(new Intent(app, MediaPlayerService.class).setAction(MediaPlayerService.ACTION_STOP));
        assertNull(notification());

        // The notification's tap, when it has to start the app anew, shows the paused track in the bottom bar.
        MainDrawerActivity reopened = Robolectric.buildActivity(MainDrawerActivity.class, reopen).setup().get();
        // A new activity started from the saved tap intent must show the paused track in its
        // bottom bar.
        assertEquals("Sleep & Relax", text(reopened, R.id.lbl_play_name));
        assertEquals(R.drawable.ic_play, icon(reopened, R.id.play_btn));
    }

    @Test
    public void aTrackThePlayerCannotOpenPlaysNothingAndItsButtonStillAnswers() throws Exception {
        // Without addMediaInfo the host player has no media for this file, so the title is shown
        // but the play button must leave playback off.
        MainDrawerActivity main = openDownloads("Sleep_and_Relax.mp3"); // not known to the host's player
        row(main, 1).performClick();
        advance(0);
        assertEquals("Sleep & Relax", text(main, R.id.play_title));
        main.findViewById(R.id.player_playpause_layout).performClick();
        advance(200);
        assertFalse(playing());
    }

    @Test
    public void playBeforeTheFirstTrackOnlyShowsTheNotification() {
        prefs().edit().putString("title", "Sleep & Relax").commit();
        // ACTION_PLAY with no track ever loaded leaves MusicControl empty yet still posts a
        // notification titled from the "title" preference.
        deliver(new Intent(app, MediaPlayerService.class).setAction(MediaPlayerService.ACTION_PLAY));
        assertTrue(MusicControl.getInstance(app).isNull());
        assertEquals("Sleep & Relax", notification().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void timesAndSizesAreFormattedForLabelsSeekBarAndDetails() {
        Utilities utils = new Utilities();
        // Minutes are not padded and hours appear only past 60 min: 3725000 ms is 1 h 2 min 5 s,
        // giving 1:02:05.
        assertEquals("0:00", utils.milliSecondsToTimer(0));
        assertEquals("3:05", utils.milliSecondsToTimer(185000));
        assertEquals("1:02:05", utils.milliSecondsToTimer(3725000));
        // The percentage is truncated: 65000 / 185000 is 35.1 %, giving 35.
        assertEquals(35, utils.getProgressPercentage(65000, 185000));
        assertEquals(100, utils.getProgressPercentage(185000, 185000));
        assertEquals(0, utils.getProgressPercentage(0, 500));
        // The result lands on whole seconds: half of 125.5 s would be 62750 ms, but the expected
        // value is 62000.
        assertEquals(62000, utils.progressToTimer(50, 125500));
        assertEquals(0, utils.progressToTimer(0, 185000));

        // The activity is only built, not created; Timeconvert needs no layout.
        MainDrawerActivity main = Robolectric.buildActivity(MainDrawerActivity.class).get();
        DownloadRecycleviewAdapter adapter = new DownloadRecycleviewAdapter(main, Collections.emptyList());
        // The player fragment, the activity and the download adapter each have a Timeconvert, and
        // all three must zero-pad minutes the same way.
        for (String formatted : new String[] {new PlayerFragment().Timeconvert(185000), main.Timeconvert(185000), adapter.Timeconvert(185000)}) {
            assertEquals("03:05", formatted);
        }
        for (String formatted : new String[] {new PlayerFragment().Timeconvert(3725000), main.Timeconvert(3725000), adapter.Timeconvert(3725000)}) {
            assertEquals("01:02:05", formatted);
        }

        // Under an hour the duration is spelled out in words; from an hour on it uses h:mm:ss
        // followed by the pattern text.
        assertEquals("3 minutes 05 seconds", DownloadRecycleviewAdapter.formateMilliSeccond(185000));
        assertEquals("1:02:05 hh:mm:ss", DownloadRecycleviewAdapter.formateMilliSeccond(3725000));
        // Sizes divide by 1024 and keep two decimals: 2089 bytes is 2.04 KB, 1572864 bytes is
        // exactly 1.50 MB.
        assertEquals("2.04 KB", DownloadRecycleviewAdapter.getStringSizeLengthFile(2089));
        assertEquals("1.50 MB", DownloadRecycleviewAdapter.getStringSizeLengthFile(1572864));
        // The long literal matters: 2 * 1024^3 is 2147483648, one more than Integer.MAX_VALUE, so
        // int arithmetic would overflow.
        assertEquals("2.00 GB", DownloadRecycleviewAdapter.getStringSizeLengthFile(2L * 1024 * 1024 * 1024));
    }
}
