/*
 * Caches one raw response string under key "OfflineData" in preferences file "MyPREFERENCES1",
 * without parsing it. addPosition simply calls storePosition, so each store replaces the earlier
 * value.
 */
package com.sydavik.hypnosisapp.SharedPreferances;

import android.content.Context;
import android.content.SharedPreferences;

public class OfflineData {
    public static final String PREFS_NAME = "MyPREFERENCES1";
    public static final String keyName = "OfflineData";

    public  void storePosition(Context context,String response)
    {
        SharedPreferences preferences=context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=preferences.edit();
        editor.putString(keyName,response);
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

    public  void addPosition(Context context,String response) {
        storePosition(context, response);
    }

    public  void clearAllPos(Context context) {
        SharedPreferences preferences=context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(preferences!=null){
            SharedPreferences.Editor editor=preferences.edit();
            // A null value removes the key, so loadPosition returns null afterwards.
            editor.putString(keyName,null);
            editor.commit();
        }

    }


}
