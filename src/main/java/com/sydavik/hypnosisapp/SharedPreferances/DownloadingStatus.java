/*
 * Keeps a list of download models as one Gson JSON string under key "isDownloading" in the private
 * preferences file "MyPREFERENCES1", next to the "isDownloaded" key of DownloadedStatus in the
 * same file. Adds and removes follow a load, change, write-back cycle over the whole list.
 * clearAllPos drops the key entirely.
 */
package com.sydavik.hypnosisapp.SharedPreferances;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.sydavik.hypnosisapp.Pojo.DownlaodListModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DownloadingStatus {


    public static final String PREFS_NAME = "MyPREFERENCES1";
    public static final String keyName = "isDownloading";

    /**
     * Replaces the stored list entirely with a synchronous commit whose result is not checked.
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
     * Returns null when the key is absent, including after clearAllPos; otherwise a new mutable
     * list.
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

            // The fixed-size Arrays.asList view is copied so callers can add and remove.
            return new ArrayList<>(dummyArrayList);
        }
        return null;
    }

    public  void addPosition(Context context,DownlaodListModel downlaodListModel) {
        List<DownlaodListModel> downlaodListModels = loadPosition(context);
        // Covers both a never-written store and one emptied by clearAllPos.
        if (downlaodListModels == null) downlaodListModels = new ArrayList<DownlaodListModel>();
        // Appends without checking for an equal model already stored.
        downlaodListModels.add(downlaodListModel);
        storePosition(context, downlaodListModels);
    }

    public  void removePosition(Context context,DownlaodListModel downlaodListModel) {
        ArrayList<DownlaodListModel> downlaodListModels = loadPosition(context);
        if (downlaodListModels != null) {
            // equals matches on counter and id, so the first model with both is removed.
            downlaodListModels.remove(downlaodListModel);
            // Written back even when nothing matched, rewriting the same entries.
            storePosition(context, downlaodListModels);
        }
    }

    public  void clearAllPos(Context context) {
        SharedPreferences preferences=context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=preferences.edit();
        // A null value for putString removes the key, so loadPosition then returns null; other
        // keys in the same file are kept.
        editor.putString(keyName,null);
        editor.commit();
    }

}
