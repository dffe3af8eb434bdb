/*
 * Keeps a list of download models as one Gson JSON string under key "isDownloaded" in the private
 * preferences file "MyPREFERENCES1". Each add or remove loads the whole list, changes it in memory
 * and writes the whole list back. Because of that, the list written last replaces whatever was
 * stored before it.
 */
package com.sydavik.hypnosisapp.SharedPreferances;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.sydavik.hypnosisapp.Pojo.DownlaodListModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DownloadedStatus {

    public static final String PREFS_NAME = "MyPREFERENCES1";
    public static final String keyName = "isDownloaded";

    /**
     * Replaces the stored list entirely; commit writes synchronously and returns a success flag
     * that is not checked here.
     */
    public  void storePosition(Context context,List<DownlaodListModel> dummyArrayList)
    {
        SharedPreferences preferences=context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=preferences.edit();
        Gson gson= new Gson();
        String jsonString=gson.toJson(dummyArrayList);
        editor.putString(keyName,jsonString);
        editor.commit();
    }

    /**
     * Returns null rather than an empty list when nothing is stored under the key; otherwise a new
     * mutable list that callers may change without touching storage.
     */
    public  ArrayList<DownlaodListModel> loadPosition(Context context)
    {
        SharedPreferences preferences=context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(preferences.contains(keyName))
        {
            String jsonString = preferences.getString(keyName, null);

            Gson gson = new Gson();
            DownlaodListModel[] downlaodListModels = gson.fromJson(jsonString, DownlaodListModel[].class);

            List<DownlaodListModel> dummyArrayList = Arrays.asList(downlaodListModels);

            // Arrays.asList is fixed-size, so it is copied into an ArrayList to let add and remove
            // work.
            return new ArrayList<>(dummyArrayList);
        }
        return null;
    }

    public  void addPosition(Context context,DownlaodListModel downlaodListModel) {
        List<DownlaodListModel> downlaodListModels = loadPosition(context);
        // The first add on an empty store starts a new list, so no setup call is needed
        // beforehand.
        if (downlaodListModels == null) downlaodListModels = new ArrayList<DownlaodListModel>();
        // No duplicate check, so adding a model equal to a stored one keeps both.
        downlaodListModels.add(downlaodListModel);
        storePosition(context, downlaodListModels);
    }

    public  void removePosition(Context context,DownlaodListModel downlaodListModel) {
        ArrayList<DownlaodListModel> downlaodListModels = loadPosition(context);
        if (downlaodListModels != null) {
            // Removes only the first element whose counter and id match.
            downlaodListModels.remove(downlaodListModel);
            // The list is written back even when nothing matched, rewriting the same entries.
            storePosition(context, downlaodListModels);
        }
    }

}
