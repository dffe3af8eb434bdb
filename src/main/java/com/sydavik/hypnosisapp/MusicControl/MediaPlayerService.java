package com.sydavik.hypnosisapp.MusicControl;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.sydavik.hypnosisapp.Activity.MainDrawerActivity;
import com.sydavik.hypnosisapp.R;
import com.sydavik.hypnosisapp.SharedPreferances.PlayingStatus;
import com.sydavik.hypnosisapp.SharedPreferances.PlayingStatusTemp;

/**
 * Playback notification (id 1) and its remote control. "action_play" resumes the MusicControl
 * player, "action_pause" pauses it, "action_stop" removes the notification and stops the service.
 * Actions sent by the notification's own button are broadcast back so that open screens follow.
 */
public class MediaPlayerService extends Service {

    public static final String ACTION_PLAY = "action_play";
    public static final String ACTION_PAUSE = "action_pause";
    public static final String ACTION_STOP = "action_stop";
    static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    private final PlayingStatus playingStatus = new PlayingStatus();
    private final PlayingStatusTemp playingStatusTemp = new PlayingStatusTemp();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        boolean fromNotification = intent != null && intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        MusicControl musicControl = MusicControl.getInstance(getApplicationContext());
        if (ACTION_PLAY.equals(action)) {
            // Before the first track there is no player: only the notification is shown.
            if (!musicControl.isNull() && !musicControl.isIsplaying()) {
                musicControl.playMusic();
            }
            showNotification(true);
            if (fromNotification) {
                // As the screens' own play buttons do: the saved position comes back from the temp
                // store when the main slot is empty.
                if (playingStatus.loadPosition(this) == null) {
                    playingStatus.storePosition(this, playingStatusTemp.loadPosition(this));
                }
                // "Pause" tells the receivers that playback was paused and is now resumed.
                tellScreens("Pause");
            }
        } else if (ACTION_PAUSE.equals(action)) {
            if (musicControl.isIsplaying()) {
                musicControl.stopMusic();
            }
            showNotification(false);
            if (fromNotification) {
                // As the screens' own pause buttons do: while paused the position waits in the
                // temp store.
                playingStatusTemp.storePosition(this, playingStatus.loadPosition(this));
                playingStatus.clearAllPos(this);
                tellScreens("Playing");
            }
        } else if (ACTION_STOP.equals(action)) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(1);
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    /**
     * Posts notification 1 with the stored title. While playing it offers Pause, else Play.
     */
    private void showNotification(boolean playing) {
        SharedPreferences sharedpreferences = getSharedPreferences("MyPREFERENCES", Context.MODE_PRIVATE);
        String title = sharedpreferences.getString("title", "");

        // The extras that MainDrawerActivity.onCreate reads: "pause" while playing, "play" while
        // paused.
        Intent openIntent = new Intent(this, MainDrawerActivity.class);
        openIntent.putExtra("value", "GoPlaying");
        openIntent.putExtra("mystatus", playing ? "pause" : "play");
        openIntent.putExtra("title", title);
        // A running app is only brought to the front: recreating MainDrawerActivity would stop
        // the music in its onDestroy.
        openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, openIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent buttonIntent = new Intent(this, MediaPlayerService.class);
        buttonIntent.setAction(playing ? ACTION_PAUSE : ACTION_PLAY);
        buttonIntent.putExtra(EXTRA_FROM_NOTIFICATION, true);
        PendingIntent buttonPendingIntent = PendingIntent.getService(this, 1, buttonIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder notificationBuilder = new Notification.Builder(this);
        notificationBuilder.setContentTitle(title)
                .setContentText("Hypnosis Downloads")
                .setSmallIcon(R.drawable.hypnosis_star)
                .setContentIntent(contentIntent)
                .setOngoing(playing)
                .addAction(playing ? R.drawable.ic_pause : R.drawable.ic_play, playing ? "Pause" : "Play", buttonPendingIntent);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(1, notificationBuilder.build());
    }

    private void tellScreens(String state) {
        Intent stateIntent = new Intent("com.my.app");
        stateIntent.putExtra("extra", state);
        sendBroadcast(stateIntent);
        sendBroadcast(new Intent("updatefromnotif"));
    }
}
