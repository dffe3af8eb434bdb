/*
 * Shows the playback screen for one track and keeps it in step with a shared MusicControl player.
 * onCreateView reads the saved track from the "MyPREFERENCES" store. From the activity's
 * PlayingState and mystatus strings it then either restarts the file through newPlaying or only
 * resumes on-screen polling through alreadyPlaying. A Handler reposts mUpdateTimeTask every 100 ms
 * while doRun is true, refreshing the time labels, seek bar and play/pause icon; dragging the seek
 * bar halts that loop and seeks on release. Button taps and outside broadcasts toggle playback,
 * and each toggle writes the new state to the activity field and to the "playstate" preference.
 */
package com.sydavik.hypnosisapp.Fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sydavik.hypnosisapp.Activity.MainDrawerActivity;
import com.sydavik.hypnosisapp.MusicControl.MediaPlayerService;
import com.sydavik.hypnosisapp.MusicControl.MusicControl;
import com.sydavik.hypnosisapp.MusicControl.Utilities;
import com.sydavik.hypnosisapp.R;
import com.sydavik.hypnosisapp.SharedPreferances.PlayingStatus;
import com.sydavik.hypnosisapp.SharedPreferances.PlayingStatusTemp;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Acts as its own click listener for the play/pause area and its own seek bar listener, so
 * onCreateView wires both with this.
 */
public class PlayerFragment extends Fragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {


    public TextView mPlayTitle;
    public TextView mPlayDescription;
    public TextView mSpendTime, mRemainingTime;
    public SeekBar mPlaySeekBar;
    String mSongName, mTitle, mDescription;
    RemoteControlReceiver receiver;
    IconChangeReceiver iconChangeReceiver;
    Typeface SemiBoldText;
    String SongFileName1;
    File SongFileNameFile;
    AssetFileDescriptor descriptor;
    long end;
    long start;
    String fileLocation;
    MainDrawerActivity mainActivity;
    RelativeLayout mPlayLayout;
    Utilities utils;
    SharedPreferences sharedpreferences;
    PlayingStatus playingStatus;
    PlayingStatusTemp playingStatusTemp;
    ImageView player_btn;
    /**
     * Handler that schedules mUpdateTimeTask; removing its callbacks cancels the pending run,
     * which is how polling is halted.
     */
    private Handler mHandler = new Handler();
    private long total;
    /**
     * Gates mUpdateTimeTask: a run that finds it false does nothing and does not repost, so
     * setting it false ends each running chain at its next tick.
     */
    public boolean doRun = true;
    SharedPreferences sharedPreferences;

    public PlayerFragment() {
    }


    public static PlayerFragment newInstance() {
        PlayerFragment fragment = new PlayerFragment();
        return fragment;
    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_player, container, false);
        // Requires arguments carrying "title" and "description"; these are the values the two
        // labels display, set just below.
        Bundle mBundle = getArguments();
        mTitle = mBundle.getString("title");
        mDescription = mBundle.getString("description");
        receiver = new RemoteControlReceiver();
        iconChangeReceiver = new IconChangeReceiver();
        mainActivity = (MainDrawerActivity) getActivity();
        // Recolours the host activity's status bar, app bar, drawer and drawer dividers to the
        // player colour; the cast means this fragment only works inside MainDrawerActivity.
        mainActivity.getWindow().setStatusBarColor(PlayerFragment.this.getActivity().getResources().getColor(R.color.drawer_color));
        mainActivity.mAppBarLayout.setBackgroundColor(PlayerFragment.this.getActivity().getResources().getColor(R.color.drawer_color));
        mainActivity.drawerlinearLayout.setBackgroundColor(PlayerFragment.this.getActivity().getResources().getColor(R.color.drawer_color));
        mainActivity.mNavigationExpandListView.setChildDivider((PlayerFragment.this.getActivity().getResources().getDrawable(R.color.drawer_color, null)));
        mPlayTitle = view.findViewById(R.id.play_title);
        mPlayDescription = view.findViewById(R.id.play_description);
        mSpendTime = view.findViewById(R.id.spend_time);
        mRemainingTime = view.findViewById(R.id.remaining_time);
        player_btn = view.findViewById(R.id.player_btn);
        mPlayTitle.setSelected(true);
        mPlayDescription.setSelected(true);
        mPlayTitle.setText(mTitle);
        mPlayDescription.setText(mDescription);
        mPlayLayout = view.findViewById(R.id.player_playpause_layout);
        mPlaySeekBar = view.findViewById(R.id.play_seekbar);
        ((MainDrawerActivity) getActivity()).ll_down_player.setVisibility(View.GONE);
        mPlaySeekBar.getProgressDrawable().setColorFilter(PlayerFragment.this.getResources().getColor(R.color.green), PorterDuff.Mode.SRC_IN);
        mPlaySeekBar.getThumb().setColorFilter(PlayerFragment.this.getResources().getColor(R.color.black), PorterDuff.Mode.SRC_IN);
        AssetManager am = PlayerFragment.this.getActivity().getAssets();
        SemiBoldText = Typeface.createFromAsset(am, String.format(Locale.US, "fonts/%s", "SF-UI-Display-Semibold.ttf"));
        mPlayTitle.setTypeface(SemiBoldText);
        mPlayDescription.setTypeface(SemiBoldText);
        utils = new Utilities();
        playingStatus = new PlayingStatus();
        playingStatusTemp = new PlayingStatusTemp();
        mPlayLayout.setOnClickListener(this);
        mPlaySeekBar.setOnSeekBarChangeListener(this);
        // Same preference file the rest of the class uses for "playstate" and the saved track.
        sharedpreferences = getActivity().getSharedPreferences("MyPREFERENCES", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        // Overwrites the argument values with the stored ones; the labels keep the argument text,
        // because setText already ran above.
        mTitle = sharedpreferences.getString("title", "");
        mDescription = sharedpreferences.getString("description", "");
        mSongName = sharedpreferences.getString("songName", "");
        // Path of the stored track; newPlaying plays it only if a file exists at that path.
        fileLocation = sharedpreferences.getString("filelocation", "");
        // Presets the icon from PlayingState; the block below sets it again in each branch for the
        // three known state strings.
        if (mainActivity.PlayingState.equalsIgnoreCase("Playing")) {
            if (MusicControl.getInstance(getActivity()).isIsplaying()) {
                player_btn.setImageResource(R.drawable.ic_pause);
                // Pause icon: 40 by 40 with 2 px padding right and bottom. The play icon uses 50
                // by 60 with 5 px on the left, and every icon change in this class repeats one of
                // these two sets.
                player_btn.setMaxHeight(40);
                player_btn.setMaxWidth(40);
                player_btn.setPadding(0, 0, 2, 2);
            }
        } else if (mainActivity.PlayingState.equalsIgnoreCase("Pause")) {
            player_btn.setImageResource(R.drawable.ic_play);
            player_btn.setMaxHeight(50);
            player_btn.setMaxWidth(60);
            player_btn.setPadding(5, 0, 0, 0);
        }
        // With a player already created, the result depends on both PlayingState and mystatus;
        // without one, the final else always starts the track fresh.
        if (!MusicControl.getInstance(getActivity()).isNull()) {
            // Playing: the player is left as it is and only polling resumes; mystatus decides just
            // the icon, play for "pause" and pause otherwise.
            if (mainActivity.PlayingState.equalsIgnoreCase("Playing")) {
                if (mainActivity.mystatus.equalsIgnoreCase("pause")) {
                    alreadyPlaying();
                    player_btn.setImageResource(R.drawable.ic_play);
                    player_btn.setMaxHeight(50);
                    player_btn.setMaxWidth(60);
                    player_btn.setPadding(5, 0, 0, 0);
                } else if (mainActivity.mystatus.equalsIgnoreCase("playing")) {
                    alreadyPlaying();
                    player_btn.setImageResource(R.drawable.ic_pause);
                    player_btn.setMaxHeight(40);
                    player_btn.setMaxWidth(40);
                    player_btn.setPadding(0, 0, 2, 2);
                } else {
                    alreadyPlaying();
                    player_btn.setImageResource(R.drawable.ic_pause);
                    player_btn.setMaxHeight(40);
                    player_btn.setMaxWidth(40);
                    player_btn.setPadding(0, 0, 2, 2);
                }
                editor.putString("playstate", "Playing");
                editor.commit();
            } else if (mainActivity.PlayingState.equalsIgnoreCase("Pause")) {

                // Pause: only mystatus "playing" restarts the track through newPlaying; every
                // other value resumes polling and shows the play icon.
                if (mainActivity.mystatus.equalsIgnoreCase("pause")) {
                    alreadyPlaying();
                    player_btn.setImageResource(R.drawable.ic_play);
                    player_btn.setMaxHeight(50);
                    player_btn.setMaxWidth(60);
                    player_btn.setPadding(5, 0, 0, 0);
                } else if (mainActivity.mystatus.equalsIgnoreCase("playing")) {
                    newPlaying();
                    player_btn.setImageResource(R.drawable.ic_pause);
                    player_btn.setMaxHeight(40);
                    player_btn.setMaxWidth(40);
                    player_btn.setPadding(0, 0, 2, 2);
                } else {
                    alreadyPlaying();
                    player_btn.setImageResource(R.drawable.ic_play);
                    player_btn.setMaxHeight(50);
                    player_btn.setMaxWidth(60);
                    player_btn.setPadding(5, 0, 0, 0);
                }
                // Normalises the state string to the exact "Pause" spelling, unless newPlaying()
                // has just started the track.
                if (!mainActivity.PlayingState.equals("Playing")) mainActivity.PlayingState = "Pause";
                editor.putString("playstate", mainActivity.PlayingState);
                editor.commit();
            } else if (mainActivity.PlayingState.equalsIgnoreCase("Noplay")) {
                editor.putString("playstate", "Playing");
                editor.commit();
                newPlaying();
                player_btn.setImageResource(R.drawable.ic_pause);
                player_btn.setMaxHeight(40);
                player_btn.setMaxWidth(40);
                player_btn.setPadding(0, 0, 2, 2);
            }
        } else {
            editor.putString("playstate", "Playing");
            editor.commit();
            newPlaying();
            player_btn.setImageResource(R.drawable.ic_pause);
            player_btn.setMaxHeight(40);
            player_btn.setMaxWidth(40);
            player_btn.setPadding(0, 0, 2, 2);
        }
        return view;
    }


    /**
     * Starts the stored file from the beginning: any existing player is reset first, the icon and
     * PlayingState switch to playing, and polling starts. If the file is missing, this method
     * changes nothing; any exception is printed and swallowed.
     */
    public void newPlaying() {
        try {
            SongFileNameFile = new File(fileLocation);
            if (SongFileNameFile.exists()) {

                if (!MusicControl.getInstance(getActivity()).isNull()) {
                    MusicControl.getInstance(getActivity()).resetMusic();
                }

                player_btn.setImageResource(R.drawable.ic_pause);
                player_btn.setMaxHeight(40);
                player_btn.setMaxWidth(40);
                player_btn.setPadding(0, 0, 2, 2);
                mainActivity.PlayingState = "Playing";

                MusicControl.getInstance(getActivity()).playMusic(fileLocation);

                mHandler.postDelayed(mUpdateTimeTask, 100);
                doRun = true;
                updateProgressBar();
                MusicControl.getInstance(getContext()).setlistener();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Used when the player already holds the track: nothing is restarted, only the polling loop is
     * scheduled.
     */
    public void alreadyPlaying() {
        updateProgressBar();
    }

    /**
     * Schedules one run of mUpdateTimeTask 100 ms from now; that run keeps reposting itself while
     * doRun stays true.
     */
    private void updateProgressBar() {
        mHandler.postDelayed(mUpdateTimeTask, 100);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.player_playpause_layout:
                // The tap toggles on the player's actual state, not on PlayingState.
                if (MusicControl.getInstance(getActivity()).isIsplaying()) {
                    player_btn.setImageResource(R.drawable.ic_play);
                    player_btn.setMaxHeight(50);
                    player_btn.setMaxWidth(60);
                    player_btn.setPadding(5, 0, 0, 0);
                    // Cleared before stopping, so the next polling tick ends the loop instead of
                    // reading a paused player.
                    doRun = false;
                    MusicControl.getInstance(getActivity()).stopMusic();
                    mainActivity.PlayingState = "Pause";
                    SharedPreferences.Editor editor = sharedpreferences.edit();
                    editor.putString("playstate", "Pause");
                    editor.commit();
                    // Moves the saved position from PlayingStatus to PlayingStatusTemp and clears
                    // the first; on resume the temp copy is written back only if PlayingStatus
                    // still holds none.
                    String time = playingStatus.loadPosition(getActivity());
                    playingStatusTemp.storePosition(getActivity(), time);
                    playingStatus.clearAllPos(getActivity());

                    // Tells MediaPlayerService about the pause with the "action_pause" action; the
                    // resume branch sends "action_play" the same way.
                    Intent i = new Intent(getActivity(), MediaPlayerService.class);
                    i.setAction("action_pause");

                    getActivity().startService(i);


                } else {
                    player_btn.setImageResource(R.drawable.ic_pause);
                    player_btn.setMaxHeight(40);
                    player_btn.setMaxWidth(40);
                    player_btn.setPadding(0, 0, 2, 2);
                    // Resumes the existing player; unlike newPlaying, it passes no file path.
                    MusicControl.getInstance(getActivity()).playMusic();
                    mHandler.postDelayed(mUpdateTimeTask, 100);
                    doRun = true;
                    mainActivity.PlayingState = "Playing";
                    SharedPreferences.Editor editor = sharedpreferences.edit();
                    editor.putString("playstate", "Playing");
                    editor.commit();
                    String time = playingStatus.loadPosition(getActivity());
                    // Puts back the position moved aside by the pause branch when nothing new has
                    // been stored since.
                    if (time == null) {
                        time = playingStatusTemp.loadPosition(getActivity());
                        playingStatus.storePosition(getActivity(), time);
                    }


                    Intent i = new Intent(getActivity(), MediaPlayerService.class);
                    i.setAction("action_play");

                    getActivity().startService(i);
                }
        }

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

        try {
            // Both durations are read on every change, including the programmatic ones from the
            // polling loop; any exception from the player disables the seek bar, and nothing in
            // this class enables it again.
            int currentDuration = MusicControl.getInstance(getActivity()).currentDuration();
            int totalDuration = MusicControl.getInstance(getActivity()).totalDuration();
            if (mainActivity.PlayingState.equalsIgnoreCase("Playing")) {
                // Only user drags update the labels here; setProgress calls from the polling loop
                // arrive with b false.
                if (b) {
                    mPlaySeekBar.setProgress(i);
                    mSpendTime.setText(Timeconvert(currentDuration));
                    mRemainingTime.setText(Timeconvert(totalDuration));
                }
            } else if (MusicControl.getInstance(getActivity()).isNull()) {
                Toast.makeText(getActivity(), "Media is not running", Toast.LENGTH_SHORT).show();
                mPlaySeekBar.setProgress(i);
            }
        } catch (Exception e) {
            Log.e("seek bar", "" + e);
            seekBar.setEnabled(false);
        }


    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        Log.e("start", "start");
        // Halts the polling loop while the thumb is held, so its ticks don't move the thumb under
        // the finger.
        mHandler.removeCallbacks(mUpdateTimeTask);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        Log.e("stop", "stop");
        mHandler.removeCallbacks(mUpdateTimeTask);
        int totalDuration = MusicControl.getInstance(getActivity()).totalDuration();
        // Converts the seek bar position back to milliseconds against the track length through
        // Utilities, then seeks the player and restarts polling.
        int currentPosition = utils.progressToTimer(mPlaySeekBar.getProgress(), totalDuration);
        MusicControl.getInstance(getActivity()).seekTo(currentPosition);
        updateProgressBar();

    }

    /**
     * Polling step: reads elapsed and total time from the player, writes them to the two labels
     * and the seek bar, and reposts itself after 100 ms. It stops reposting when doRun is false or
     * when anything in the try throws, because the repost is the last statement inside it.
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            if (doRun) {
                try {
                    sharedpreferences = PlayerFragment.this.getActivity().getSharedPreferences("MyPREFERENCES", Context.MODE_PRIVATE);
                    sharedpreferences.edit();
                    sharedpreferences.getString("playState", "");
                    int currentDuration = MusicControl.getInstance(getActivity()).currentDuration();
                    int totalDuration = MusicControl.getInstance(getActivity()).totalDuration();
                    MusicControl.getInstance(getActivity()).totalDuration();
                    MusicControl.getInstance(getActivity()).remainingDuration();

                    mSpendTime.setText(utils.milliSecondsToTimer(currentDuration));
                    // The second label receives the track's total length, not the time left.
                    mRemainingTime.setText(utils.milliSecondsToTimer(totalDuration));

                    int progress = utils.getProgressPercentage(currentDuration, totalDuration);
                    mPlaySeekBar.setProgress(progress);


                    // Elapsed equal to total means the track has ended: the activity's own labels
                    // show the full length and the button shows play. Polling keeps going.
                    if (currentDuration == totalDuration) {
                        mainActivity.mSpendTime.setText(Timeconvert(totalDuration));
                        mainActivity.mRemainingTime.setText(Timeconvert(totalDuration));
                        player_btn.setImageResource(R.drawable.ic_play);
                        player_btn.setMaxHeight(50);
                        player_btn.setMaxWidth(60);
                        player_btn.setPadding(5, 0, 0, 0);
                    }


                    // Run again after 100 milliseconds
                    mHandler.postDelayed(this, 100);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };


    /**
     * Formats milliseconds as mm:ss, or as hh:mm:ss once an hour is reached; minutes and seconds
     * are remainders after the larger unit. Example: 3,725,000 ms gives 1 h, 62 − 60 = 2 min and
     * 3725 − 3720 = 5 s, so "01:02:05"; 125,000 ms gives "02:05".
     */
    public String Timeconvert(long millis) {
        long hours = TimeUnit.MILLISECONDS.toHours(millis);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis) -
                TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis));
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millis) -
                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis));
        String playingTime = "";
        if (hours == 0) {
            playingTime = String.format("%02d:%02d", minutes, seconds);
        } else {
            playingTime = String.format("%02d:%02d:%02d", hours, minutes, seconds);

        }

        return playingTime;


    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the shared player when the screen is destroyed and clears doRun, so a pending
        // tick ends the loop.
        MusicControl.getInstance(getActivity()).releaseMusic();
        doRun = false;
        Log.e("destoy", "destroy");
    }


    /**
     * Applies a toggle requested by broadcast. The extra names the current state: "Pause" in any
     * case resumes and any other value pauses; the result goes to PlayingState and the "playstate"
     * preference.
     */
    public void update(String stringExtra) {
        if (stringExtra.equalsIgnoreCase("Pause")) {
            mainActivity.PlayingState = "Playing";
            MusicControl.getInstance(getActivity()).playMusic();
            // As the screen's own play button: polling starts again, once.
            mHandler.removeCallbacks(mUpdateTimeTask);
            updateProgressBar();
            doRun = true;
            player_btn.setImageResource(R.drawable.ic_pause);
            player_btn.setMaxHeight(40);
            player_btn.setMaxWidth(40);
            player_btn.setPadding(0, 0, 2, 2);
        }else {
            mainActivity.PlayingState = "Pause";
            MusicControl.getInstance(getActivity()).stopMusic();
            player_btn.setImageResource(R.drawable.ic_play);
            player_btn.setMaxHeight(50);
            player_btn.setMaxWidth(60);
            player_btn.setPadding(5, 0, 0, 0);
        }
        sharedpreferences.edit().putString("playstate", mainActivity.PlayingState).commit();

    }

    /**
     * Receives broadcasts with action "com.my.app" while registered and passes their "extra"
     * string to update.
     */
    public final class RemoteControlReceiver extends BroadcastReceiver {

        public RemoteControlReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String stringExtra = intent.getStringExtra("extra");
            update(stringExtra);

        }
    }

    /**
     * Receives "iconChange" broadcasts and switches the screen to its finished state through
     * updateUI.
     */
    public final class IconChangeReceiver extends BroadcastReceiver {

        public IconChangeReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            updateUI();
        }
    }

    /**
     * Shows the end of the track: both labels show the full length and the button shows play.
     */
    public void updateUI() {
        total = MusicControl.getInstance(getActivity()).totalDuration();
        mSpendTime.setText(Timeconvert(total));
        mRemainingTime.setText(Timeconvert(total));
        player_btn.setImageResource(R.drawable.ic_play);
        player_btn.setMaxHeight(50);
        player_btn.setMaxWidth(60);
        player_btn.setPadding(5, 0, 0, 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both receivers are registered here and unregistered in onStop, so broadcasts reach the
        // screen only between those calls.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.my.app");
        getActivity().registerReceiver(receiver, intentFilter);


        IntentFilter iconChangeFilter = new IntentFilter();
        iconChangeFilter.addAction("iconChange");
        getActivity().registerReceiver(iconChangeReceiver, iconChangeFilter);

    }

    @Override
    public void onStop() {
        Log.e("stop", "stop");
        // Unregisters the two receivers registered in onResume.
        getActivity().unregisterReceiver(receiver);
        getActivity().unregisterReceiver(iconChangeReceiver);
        super.onStop();
    }
}
