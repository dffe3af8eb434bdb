package com.sydavik.hypnosisapp.MusicControl;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

public class MusicControl {
    public MediaPlayer mMediaPlayer;

    boolean isplaying = true;
    private static MusicControl sInstance;
    private Context mContext;

    public MusicControl(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * The first caller's Context is kept for every later call until destroySingleton clears it.
     */
    public static MusicControl getInstance(Context aContext) {
        if (sInstance == null) {
            sInstance = new MusicControl(aContext);
        }
        return sInstance;
    }

    /**
     * Reports the player's real state, not the isplaying field.
     */
    public boolean isIsplaying() {
        return (mMediaPlayer != null && mMediaPlayer.isPlaying());
    }

    public void setIsplaying(boolean isplaying) {
        this.isplaying = isplaying;
    }

    public void playMusic(String song) {
        // Each call swaps in a new player, and any listener set earlier is not carried over.
        // create gives null when the file cannot be opened or decoded: then nothing plays.
        mMediaPlayer = MediaPlayer.create(mContext, Uri.parse(song));
        if (mMediaPlayer != null)
        mMediaPlayer.start();

    }

    public void startMusic(String s) {

        try {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setDataSource(mContext, Uri.parse(s));
            // prepare() blocks until the source is ready. On IOException the error is logged and
            // the unprepared player is released, so isNull() reports no player.
            mMediaPlayer.prepare();
            mMediaPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * True before the first play call, and after a track that could not be opened or prepared.
     * releaseMusic does not clear the field, so this stays false afterwards.
     */
    public boolean isNull(){
        if(mMediaPlayer==null){
    return true;
        }else{
            return false;
        }
    }
    public void playMusic() {
        if (mMediaPlayer != null)
        mMediaPlayer.start();

    }
    public void resetMusic() {
        mMediaPlayer.reset();
    }

    public void releaseMusic() {
        if (mMediaPlayer != null)
        mMediaPlayer.release();
    }
    public void stopMusic() {
        if (mMediaPlayer != null)
        mMediaPlayer.pause();
    }

    /**
     * The next getInstance builds a fresh instance. The old player is not released here.
     */
    public void destroySingleton() {
        sInstance = null;
    }
    public int totalDuration() {
       return mMediaPlayer.getDuration();

    }
    public int currentDuration() {
        return mMediaPlayer.getCurrentPosition();

    }
    public int remainingDuration() {
        // Both values are in milliseconds, e.g. 300000 - 120000 = 180000 left.
        return mMediaPlayer.getDuration()-mMediaPlayer.getCurrentPosition();

    }
    public void seekTo(int position){
        mMediaPlayer.seekTo(position);
    }


    /**
     * Must be called after a player exists. It has to be called again after every playMusic or
     * startMusic.
     */
    public void setlistener(){
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                Intent mBroadcastIntent = new Intent();
                // Set the action for the intent.
                mBroadcastIntent.setAction("iconChange");
                mContext.sendBroadcast(mBroadcastIntent);

            }
        });
    }

}
