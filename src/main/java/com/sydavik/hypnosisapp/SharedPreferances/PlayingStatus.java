/*
 * Keeps one string under key "isPlaying" in preferences file "MyPREFERENCES1". addPosition and
 * storePosition both overwrite the value, and clearAllPos removes it.
 */
package com.sydavik.hypnosisapp.SharedPreferances;

import android.content.Context;
import android.content.SharedPreferences;

public class PlayingStatus {
    public static final String PREFS_NAME = "MyPREFERENCES1";
    public static final String keyName = "isPlaying";



    public  void storePosition(Context context,String position)
    {

        SharedPreferences preferences=context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=preferences.edit();
        editor.putString(keyName,position);
        editor.commit();
    }

    /**
     * Returns null when the key was never stored or has been cleared.
     */
    public  String loadPosition(Context context)
    {
        String jsonString = null;
        SharedPreferences preferences=context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(preferences.contains(keyName))
        {
            jsonString = preferences.getString(keyName, null);
        }
        return jsonString;
    }

    public  void addPosition(Context context,String position) {
        storePosition(context, position);
    }

    public  void clearAllPos(Context context) {
        SharedPreferences preferences=context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=preferences.edit();
        // A null value removes the key; other keys in the file are untouched.
        editor.putString(keyName,null);
        editor.commit();
    }


}
