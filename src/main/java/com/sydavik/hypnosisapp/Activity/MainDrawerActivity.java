/*
 * Runs the app's main screen: a navigation drawer whose menu is rebuilt from the current play
 * state, a content frame that swaps download, player, web and settings fragments, and a bottom
 * mini-player bar that drives playback through the shared MusicControl instance and
 * MediaPlayerService. onCreate wires the views and listeners, decrypts the stored credentials and
 * picks the first fragment from the launching intent's extras. onRequestPermissionsResult repeats
 * that choice once storage access is granted. Profile data flows from FetchProfileInfo, which
 * calls GetProfile off the main thread, into the drawer header, and DownloadFileFromURL writes the
 * picture file that setProfileimage reads. The PlayingState string is shared by the player bar,
 * the drawer rebuild and update(); together with selectedfragment it decides which menu layout and
 * group-index mapping apply.
 */
package com.sydavik.hypnosisapp.Activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.ViewDragHelper;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.scottyab.aescrypt.AESCrypt;
import com.sydavik.hypnosisapp.Adapter.DownloadRecycleviewAdapter;
import com.sydavik.hypnosisapp.Fragment.DownloadsFragment;
import com.sydavik.hypnosisapp.Fragment.PlayerFragment;
import com.sydavik.hypnosisapp.Fragment.SettingsFragment;
import com.sydavik.hypnosisapp.Fragment.WebFragment;
import com.sydavik.hypnosisapp.MusicControl.MediaPlayerService;
import com.sydavik.hypnosisapp.MusicControl.MusicControl;
import com.sydavik.hypnosisapp.MusicControl.Utilities;
import com.sydavik.hypnosisapp.Pojo.ExpandedMenuModel;
import com.sydavik.hypnosisapp.R;
import com.sydavik.hypnosisapp.SharedPreferances.PlayingStatus;
import com.sydavik.hypnosisapp.SharedPreferances.PlayingStatusTemp;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class MainDrawerActivity extends AppCompatActivity {
    /**
     * Drawer container; the click handlers close its left drawer before swapping fragments, and
     * onCreate widens its swipe edge by reflection.
     */
    DrawerLayout drawer;
    /**
     * Built in onCreate and synced in onPostCreate. It also gets the toolbar's menu-item events,
     * and its drawer callbacks rebuild the navigation menu.
     */
    ActionBarDrawerToggle toggle;
    public LinearLayout drawerlinearLayout;
    /**
     * The fragment most recently put in the content frame by the menu and start paths. The
     * start-fragment logic runs only while this is still null, so a fragment chosen earlier is not
     * replaced.
     */
    Fragment selectedFragment = null;
    LinearLayout linearLayout;
    Intent launchIntent;
    /**
     * Is 1 when the drawer menu includes the Player entry (PlayingState "Playing" or "Pause") and
     * 0 otherwise. The group click listener uses it to map positions, because the Player row
     * shifts every later entry down by one.
     */
    private int selectedfragment;
    public ImageView PlayerPlayPauseBtn;
    public Toolbar toolbar;
    public SearchView searchView;
    public ImageView play_btn;
    public TextView mTitleText, firstname, lastname;
    public TextView play_title,play_description;
    public MediaPlayer mediaPlayer;
    public AppBarLayout mAppBarLayout;
    public TextView mRemainingTime;
    public TextView mSpendTime;
    public LinearLayout ll_down_player;
    public RelativeLayout rl_player_btnlayout;
    /**
     * Handler bound to the looper of the thread that created the activity, which is the main
     * thread.
     */
    public Handler mHandler = new Handler();
    public ExpandableListView mNavigationExpandListView;
    /**
     * The three menu containers are reused across drawer rebuilds. Each rebuild clears them first
     * and then refills them.
     */
    List<ExpandedMenuModel> mListHeader;
    /**
     * Maps a header object to its children. The key is the ExpandedMenuModel instance itself, and
     * a fresh instance is created on every rebuild.
     */
    HashMap<ExpandedMenuModel, List<String>> mListChild;
    List<String> mSubMenuList;
    ExpandableListAdapter mExpandableListAdapter;
    public DownloadRecycleviewAdapter adapter;
    /**
     * PlayingState is compared case-insensitively against "Playing" and "Pause". Any other value,
     * including the initial "NoPlay" and the "Noplay" set by the mini-player click, selects the
     * menu without the Player entry.
     */
    public String mystatus,PlayingState = "NoPlay",isDataLoaded = "0";
    /**
     * user and pass start empty, so GetProfile still has strings to encode when decryption fails.
     * error, first_name, last_name and image_url are written by GetProfile on a worker thread and
     * read in FetchProfileInfo.onPostExecute.
     */
    String song_title,errorstr,error,first_name,last_name,image_url,user = "",pass = "",saved_first_name,saved_last_name,url,activityToBeOpened;
    CircleImageView profileimage;
    LinearLayout profilelayout;
    String domain_url;
    Utilities utils = new Utilities();
    SharedPreferences sharedpreferences;
    PlayingStatus playingStatus;
    PlayingStatusTemp playingStatusTemp;
    /**
     * Created in onCreate, registered in onResume for "updatefromnotif" and unregistered in
     * onStop.
     */
    NotificationUpdateReceiver notificationUpdateReceiver;
    /**
     * Created with the activity, so onStop can unregister it without a null check. It receives
     * "com.my.app" broadcasts while registered.
     */
    RemoteControlReceiver remoteControlReceiver = new RemoteControlReceiver();
    Tracker mTracker;
    AnalyticsApplication application;
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        toggle.syncState();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (toggle.onOptionsItemSelected(item)) {
            return true;
        }


        // Items the toggle does not handle fall through to the default handling.
        return super.onOptionsItemSelected(item);
    }
    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters below: the views must be found before the listeners that use them are
        // attached, and toggle must exist before onPostCreate calls syncState.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_drawer);
        // The cast requires the manifest to declare AnalyticsApplication as the application class;
        // otherwise it throws ClassCastException at startup.
        application = (AnalyticsApplication) getApplication();
        mTracker = application.getDefaultTracker();
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // setSupportActionBar has just installed the toolbar, so getSupportActionBar is non-null
        // here. The built-in title is hidden because the tv_heading view shows the section name.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        //get preferences
        sharedpreferences = getSharedPreferences("MyPREFERENCES", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        playingStatus = new PlayingStatus();
        playingStatusTemp = new PlayingStatusTemp();
        notificationUpdateReceiver = new MainDrawerActivity.NotificationUpdateReceiver();
        // Either extra may be null. Both are read only on the start-fragment path, where a
        // non-null weburl takes precedence over activityToBeOpened.
        url = getIntent().getStringExtra("weburl");
        activityToBeOpened = getIntent().getStringExtra("activityToBeOpened");
        Log.e("activityToBeOpened","activityToBeOpened:"+activityToBeOpened);
        // Missing keys read as empty strings. The saved names fill the drawer header whenever the
        // device is offline.
        String email = sharedpreferences.getString("user_email", "");
        String password = sharedpreferences.getString("user_password", "");
        saved_first_name = sharedpreferences.getString("first_name", "");
        saved_last_name = sharedpreferences.getString("last_name", "");
        try {
            // On GeneralSecurityException the empty catch leaves user at its initial value, and
            // GetProfile sends that instead.
            user = AESCrypt.decrypt("YOUR_AES_PASSWORD", email);
        } catch (GeneralSecurityException e) {
        }
        try {
            // The password is decrypted the same way, and on failure pass keeps its initial value.
            pass = AESCrypt.decrypt("YOUR_AES_PASSWORD", password);
        } catch (GeneralSecurityException e) {
        }
        mAppBarLayout = findViewById(R.id.app_bar);
        mTitleText = findViewById(R.id.tv_heading);
        drawer = findViewById(R.id.drawer_layout);
        linearLayout = findViewById(R.id.relative);

        drawerlinearLayout = findViewById(R.id.drawerPane);
        ll_down_player = findViewById(R.id.ll_down_player);
        rl_player_btnlayout = findViewById(R.id.player_btn_layout);
        play_btn = findViewById(R.id.play_btn);
        play_title = findViewById(R.id.lbl_play_name);
        play_description = findViewById(R.id.lbl_play_desc);
        // The description line stays hidden. setSelected(true) on both labels lets them scroll as
        // a marquee when the layout gives them marquee ellipsizing.
        play_description.setVisibility(View.GONE);
        play_title.setSelected(true);
        play_description.setSelected(true);
        firstname = findViewById(R.id.firstname);
        lastname = findViewById(R.id.lastname);
        profileimage = findViewById(R.id.profileimage);
        profilelayout = findViewById(R.id.profilelayout);

        // get the listview
        mNavigationExpandListView = findViewById(R.id.navList);

        // preparing list data
        mListHeader = new ArrayList<>();
        mListChild = new HashMap<>();
        mSubMenuList = new ArrayList<>();

        //check permission
        checkAndRequestPermissions();

        // A tap on the header area opens a two-item popup. Items are matched by their title text
        // below, so renaming an item means changing the matching equalsIgnoreCase string as well.
        profilelayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(MainDrawerActivity.this,v);
                popup.getMenu().add("My Profile");
                popup.getMenu().add("Sync Profile Info");
                // Showing the popup menu
                popup.show();
                // Click event on each menu item
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        // "My Profile" closes the drawer and replaces the content frame with a
                        // WebFragment whose "site" argument is "profile". This transaction is not
                        // added to the back stack.
                        if (menuItem.toString().equalsIgnoreCase("My Profile")) {
                            //replace fragment container
                            drawer.closeDrawer(Gravity.LEFT);
                            mTitleText.setText(R.string.myprofile);
                            selectedFragment = WebFragment.newInstance();
                            Bundle data = new Bundle();//Use bundle to pass data
                            data.putString("site", "profile");
                            selectedFragment.setArguments(data);
                            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                            transaction.replace(R.id.content_frame, selectedFragment);
                            transaction.commit();
                        }
                        else if(menuItem.toString().equalsIgnoreCase("Sync Profile Info")){
                            // Online, the fetch runs in the background and updates the header when
                            // it finishes. Offline, the header falls back to the names saved in
                            // preferences and any profile picture file already on disk.
                            if (isNetworkAvailable(getApplicationContext())) {
                                new FetchProfileInfo().execute();
                            } else {
                                Toast toast = Toast.makeText(getApplicationContext(), "You need to be online to update the profile info", Toast.LENGTH_SHORT);
                                toast.show();
                                firstname.setText(saved_first_name);
                                lastname.setText(saved_last_name);
                                setProfileimage();
                            }
                        }
                        return true;
                    }
                });
            }
        });

        // The long press offers the same popup as the tap. Returning true consumes the long press,
        // so the tap listener does not also fire when the finger lifts.
        profilelayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                PopupMenu popup = new PopupMenu(MainDrawerActivity.this,v);
                popup.getMenu().add("My Profile");
                popup.getMenu().add("Sync Profile Info");
                // Showing the popup menu
                popup.show();
                // Click event on each menu item
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        if (menuItem.toString().equalsIgnoreCase("My Profile")) {
                            //replace fragment container
                            drawer.closeDrawer(Gravity.LEFT);
                            mTitleText.setText(R.string.myprofile);
                            selectedFragment = WebFragment.newInstance();
                            Bundle data = new Bundle();//Use bundle to pass data
                            data.putString("site", "profile");
                            selectedFragment.setArguments(data);
                            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                            transaction.replace(R.id.content_frame, selectedFragment);
                            transaction.commit();
                        }
                        else if(menuItem.toString().equalsIgnoreCase("Sync Profile Info")){
                            if (isNetworkAvailable(getApplicationContext())) {
                                new FetchProfileInfo().execute();
                            } else {
                                Toast toast = Toast.makeText(getApplicationContext(), "You need to be online to update the profile info", Toast.LENGTH_SHORT);
                                toast.show();
                                firstname.setText(saved_first_name);
                                lastname.setText(saved_last_name);
                                setProfileimage();
                            }
                        }
                        return true;
                    }
                });
                return true;
            }
        });


        // The play/pause button of the bottom bar does nothing unless MusicControl holds a track.
        // It flips between the two states and updates the icon, the stored "playstate" preference,
        // the saved position and the media service.
        rl_player_btnlayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!(MusicControl.getInstance(MainDrawerActivity.this).isNull())) {
                    if (MusicControl.getInstance(MainDrawerActivity.this).isIsplaying()) {
                        MusicControl.getInstance(MainDrawerActivity.this).stopMusic();
                        // The play icon uses a 20x30 maximum size with 5 px left padding, while
                        // the pause icon uses 20x20 with 2 px right and bottom padding. The same
                        // pairs are repeated in update() and updateBottomUI(), so any change must
                        // be made in all of them.
                        play_btn.setImageResource(R.drawable.ic_play);
                        play_btn.setMaxHeight(20);
                        play_btn.setMaxWidth(30);
                        play_btn.setPadding(5, 0, 0, 0);
                        PlayingState = "Pause";

                        //change preferences
                        SharedPreferences.Editor editor = sharedpreferences.edit();
                        editor.putString("playstate", "Pause");
                        // commit() writes synchronously, so the new "playstate" is on disk before
                        // the service receives its intent.
                        editor.commit();

                        //transfer postion
                        String position = playingStatus.loadPosition(MainDrawerActivity.this);
                        playingStatusTemp.storePosition(MainDrawerActivity.this, position);
                        playingStatus.clearAllPos(MainDrawerActivity.this);
                        Intent startIntent = new Intent(MainDrawerActivity.this, MediaPlayerService.class);
                        startIntent.setAction("action_pause");
                        startService(startIntent);

                    } else {
                        PlayingState = "Playing";

                        //change preferences
                        SharedPreferences.Editor editor = sharedpreferences.edit();
                        editor.putString("playstate", "Playing");
                        editor.commit();
                        MusicControl.getInstance(MainDrawerActivity.this).playMusic();
                        play_btn.setImageResource(R.drawable.ic_pause);
                        play_btn.setMaxHeight(20);
                        play_btn.setMaxWidth(20);
                        play_btn.setPadding(0, 0, 2, 2);

                        //restore the saved position if none is stored
                        if(playingStatus.loadPosition(MainDrawerActivity.this)==null){
                            String position = playingStatusTemp.loadPosition(MainDrawerActivity.this);
                            playingStatus.storePosition(MainDrawerActivity.this, position);
                        }
                        Intent startIntent = new Intent(MainDrawerActivity.this, MediaPlayerService.class);
                        startIntent.setAction("action_play");
                        startService(startIntent);
                    }

                    // Both branches end with an "updatespeakericon" broadcast, so views listening
                    // for it can redraw after the state change.
                    Intent i = new Intent();
                    i.setAction("updatespeakericon");
                    sendBroadcast(i);
                }
            }
        });


        // A tap on the bar outside the button opens the player. PlayingState and mystatus are
        // first set from the live MusicControl state, and to "Noplay" when no track exists, so the
        // next drawer rebuild matches reality.
        ll_down_player.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!(MusicControl.getInstance(MainDrawerActivity.this).isNull())) {
                    if (MusicControl.getInstance(MainDrawerActivity.this).isIsplaying()) {
                        PlayingState = "Playing";
                        mystatus = "playing";
                    } else {
                        PlayingState = "Pause";
                        mystatus = "pause";
                    }
                }
                else{
                    PlayingState = "Noplay";
                    mystatus = "Noplay";
                }
                mTitleText.setText(R.string.player);
                PlayerFragment fragment = new PlayerFragment();
                Bundle data = new Bundle();//Use bundle to pass data
                data.putString("title", play_title.getText().toString());
                fragment.setArguments(data);
                // switchContent adds the player to the back stack, unlike the plain replace
                // transactions used by the drawer items.
                switchContent(1, fragment);
            }

        });

        //The drawer toggle
        toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.open_drawer, R.string.close_drawer) {
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                // Clearing first keeps entries from doubling, because the same lists are appended
                // to on every open and close.
                mListHeader.clear();
                mListChild.clear();
                mSubMenuList.clear();
                //addressing the navigationDrawer
                if (PlayingState.equalsIgnoreCase("Playing")) {
                    selectedfragment = 1;

                    // Adding menu items
                    ExpandedMenuModel item1 = new ExpandedMenuModel();
                    item1.setListName(getString(R.string.my_downloads));
                    item1.setDrawerItemIcon(R.drawable.ic_my_downloads);
                    mListHeader.add(item1);

                    ExpandedMenuModel item2 = new ExpandedMenuModel();
                    item2.setListName(getString(R.string.Player));
                    item2.setDrawerItemIcon(R.drawable.drawerplay);
                    mListHeader.add(item2);

                    ExpandedMenuModel item3 = new ExpandedMenuModel();
                    item3.setListName(getString(R.string.browse));
                    item3.setDrawerItemIcon(R.drawable.browse_search);
                    mListHeader.add(item3);

                    ExpandedMenuModel item4 = new ExpandedMenuModel();
                    item4.setListName(getString(R.string.help));
                    item4.setDrawerItemIcon(R.drawable.ic_help);
                    mListHeader.add(item4);

                    ExpandedMenuModel item5 = new ExpandedMenuModel();
                    item5.setListName(getString(R.string.myaccount));
                    item5.setDrawerItemIcon(R.drawable.myaccount);
                    mListHeader.add(item5);

                    ExpandedMenuModel item6 = new ExpandedMenuModel();
                    item6.setListName(getString(R.string.settings));
                    item6.setDrawerItemIcon(R.drawable.settings);
                    mListHeader.add(item6);

                    ExpandedMenuModel item7 = new ExpandedMenuModel();
                    item7.setListName(getString(R.string.logout));
                    item7.setDrawerItemIcon(R.drawable.ic_logout);
                    mListHeader.add(item7);

                    //submenu
                    mSubMenuList.add(getString(R.string.myprofile));
                    mSubMenuList.add(getString(R.string.mywishlist));
                    mSubMenuList.add(getString(R.string.myshoppingcart));
                    mListChild.put(item5, mSubMenuList); // Header, Child data
                }
                else if(PlayingState.equalsIgnoreCase("Pause")){
                    selectedfragment = 1;
                    // Adding menu items
                    ExpandedMenuModel item1 = new ExpandedMenuModel();
                    item1.setListName(getString(R.string.my_downloads));
                    item1.setDrawerItemIcon(R.drawable.ic_my_downloads);
                    mListHeader.add(item1);

                    ExpandedMenuModel item2 = new ExpandedMenuModel();
                    item2.setListName(getString(R.string.Player));
                    item2.setDrawerItemIcon(R.drawable.drawerplay);
                    mListHeader.add(item2);

                    ExpandedMenuModel item3 = new ExpandedMenuModel();
                    item3.setListName(getString(R.string.browse));
                    item3.setDrawerItemIcon(R.drawable.browse_search);
                    mListHeader.add(item3);

                    ExpandedMenuModel item4 = new ExpandedMenuModel();
                    item4.setListName(getString(R.string.help));
                    item4.setDrawerItemIcon(R.drawable.ic_help);
                    mListHeader.add(item4);

                    ExpandedMenuModel item5 = new ExpandedMenuModel();
                    item5.setListName(getString(R.string.myaccount));
                    item5.setDrawerItemIcon(R.drawable.myaccount);
                    mListHeader.add(item5);

                    ExpandedMenuModel item6 = new ExpandedMenuModel();
                    item6.setListName(getString(R.string.settings));
                    item6.setDrawerItemIcon(R.drawable.settings);
                    mListHeader.add(item6);

                    ExpandedMenuModel item7 = new ExpandedMenuModel();
                    item7.setListName(getString(R.string.logout));
                    item7.setDrawerItemIcon(R.drawable.ic_logout);
                    mListHeader.add(item7);

                    //submenu
                    mSubMenuList.add(getString(R.string.myprofile));
                    mSubMenuList.add(getString(R.string.mywishlist));
                    mSubMenuList.add(getString(R.string.myshoppingcart));
                    mListChild.put(item5, mSubMenuList); // Header, Child data

                }
                else{
                    // Without the Player row the header order is Downloads 0, Browse 1, Help 2, My
                    // Account 3, Settings 4, Logout 5. The else branch of the group listener uses
                    // these positions.
                    selectedfragment = 0;
                    ExpandedMenuModel item1 = new ExpandedMenuModel();
                    item1.setListName(getString(R.string.my_downloads));
                    item1.setDrawerItemIcon(R.drawable.ic_my_downloads);
                    mListHeader.add(item1);

                    ExpandedMenuModel item3 = new ExpandedMenuModel();
                    item3.setListName(getString(R.string.browse));
                    item3.setDrawerItemIcon(R.drawable.browse_search);
                    mListHeader.add(item3);

                    ExpandedMenuModel item4 = new ExpandedMenuModel();
                    item4.setListName(getString(R.string.help));
                    item4.setDrawerItemIcon(R.drawable.ic_help);
                    mListHeader.add(item4);

                    ExpandedMenuModel item5 = new ExpandedMenuModel();
                    item5.setListName(getString(R.string.myaccount));
                    item5.setDrawerItemIcon(R.drawable.myaccount);
                    mListHeader.add(item5);

                    ExpandedMenuModel item6 = new ExpandedMenuModel();
                    item6.setListName(getString(R.string.settings));
                    item6.setDrawerItemIcon(R.drawable.settings);
                    mListHeader.add(item6);

                    ExpandedMenuModel item7 = new ExpandedMenuModel();
                    item7.setListName(getString(R.string.logout));
                    item7.setDrawerItemIcon(R.drawable.ic_logout);
                    mListHeader.add(item7);

                    //submenu
                    mSubMenuList.add(getString(R.string.myprofile));
                    mSubMenuList.add(getString(R.string.mywishlist));
                    mSubMenuList.add(getString(R.string.myshoppingcart));
                    mListChild.put(item5, mSubMenuList); // Header, Child data
                }

                // A fresh adapter is built over the refilled lists on every rebuild. The anonymous
                // subclass has an empty body, so it behaves like the adapter class itself.
                mExpandableListAdapter = new com.sydavik.hypnosisapp.Adapter.ExpandableListAdapter(getApplicationContext(), mListHeader, mListChild, mNavigationExpandListView) {
                };
                // setting list adapter
                mNavigationExpandListView.setAdapter(mExpandableListAdapter);
            }

            @Override
            public void onDrawerOpened(View view) {
                super.onDrawerOpened(view);
                mListHeader.clear();
                mListChild.clear();
                mSubMenuList.clear();
                if (PlayingState.equalsIgnoreCase("Playing")) {
                    selectedfragment = 1;

                    // Adding menu items
                    ExpandedMenuModel item1 = new ExpandedMenuModel();
                    item1.setListName(getString(R.string.my_downloads));
                    item1.setDrawerItemIcon(R.drawable.ic_my_downloads);
                    mListHeader.add(item1);

                    ExpandedMenuModel item2 = new ExpandedMenuModel();
                    item2.setListName(getString(R.string.Player));
                    item2.setDrawerItemIcon(R.drawable.drawerplay);
                    mListHeader.add(item2);

                    ExpandedMenuModel item3 = new ExpandedMenuModel();
                    item3.setListName(getString(R.string.browse));
                    item3.setDrawerItemIcon(R.drawable.browse_search);
                    mListHeader.add(item3);

                    ExpandedMenuModel item4 = new ExpandedMenuModel();
                    item4.setListName(getString(R.string.help));
                    item4.setDrawerItemIcon(R.drawable.ic_help);
                    mListHeader.add(item4);

                    ExpandedMenuModel item5 = new ExpandedMenuModel();
                    item5.setListName(getString(R.string.myaccount));
                    item5.setDrawerItemIcon(R.drawable.myaccount);
                    mListHeader.add(item5);

                    ExpandedMenuModel item6 = new ExpandedMenuModel();
                    item6.setListName(getString(R.string.settings));
                    item6.setDrawerItemIcon(R.drawable.settings);
                    mListHeader.add(item6);

                    ExpandedMenuModel item7 = new ExpandedMenuModel();
                    item7.setListName(getString(R.string.logout));
                    item7.setDrawerItemIcon(R.drawable.ic_logout);
                    mListHeader.add(item7);

                    //submenu
                    mSubMenuList.add(getString(R.string.myprofile));
                    mSubMenuList.add(getString(R.string.mywishlist));
                    mSubMenuList.add(getString(R.string.myshoppingcart));
                    mListChild.put(item5, mSubMenuList); // Header, Child data
                }
                else if(PlayingState.equalsIgnoreCase("Pause")){
                    selectedfragment = 1;
                    // Adding menu items
                    ExpandedMenuModel item1 = new ExpandedMenuModel();
                    item1.setListName(getString(R.string.my_downloads));
                    item1.setDrawerItemIcon(R.drawable.ic_my_downloads);
                    mListHeader.add(item1);

                    ExpandedMenuModel item2 = new ExpandedMenuModel();
                    item2.setListName(getString(R.string.Player));
                    item2.setDrawerItemIcon(R.drawable.drawerplay);
                    mListHeader.add(item2);

                    ExpandedMenuModel item3 = new ExpandedMenuModel();
                    item3.setListName(getString(R.string.browse));
                    item3.setDrawerItemIcon(R.drawable.browse_search);
                    mListHeader.add(item3);

                    ExpandedMenuModel item4 = new ExpandedMenuModel();
                    item4.setListName(getString(R.string.help));
                    item4.setDrawerItemIcon(R.drawable.ic_help);
                    mListHeader.add(item4);

                    ExpandedMenuModel item5 = new ExpandedMenuModel();
                    item5.setListName(getString(R.string.myaccount));
                    item5.setDrawerItemIcon(R.drawable.myaccount);
                    mListHeader.add(item5);

                    ExpandedMenuModel item6 = new ExpandedMenuModel();
                    item6.setListName(getString(R.string.settings));
                    item6.setDrawerItemIcon(R.drawable.settings);
                    mListHeader.add(item6);

                    ExpandedMenuModel item7 = new ExpandedMenuModel();
                    item7.setListName(getString(R.string.logout));
                    item7.setDrawerItemIcon(R.drawable.ic_logout);
                    mListHeader.add(item7);

                    //submenu
                    mSubMenuList.add(getString(R.string.myprofile));
                    mSubMenuList.add(getString(R.string.mywishlist));
                    mSubMenuList.add(getString(R.string.myshoppingcart));
                    mListChild.put(item5, mSubMenuList); // Header, Child data

                }
                else{
                    selectedfragment = 0;
                    ExpandedMenuModel item1 = new ExpandedMenuModel();
                    item1.setListName(getString(R.string.my_downloads));
                    item1.setDrawerItemIcon(R.drawable.ic_my_downloads);
                    mListHeader.add(item1);

                    ExpandedMenuModel item3 = new ExpandedMenuModel();
                    item3.setListName(getString(R.string.browse));
                    item3.setDrawerItemIcon(R.drawable.browse_search);
                    mListHeader.add(item3);

                    ExpandedMenuModel item4 = new ExpandedMenuModel();
                    item4.setListName(getString(R.string.help));
                    item4.setDrawerItemIcon(R.drawable.ic_help);
                    mListHeader.add(item4);

                    ExpandedMenuModel item5 = new ExpandedMenuModel();
                    item5.setListName(getString(R.string.myaccount));
                    item5.setDrawerItemIcon(R.drawable.myaccount);
                    mListHeader.add(item5);

                    ExpandedMenuModel item6 = new ExpandedMenuModel();
                    item6.setListName(getString(R.string.settings));
                    item6.setDrawerItemIcon(R.drawable.settings);
                    mListHeader.add(item6);

                    ExpandedMenuModel item7 = new ExpandedMenuModel();
                    item7.setListName(getString(R.string.logout));
                    item7.setDrawerItemIcon(R.drawable.ic_logout);
                    mListHeader.add(item7);

                    //submenu
                    mSubMenuList.add(getString(R.string.myprofile));
                    mSubMenuList.add(getString(R.string.mywishlist));
                    mSubMenuList.add(getString(R.string.myshoppingcart));
                    mListChild.put(item5, mSubMenuList); // Header, Child data
                }

                mExpandableListAdapter = new com.sydavik.hypnosisapp.Adapter.ExpandableListAdapter(getApplicationContext(), mListHeader, mListChild, mNavigationExpandListView) {
                };
                // setting list adapter
                mNavigationExpandListView.setAdapter(mExpandableListAdapter);
                // After the open rebuild, focus moves onto the opened drawer view and off the
                // DrawerLayout.
                view.requestFocus();
                drawer.clearFocus();
            }
        };

        //Setting the actionbarToggle to drawer layout
        toggle.setDrawerIndicatorEnabled(true);
        // Registering the toggle as listener is what routes open and close events into the rebuild
        // callbacks above. The transparent scrim leaves the content undimmed while the drawer is
        // open.
        drawer.addDrawerListener(toggle);
        drawer.setScrimColor(Color.TRANSPARENT);
        // widen the edge area that opens the drawer by swiping
        Field mDragger = null;//mRightDragger for right obviously
        try {
            mDragger = drawer.getClass().getDeclaredField(
                    "mLeftDragger");
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }

        mDragger.setAccessible(true);
        ViewDragHelper draggerObj = null;
        try {
            draggerObj = (ViewDragHelper) mDragger
                    .get(drawer);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        // The helper's private edge-size field, which sets how far from the screen edge a swipe
        // can start opening the drawer, is looked up by name as well.
        Field mEdgeSize = null;
        try {
            mEdgeSize = draggerObj.getClass().getDeclaredField(
                    "mEdgeSize");
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        mEdgeSize.setAccessible(true);
        try {
            mEdgeSize.getInt(draggerObj);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        try {
            // The value is in raw pixels, not dp. On a density-3.0 screen, for example, 150 px
            // equals 50 dp, so the physical width of the swipe zone changes with screen density.
            mEdgeSize.setInt(draggerObj, 150);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        try
        {
            // Entry from the player path requires the "value" extra to equal "GoPlaying". If the
            // intent has no extras or no "value" string, the chained call throws and the catch
            // block below runs the normal start path instead.
            if (getIntent().getExtras().getString("value").equalsIgnoreCase("GoPlaying")) {

                mystatus = getIntent().getExtras().getString("mystatus");

                song_title = getIntent().getExtras().getString("title");
                play_title.setText(song_title);

                // mystatus is compared case-insensitively and then rewritten in lower case. For
                // example, "PLAY" becomes "play", shows the play icon and sets PlayingState to
                // "Pause", so the next drawer rebuild includes the Player entry.
                if (mystatus.equalsIgnoreCase("play")) {
                    mystatus = "play";
                    PlayingState = "Pause";
                    play_btn.setImageResource(R.drawable.ic_play);
                    play_btn.setMaxHeight(20);
                    play_btn.setMaxWidth(30);
                    play_btn.setPadding(5, 0, 0, 0);

                } else if (mystatus.equalsIgnoreCase("pause")) {
                    mystatus = "pause";
                    PlayingState = "Playing";
                    play_btn.setImageResource(R.drawable.ic_pause);
                    play_btn.setMaxHeight(20);
                    play_btn.setMaxWidth(20);
                    play_btn.setPadding(0, 0, 2, 2);
                }
                // The heading is set to the player string while the content frame shows a
                // DownloadsFragment that carries the track title. switchContent records it on the
                // back stack.
                mTitleText.setText(R.string.player);
                DownloadsFragment fragment = new DownloadsFragment();
                Bundle data = new Bundle();//Use bundle to pass data
                data.putString("title", song_title);
                fragment.setArguments(data);
                switchContent(1, fragment);
            }

        } catch (Exception e) {

            //continue only if storage permission is granted
            int result = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (result == PackageManager.PERMISSION_GRANTED) {

                // selectedFragment is still null on a fresh start, unless the profile popup has
                // already set it.
                if(selectedFragment==null){
                    // A non-null "weburl" extra is passed as the "site" argument itself, so it
                    // takes precedence over activityToBeOpened.
                    if (url != null) {
                        drawer.closeDrawer(Gravity.LEFT);
                        mTitleText.setText(R.string.browse);

                        selectedFragment = WebFragment.newInstance();
                        Bundle data = new Bundle();//Use bundle to pass data
                        data.putString("site", url);
                        selectedFragment.setArguments(data);
                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.content_frame, selectedFragment);
                        transaction.commit();
                        mNavigationExpandListView.setSelected(true);
                    }
                    else{
                        //open selected activity
                        if(activityToBeOpened!=null){
                            if(activityToBeOpened.equals("2")) {
                                drawer.closeDrawer(Gravity.LEFT);
                                mTitleText.setText(R.string.browse);

                                selectedFragment = WebFragment.newInstance();
                                Bundle data = new Bundle();//Use bundle to pass data
                                data.putString("site", "browse");
                                selectedFragment.setArguments(data);
                                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                                transaction.replace(R.id.content_frame, selectedFragment);
                                transaction.commit();
                                mNavigationExpandListView.setSelected(true);
                            }
                            else if(activityToBeOpened.equals("3")) {
                                drawer.closeDrawer(Gravity.LEFT);
                                mTitleText.setText(R.string.help);

                                selectedFragment = WebFragment.newInstance();
                                Bundle data = new Bundle();//Use bundle to pass data
                                data.putString("site", "help");
                                selectedFragment.setArguments(data);
                                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                                transaction.replace(R.id.content_frame, selectedFragment);
                                transaction.commit();
                                mNavigationExpandListView.setSelected(true);
                            }
                            else if(activityToBeOpened.equals("4")) {
                                drawer.closeDrawer(Gravity.LEFT);
                                mTitleText.setText(R.string.myprofile);

                                selectedFragment = WebFragment.newInstance();
                                Bundle data = new Bundle();//Use bundle to pass data
                                data.putString("site", "profile");
                                selectedFragment.setArguments(data);
                                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                                transaction.replace(R.id.content_frame, selectedFragment);
                                transaction.commit();
                                mNavigationExpandListView.setSelected(true);
                            }
                            else if(activityToBeOpened.equals("5")) {
                                drawer.closeDrawer(Gravity.LEFT);
                                mTitleText.setText(R.string.mywishlist);

                                selectedFragment = WebFragment.newInstance();
                                Bundle data = new Bundle();//Use bundle to pass data
                                data.putString("site", "wishlist");
                                selectedFragment.setArguments(data);
                                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                                transaction.replace(R.id.content_frame, selectedFragment);
                                transaction.commit();
                                mNavigationExpandListView.setSelected(true);
                            }
                            else if(activityToBeOpened.equals("6")) {
                                drawer.closeDrawer(Gravity.LEFT);
                                mTitleText.setText(R.string.myshoppingcart);

                                selectedFragment = WebFragment.newInstance();
                                Bundle data = new Bundle();//Use bundle to pass data
                                data.putString("site", "cart");
                                selectedFragment.setArguments(data);
                                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                                transaction.replace(R.id.content_frame, selectedFragment);
                                transaction.commit();
                                mNavigationExpandListView.setSelected(true);
                            }
                            else if(activityToBeOpened.equals("7")) {
                                drawer.closeDrawer(Gravity.LEFT);
                                mTitleText.setText(R.string.settings);

                                selectedFragment = SettingsFragment.newInstance();
                                Bundle data = new Bundle();//Use bundle to pass data
                                selectedFragment.setArguments(data);
                                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                                transaction.replace(R.id.content_frame, selectedFragment);
                                transaction.commit();
                                mNavigationExpandListView.setSelected(true);
                            }
                            else{
                                // The downloads fallback does not change the heading text, unlike
                                // the coded branches above.
                                selectedFragment = DownloadsFragment.newInstance();
                                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                                transaction.replace(R.id.content_frame, selectedFragment);
                                transaction.commit();
                            }

                        }
                        else{
                            selectedFragment = DownloadsFragment.newInstance();
                            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                            transaction.replace(R.id.content_frame, selectedFragment);
                            transaction.commit();
                        }
                    }

                }


                // Fetch profile information
                if (isNetworkAvailable(getApplicationContext())) {
                    new FetchProfileInfo().execute();
                } else {
                    firstname.setText(saved_first_name);
                    lastname.setText(saved_last_name);
                    setProfileimage();
                }
            }
        }

        // ListView on group click listener
        mNavigationExpandListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPosition, long id) {
                // For example, a tap on Settings is position 5 when playback exists and position 4
                // when it does not. Reading the wrong mapping would open Logout or nothing.
                if (selectedfragment == 1) {
                    if (groupPosition == 0) {
                        //replace fragment container
                        drawer.closeDrawer(Gravity.LEFT);
                        mTitleText.setText(R.string.my_downloads);
                        selectedFragment = DownloadsFragment.newInstance();
                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.content_frame, selectedFragment);
                        transaction.commit();
                    }
                    if (groupPosition == 1) {
                        drawer.closeDrawer(Gravity.LEFT);
                        mTitleText.setText(R.string.Player);
                        PlayerFragment fragment = new PlayerFragment();
                        Bundle data = new Bundle();//Use bundle to pass data
                        data.putString("title", play_title.getText().toString());
                        fragment.setArguments(data);
                        // Only the Player entry goes through switchContent and the back stack. The
                        // other entries replace the frame without a back-stack record.
                        switchContent(1, fragment);
                    }
                    if (groupPosition == 2) {
                        drawer.closeDrawer(Gravity.LEFT);
                        mTitleText.setText(R.string.browse);

                        selectedFragment = WebFragment.newInstance();
                        Bundle data = new Bundle();//Use bundle to pass data
                        data.putString("site", "browse");
                        selectedFragment.setArguments(data);
                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.content_frame, selectedFragment);
                        transaction.commit();
                    }
                    if (groupPosition == 3) {
                        drawer.closeDrawer(Gravity.LEFT);
                        mTitleText.setText(R.string.help);

                        selectedFragment = WebFragment.newInstance();
                        Bundle data = new Bundle();//Use bundle to pass data
                        data.putString("site", "help");
                        selectedFragment.setArguments(data);
                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.content_frame, selectedFragment);
                        transaction.commit();
                    }


                    if (groupPosition == 5) {
                        drawer.closeDrawer(Gravity.LEFT);
                        mTitleText.setText(R.string.settings);

                        selectedFragment = SettingsFragment.newInstance();
                        Bundle data = new Bundle();//Use bundle to pass data
                        selectedFragment.setArguments(data);
                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.content_frame, selectedFragment);
                        transaction.commit();
                    }
                    // Logout first closes the drawer and then asks for confirmation. Nothing
                    // changes until "yes" is pressed in the dialog.
                    if (groupPosition == 6) {
                        drawer.closeDrawer(Gravity.LEFT);
                        showLogoutDialog();
                    }
                }
                else {
                    if (groupPosition == 0) {
                        //replace fragment container
                        drawer.closeDrawer(Gravity.LEFT);
                        mTitleText.setText(R.string.my_downloads);
                        selectedFragment = DownloadsFragment.newInstance();
                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.content_frame, selectedFragment);
                        transaction.commit();
                    }
                    if (groupPosition == 1) {
                        drawer.closeDrawer(Gravity.LEFT);
                        mTitleText.setText(R.string.browse);

                        selectedFragment = WebFragment.newInstance();
                        Bundle data = new Bundle();//Use bundle to pass data
                        data.putString("site", "browse");
                        selectedFragment.setArguments(data);
                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.content_frame, selectedFragment);
                        transaction.commit();
                    }
                    if (groupPosition == 2) {
                        drawer.closeDrawer(Gravity.LEFT);
                        mTitleText.setText(R.string.help);

                        selectedFragment = WebFragment.newInstance();
                        Bundle data = new Bundle();//Use bundle to pass data
                        data.putString("site", "help");
                        selectedFragment.setArguments(data);
                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.content_frame, selectedFragment);
                        transaction.commit();
                    }


                    if (groupPosition == 4) {
                        drawer.closeDrawer(Gravity.LEFT);
                        mTitleText.setText(R.string.settings);

                        selectedFragment = SettingsFragment.newInstance();
                        Bundle data = new Bundle();//Use bundle to pass data
                        selectedFragment.setArguments(data);
                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.content_frame, selectedFragment);
                        transaction.commit();
                    }
                    if (groupPosition == 5) {
                        drawer.closeDrawer(Gravity.LEFT);
                        showLogoutDialog();
                    }
                }
                // Returning false lets the list do its default group handling, which is what
                // expands or collapses the My Account header to show its children.
                return false;
            }
        });

        // ListView on child click listener
        mNavigationExpandListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
                // groupPosition is not consulted here, which works because only the My Account
                // header has children.
                if(childPosition == 0){
                    drawer.closeDrawer(Gravity.LEFT);
                    mTitleText.setText(R.string.myprofile);

                    selectedFragment = WebFragment.newInstance();
                    Bundle data = new Bundle();//Use bundle to pass data
                    data.putString("site", "profile");
                    selectedFragment.setArguments(data);
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.content_frame, selectedFragment);
                    transaction.commit();
                }
                if(childPosition == 1){
                    drawer.closeDrawer(Gravity.LEFT);
                    mTitleText.setText(R.string.mywishlist);

                    selectedFragment = WebFragment.newInstance();
                    Bundle data = new Bundle();//Use bundle to pass data
                    data.putString("site", "wishlist");
                    selectedFragment.setArguments(data);
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.content_frame, selectedFragment);
                    transaction.commit();
                }
                if(childPosition == 2){
                    drawer.closeDrawer(Gravity.LEFT);
                    mTitleText.setText(R.string.myshoppingcart);

                    selectedFragment = WebFragment.newInstance();
                    Bundle data = new Bundle();//Use bundle to pass data
                    data.putString("site", "cart");
                    selectedFragment.setArguments(data);
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.content_frame, selectedFragment);
                    transaction.commit();
                }

                // Returning false leaves the click to the list's default handling after the
                // fragment swap.
                return false;
            }
        });
    }

    /**
     * Called by RemoteControlReceiver with the broadcast's "extra" string. The status names the
     * current state, so "Pause" starts playback and sets "Playing", while "Playing" stops it and
     * sets "Pause". Other strings change nothing. Unlike the bar button, this writes no
     * preferences and sends nothing to the service.
     */
    public void update(String status) {
        if (status.equalsIgnoreCase("Pause")) {
            PlayingState = "Playing";
            MusicControl.getInstance(MainDrawerActivity.this).playMusic();
            play_btn.setImageResource(R.drawable.ic_pause);
            play_btn.setMaxHeight(20);
            play_btn.setMaxWidth(20);
            play_btn.setPadding(0, 0, 2, 2);

        } else if (status.equalsIgnoreCase("Playing")) {
            PlayingState = "Pause";
            MusicControl.getInstance(MainDrawerActivity.this).stopMusic();
            play_btn.setImageResource(R.drawable.ic_play);
            play_btn.setMaxHeight(20);
            play_btn.setMaxWidth(30);
            play_btn.setPadding(5, 0, 0, 0);
        }
    }

    /**
     * Active only between onResume and onStop. The broadcast must carry an "extra" string, which
     * is passed straight to update().
     */
    public final class RemoteControlReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getStringExtra("extra");
            update(action);
        }
    }


    /**
     * Background Async Task to download file
     */
    class DownloadFileFromURL extends AsyncTask<String, String, String> {

        /**
         * The picture URL comes from the constructor; the varargs passed to doInBackground are not
         * read.
         */
        private String pro_url;

        public DownloadFileFromURL(String pro_url) {
            this.pro_url = pro_url;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            File createfolder = new File(Environment.getExternalStorageDirectory(), "HypnosisDownloads");

            File createlocation = new File (Environment.getExternalStorageDirectory(), "HypnosisDownloads/profile");

            if(!createfolder.exists()){
                createfolder.mkdir();
            }

            if(!createlocation.exists())
            {
                createlocation.mkdir();
            }
        }

        @Override
        protected String doInBackground(String... f_url) {
            int count;
            try {
                // The file is always written to the same path, profile.jpg in the profile folder,
                // so each successful download replaces the previous picture.
                URL url = new URL(pro_url);
                URLConnection connection = url.openConnection();
                connection.connect();
                // getting file length
                connection.getContentLength();

                // input stream to read file - with 8k buffer
                InputStream input = new BufferedInputStream(url.openStream(), 8192);

                // Output stream to write file
                OutputStream output = new FileOutputStream(Environment.getExternalStorageDirectory() + "/HypnosisDownloads/profile/profile.jpg");

                byte data[] = new byte[1024];

                while ((count = input.read(data)) != -1) {
                    // writing data to file
                    output.write(data, 0, count);
                }

                // flushing output
                output.flush();

                // closing streams
                output.close();
                input.close();

            } catch (Exception e) {
                Log.e("Error: ", e.getMessage());
            }

            // No result is passed on; onPostExecute reloads the picture from disk instead.
            return null;
        }
        @Override
        protected void onPostExecute(String file_url) {
            // Runs on the main thread after every download attempt, successful or not, and shows
            // whatever picture file exists at that point.
            setProfileimage();
        }

    }

    /**
     * Moves the network call in GetProfile off the main thread, where Android forbids network
     * access. AsyncTask makes the fields written in doInBackground visible to onPostExecute.
     */
    private class FetchProfileInfo extends AsyncTask {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            try {
                // Only UnsupportedEncodingException reaches this catch. Network and JSON failures
                // are handled inside GetProfile, which sets error to null.
                GetProfile();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            // The literal comes first, so a null error from a failed request falls into the error
            // toast instead of throwing. Only the code "0" updates the header.
            if("0".equalsIgnoreCase(error)){
                firstname.setText(first_name);
                lastname.setText(last_name);
                //get the user's profile picture
                DownloadFileFromURL downloadFileFromURL = new DownloadFileFromURL(image_url);
                downloadFileFromURL.execute();

                //Save user info
                SharedPreferences.Editor editor = sharedpreferences.edit();
                // The saved names are what the header shows the next time the device is offline.
                editor.putString("first_name", first_name);
                editor.putString("last_name", last_name);
                editor.commit();
            }
            else{
                Toast toast = Toast.makeText(getApplicationContext(), "Error getting profile details", Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    }

    @Override
    protected void onDestroy() {
        if ( !(MusicControl.getInstance(MainDrawerActivity.this).isNull())) {
            MusicControl.getInstance(MainDrawerActivity.this).stopMusic();
            MusicControl.getInstance(MainDrawerActivity.this).destroySingleton();
            ((NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE)).cancel(1);
            Intent startIntent = new Intent(MainDrawerActivity.this, MediaPlayerService.class);
            stopService(startIntent);
        }
        super.onDestroy();
    }

    /**
     * Splits a millisecond duration into parts by subtracting the whole larger units. For example,
     * 3,723,000 ms gives 1 hour, 62-60=2 minutes and 3723-3720=3 seconds, so "01:02:03". 125,000
     * ms has zero hours and gives "02:05".
     */
    public String Timeconvert(long time) {
        // Convert total duration into time
        long hours = TimeUnit.MILLISECONDS.toHours(time);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(time) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(time));
        long seconds = TimeUnit.MILLISECONDS.toSeconds(time) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(time));
        // Add hours only if there are any
        if (hours == 0) {
            return String.format("%02d:%02d", minutes, seconds);
        }
        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }

    /**
     * Replaces the frame content, tags the fragment with its toString() value and records the
     * transaction on the back stack.
     */
    public void switchContent(int id, Fragment fragment) {
        FragmentTransaction ft = getSupportFragmentManager()
                .beginTransaction();
        ft.replace(R.id.content_frame, fragment, fragment.toString());
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * The choice depends on the heading text. Only the literal "My Downloads", compared
     * case-insensitively, shows the exit dialog, so it must match the text of the my_downloads
     * string. Any other heading makes the frame show DownloadsFragment, and the default back
     * handling in super is not called.
     */
    @Override
    public void onBackPressed() {
        String currentActFragment = mTitleText.getText().toString();
        if (!currentActFragment.equalsIgnoreCase("My Downloads")) {
            //change to Downloads Fragment
            selectedFragment = DownloadsFragment.newInstance();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, selectedFragment);
            transaction.commit();
        }else{
            showExitDialog();
        }
    }

    // Add logout popup
    public void showLogoutDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.raw_logout_diloge);
        TextView message = dialog.findViewById(R.id.logout_message);
        message.setText("Do you want to exit?");
        Button btn_yes = dialog.findViewById(R.id.btn_yes);
        Button btn_no = dialog.findViewById(R.id.btn_no);

        btn_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //stop music if not null
                if ( !(MusicControl.getInstance(MainDrawerActivity.this).isNull())) {
                    MusicControl.getInstance(MainDrawerActivity.this).stopMusic();
                    ((NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE)).cancel(1);
                    Intent i = new Intent(getApplicationContext(), MediaPlayerService.class);
                    stopService(i);
                }
                //change preferences
                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.remove("user_email");
                editor.remove("user_password");
                // clear() drops every key in the file, including the saved names and "playstate",
                // and an editor applies clear before the removes. The removals above are therefore
                // covered as well.
                editor.clear();
                editor.apply();
                // Analytics failures are swallowed, so logout goes ahead even if the tracker
                // throws.
                try {
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Hypnosis_Downloads_Android_App")
                            .setAction("logout")
                            .setLabel(null)
                            .build());
                } catch (Exception e) {
                }

                // To delete all cookies
                CookieSyncManager.createInstance(MainDrawerActivity.this);
                CookieManager.getInstance().removeAllCookie();
                //open login page
                Intent intent = new Intent(MainDrawerActivity.this, LoginActivity.class);
                startActivity(intent);
                finish();
                dialog.dismiss();
            }
        });

        btn_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    // Add exit popup
    public void showExitDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.raw_logout_diloge);
        TextView message = dialog.findViewById(R.id.logout_message);
        message.setText("Do you want to exit?");
        Button btn_yes = dialog.findViewById(R.id.btn_yes);
        Button btn_no = dialog.findViewById(R.id.btn_no);

        btn_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //stop music if not null
                if ( !(MusicControl.getInstance(MainDrawerActivity.this).isNull())) {
                    MusicControl.getInstance(MainDrawerActivity.this).stopMusic();
                    ((NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE)).cancel(1);
                    Intent i = new Intent(getApplicationContext(), MediaPlayerService.class);
                    stopService(i);
                }
                dialog.dismiss();
                finishAffinity();
            }
        });

        btn_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    //ask if permissions have been granted
    private boolean checkAndRequestPermissions() {
        int readStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        int writeStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        List<String> listPermissionsNeeded = new ArrayList<>();

        if (readStoragePermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        if (writeStoragePermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 2);
            return false;
        }
        return true;
    }

    //updating the bottom ui to reflect current status of the player
    public void updateBottomUI() {
        if ( !(MusicControl.getInstance(MainDrawerActivity.this).isNull())) {

            //updating bottom ui
            if (MusicControl.getInstance(MainDrawerActivity.this).isIsplaying()) {
                play_btn.setImageResource(R.drawable.ic_pause);
                play_btn.setMaxHeight(20);
                play_btn.setMaxWidth(20);
                play_btn.setPadding(0, 0, 2, 2);
            } else {
                play_btn.setImageResource(R.drawable.ic_play);
                play_btn.setMaxHeight(20);
                play_btn.setMaxWidth(30);
                play_btn.setPadding(5, 0, 0, 0);
            }
            // broadcast an intent so the speaker icon is refreshed
            Intent i = new Intent();
            i.setAction("updatespeakericon");
            sendBroadcast(i);
        }
    }

    //for notifications
    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("updatefromnotif");
        registerReceiver(notificationUpdateReceiver, filter);
        // RemoteControlReceiver is registered for the action string "com.my.app", and senders must
        // use exactly that action to reach update().
        registerReceiver(remoteControlReceiver, new IntentFilter("com.my.app"));

    }

    @Override
    protected void onStop() {
        // remoteControlReceiver is created with the activity and needs no null check; the
        // notification receiver is checked anyway.
        if (notificationUpdateReceiver != null) {
            unregisterReceiver(notificationUpdateReceiver);
        }
        unregisterReceiver(remoteControlReceiver);
        super.onStop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 2 matches the request made in checkAndRequestPermissions.
        if (requestCode == 2) {

            boolean allPermissionsGranted = true;

            // Empty result arrays, as happens when the prompt is interrupted, and mismatched
            // lengths both count as a denial. One denied entry is enough to block the start path.
            if (grantResults.length > 0 && permissions.length == grantResults.length) {

                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) allPermissionsGranted = false;
                }
                Log.e("value", "Permission Granted, Now you can use local drive .");
            } else {
                Log.e("value", "Permission Denied, You cannot use local drive .");
                allPermissionsGranted = false;
            }

            // On denial only a toast appears and no fragment is placed. The storage-dependent
            // start waits until permission is granted.
            if (!allPermissionsGranted) {
                Toast toast = Toast.makeText(getApplicationContext(), "Please grant permissions to read/write data", Toast.LENGTH_SHORT);
                toast.show();
            }
            else{
                // This is the same start-fragment choice as the catch block in onCreate, run now
                // that storage access is granted.
                if(selectedFragment==null){
                    if (url != null) {
                        drawer.closeDrawer(Gravity.LEFT);
                        mTitleText.setText(R.string.browse);

                        selectedFragment = WebFragment.newInstance();
                        Bundle data = new Bundle();//Use bundle to pass data
                        data.putString("site", url);
                        selectedFragment.setArguments(data);
                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.content_frame, selectedFragment);
                        transaction.commit();
                        mNavigationExpandListView.setSelected(true);
                    }
                    else{
                        //open selected activity
                        if(activityToBeOpened!=null){
                            if(activityToBeOpened.equals("2")) {
                                drawer.closeDrawer(Gravity.LEFT);
                                mTitleText.setText(R.string.browse);

                                selectedFragment = WebFragment.newInstance();
                                Bundle data = new Bundle();//Use bundle to pass data
                                data.putString("site", "browse");
                                selectedFragment.setArguments(data);
                                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                                transaction.replace(R.id.content_frame, selectedFragment);
                                transaction.commit();
                                mNavigationExpandListView.setSelected(true);
                            }
                            else if(activityToBeOpened.equals("3")) {
                                drawer.closeDrawer(Gravity.LEFT);
                                mTitleText.setText(R.string.help);

                                selectedFragment = WebFragment.newInstance();
                                Bundle data = new Bundle();//Use bundle to pass data
                                data.putString("site", "help");
                                selectedFragment.setArguments(data);
                                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                                transaction.replace(R.id.content_frame, selectedFragment);
                                transaction.commit();
                                mNavigationExpandListView.setSelected(true);
                            }
                            else if(activityToBeOpened.equals("4")) {
                                drawer.closeDrawer(Gravity.LEFT);
                                mTitleText.setText(R.string.myprofile);

                                selectedFragment = WebFragment.newInstance();
                                Bundle data = new Bundle();//Use bundle to pass data
                                data.putString("site", "profile");
                                selectedFragment.setArguments(data);
                                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                                transaction.replace(R.id.content_frame, selectedFragment);
                                transaction.commit();
                                mNavigationExpandListView.setSelected(true);
                            }
                            else if(activityToBeOpened.equals("5")) {
                                drawer.closeDrawer(Gravity.LEFT);
                                mTitleText.setText(R.string.mywishlist);

                                selectedFragment = WebFragment.newInstance();
                                Bundle data = new Bundle();//Use bundle to pass data
                                data.putString("site", "wishlist");
                                selectedFragment.setArguments(data);
                                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                                transaction.replace(R.id.content_frame, selectedFragment);
                                transaction.commit();
                                mNavigationExpandListView.setSelected(true);
                            }
                            else if(activityToBeOpened.equals("6")) {
                                drawer.closeDrawer(Gravity.LEFT);
                                mTitleText.setText(R.string.myshoppingcart);

                                selectedFragment = WebFragment.newInstance();
                                Bundle data = new Bundle();//Use bundle to pass data
                                data.putString("site", "cart");
                                selectedFragment.setArguments(data);
                                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                                transaction.replace(R.id.content_frame, selectedFragment);
                                transaction.commit();
                                mNavigationExpandListView.setSelected(true);
                            }
                            else if(activityToBeOpened.equals("7")) {
                                drawer.closeDrawer(Gravity.LEFT);
                                mTitleText.setText(R.string.settings);

                                selectedFragment = SettingsFragment.newInstance();
                                Bundle data = new Bundle();//Use bundle to pass data
                                selectedFragment.setArguments(data);
                                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                                transaction.replace(R.id.content_frame, selectedFragment);
                                transaction.commit();
                                mNavigationExpandListView.setSelected(true);
                            }
                            else{
                                selectedFragment = DownloadsFragment.newInstance();
                                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                                transaction.replace(R.id.content_frame, selectedFragment);
                                // commitAllowingStateLoss does not throw if the activity state has
                                // already been saved, a case this callback can hit. The coded
                                // branches above still use plain commit.
                                transaction.commitAllowingStateLoss();
                            }
                        }
                        else{
                            selectedFragment = DownloadsFragment.newInstance();
                            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                            transaction.replace(R.id.content_frame, selectedFragment);
                            transaction.commitAllowingStateLoss();
                        }

                    }

                }

                // Fetch profile information
                if (isNetworkAvailable(getApplicationContext())) {
                    new FetchProfileInfo().execute();
                } else {
                    firstname.setText(saved_first_name);
                    lastname.setText(saved_last_name);
                    setProfileimage();
                }
            }
        }
    }

    //Get Profile
    protected void GetProfile() throws UnsupportedEncodingException {
        domain_url = getResources().getString(R.string.domain_url);

        //SEND NEW REQUEST!
        // Create data variable for sent values to server

        String data = URLEncoder.encode("rev", "UTF-8")
                + "=" + URLEncoder.encode("1", "UTF-8");
        data += "&" + URLEncoder.encode("name", "UTF-8")
                + "=" + URLEncoder.encode(user, "UTF-8");
        data += "&" + URLEncoder.encode("password", "UTF-8")
                + "=" + URLEncoder.encode(pass, "UTF-8");
        data += "&" + URLEncoder.encode("action", "UTF-8")
                + "=" + URLEncoder.encode("getprofilejson", "UTF-8");


        String text = "";
        BufferedReader reader = null;

        // Send data
        try {

            // Defined URL  where to send data
            String sendto = domain_url + "hdaccountsuser";
            URL url = new URL(sendto);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // The User-Agent is a fixed app prefix followed by the system's default http.agent
            // value.
            String useragent = "Hypnosis/1.1 " + System.getProperty("http.agent");
            conn.setRequestProperty("User-Agent", useragent);
            // Enabling output makes HttpURLConnection send the body as a POST.
            conn.setDoOutput(true);

            // Send data
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(data);
            wr.flush();
            // Get the server response

            reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String line = null;

            // Read Server Response
            while ((line = reader.readLine()) != null) {
                // Append server response in string
                sb.append(line + "\n");
            }
            text = sb.toString();

            JSONObject json = new JSONObject(text);
            // getString throws JSONException when a key is missing, so a reply without "error", or
            // a success reply lacking a name or image field, ends in the catch below.
            error = json.getString("error");
            if(error.equalsIgnoreCase("0")){
                first_name = json.getString("first_name");
                last_name = json.getString("last_name");
                image_url = json.getString("image_url");
            }
            else{
                if(json.getString("errorstr")!=null) {
                    errorstr = json.getString("errorstr");
                }
            }

        } catch (Exception e) {
            // No answer this time: not the error of an earlier sync
            error = null;
        }
    }

    /**
     * Reads the fixed picture path written by DownloadFileFromURL. If no file exists, the current
     * image is left unchanged.
     */
    public void setProfileimage(){
        //check file exists
        String myUrl = Environment.getExternalStorageDirectory().toString();
        String path = myUrl+"/HypnosisDownloads/profile/profile.jpg";
        File uFile = new File(path);
        if (uFile.exists()) {
            Drawable d = Drawable.createFromPath(path);
            profileimage.setImageDrawable(d);

        }
    }

    /**
     * Counts the device as online only when there is an active network and it reports connected.
     */
    public boolean isNetworkAvailable(Context context)  {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo()!=null && cm.getActiveNetworkInfo().isConnected();
    }

    /**
     * Registered for the "updatefromnotif" action. It only redraws the bottom bar through
     * updateBottomUI.
     */
    public final class NotificationUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateBottomUI();
        }
    }
}
