package com.sydavik.hypnosisapp.MusicControl;

/**
 * Formats and converts playback times in milliseconds for a player's time labels and seek bar.
 */
public class Utilities {

    //convert milliseconds to timer string
    public String milliSecondsToTimer(long milliseconds){
        String finalTimerString = "";
        String secondString = "";

        // Convert total duration into time
        int hours = (int)( milliseconds / (1000*60*60));
        int minutes = (int)(milliseconds % (1000*60*60)) / (1000*60);
        int seconds = (int) ((milliseconds % (1000*60*60)) % (1000*60) / 1000);

        // Add hours if there
        if(hours > 0){
            finalTimerString = hours + ":";
        }

        // Prepending 0 to seconds if it is one digit
        if(seconds < 10){
            secondString = "0" + seconds;
        }else{
            secondString = "" + seconds;}

        // After the hours, minutes take two digits too
        finalTimerString = finalTimerString + (hours > 0 && minutes < 10 ? "0" : "") + minutes + ":" + secondString;

        // return timer string
        return finalTimerString;
    }


    /**
     * Both durations are cut to whole seconds before dividing. A total under 1000 ms gives 0
     * seconds, so the double division yields NaN (returned as 0) or Infinity (returned as
     * Integer.MAX_VALUE).
     */
    public int getProgressPercentage(long currentDuration, long totalDuration){
        Double percentage = (double) 0;

        long currentSeconds = (int) (currentDuration / 1000);
        long totalSeconds = (int) (totalDuration / 1000);

        // calculating percentage
        percentage =(((double) currentSeconds) / totalSeconds) * 100;

        // return percentage
        return percentage.intValue();
    }


    /**
     * Maps a 0-100 position back to milliseconds at whole-second steps. For example, 50 of 125,500
     * ms uses 125 s and gives 62,000.
     */
    public int progressToTimer(int progress, int totalDuration) {
        int currentDuration;
        totalDuration = totalDuration / 1000;
        currentDuration = (int) ((((double) progress) / 100) * totalDuration);
        return currentDuration * 1000;
    }
}
