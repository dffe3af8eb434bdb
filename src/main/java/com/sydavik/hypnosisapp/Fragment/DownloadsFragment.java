/*
 * Loads the user's purchased downloads and shows them in a RecyclerView, with search and a refresh
 * button in the toolbar. When the view is created it decrypts the stored credentials and, if the
 * "shouldWebLogin" flag is not "1", signs in to the store website in a hidden WebView. It also
 * syncs the activity's bottom mini-player with the current playing state and starts a background
 * task. That task either posts to the server and caches the raw JSON, or rebuilds the list from
 * that cache, and then builds or reattaches the adapter held on MainDrawerActivity. After each
 * load a one-time rename of old download files may run, and a broadcast receiver, registered from
 * onResume to onStop, redraws the row of the saved track position.
 */
package com.sydavik.hypnosisapp.Fragment;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.scottyab.aescrypt.AESCrypt;
import com.sydavik.hypnosisapp.Activity.MainDrawerActivity;
import com.sydavik.hypnosisapp.Adapter.DownloadRecycleviewAdapter;
import com.sydavik.hypnosisapp.MusicControl.MusicControl;
import com.sydavik.hypnosisapp.MusicControl.Utilities;
import com.sydavik.hypnosisapp.Pojo.DownlaodListModel;
import com.sydavik.hypnosisapp.R;
import com.sydavik.hypnosisapp.SharedPreferances.OfflineData;
import com.sydavik.hypnosisapp.SharedPreferances.PlayingStatus;
import com.sydavik.hypnosisapp.SharedPreferances.PlayingStatusTemp;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadsFragment extends Fragment {

    Typeface SemiBoldText;
    View rootView;
    Utilities utils;
    ImageView mPlayBtn, mPauseBtn;
    SeekBar mPlaySeekBar;
    TextView mSpendTime, mRemainingTime, mPlayTitle, mPlayDescription;
    RelativeLayout mPlayLayout;
    private Handler mHandler = new Handler();
    ProgressDialog pDialog, webLoginDialog;
    RecyclerView rv_download_list;
    MainDrawerActivity mainActivity;
    private List<DownlaodListModel> dataList;

    /**
     * Filled from the parsed JSON. auth stays null until a parse reaches the "auth" key, and
     * onPostExecute treats null as a failed load.
     */
    private String auth, error, rev, history, domain_url, latestrev;
    private SharedPreferences sharedpreferences;
    /**
     * Decrypted credentials. Both stay empty when no value is stored or decryption throws.
     */
    String user = "", pass = "";
    WebView hiddenwebview;
    PlayingStatus playingStatus;
    PlayingStatusTemp playingStatusTemp;
    SpeakerIconReceiver speakerIconReceiver;
    private String mTitle, mDescription, mSongName;
    public boolean doRun = true;
    /**
     * Cached copy of the last server response, replaced on every successful fetch and read back
     * when offline or when the list was already loaded.
     */
    File SongFileNameFile;
    OfflineData offlineData = new OfflineData();

    /**
     * Makes the credential injection run only on the first onPageFinished. The submit click loads
     * another page, which would otherwise fill and submit the form again.
     */
    Boolean isRedirected = false;

    public DownloadsFragment() {
    }

    public static DownloadsFragment newInstance() {
        DownloadsFragment fragment = new DownloadsFragment();
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Needed so onCreateOptionsMenu is called for this fragment, which adds the refresh and
        // search items.
        setHasOptionsMenu(true);
        rootView = inflater.inflate(R.layout.fragment_downloads, container, false);

        // The same "MyPREFERENCES" file holds the encrypted credentials, the web-login flag and
        // the now-playing title and description.
        sharedpreferences = getActivity().getSharedPreferences("MyPREFERENCES",
                Context.MODE_PRIVATE);
        playingStatus = new PlayingStatus();
        playingStatusTemp = new PlayingStatusTemp();
        speakerIconReceiver = new SpeakerIconReceiver();

        // An empty default reaches AESCrypt.decrypt when nothing was saved. Only
        // GeneralSecurityException is caught below.
        String encryptedEmail = sharedpreferences.getString("user_email", "");
        String encryptedPassword = sharedpreferences.getString("user_password", "");
        // On failure user stays empty, and the web login and server request then run with empty
        // credentials, which the server refuses.
        try {
            user = AESCrypt.decrypt("YOUR_AES_PASSWORD", encryptedEmail);
        } catch (GeneralSecurityException e) {
            //handle error - could be due to incorrect password or tampered encryptedMsg
        }
        try {
            pass = AESCrypt.decrypt("YOUR_AES_PASSWORD", encryptedPassword);
        } catch (GeneralSecurityException e) {
            //handle error - could be due to incorrect password or tampered encryptedMsg
        }
        hiddenwebview = rootView.findViewById(R.id.hiddenweb);
        WebSettings webSettings = hiddenwebview.getSettings();
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setJavaScriptEnabled(true);
        // "1" means the hidden login was already submitted. The offline path and a load with no
        // auth value reset it to "0", so the next view creation logs in again.
        if (!sharedpreferences.getString("shouldWebLogin", "").equalsIgnoreCase("1")) {
            webLoginDialog = new ProgressDialog(getActivity());
            webLoginDialog.setMessage("Please wait.....");
            webLoginDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Not cancelable, so the user can't dismiss it. It closes only from onPageFinished or
            // from the timed fallback below.
            webLoginDialog.setCancelable(false);
            webLoginDialog.show();
            final Handler handler = new Handler();
            // This fallback closes the spinner after 10 seconds in case the login page never
            // finishes loading. It reposts itself, so it keeps running every 10 seconds on this
            // handler while the fragment is added.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    if (webLoginDialog.isShowing())
                        webLoginDialog.dismiss();

                    if (isAdded())
                        handler.postDelayed(this, 10000);
                }
            }, 10000);

            // Loading is asynchronous, so the client set on the next line still receives
            // onPageFinished for this page.
            hiddenwebview.loadUrl("https://www.storefront.example/login");
            hiddenwebview.setWebViewClient(new WebViewClient() {
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    if (!isRedirected) {
                        isRedirected = true;
                        // credentials are inserted as quoted JS string literals
                        view.loadUrl("javascript:var x =document.getElementById('edit-name').value = " + JSONObject.quote(user) + ";var y=document.getElementById('edit-pass').value=" + JSONObject.quote(pass) + ";");
                        // The flag is stored as soon as the form is submitted. Whether the login
                        // succeeded is not checked here.
                        view.loadUrl("javascript:document.getElementById('login-submit').click()");
                        if (webLoginDialog.isShowing())
                            webLoginDialog.dismiss();
                        SharedPreferences.Editor edit = sharedpreferences.edit();
                        edit.putString("shouldWebLogin", "1");
                        edit.commit();
                    }
                }
            });
        }
        // The fragment depends on MainDrawerActivity's shared fields (title, mini-player views,
        // adapter, isDataLoaded). Any other host fails this cast.
        mainActivity = (MainDrawerActivity) getActivity();
        mainActivity.mTitleText.setVisibility(View.VISIBLE);
        mainActivity.mTitleText.setText(R.string.my_downloads);
        rv_download_list = rootView.findViewById(R.id.rv_download_list);

        //------ play -------
        utils = new Utilities();
        // Restores the mini-player only when MusicControl's isNull() returns false. "Playing"
        // shows a pause icon plus the saved title and description, "Pause" shows a play icon, and
        // any other state leaves the bar unchanged.
        if (!MusicControl.getInstance(getActivity()).isNull()) {
            // Compared without regard to case, so "playing" also matches.
            if (mainActivity.PlayingState.equalsIgnoreCase("Playing")) {
                mainActivity.ll_down_player = mainActivity.findViewById(R.id.ll_down_player);
                mainActivity.ll_down_player.setVisibility(View.VISIBLE);
                sharedpreferences = getActivity().getSharedPreferences("MyPREFERENCES", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedpreferences.edit();
                mTitle = sharedpreferences.getString("title", "");
                mDescription = sharedpreferences.getString("description", "");
                mSongName = sharedpreferences.getString("songName", "");
                mainActivity.play_title.setText(mTitle);
                mainActivity.play_description.setText(mDescription);
                mainActivity.play_btn.setImageResource(R.drawable.ic_pause);
                mainActivity.play_btn.setMaxHeight(20);
                mainActivity.play_btn.setMaxWidth(20);
                mainActivity.play_btn.setPadding(0, 0, 2, 2);
            } else if (mainActivity.PlayingState.equalsIgnoreCase("Pause")) {
                mainActivity.play_btn.setImageResource(R.drawable.ic_play);
                mainActivity.play_btn.setMaxHeight(20);
                mainActivity.play_btn.setMaxWidth(30);
                mainActivity.play_btn.setPadding(5, 0, 0, 0);
                mainActivity.ll_down_player = mainActivity.findViewById(R.id.ll_down_player);
                mainActivity.ll_down_player.setVisibility(View.VISIBLE);
            }
        } else {
            {
                mainActivity.ll_down_player = mainActivity.findViewById(R.id.ll_down_player);
                mainActivity.ll_down_player.setVisibility(View.GONE);

            }
        }

        // A new task is needed on each run because an AsyncTask executes only once.
        // THREAD_POOL_EXECUTOR runs it alongside other tasks instead of queueing it on the default
        // serial executor.
        DownloadListData downloadListData = new DownloadListData();
        downloadListData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return rootView;
    }

    /**
     * Runs the rename pass only while "last_version" has never been written in "app_name2". After
     * the first run that has a list, the current versionCode is stored and later calls skip it.
     * For example, a first launch with a loaded list sees -1, renames the files, then stores the
     * code, say 7, and every later load finds 7 and does nothing.
     */
    public void checkifupdated() {
        // Fallback used only if the package lookup throws, but then the catch skips the write
        // anyway.
        int versionCode = 1;
        try {
            versionCode = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode;
            SharedPreferences prefsPrivate = getActivity().getSharedPreferences("app_name2", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefsPrivate.edit();
            edit.apply();
            if (prefsPrivate.getInt("last_version", -1) == -1) {
                // Without a list from the server there is nothing to rename to yet: the next load
                // tries again.
                if (dataList == null) return;
                updatefilenames();
            }
            // Reached whether or not the rename ran, so the stored version follows the installed
            // one on every load.
            edit.putInt("last_version", versionCode);
            edit.commit();

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


    }

    /**
     * For each list entry it builds the old on-disk name from the label with every space removed,
     * plus "." and getIsPdfOrNot(). If that file exists it is renamed to the server's
     * getFileName(). For example, label "Deep Sleep" with type "mp3" looks for
     * HypnosisDownloads/DeepSleep.mp3. Requires dataList to be non-null, which checkifupdated
     * checks first.
     */
    public void updatefilenames() {
        pDialog = new ProgressDialog(getActivity());
        pDialog.setMessage("Please wait while your download library is being updated ...");
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pDialog.setCancelable(false);
        pDialog.show();

        // If the folder is missing there is nothing to rename and only the dialog opens and
        // closes.
        File dir1 = new File(Environment.getExternalStorageDirectory() + "/HypnosisDownloads/");
        if (dir1.exists()) {
            for (int i = 0; i < dataList.size(); i++) {
                DownlaodListModel downlaodListModel = dataList.get(i);
                String name = downlaodListModel.getLbl_downlaod_name().replace(" ", "");
                File Myfile = new File(Environment.getExternalStorageDirectory() + "/HypnosisDownloads/" + name + "." + downlaodListModel.getIsPdfOrNot());
                if (Myfile.exists()) {
                    Boolean bool = Myfile.renameTo(new File(Environment.getExternalStorageDirectory() + "/HypnosisDownloads/" + downlaodListModel.getFileName()));
                    // A failed rename is reported with a toast and the loop goes on with the next
                    // entry.
                    if (!bool) {
                        Toast.makeText(getActivity(), "Error updating filename " + name, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }

        if (pDialog.isShowing())
            pDialog.dismiss();
    }

    /**
     * Rebuilds dataList from the cached response, using the same parsing as GetData. Parse errors
     * are caught, so the list may end up partly filled. If the parse stops before "auth", auth
     * keeps its earlier value.
     */
    protected void GetOfflineData()
            throws UnsupportedOperationException {
        // A fresh list is made before parsing, so entries from an earlier load never mix with
        // these.
        this.dataList = new ArrayList();


        try {

            String response = offlineData.loadPosition(getActivity());
            JSONObject jsonRoot = new JSONObject(response);
            error = jsonRoot.getString("error");
            auth = jsonRoot.getString("auth");
            JSONArray historyArray = jsonRoot.getJSONArray("history");
            // Running 1-based id over all rows, top-level and nested alike. A bundle with two
            // subproducts followed by a single product gives ids 1, 2, 3 for the bundle, then 4
            // and 5 for the single product's two rows.
            int checkId = 0;
            for (int i = 0; i < historyArray.length(); i++) {
                JSONObject jsonObject = historyArray.getJSONObject(i);

                String PROD_ID = jsonObject.getString("prodid");
                // Html.fromHtml turns entities and tags in the product name into plain text.
                String PROD_NAME = Html.fromHtml(jsonObject.getString("prodname")).toString();
                String downloadtype = "", DOWNLOAD_TYPE = "";
                // Only a top-level key counts: a bundle may give a type on its subproducts alone.
                if (jsonObject.has("downloadtype")) {
                    downloadtype = jsonObject.getString("downloadtype");
                    if (downloadtype.equalsIgnoreCase("mp3")) {
                        DOWNLOAD_TYPE = "mp3";
                    } else if (downloadtype.equalsIgnoreCase("pdf")) {
                        DOWNLOAD_TYPE = "pdf";
                    }
                }
                // This tests the whole serialized object as text, so the word appearing anywhere
                // in it, even inside a value, takes this branch. getJSONArray then throws if
                // "subproducts" is not an array key.
                if (jsonObject.toString().contains("subproducts")) {
                    checkId++;

                    // Bundle row: empty link and filename, and flag true. Its type comes from the
                    // top-level key, and is empty when that key is absent.
                    this.dataList.add(new DownlaodListModel(PROD_ID, "", PROD_NAME, "", DOWNLOAD_TYPE,
                            true, "", checkId));
                    JSONArray subproducts_array = jsonObject.getJSONArray("subproducts");
                    for (int j = 0, l = subproducts_array.length(); j < l; j++) {

                        JSONObject sub_jsonObject = subproducts_array.getJSONObject(j);
                        String sub_NAME = Html.fromHtml(sub_jsonObject.getString("name")).toString();
                        String sub_LINK = sub_jsonObject.getString("link");

                        String sub_FILENAME = "";
                        // Also a plain text search of the serialized subproduct, so a missing key
                        // leaves the filename empty.
                        if (sub_jsonObject.toString().contains("filename")) {
                            sub_FILENAME = sub_jsonObject.getString("filename");
                        }
                        // Required key. A subproduct without it throws, which ends parsing of the
                        // whole history.
                        String sub_DOWNLOADTYPE = sub_jsonObject.getString("downloadtype");
                        String SUB_PROD_ID = "";
                        if (sub_jsonObject.toString().contains("prodid")) {
                            SUB_PROD_ID = sub_jsonObject.getString("prodid");
                        }
                        // Matching ignores case and the result is lower-case. For example "MP3"
                        // becomes "mp3", and an unknown type such as "zip" becomes empty.
                        if (sub_DOWNLOADTYPE.equalsIgnoreCase("mp3")) {
                            sub_DOWNLOADTYPE = "mp3";
                        } else if (sub_DOWNLOADTYPE.equalsIgnoreCase("pdf")) {
                            sub_DOWNLOADTYPE = "pdf";
                        } else if (sub_DOWNLOADTYPE.equalsIgnoreCase("epub")) {
                            sub_DOWNLOADTYPE = "epub";
                        } else if (sub_DOWNLOADTYPE.equalsIgnoreCase("mobi")) {
                            sub_DOWNLOADTYPE = "mobi";
                        } else {
                            sub_DOWNLOADTYPE = "";
                        }
                        checkId++;
                        this.dataList.add(new DownlaodListModel(SUB_PROD_ID, sub_LINK, sub_NAME,
                                "", sub_DOWNLOADTYPE, false, sub_FILENAME, checkId));

                    }

                } else {
                    // A product without subproducts adds two rows with identical data that differ
                    // only in the boolean flag, true first, then false.
                    String FILENAME = "";
                    if (jsonObject.toString().contains("filename")) {
                        FILENAME = jsonObject.getString("filename");
                    }
                    String LINK = jsonObject.getString("link");
                    String sub_DOWNLOADTYPE = "";
                    // Top-level products keep only mp3 or pdf. epub and mobi are recognized only
                    // on subproducts.
                    if (downloadtype.equalsIgnoreCase("mp3")) {
                        sub_DOWNLOADTYPE = "mp3";
                    } else if (downloadtype.equalsIgnoreCase("pdf")) {
                        sub_DOWNLOADTYPE = "pdf";
                    }
                    checkId++;
                    this.dataList.add(new DownlaodListModel(PROD_ID, LINK, PROD_NAME, "", sub_DOWNLOADTYPE,
                            true, FILENAME, checkId));


                    checkId++;
                    this.dataList.add(new DownlaodListModel(PROD_ID, LINK, PROD_NAME, "", sub_DOWNLOADTYPE,
                            false, FILENAME, checkId));

                }

            }
            // Read after the loop, so an exception inside the history leaves rev and latestrev at
            // their previous values.
            rev = jsonRoot.getString("rev");
            latestrev = jsonRoot.getString("latestrev");

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                BufferedReader reader=null;
                reader.close();
            } catch (Exception e) {
                pDialog.dismiss();
            }
        }

    }

    /**
     * Posts form-encoded credentials to "userdownloadhistory" and replaces both the offline cache
     * and dataList with the result. Runs on the task's background thread. Only
     * UnsupportedEncodingException propagates; network and JSON errors are caught below and leave
     * dataList as it was.
     */
    protected void GetData()
            throws UnsupportedEncodingException {

        domain_url = getResources().getString(R.string.domain_url);
        BufferedReader reader = null;
        String url = domain_url + "userdownloadhistory";
        // user and pass stay empty when decryption in onCreateView failed.
        String data = URLEncoder.encode("name", "UTF-8") + "=" + URLEncoder.encode(user, "UTF-8");
        data += "&" + URLEncoder.encode("pass", "UTF-8") + "=" + URLEncoder.encode(pass, "UTF-8");
        data += "&" + URLEncoder.encode("rev", "UTF-8") + "=" + URLEncoder.encode("4", "UTF-8");
        data += "&" + URLEncoder.encode("action", "UTF-8") + "=" + URLEncoder.encode("listjson", "UTF-8");
        try {

            // The system http.agent property is appended to a fixed "Hypnosis/1.1" prefix.
            String useragent = System.getProperty("http.agent");

            URL url1 = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) url1.openConnection();
            conn.setRequestProperty("User-Agent", "Hypnosis/1.1 " + useragent);
            // setDoOutput makes HttpURLConnection send the body, and the request becomes a POST.
            conn.setDoOutput(true);
            // Uses the platform default charset. The body is all ASCII after URL encoding, so the
            // charset does not change the bytes.
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());

            wr.write(data);
            wr.flush();
            reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                // The newlines re-added between lines do not affect the JSON parse.
                sb.append(line + "\n");
            }
            // Replaced only once a full response has been read, so a failed connection keeps the
            // previous list (null on a first run).
            this.dataList = new ArrayList();

            String response = sb.toString();
            // The cache is overwritten before the JSON is parsed, so a response that fails to
            // parse still becomes the offline copy.
            offlineData.clearAllPos(getActivity());
            offlineData.addPosition(getActivity(), response);

            JSONObject jsonRoot = new JSONObject(response);
            error = jsonRoot.getString("error");
            auth = jsonRoot.getString("auth");
            JSONArray historyArray = jsonRoot.getJSONArray("history");
            int checkId = 0;
            for (int i = 0; i < historyArray.length(); i++) {
                JSONObject jsonObject = historyArray.getJSONObject(i);

                String PROD_ID = jsonObject.getString("prodid");
                String PROD_NAME = Html.fromHtml(jsonObject.getString("prodname")).toString();
                String downloadtype = "", DOWNLOAD_TYPE = "";
                if (jsonObject.has("downloadtype")) {
                    downloadtype = jsonObject.getString("downloadtype");
                    if (downloadtype.equalsIgnoreCase("mp3")) {
                        DOWNLOAD_TYPE = "mp3";
                    } else if (downloadtype.equalsIgnoreCase("pdf")) {
                        DOWNLOAD_TYPE = "pdf";
                    }
                }
                // Same text-based test as in GetOfflineData, and the rows are built the same way,
                // so ids and row order match between online and offline loads.
                if (jsonObject.toString().contains("subproducts")) {
                    checkId++;
                    this.dataList.add(new DownlaodListModel(PROD_ID, "", PROD_NAME,
                            "", DOWNLOAD_TYPE, true, "", checkId));

                    JSONArray subproducts_array = jsonObject.getJSONArray("subproducts");
                    for (int j = 0, l = subproducts_array.length(); j < l; j++) {

                        JSONObject sub_jsonObject = subproducts_array.getJSONObject(j);
                        String sub_NAME = Html.fromHtml(sub_jsonObject.getString("name")).toString();
                        String sub_LINK = sub_jsonObject.getString("link");
                        String sub_FILENAME = "";
                        if (sub_jsonObject.toString().contains("filename")) {
                            sub_FILENAME = sub_jsonObject.getString("filename");
                        }
                        String sub_DOWNLOADTYPE = sub_jsonObject.getString("downloadtype");
                        String SUB_PROD_ID = "";
                        if (sub_jsonObject.toString().contains("prodid")) {
                            SUB_PROD_ID = sub_jsonObject.getString("prodid");

                        }

                        if (sub_DOWNLOADTYPE.equalsIgnoreCase("mp3")) {
                            sub_DOWNLOADTYPE = "mp3";
                        } else if (sub_DOWNLOADTYPE.equalsIgnoreCase("pdf")) {
                            sub_DOWNLOADTYPE = "pdf";
                        } else if (sub_DOWNLOADTYPE.equalsIgnoreCase("epub")) {
                            sub_DOWNLOADTYPE = "epub";
                        } else if (sub_DOWNLOADTYPE.equalsIgnoreCase("mobi")) {
                            sub_DOWNLOADTYPE = "mobi";
                        } else {
                            sub_DOWNLOADTYPE = "";
                        }
                        checkId++;
                        this.dataList.add(new DownlaodListModel(SUB_PROD_ID, sub_LINK, sub_NAME,
                                "", sub_DOWNLOADTYPE, false, sub_FILENAME, checkId));

                    }
                } else {
                    String FILENAME = "";
                    if (jsonObject.toString().contains("filename")) {
                        FILENAME = jsonObject.getString("filename");
                    }
                    String LINK = jsonObject.getString("link");
                    String sub_DOWNLOADTYPE = "";
                    if (downloadtype.equalsIgnoreCase("mp3")) {
                        sub_DOWNLOADTYPE = "mp3";
                    } else if (downloadtype.equalsIgnoreCase("pdf")) {
                        sub_DOWNLOADTYPE = "pdf";
                    }
                    checkId++;
                    this.dataList.add(new DownlaodListModel(PROD_ID, LINK, PROD_NAME, "", sub_DOWNLOADTYPE,
                            true, FILENAME, checkId));

                    checkId++;
                    this.dataList.add(new DownlaodListModel(PROD_ID, LINK, PROD_NAME, "", sub_DOWNLOADTYPE,
                            false, FILENAME, checkId));

                }

            }
            jsonRoot.getString("rev");
            latestrev = jsonRoot.getString("latestrev");

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                reader.close();
            } catch (Exception e) {
                pDialog.dismiss();
            }
        }
    }

    /**
     * The SearchView is kept on the activity so other code there can reach it. Its searchable
     * configuration comes from the activity's component.
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.refresh_downlod_icon, menu);
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);

        mainActivity.searchView =
                (SearchView) menu.findItem(R.id.action_search).getActionView();
        mainActivity.searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getActivity().getComponentName()));
        // Integer.MAX_VALUE lets the expanded search field use the full toolbar width.
        mainActivity.searchView.setMaxWidth(Integer.MAX_VALUE);

        // listening to search query text change
        mainActivity.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting only hides the keyboard focus. Filtering already happened on each
                // text change.
                mainActivity.searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // Each keystroke filters the adapter kept on the activity; before a list was loaded
                // there is nothing to filter.
                if (mainActivity.adapter != null)
                    mainActivity.adapter.getFilter().filter(query);
                return true;
            }
        });

        // The title is hidden while the search field is open and shown again when it closes.
        mainActivity.searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.mTitleText.setVisibility(View.GONE);
            }
        });

        mainActivity.searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                mainActivity.mTitleText.setVisibility(View.VISIBLE);
                // Returning false lets SearchView carry out its default close handling.
                return false;
            }
        });

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh sets isDataLoaded to "0", which makes the task fetch from the server and build a
        // new adapter instead of reusing the cached data.
        if (item.getItemId() == R.id.btn_toolbar_refresh) {
            mainActivity.isDataLoaded = "0";
            DownloadListData downloadListData = new DownloadListData();
            downloadListData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        }
        return super.onOptionsItemSelected(item);
    }

    public boolean isNetworkAvailable(final Context context) {
        final ConnectivityManager connectivityManager = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        // getActiveNetworkInfo returns null when there is no default network. That is checked
        // before isConnected is called.
        return connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected();
    }

    /**
     * Runs one load: spinner on the UI thread, data fetch on a pool thread, then the list setup
     * and rename check back on the UI thread. It shares dataList, auth and pdLog-style dialog
     * fields with the fragment rather than passing results through AsyncTask parameters.
     */
    private class DownloadListData extends AsyncTask {
        @Override
        protected void onPreExecute() {
            // Overwrites the shared pDialog field, so a later task or updatefilenames replaces the
            // reference this one dismisses.
            pDialog = new ProgressDialog(getActivity());
            pDialog.setMessage("Please wait.....");
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            try {
                // Online with isDataLoaded "0" fetches from the server, and online with any other
                // value re-reads the cache. Offline resets the web-login flag, then uses the cache
                // or shows "No Data Found" when none exists.
                if (isNetworkAvailable(getActivity())) {

                    if (mainActivity.isDataLoaded.equalsIgnoreCase("0")) {
                        GetData();
                    } else {
                        GetOfflineData();
                    }

                } else {

                    SharedPreferences.Editor edit = sharedpreferences.edit();
                    edit.putString("shouldWebLogin", "0");
                    edit.commit();

                    // A null cache means no server response was ever stored.
                    if (offlineData.loadPosition(getActivity()) == null) {
                        // Toasts must be shown on the UI thread
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivity(), "No Data Found", Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else {
                        GetOfflineData();
                    }
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                if (pDialog.isShowing())
                    pDialog.dismiss();
            }


            return null;
        }

        @Override
        protected void onPostExecute(Object o) {

            // auth is the raw string from the JSON. Only "true", in any case, shows the list;
            // other values just close the spinner.
            if (auth != null) {

                if (auth.equalsIgnoreCase("true")) {

                    if (pDialog.isShowing())
                        pDialog.dismiss();
                    // On a fresh load a new adapter wraps the new dataList and the flag becomes
                    // "1". Otherwise the adapter already held on the activity is reattached to
                    // this fragment's new RecyclerView, and the list just parsed from the cache is
                    // not passed to it.
                    if (mainActivity.isDataLoaded.equalsIgnoreCase("0")) {

                        mainActivity.adapter = new DownloadRecycleviewAdapter(getActivity(), dataList);
                        ((SimpleItemAnimator) rv_download_list.getItemAnimator()).setSupportsChangeAnimations(false);
                        rv_download_list.setLayoutManager(new LinearLayoutManager(getActivity()));
                        rv_download_list.setAdapter(mainActivity.adapter);
                        mainActivity.adapter.notifyDataSetChanged();
                        mainActivity.isDataLoaded = "1";
                    } else {

                        ((SimpleItemAnimator) rv_download_list.getItemAnimator()).setSupportsChangeAnimations(false);
                        rv_download_list.setLayoutManager(new LinearLayoutManager(getActivity()));
                        rv_download_list.setAdapter(mainActivity.adapter);
                        mainActivity.adapter.notifyDataSetChanged();

                    }
                } else {
                    if (pDialog.isShowing())
                        pDialog.dismiss();
                }
                try {
                    // Only logs the agent string built from versionName, which can differ from the
                    // fixed "Hypnosis/1.1" prefix sent in GetData.
                    String useragent = System.getProperty("http.agent");

                    String mversionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
                    Log.e("useragent", "Hypnosis/" + mversionName + " " + useragent);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

            } else {
                // Reached when no parse got as far as "auth". Resetting the flag makes the next
                // view creation run the hidden web login again.
                if (sharedpreferences != null) {
                    SharedPreferences.Editor edit = sharedpreferences.edit();
                    edit.putString("shouldWebLogin", "0");
                    edit.commit();
                }

                Toast.makeText(getActivity(), "Something went wrong", Toast.LENGTH_SHORT).show();
            }

            if (pDialog.isShowing())
                pDialog.dismiss();
            // Runs after every load, failed ones included. checkifupdated returns early while
            // dataList is null.
            checkifupdated();
        }
    }

    /**
     * Called by SpeakerIconReceiver. It redraws the single row whose index PlayingStatusTemp
     * saved, so the adapter can update its speaker icon. It does nothing when the fragment is
     * detached or no adapter exists yet.
     */
    public void updateItem() {

        if (getActivity() != null && mainActivity.adapter != null) {

            String pos = playingStatusTemp.loadPosition(getActivity());
            // The saved position is a string, and there is none until a track has been paused
            // (a playing track that is deleted or downloaded again sends this too).
            if (pos != null)
                mainActivity.adapter.notifyItemChanged(Integer.parseInt(pos));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listens only for the "updatespeakericon" action.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("updatespeakericon");
        getActivity().registerReceiver(speakerIconReceiver, intentFilter);
    }


    @Override
    public void onStop() {

        // Unregistered in onStop against the registration in onResume.
        getActivity().unregisterReceiver(speakerIconReceiver);
        super.onStop();
    }


    /**
     * Forwards each "updatespeakericon" broadcast to updateItem. Registered only while the
     * fragment is between onResume and onStop.
     */
    public final class SpeakerIconReceiver
            extends BroadcastReceiver {
        public SpeakerIconReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            updateItem();

        }
    }


}
