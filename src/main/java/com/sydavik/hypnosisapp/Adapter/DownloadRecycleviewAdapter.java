/*
 * Shows downloadable items in a searchable list and runs the actions on them: download, cancel,
 * play, pause, open, delete, move between phone storage and SD card, and a details dialog. Binding
 * a row probes the file system, first the phone's downloads folder and then the SD card's
 * app-specific folder. It writes the result back into the item as storage "0" or "1" plus a file
 * location, and the long-press menu, the move and delete actions and the details dialog read those
 * two values later. Downloads run as parallel AsyncTasks that write into a temp folder, push
 * percentages into the items of data and rename the finished file into place. State is shared
 * through the MyPREFERENCES preferences (default storage and now-playing values for
 * MediaPlayerService), the three status helpers, the static map of running tasks and the Title and
 * SongName fields. The hosting context must be a MainDrawerActivity, whose search view, player bar
 * and playing-state fields the actions update directly.
 */
package com.sydavik.hypnosisapp.Adapter;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;
import com.sydavik.hypnosisapp.Activity.AnalyticsApplication;
import com.sydavik.hypnosisapp.Activity.MainDrawerActivity;
import com.sydavik.hypnosisapp.Fragment.PlayerFragment;
import com.sydavik.hypnosisapp.MusicControl.MediaPlayerService;
import com.sydavik.hypnosisapp.MusicControl.MusicControl;
import com.sydavik.hypnosisapp.MusicControl.Utilities;
import com.sydavik.hypnosisapp.Pojo.DownlaodListModel;
import com.sydavik.hypnosisapp.R;
import com.sydavik.hypnosisapp.SharedPreferances.DownloadedStatus;
import com.sydavik.hypnosisapp.SharedPreferances.DownloadingStatus;
import com.sydavik.hypnosisapp.SharedPreferances.PlayingStatus;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.ClientProtocolException;

/**
 * Filterable backs the search box through getFilter, and the MediaPlayer completion callback only
 * resets the play button in the activity's player bar.
 */
public class DownloadRecycleviewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements MediaPlayer.OnCompletionListener, Filterable {
    /**
     * Request code sent with the storage permission request in checkPermission, so the activity's
     * permission result can be matched to this request.
     */
    public static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_PERMISSION = 123;
    /**
     * FileProvider authority that openDocument uses on Android N and later; getUriForFile throws
     * IllegalArgumentException unless a provider with this authority is declared for the app.
     */
    private static final String AUTHORITY = "com.sydavik.hypnosisapp.provider";
    /** The downloads running now, by file name, so that a confirmed cancel can stop its task. */
    static final Map<String, DownloadFileFromURL> runningDownloads = new HashMap<>();
    /**
     * data is the full list, and filteredData holds the rows shown. Download tasks and menu
     * actions use indexes into data.
     */
    List<DownlaodListModel> data = Collections.emptyList();
    DownlaodListModel current;
    private LayoutInflater inflater;
    private Context context;
    AnalyticsApplication application;
    /**
     * Each helper is handed the context on every call. downloadingStatus and downloadedStatus keep
     * lists of model items, and playingStatus keeps a single position string.
     */
    DownloadingStatus downloadingStatus = new DownloadingStatus();
    DownloadedStatus downloadedStatus = new DownloadedStatus();
    PlayingStatus playingStatus = new PlayingStatus();
    MainDrawerActivity mainActivity;
    Fragment mFragment;
    public boolean doRun = true;
    private SharedPreferences sharedpreferences;
    private String mDescription;
    private String mTitle;
    private String mSongName;
    Bundle mBundle;
    File SongFileNameFile;
    File SongFileName;
    /**
     * Title and SongName are set by the click and menu actions, then written to preferences and
     * read again by fragmentJump, so each action must set them before either step. Description is
     * written to preferences in the same way.
     */
    String SongFileName1;
    String Title, SongName, Description;
    Utilities utils;
    private Handler mHandler = new Handler();
    /**
     * Together these decide the row highlight in onBindViewHolder. longclick sets
     * selected_position to the pressed row and resets unselected_position to 0; dismissing the
     * popup sets unselected_position to that same row, which removes the highlight. Example: a
     * long press on row 3 gives selected 3 and unselected 0, so row 3 is tinted; dismissing gives
     * unselected 3, so it is drawn transparent again.
     */
    int selected_position = 0;
    int unselected_position = 0;
    /**
     * getItemCount and onBindViewHolder read only this list. It starts as the same object as data
     * and is replaced by each filter result.
     */
    List<DownlaodListModel> filteredData;

    /**
     * No copy is made: data and filteredData both refer to the caller's list, so changes the
     * caller makes to it show up here after a notify.
     */
    public DownloadRecycleviewAdapter(Context ctx, List<DownlaodListModel> data) {
        context = ctx;
        inflater = LayoutInflater.from(ctx);
        this.data = data;
        this.filteredData = data;

    }

    @Override
    public Filter getFilter() {
        // A fresh Filter is returned on each call. The framework runs performFiltering on a worker
        // thread and publishResults on the UI thread, so only publishResults touches the adapter.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {

                String charString = charSequence.toString();

                // An empty query shows the full list again. The shown list itself is replaced only
                // in publishResults, on the UI thread.
                List<DownlaodListModel> filteredList;
                // For an empty query the result is data itself, not a copy, so filteredData again
                // points at the full list.
                if (charString.isEmpty()) {
                    filteredList = data;
                } else {
                    filteredList = new ArrayList<>();
                    // Rows keep their order from data. Header rows are tested like any other row,
                    // so a header stays only if its own name contains the query.
                    for (DownlaodListModel row : data) {

                        // case-insensitive match on the item name
                        if (((row.getLbl_downlaod_name()).toLowerCase()).contains(charString.toLowerCase())) {
                            filteredList.add(row);
                        }
                    }
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = filteredList;
                filterResults.count = filteredList.size();

                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // The cast holds because performFiltering always stores a List in values.
                // notifyDataSetChanged is used because any row may have moved or disappeared.
                filteredData = (List<DownlaodListModel>) filterResults.values;
                notifyDataSetChanged();
            }
        };

    }

    /**
     * Only one view type exists, and every row, header or not, uses the same layout.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the view itself; passing the
        // parent still gives the view its layout params.
        View view = inflater.inflate(R.layout.raw_download_items, parent, false);
        MyHolder holder = new MyHolder(view);
        return holder;
    }

    /**
     * position indexes filteredData. Actions that touch status lists, tasks or preferences convert
     * the item to its index in data with indexOf, because the two lists differ while a search is
     * active.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        // onCreateViewHolder only ever creates MyHolder, so this cast always holds.
        final MyHolder myHolder = (MyHolder) holder;

        final DownlaodListModel current =filteredData.get(position);
        // Header rows get a fixed icon, a gray background and no progress or status icon, and they
        // skip the storage probe below.
        if (current.isHeader) {

            Picasso.with(context).load(R.drawable.hypnosis_circular_icon).error(R.drawable.hypnosis_circular_icon).resize(100, 100).centerCrop().into(myHolder.image_downlaod);
            myHolder.ll.setBackgroundColor(Color.LTGRAY);
            myHolder.progressBar.setVisibility(View.GONE);
            myHolder.rlprogressbar.setVisibility(View.GONE);
            myHolder.progressText.setVisibility(View.GONE);
            myHolder.image_downlaod.setVisibility(View.VISIBLE);
            myHolder.image_downlaod_2.setVisibility(View.GONE);

        } else {
            // An item counts as downloading when a stored item with the same name is in the
            // downloading list. Its bar shows the progress value that onProgressUpdate writes into
            // the model, and the status icon is hidden while the download runs.
            if (checkDownloadingItem(current)) {
                myHolder.image_downlaod_2.setVisibility(View.GONE);
                myHolder.progressBar.setProgress(current.getProgress());
                myHolder.progressText.setText(String.valueOf(current.getProgress()) + "%");
                myHolder.progressBar.setVisibility(View.VISIBLE);
                myHolder.rlprogressbar.setVisibility(View.VISIBLE);
                myHolder.progressText.setVisibility(View.VISIBLE);


                // The type icon is chosen by isPdfOrNot: pdf, epub and mobi share the script icon,
                // mp3 uses the audio icon, and any other value gets the generic icon.
                if (current.isPdfOrNot.equalsIgnoreCase("pdf")) {
                    Picasso.with(context).load(R.drawable.script).error(R.drawable.script).resize(100, 100).centerCrop().into(myHolder.image_downlaod);

                } else if (current.isPdfOrNot.equalsIgnoreCase("mp3")) {

                    Picasso.with(context).load(R.drawable.audio).error(R.drawable.audio).into(myHolder.image_downlaod);
                } else if (current.isPdfOrNot.equalsIgnoreCase("epub")) {

                    Picasso.with(context).load(R.drawable.script).error(R.drawable.script).resize(100, 100).centerCrop().into(myHolder.image_downlaod);

                } else if (current.isPdfOrNot.equalsIgnoreCase("mobi")) {

                    Picasso.with(context).load(R.drawable.script).error(R.drawable.script).resize(100, 100).centerCrop().into(myHolder.image_downlaod);

                } else {
                    Picasso.with(context).load(R.drawable.uncommon_small).error(R.drawable.uncommon_small).resize(100, 100).centerCrop().into(myHolder.image_downlaod);
                }


            } else {
                // Not downloading: the progress views are hidden and the status icon shows whether
                // the file is on disk.
                myHolder.progressBar.clearAnimation();
                myHolder.image_downlaod_2.setVisibility(View.VISIBLE);
                myHolder.rlprogressbar.setVisibility(View.GONE);
                myHolder.progressText.setVisibility(View.GONE);
                myHolder.progressBar.setVisibility(View.GONE);
                // Index 0 of this array is primary storage and higher indexes are secondary
                // volumes; an entry is null when its volume is not available, which is why both
                // entries are checked before index 1 is used.
                final File[] externalFilesDirs = ContextCompat.getExternalFilesDirs(context, null);
                if (current.isPdfOrNot.equalsIgnoreCase("mp3")) {

                    // The playing icon is tied to the stored position string, an index into data.
                    if (checkPlayingItem(String.valueOf(data.indexOf(current)))) {
                        // The playing icon replaces the audio icon only for the single position
                        // stored by playingStatus.
                        Picasso.with(context).load(R.drawable.playing).error(R.drawable.playing).into(myHolder.image_downlaod);

                    } else {
                        Picasso.with(context).load(R.drawable.audio).error(R.drawable.audio).into(myHolder.image_downlaod);
                    }
                    String fileName = current.getFileName();
                    // Phone storage is probed first; finding the file there sets storage "0" and
                    // the full path. If the file is found in neither place, storage and
                    // fileLocation keep whatever values they held before this bind.
                    File file = new File(Environment.getExternalStorageDirectory() + "/HypnosisDownloads/" + fileName);
                    if (file.exists()) {
                        Picasso.with(context).load(R.drawable.ic_downloaded).error(R.drawable.ic_downloaded).resize(100, 100).centerCrop().into(myHolder.image_downlaod_2);
                        current.setStorage("0");
                        current.setFileLocation(file.toString());
                    } else if (externalFilesDirs.length > 1) {      //sdcard is always element[1] if available
                        if (externalFilesDirs[0] != null && externalFilesDirs[1] != null) {
                            // This is the SD card's app-specific downloads folder, the same folder
                            // DownloadFileFromURL renames finished files into when storage is "1".
                            final File[] downloadDirs = ContextCompat.getExternalFilesDirs(context, "HypnosisDownloads");
                            File sdCardFile = new File(downloadDirs[1] + "/" + fileName);
                            if (sdCardFile.exists()) {
                                Picasso.with(context).load(R.drawable.ic_downloaded).error(R.drawable.ic_downloaded).resize(100, 100).centerCrop().into(myHolder.image_downlaod_2);
                                // Storage "1" marks the SD card copy. The menus, moveFile and
                                // getDetails branch on this value.
                                current.setStorage("1");
                                current.setFileLocation(sdCardFile.toString());
                            } else {
                                Picasso.with(context).load(R.drawable.ic_download_now).error(R.drawable.ic_download_now).resize(100, 100).centerCrop().into(myHolder.image_downlaod_2);
                            }
                        } else {
                            Picasso.with(context).load(R.drawable.ic_download_now).error(R.drawable.ic_download_now).resize(100, 100).centerCrop().into(myHolder.image_downlaod_2);
                        }
                    } else {
                        Picasso.with(context).load(R.drawable.ic_download_now).error(R.drawable.ic_download_now).resize(100, 100).centerCrop().into(myHolder.image_downlaod_2);
                    }

                } else if (current.isPdfOrNot.equalsIgnoreCase("epub") || current.isPdfOrNot.equalsIgnoreCase("mobi") || current.isPdfOrNot.equalsIgnoreCase("pdf")) {
                    // Documents use the same two-step probe as audio, phone first and SD card
                    // second, and set the same storage and location values.
                    Picasso.with(context).load(R.drawable.script).error(R.drawable.script).resize(100, 100).centerCrop().into(myHolder.image_downlaod);
                    String fileName = current.getFileName();
                    File file = new File(Environment.getExternalStorageDirectory() + "/HypnosisDownloads/" + fileName);
                    if (file.exists()) {
                        Picasso.with(context).load(R.drawable.ic_downloaded).error(R.drawable.ic_downloaded).resize(100, 100).centerCrop().into(myHolder.image_downlaod_2);
                        current.setStorage("0");
                        current.setFileLocation(file.toString());
                    } else if (externalFilesDirs.length > 1) {      //sdcard is always element[1] if available
                        if (externalFilesDirs[0] != null && externalFilesDirs[1] != null) {
                            final File[] downloadDirs = ContextCompat.getExternalFilesDirs(context, "HypnosisDownloads");

                            File sdCardFile = new File(downloadDirs[1] + "/" + fileName);
                            if (sdCardFile.exists()) {
                                Picasso.with(context).load(R.drawable.ic_downloaded).error(R.drawable.ic_downloaded).resize(100, 100).centerCrop().into(myHolder.image_downlaod_2);
                                current.setStorage("1");
                                current.setFileLocation(sdCardFile.toString());
                            } else {
                                Picasso.with(context).load(R.drawable.ic_download_now).error(R.drawable.ic_download_now).resize(100, 100).centerCrop().into(myHolder.image_downlaod_2);
                            }
                        } else {
                            Picasso.with(context).load(R.drawable.ic_download_now).error(R.drawable.ic_download_now).resize(100, 100).centerCrop().into(myHolder.image_downlaod_2);
                        }
                    } else {
                        Picasso.with(context).load(R.drawable.ic_download_now).error(R.drawable.ic_download_now).resize(100, 100).centerCrop().into(myHolder.image_downlaod_2);
                    }

                } else {
                    // Any other type, including the empty type used for link and physical items,
                    // gets no download status icon.
                    myHolder.image_downlaod_2.setVisibility(View.GONE);
                    Picasso.with(context).load(R.drawable.uncommon_small).error(R.drawable.uncommon_small).resize(100, 100).centerCrop().into(myHolder.image_downlaod);
                }


            }
            // Recycled views can carry the tint of an earlier row, so the background is always
            // reset before the highlight rule is applied.
            myHolder.ll.setBackgroundColor(Color.TRANSPARENT);
            // The row is tinted only when it is the selected row and not the dismissed one.
            // Because both fields are reset to 0, a long press on row 0 leaves selected and
            // unselected both at 0, so that row is drawn transparent.
            myHolder.ll.setBackgroundColor((selected_position == position && unselected_position != position) ? context.getResources().getColor(R.color.part_transparent) : Color.TRANSPARENT);
        }
        // The name, font and listeners are set for header rows as well; the actions themselves
        // return early for headers.
        myHolder.lbl_downlaod_name.setText(current.lbl_downlaod_name);
        Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/SF-UI-Display-Semibold.ttf");
        myHolder.lbl_downlaod_name.setTypeface(font);
        myHolder.lbl_downlaod_name.setSelected(true);
        myHolder.lbl_downlaod_name.setMovementMethod(new ScrollingMovementMethod());
        // The context must be a MainDrawerActivity or this cast throws ClassCastException.
        // mainActivity is refreshed on each bind, and every action below reads its search view,
        // player bar and state fields.
        mainActivity = (MainDrawerActivity) context;
        // The label and the row container share the same click and long-click handlers, so a tap
        // anywhere on the row does the same thing. Each handler captures the item and the filtered
        // position from this bind.
        myHolder.lbl_downlaod_name.setOnClickListener(new View.OnClickListener() {
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onClick(View v) {
                LinearLayoutclick(current, position);
            }
        });

        myHolder.ll.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(View view) {
                LinearLayoutclick(current, position);
            }
        });
        // Returning true consumes the long press, so no ordinary click fires after the popup
        // opens.
        myHolder.lbl_downlaod_name.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                longclick(current, position, view);
                return true;
            }
        });
        myHolder.ll.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                longclick(current, position, view);
                return true;
            }
        });

    }

    /**
     * Builds the popup for one item. position is the filtered row, used only for the highlight;
     * finalposition is the item's index in data and is what each chosen action receives.
     */
    public void longclick(final DownlaodListModel current, final int position, final View viewforMovePopup) {
        // indexOf compares with the model's equals and gives -1 when the item is not in data.
        final int finalposition = data.indexOf(current);
        if (current.isHeader() == false) {
            // Items with an empty type get no popup at all, but the highlight below still moves to
            // them.
            if (current.isPdfOrNot.equalsIgnoreCase("") == false) {
                PopupMenu popup = new PopupMenu(context, viewforMovePopup);

                if (current.isPdfOrNot.equalsIgnoreCase("pdf")) {

                    // Storage "0" or "1" means the last bind found the file on disk, so the
                    // viewing and file actions are offered; any other value offers only Download.
                    if (current.getStorage().equalsIgnoreCase("0") || current.getStorage().equalsIgnoreCase("1")) {
                        popup.getMenu().add("View");
                        popup.getMenu().add("Download again");
                        popup.getMenu().add("Delete");
                        popup.getMenu().add("Move to");
                    } else {
                        popup.getMenu().add("Download");
                    }

                } else if (current.isPdfOrNot.equalsIgnoreCase("mp3")) {

                    if (current.getStorage().equalsIgnoreCase("0") || current.getStorage().equalsIgnoreCase("1")) {
                        // Pause is offered only when a player exists, it is playing, and the title
                        // in the player bar equals this item's name, ignoring case. Otherwise the
                        // entry is Play.
                        if (MusicControl.getInstance(context).isNull() == false) {
                            if (MusicControl.getInstance(context).isIsplaying() == true) {
                                if (mainActivity.play_title.getText().toString().equalsIgnoreCase(current.getLbl_downlaod_name())) {
                                    popup.getMenu().add("Pause");

                                } else {
                                    popup.getMenu().add("Play");
                                }

                            } else {
                                popup.getMenu().add("Play");

                            }

                        } else {
                            popup.getMenu().add("Play");

                        }
                        popup.getMenu().add("Download again");
                        popup.getMenu().add("Delete");
                        popup.getMenu().add("Move to");
                    } else {
                        popup.getMenu().add("Download");
                    }
                } else if (current.isPdfOrNot.equalsIgnoreCase("epub")) {
                    if (current.getStorage().equalsIgnoreCase("0") || current.getStorage().equalsIgnoreCase("1")) {
                        popup.getMenu().add("View");
                        popup.getMenu().add("Download again");
                        popup.getMenu().add("Delete");
                        popup.getMenu().add("Move to");
                    } else {
                        popup.getMenu().add("Download");
                    }

                } else if (current.isPdfOrNot.equalsIgnoreCase("mobi")) {
                    if (current.getStorage().equalsIgnoreCase("0") || current.getStorage().equalsIgnoreCase("1")) {
                        popup.getMenu().add("View");
                        popup.getMenu().add("Download again");
                        popup.getMenu().add("Delete");
                        popup.getMenu().add("Move to");
                    } else {
                        popup.getMenu().add("Download");
                    }

                }

                // Details is added for every item with a type, so a type other than pdf, mp3, epub
                // or mobi gets a menu with only Details.
                popup.getMenu().add("Details");
                popup.show();
                // The listener is set after show, but dismissal can only come later from the UI,
                // so it is always in place. Dismissing marks the pressed row as unselected and
                // redraws the selected row without its tint.
                popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
                    @Override
                    public void onDismiss(PopupMenu popupMenu) {
                        unselected_position = position;
                        notifyItemChanged(selected_position);
                    }
                });
                // Actions are dispatched on the title text, so each string here must match the one
                // given to add above.
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        if (menuItem.toString().equalsIgnoreCase("View")) {
                            LinearLayoutclick(current, finalposition);
                        } else if (menuItem.toString().equalsIgnoreCase("Play")) {
                            // Play starts the item through LinearLayoutclick when no player exists
                            // or another title is showing. When this item's title is already in
                            // the player bar, resumemusic continues it instead of restarting it.
                            if(MusicControl.getInstance(context).isNull()==true){
                                LinearLayoutclick(current, finalposition);
                            }else{
                                if (mainActivity.play_title.getText().toString().equalsIgnoreCase(current.getLbl_downlaod_name())) {
                                    resumemusic(current,finalposition);
                                }else{
                                    LinearLayoutclick(current, finalposition);
                                }
                            }
                        } else if (menuItem.toString().equalsIgnoreCase("Pause")) {
                            pausemusic(current,finalposition);
                        } else if (menuItem.toString().equalsIgnoreCase("Download")) {
                            LinearLayoutclick(current, finalposition);
                        } else if (menuItem.toString().equalsIgnoreCase("Download again")) {
                            downloadagain(current, finalposition);
                        } else if (menuItem.toString().equalsIgnoreCase("Delete")) {
                            deletedownload(current, finalposition);
                        } else if (menuItem.toString().equalsIgnoreCase("Details")) {
                            getDetails(current, finalposition);
                        } else if (menuItem.toString().equalsIgnoreCase("Move to")) {
                            moveFile(current, finalposition, viewforMovePopup);
                        } else {
                            // Returning false for an unknown title lets the popup handle the event
                            // itself.
                            return false;
                        }
                        return true;
                    }
                });
            }
            // Moving the highlight: the old selected row is redrawn first, then the new one.
            // Resetting unselected_position lets the newly pressed row show its tint.
            if (position == -1) {
                return;
            } else {
                unselected_position = 0;
                notifyItemChanged(selected_position);
                selected_position = position;
                notifyItemChanged(selected_position);
            }
        }
    }

    /**
     * Offers one target, the storage opposite to the item's current one. Storage "0" offers SD
     * Card; any other value, including an empty one, offers Phone Storage.
     */
    public void moveFile(final DownlaodListModel current, final int position, View viewforMovePopup) {

        // Make sure the download folders exist in phone storage and, if present, on the SD card
        File sdcard = new File(Environment.getExternalStorageDirectory(), "HypnosisDownloads");
        // mkdir creates one level only, which is enough because the parent is the external storage
        // root.
        if (!sdcard.exists()) {
            sdcard.mkdir();
        }

        final File[] externalFilesDirs = ContextCompat.getExternalFilesDirs(context, null);
        if (externalFilesDirs.length > 1) {      //sdcard is always element[1] if available
            if (externalFilesDirs[0] != null && externalFilesDirs[1] != null) {
                final File[] downloadDirs = ContextCompat.getExternalFilesDirs(context, "HypnosisDownloads");
                // Index 1 is used only after the earlier check has shown both volumes are present.
                if (!downloadDirs[1].exists()) {
                    downloadDirs[1].mkdir();
                }
            }
        }


        PopupMenu popup = new PopupMenu(context, viewforMovePopup);
        String f = current.getStorage();
        // The storage value comes from the last bind of this row, not from the preference that
        // getStorage reads.
        if (f.equalsIgnoreCase("0")) {
            popup.getMenu().add("SD Card");
        } else {
            popup.getMenu().add("Phone Storage");

        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // SD card presence is checked again when the entry is chosen, because the card may
                // have been removed while the menu was open.
                if (menuItem.toString().equalsIgnoreCase("SD Card")) {
                    final File[] externalFilesDirs = ContextCompat.getExternalFilesDirs(context, null);
                    if (externalFilesDirs.length > 1) {      //sdcard is always element[1] if available
                        if (externalFilesDirs[0] != null && externalFilesDirs[1] != null) {
                            moveToSDCard(current, position);
                        } else {

                            Toast.makeText(context, "SD Card is not present", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(context, "SD Card is not present", Toast.LENGTH_SHORT).show();
                    }

                } else if (menuItem.toString().equalsIgnoreCase("Phone Storage")) {
                    moveToPhone(current, position);

                }
                return true;

            }

        });
        popup.show();
    }

    /**
     * Copies the file from its recorded location into the SD card's downloads folder and deletes
     * the original through cutfile. The next bind of the row records the new location.
     */
    public void moveToSDCard(DownlaodListModel current, int position) {
        // On SearchView, setIconified(true) with a query present first clears the text, so the
        // second call is what collapses the view. The same pair opens each action below.
        if (((mainActivity).searchView.isIconified()) == false) {
            (mainActivity).searchView.setIconified(true);
            (mainActivity).searchView.setIconified(true);
        }
        String fileName = current.getFileName();
        String file = current.getFileLocation();
        final File song = new File(file);
        final File[] downloadDirs = ContextCompat.getExternalFilesDirs(context, "HypnosisDownloads");

        File songToLocation;
        try {
            // fileInFolder throws when the file name resolves outside the target folder; then only
            // a toast is shown and nothing is moved.
            songToLocation = fileInFolder(downloadDirs[1], fileName);
        } catch (IOException e) {
            Toast.makeText(context, "Error:" + e.getMessage(), Toast.LENGTH_SHORT).show();
            return;
        }
        // cutfile's result is not checked. The row is redrawn either way, and the bind probe then
        // shows wherever the file really is, checking phone storage first.
        cutfile(song.toString(), songToLocation.toString());
        notifyItemChanged(position);

    }

    /**
     * Mirror of moveToSDCard, with the phone's downloads folder as the target.
     */
    public void moveToPhone(DownlaodListModel current, int position) {
        if (((mainActivity).searchView.isIconified()) == false) {
            (mainActivity).searchView.setIconified(true);
            (mainActivity).searchView.setIconified(true);
        }
        String fileName = current.getFileName();
        String file = current.getFileLocation();
        final File song = new File(file);
        File songToLocation;
        try {
            songToLocation = fileInFolder(new File(Environment.getExternalStorageDirectory(), "HypnosisDownloads"), fileName);
        } catch (IOException e) {
            Toast.makeText(context, "Error:" + e.getMessage(), Toast.LENGTH_SHORT).show();
            return;
        }
        cutfile(song.toString(), songToLocation.toString());
        notifyItemChanged(position);
    }

    /**
     * Fills a details dialog for one item. The dialog is shown first and its views are looked up
     * afterwards, so findViewById works against the content view already set.
     */
    public void getDetails(DownlaodListModel current, int position) {
        if (((mainActivity).searchView.isIconified()) == false) {
            (mainActivity).searchView.setIconified(true);
            (mainActivity).searchView.setIconified(true);
        }
        Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_details);
        dialog.setCancelable(true);
        dialog.show();
        TextView TV_Name = dialog.findViewById(R.id.txt_name);
        TextView TV_Downloaded = dialog.findViewById(R.id.txt_downloaded);
        TextView TV_FileName = dialog.findViewById(R.id.txt_file_name);
        TextView TV_FileSize = dialog.findViewById(R.id.txt_file_size);
        TextView TV_Duration = dialog.findViewById(R.id.txt_duration);
        TextView TV_Path = dialog.findViewById(R.id.txt_path);
        TextView TV_LastUpdated = dialog.findViewById(R.id.txt_lastupdated);
        LinearLayout LL_FileName = dialog.findViewById(R.id.ll_filename);
        LinearLayout LL_FileSize = dialog.findViewById(R.id.ll_filesize);
        LinearLayout LL_Duration = dialog.findViewById(R.id.ll_duration);
        LinearLayout LL_Path = dialog.findViewById(R.id.ll_path);
        LinearLayout LL_LastUpdated = dialog.findViewById(R.id.ll_lastupdated);

        TV_Name.setText(current.getLbl_downlaod_name());
        TV_FileName.setText(current.getFileName());

        // Any storage value other than "0" shows the SD card path text. For items not yet
        // downloaded the path row is hidden further down.
        if (current.getStorage().equalsIgnoreCase("0")) {
            TV_Path.setText("/Internal Storage/HypnosisDownloads/");

        } else {
            TV_Path.setText("/SD Card/Android/data/com.sydavik.hypnosisapp/files/HypnosisDownloads/");

        }

        // The duration row is shown only for audio. For the other types it is hidden at the start
        // of each branch.
        if (current.isPdfOrNot.equalsIgnoreCase("pdf")) {
            LL_Duration.setVisibility(View.GONE);
            if (current.getStorage().equalsIgnoreCase("0") || current.getStorage().equalsIgnoreCase("1")) {
                TV_Downloaded.setText("Yes");

                // File.length gives 0 for a missing file, so a stale location shows "0.00 KB"
                // instead of failing. Example: 2,621,440 bytes shows as "2.50 MB".
                File f = new File(current.getFileLocation());
                TV_FileSize.setText(getStringSizeLengthFile(f.length()));
                String date = getDate(f);
                TV_LastUpdated.setText(date);

            } else {
                TV_Downloaded.setText("Not yet");
                LL_FileName.setVisibility(View.GONE);
                LL_FileSize.setVisibility(View.GONE);
                LL_LastUpdated.setVisibility(View.GONE);
                LL_Path.setVisibility(View.GONE);
            }
        } else if (current.isPdfOrNot.equalsIgnoreCase("mp3")) {
            if (current.getStorage().equalsIgnoreCase("0") || current.getStorage().equalsIgnoreCase("1")) {
                TV_Downloaded.setText("Yes");
                File f = new File(current.getFileLocation());
                TV_FileSize.setText(getStringSizeLengthFile(f.length()));
                // getDuration reads the duration tag from the file itself, not from the model.
                String duration = DownloadRecycleviewAdapter.getDuration(f);
                TV_Duration.setText(duration);
                String date = getDate(f);
                TV_LastUpdated.setText(date);

            } else {
                TV_Downloaded.setText("Not yet");
                LL_FileName.setVisibility(View.GONE);
                LL_FileSize.setVisibility(View.GONE);
                LL_LastUpdated.setVisibility(View.GONE);
                LL_Path.setVisibility(View.GONE);
                LL_Duration.setVisibility(View.GONE);
            }
        } else if (current.isPdfOrNot.equalsIgnoreCase("epub")) {
            LL_Duration.setVisibility(View.GONE);
            if (current.getStorage().equalsIgnoreCase("0") || current.getStorage().equalsIgnoreCase("1")) {
                TV_Downloaded.setText("Yes");
                File f = new File(current.getFileLocation());
                TV_FileSize.setText(getStringSizeLengthFile(f.length()));
                String date = getDate(f);
                TV_LastUpdated.setText(date);

            } else {
                TV_Downloaded.setText("Not yet");
                LL_FileName.setVisibility(View.GONE);
                LL_FileSize.setVisibility(View.GONE);
                LL_LastUpdated.setVisibility(View.GONE);
                LL_Path.setVisibility(View.GONE);
            }

        } else if (current.isPdfOrNot.equalsIgnoreCase("mobi")) {
            LL_Duration.setVisibility(View.GONE);
            if (current.getStorage().equalsIgnoreCase("0") || current.getStorage().equalsIgnoreCase("1")) {
                TV_Downloaded.setText("Yes");
                File f = new File(current.getFileLocation());
                TV_FileSize.setText(getStringSizeLengthFile(f.length()));
                String date = getDate(f);
                TV_LastUpdated.setText(date);

            } else {
                TV_Downloaded.setText("Not yet");
                LL_FileName.setVisibility(View.GONE);
                LL_FileSize.setVisibility(View.GONE);
                LL_LastUpdated.setVisibility(View.GONE);
                LL_Path.setVisibility(View.GONE);
            }

        }


    }
    /**
     * Resumes the track already loaded in the player. It writes the current Title, Description and
     * SongName fields, which still hold what the last action put there, then sends action_play.
     * Unlike LinearLayoutclick it neither stops the player nor opens the player fragment.
     */
    public void resumemusic(final DownlaodListModel current, final int position){
        if (((mainActivity).searchView.isIconified()) == false) {
            (mainActivity).searchView.setIconified(true);
            (mainActivity).searchView.setIconified(true);
        }

        mainActivity.play_title.setText(Title);
        mainActivity.play_description.setText(Description);
        sharedpreferences = ((mainActivity)).getSharedPreferences("MyPREFERENCES",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString("title", Title);
        editor.putString("description", Description);
        editor.putString("songName", SongName);
        editor.putString("filelocation", current.getFileLocation());
        // currentPosition is stored as the item's index in data, written as a string.
        editor.putString("currentPosition", String.valueOf(position));
        editor.commit();

        Intent intent = new Intent(context,MediaPlayerService.class);
        intent.setAction("action_play");
        context.startService(intent);
        // Both activity flags are set to "Noplay" after every service command in this class.
        // LinearLayoutclick reads PlayingState "Playing" to decide whether to send playback
        // analytics.
        mainActivity.PlayingState = "Noplay";
        mainActivity.mystatus = "Noplay";

    }
    /**
     * Pauses only when a player exists, after writing this item's title, its name with spaces
     * removed and its file location to preferences for MediaPlayerService.
     */
    public void pausemusic(final DownlaodListModel current, final int position){
        if (((mainActivity).searchView.isIconified()) == false) {
            (mainActivity).searchView.setIconified(true);
            (mainActivity).searchView.setIconified(true);
        }
        Title = current.getLbl_downlaod_name();
        SongName = current.getLbl_downlaod_name().replace(" ", "");
        if (MusicControl.getInstance(context).isNull() == false) {
            mainActivity.play_title.setText(Title);
            mainActivity.play_description.setText(Description);
            sharedpreferences = ((mainActivity)).getSharedPreferences("MyPREFERENCES",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putString("title", Title);
            editor.putString("description", Description);
            editor.putString("songName", SongName);
            editor.putString("filelocation", current.getFileLocation());
            editor.putString("currentPosition", String.valueOf(position));
            editor.commit();

            Intent intent = new Intent(context,MediaPlayerService.class);
            intent.setAction("action_pause");
            context.startService(intent);
            mainActivity.PlayingState = "Noplay";
            mainActivity.mystatus = "Noplay";

        }
    }
    /**
     * Deletes one given file, not the item's recorded location. Cancelling a download uses it for
     * the temp file, and the duplicate check uses it for the extra copy. f "1" shows "Download
     * Deleted" and any other value "Download Cancelled".
     */
    public void deletefromonestorage(DownlaodListModel current, int position, File file, String f) {
        if (((mainActivity).searchView.isIconified()) == false) {
            (mainActivity).searchView.setIconified(true);
            (mainActivity).searchView.setIconified(true);
        }
        // position must be an index into data; -1 or a value past the end throws here, before
        // anything is removed.
        DownlaodListModel dataitem = data.get(position);
        Title = current.getLbl_downlaod_name();
        String songName = current.getLbl_downlaod_name().replace(" ", "");
        // The item leaves both status lists before the file is deleted, so the next bind neither
        // shows progress nor treats it as downloaded.
        downloadingStatus.removePosition(context, dataitem);
        downloadedStatus.removePosition(context, dataitem);

        if (dataitem.isPdfOrNot.equalsIgnoreCase("mp3")) {
            // For audio, and only when a player exists, the player is stopped directly if it is
            // playing, the service is told to stop, and the updatespeakericon broadcast tells
            // other screens to refresh their icon.
            if (MusicControl.getInstance(context).isNull() == false) {
                mainActivity.play_title.setText(Title);
                mainActivity.play_description.setText(Description);
                sharedpreferences = ((mainActivity)).getSharedPreferences("MyPREFERENCES",
                        Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putString("title", Title);
                editor.putString("description", Description);
                editor.putString("songName", songName);
                editor.putString("currentPosition", String.valueOf(position));
                editor.commit();

                if (MusicControl.getInstance(context).isIsplaying() == true) {


                    MusicControl.getInstance(context).stopMusic();
                }
                Intent intent = new Intent(context, MediaPlayerService.class);
                intent.setAction("action_stop");
                context.startService(intent);
                mainActivity.PlayingState = "Noplay";
                mainActivity.mystatus = "Noplay";

                Intent in = new Intent();
                in.setAction("updatespeakericon");
                context.sendBroadcast(in);
            }
        }

        try {
            // File.delete returns false instead of throwing when the file is missing, so the
            // success toast appears then too; the catch only covers exceptions such as
            // SecurityException.
            file.delete();
            data.get(position).setProgress(0);
            if(f.equalsIgnoreCase("1")){
                Toast.makeText(context, "Download Deleted", Toast.LENGTH_SHORT).show();
            }else{
                Toast.makeText(context, "Download Cancelled", Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {
            Toast.makeText(context, e + " : Error Deleting Download", Toast.LENGTH_SHORT).show();
        }
        // Clearing storage makes the menus offer Download until a later bind finds a file again.
        // After removing only a duplicate, the remaining copy is found on that bind.
        current.setStorage("");
        notifyItemChanged(position);

        // The player bar is looked up again and hidden after any delete.
        mainActivity.ll_down_player = mainActivity.findViewById(R.id.ll_down_player);
        (mainActivity).ll_down_player.setVisibility(View.GONE);
    }

    /**
     * Deletes the file at the recorded location, clears the item from both status lists and, for
     * audio, stops the player. position must index data.
     */
    public void deletedownload(DownlaodListModel current, int position) {
        // Same steps as deletefromonestorage, but the file comes from the location recorded at
        // bind time and the toast always says deleted.
        if (((mainActivity).searchView.isIconified()) == false) {
            (mainActivity).searchView.setIconified(true);
            (mainActivity).searchView.setIconified(true);
        }
        DownlaodListModel dataitem = data.get(position);
        Title = current.getLbl_downlaod_name();
        String songName = current.getLbl_downlaod_name().replace(" ", "");
        downloadingStatus.removePosition(context, dataitem);
        downloadedStatus.removePosition(context, dataitem);

        if (dataitem.isPdfOrNot.equalsIgnoreCase("mp3")) {
            if (MusicControl.getInstance(context).isNull() == false) {
                mainActivity.play_title.setText(Title);
                mainActivity.play_description.setText(Description);
                sharedpreferences = ((mainActivity)).getSharedPreferences("MyPREFERENCES",
                        Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putString("title", Title);
                editor.putString("description", Description);
                editor.putString("songName", songName);
                editor.putString("currentPosition", String.valueOf(position));
                editor.commit();

                if (MusicControl.getInstance(context).isIsplaying() == true) {


                    MusicControl.getInstance(context).stopMusic();
                }
                Intent intent = new Intent(context, MediaPlayerService.class);
                intent.setAction("action_stop");
                context.startService(intent);
                mainActivity.PlayingState = "Noplay";
                mainActivity.mystatus = "Noplay";

                Intent in = new Intent();
                in.setAction("updatespeakericon");
                context.sendBroadcast(in);
            }
        }
        // An empty or stale location yields a File that delete cannot remove; that is not reported
        // as an error.
        String f = current.getFileLocation();
        final File file = new File(f);

        try {
            file.delete();
            data.get(position).setProgress(0);
            Toast.makeText(context, "Download Deleted", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(context, e + " : Error Deleting Download", Toast.LENGTH_SHORT).show();
        }
        current.setStorage("");
        notifyItemChanged(position);

        mainActivity.ll_down_player = mainActivity.findViewById(R.id.ll_down_player);
        (mainActivity).ll_down_player.setVisibility(View.GONE);
    }

    /**
     * Downloads the file again into temp and, on success, renames it over the existing copy.
     * Unlike LinearLayoutclick, SongName here is the name with spaces removed.
     */
    public void downloadagain(DownlaodListModel current, int position) {
        // Starts a fresh download over an existing copy. The task is started only when the network
        // check and the permission check both pass.
        if (((mainActivity).searchView.isIconified()) == false) {
            (mainActivity).searchView.setIconified(true);
            (mainActivity).searchView.setIconified(true);
        }
        // The three fields are cleared first, so SongFileName1 stays empty while Title and
        // SongName get this item's values.
        Title = "";
        SongName = "";
        SongFileName1 = "";

        String fileURL = current.fileURL;


        Title = current.getLbl_downlaod_name();
        SongName = current.getLbl_downlaod_name().replace(" ", "");

        String fileName = current.getFileName();

        // Task argument layout: [0] URL, [1] the position given by the caller, [2] file name, [3]
        // type. The same array goes to the constructor and to executeOnExecutor.
        String[] arrayOfValue = new String[4];
        arrayOfValue[0] = fileURL;
        arrayOfValue[1] = String.valueOf(position);
        arrayOfValue[2] = String.valueOf(fileName);
        arrayOfValue[3] = String.valueOf(current.isPdfOrNot);

        // When a player exists it is stopped before the download, so the file being replaced is
        // not in use; the broadcast here is updatefromnotif, not the updatespeakericon used by
        // delete.
        if (MusicControl.getInstance(context).isNull() == false) {
            mainActivity.play_title.setText(Title);
            mainActivity.play_description.setText(Description);
            sharedpreferences = ((mainActivity)).getSharedPreferences("MyPREFERENCES",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putString("title", Title);
            editor.putString("description", Description);
            editor.putString("songName", SongName);
            editor.putString("currentPosition", String.valueOf(position));
            editor.commit();

            if (MusicControl.getInstance(context).isIsplaying() == true) {


                MusicControl.getInstance(context).stopMusic();
            }
            Intent intent = new Intent(context, MediaPlayerService.class);
            intent.setAction("action_stop");
            context.startService(intent);
            mainActivity.PlayingState = "Noplay";
            mainActivity.mystatus = "Noplay";

            Intent in = new Intent();
            in.setAction("updatefromnotif");
            context.sendBroadcast(in);
        }

        // When permission is missing, checkPermission starts the request and returns false, so
        // nothing is downloaded and the user has to choose the action again once permission is
        // granted.
        if (isNetworkAvailable(context) == true) {
            if (checkPermission() == true) {
                // The item joins the downloading list before the task starts, so a rebind already
                // shows the progress bar at 0.
                downloadingStatus.addPosition(context, current);
                // THREAD_POOL_EXECUTOR lets several downloads run at once instead of one after
                // another on AsyncTask's default serial executor.
                new DownloadFileFromURL(arrayOfValue).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, arrayOfValue);
            }
        } else {
            Toast.makeText(context, "Please check your internet connection", Toast.LENGTH_SHORT).show();
        }

        mainActivity.ll_down_player = mainActivity.findViewById(R.id.ll_down_player);
        (mainActivity).ll_down_player.setVisibility(View.GONE);
    }

    /**
     * Main tap action. Headers do nothing; items with an empty type show a shipping notice or open
     * a link; items not on disk get a download or cancel dialog; items on disk first get the
     * duplicate check and then are opened as documents or played.
     */
    public void LinearLayoutclick(final DownlaodListModel current, final int position) {
        // finalposition is the index in data; it goes into task arguments, status lists,
        // preferences and the playing position.
        final int finalposition = data.indexOf(current);
        if (current.isHeader() == false) {
            if (((mainActivity).searchView.isIconified()) == false) {
                (mainActivity).searchView.setIconified(true);
                (mainActivity).searchView.setIconified(true);
            }
            if (current.isPdfOrNot.equalsIgnoreCase("")) {
                // A physical-product notice is shown when the id contains any of the listed
                // substrings. Because contains is used, an id that contains a shorter code also
                // matches, for example an id with "PHYSSTCOFF" also contains "PHYSSTC".
                if(current.id.contains("TMPPHYSHD") || current.id.contains("PHYSDIGITSTC") || current.id.contains("PHYSDIGITSTC25OFF") || current.id.contains("PHYSDSPC") || current.id.contains("PHYSHDC") || current.id.contains("PHYSPANC25OFF") || current.id.contains("PHYSPANC") || current.id.contains("PHYSPMC") || current.id.contains("PHYSPMCOFF") || current.id.contains("PHYSREFRAM") || current.id.contains("PHYSREFRAMOFF") || current.id.contains("PHYSSNDVD") || current.id.contains("PHYSSTCOFF") || current.id.contains("PHYSSTC")){
                    final Dialog d2 = new Dialog(context);
                    d2.setContentView(R.layout.dialog_browser_url);
                    TextView dialogtool = (TextView) d2.findViewById(R.id.tvpopup);
                    dialogtool.setText("This physical product will have been shipped to you, if you haven't received it within 28 days please contact support.");
                    d2.setCancelable(true);
                    d2.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    d2.show();
                }else{
                    // Other empty-type items are links: isURL404 requests fileURL in the
                    // background and opens a browser only when the server answers 200.
                    isURL404 s = new isURL404(String.valueOf(current.fileURL));
                    s.execute();
                }
            } else {

                // As in downloadagain, SongFileName1 is left empty and Title is reset before being
                // set from the item.
                Title = "";
                SongName = "";
                SongFileName1 = "";

                String fileURL = current.fileURL;


                Title = current.getLbl_downlaod_name();
                // For this path, SongName is the file name. It becomes the download name in
                // arrayOfValue[2] and the songName preference.
                SongName = current.getFileName();
                final String[] arrayOfValue = new String[4];
                arrayOfValue[0] = fileURL;
                arrayOfValue[1] = String.valueOf(finalposition);
                arrayOfValue[2] = String.valueOf(SongName);
                arrayOfValue[3] = String.valueOf(current.isPdfOrNot);

                // Storage other than "0" or "1" means the last bind found no file. Network is
                // checked before permission, so offline users get the connection toast without a
                // permission prompt.
                if (current.getStorage().equalsIgnoreCase("0") == false && current.getStorage().equalsIgnoreCase("1") == false) {
                    if (isNetworkAvailable(context)) {
                        if (checkPermission()) {
                            // An item already in the downloading list gets a cancel dialog instead
                            // of a second download.
                            if (checkDownloadingItem(current)) {
                                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                                alert.setCancelable(true);
                                alert.setMessage("Cancel Download?");
                                alert.setPositiveButton("ok",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                // Cancel order: leave the downloading list, take the
                                                // task out of the map by file name and cancel it,
                                                // then delete its temp file. cancel(false) does not
                                                // interrupt the thread; the read loop stops at its
                                                // next isCancelled check, and onPostExecute is
                                                // skipped.
                                                downloadingStatus.removePosition(context, current);
                                                String filename = String.valueOf(SongName);
                                                DownloadFileFromURL task = runningDownloads.remove(filename);
                                                if (task != null) task.cancel(false);
                                                // The temp folder is chosen from the storage
                                                // preference read now, the same preference
                                                // doInBackground read when it opened its output
                                                // file.
                                                if (getStorage().equalsIgnoreCase("0")) {
                                                    File tempFile = new File(Environment.getExternalStorageDirectory() + "/HypnosisDownloads/temp/" + filename);
                                                    deletefromonestorage(current, finalposition, tempFile, "0");
                                                } else {
                                                    final File[] externalFilesDirs = ContextCompat.getExternalFilesDirs(context, null);
                                                    // If SD storage is the default but the card is gone,
                                                    // no temp file is deleted and deletefromonestorage
                                                    // is not called, so the model's progress and storage
                                                    // stay as they were.
                                                    if (externalFilesDirs.length > 1 && externalFilesDirs[0] != null && externalFilesDirs[1] != null) {
                                                        final File[] tempDirs = ContextCompat.getExternalFilesDirs(context, "HypnosisDownloads/temp");
                                                        File tempFile = new File(tempDirs[1] + "/" + filename);
                                                        deletefromonestorage(current, finalposition, tempFile, "");
                                                    }
                                                }
                                                // The row is redrawn by its data index once the temp
                                                // file is handled.
                                                notifyItemChanged(finalposition);
                                            }
                                        });
                                alert.setNegativeButton("cancel",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                            }
                                        });
                                alert.show();
                            } else {
                                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                                alert.setCancelable(true);
                                alert.setMessage("Do you want to download the file?");
                                alert.setPositiveButton("ok",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                // The item joins the downloading list before the
                                                // task starts, as in downloadagain.
                                                downloadingStatus.addPosition(context, current);
                                                new DownloadFileFromURL(arrayOfValue).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, arrayOfValue);
                                            }
                                        });
                                alert.setNegativeButton("cancel",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                            }
                                        });
                                alert.show();
                            }
                        }
                    } else {
                        Toast.makeText(context, "Please check your internet connection", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // The item is on disk. f holds the copy to delete when both storages have one.
                    File f=null;
                    String type=current.isPdfOrNot;
                    String filename=String.valueOf(SongName);
                    final File[] externalFilesDirs = ContextCompat.getExternalFilesDirs(context, null);
                    if (externalFilesDirs.length > 1) {      //sdcard is always element[1] if available
                        // Duplicates are looked for only when an SD card is present and the item
                        // has a type.
                        if (externalFilesDirs[0] != null && externalFilesDirs[1] != null && type.equalsIgnoreCase("")==false) {
                            File phoneFile = new File(Environment.getExternalStorageDirectory() + "/HypnosisDownloads/" + filename);
                            final File[] downloadDirs = ContextCompat.getExternalFilesDirs(context, "HypnosisDownloads");
                            File sdCardFile = new File(downloadDirs[1] + "/" + filename);
                            // With copies in both places, the copy in the current default storage
                            // is kept: default "1" deletes the phone copy, anything else deletes
                            // the SD card copy.
                            if(phoneFile.exists() && sdCardFile.exists()){
                                // keep the copy in the default storage, delete the other one
                                if(getStorage().equalsIgnoreCase("1")){
                                    f=phoneFile;
                                }else{
                                    f=sdCardFile;
                                }
                                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                                alert.setCancelable(true);
                                alert.setTitle("File found in multiple storages");
                                alert.setMessage("Delete unnecessary file?");
                                final File finalF = f;
                                alert.setPositiveButton("ok",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {



                                                // Passing "1" makes deletefromonestorage show
                                                // "Download Deleted" rather than the cancel message.
                                                deletefromonestorage(current,finalposition, finalF,"1");
                                                return;
                                            }
                                        });
                                alert.setNegativeButton("cancel",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {

                                                return;
                                            }
                                        });
                                alert.show();
                                // The tap ends after the duplicate dialog; the file is neither
                                // opened nor played, even if the user chooses ok.
                                return;
                            }
                        }
                    }

                    // Documents open from the location recorded at bind time; audio goes to the
                    // player path below.
                    if (current.isPdfOrNot.equalsIgnoreCase("pdf") || current.isPdfOrNot.equalsIgnoreCase("epub") || current.isPdfOrNot.equalsIgnoreCase("mobi")) {
                        openDocument(new File(current.getFileLocation()), current.isPdfOrNot);
                    } else {
                        // Analytics run only when the activity says Playing and the player agrees.
                        // The duration label joins the previously stored song name with played and
                        // total time from Timeconvert. Example: 95,000 of 600,000 ms gives " -
                        // Played Time = 01:35 of 10:00".
                        if (((mainActivity))
                                .PlayingState
                                .equalsIgnoreCase("Playing")
                                && ((MusicControl.getInstance(context)
                                .isIsplaying()) == true)) {
                            long TimeDuration = MusicControl.getInstance(
                                    context).totalDuration();
                            long PlayedTime = MusicControl.getInstance(context)
                                    .currentDuration();
                            String full = Timeconvert(TimeDuration);
                            String Played = Timeconvert(PlayedTime);
                            sharedpreferences = (context).getSharedPreferences(
                                    "oldSongData", Context.MODE_PRIVATE);
                            String AnalyticsSongData = sharedpreferences.getString(
                                    "songName", "");
                            AnalyticsSongData = AnalyticsSongData
                                    + " - Played Time = " + Played + " of " + full;
                            // Any exception from the tracker is swallowed, so a failed analytics
                            // call never blocks playback.
                            try {
                                application = new AnalyticsApplication();
                                Tracker t = application
                                        .getDefaultTracker();
                                t.send(new HitBuilders.EventBuilder()
                                        .setCategory(
                                                "Hypnosis_Downloads_Android_App")
                                        .setAction("song_played")
                                        .setLabel(current.lbl_downlaod_name)
                                        .build());
                                application = new AnalyticsApplication();
                                Tracker s = application
                                        .getDefaultTracker();
                                s.send(new HitBuilders.EventBuilder()
                                        .setCategory(
                                                "Hypnosis_Downloads_Android_App")
                                        .setAction("mp3_duration")
                                        .setLabel(AnalyticsSongData)
                                        .build());

                                // This item's title becomes the song name reported by the next
                                // analytics event.
                                sharedpreferences = ((mainActivity)).getSharedPreferences(
                                        "oldSongData", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = sharedpreferences
                                        .edit();
                                editor.putString("songName", Title);
                                editor.commit();

                            } catch (Exception e) {

                            }

                        }
                        // Both branches write the now-playing values, send action_play, record
                        // this data index as the playing item and open the player fragment. Only
                        // the branch with an existing player stops it first.
                        if (MusicControl.getInstance(context).isNull() == false) {
                            mainActivity.play_title.setText(Title);
                            mainActivity.play_description.setText(Description);
                            sharedpreferences = (mainActivity).getSharedPreferences("MyPREFERENCES",
                                    Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedpreferences.edit();
                            editor.putString("title", Title);
                            editor.putString("description", Description);
                            editor.putString("songName", SongName);
                            editor.putString("currentPosition", String.valueOf(finalposition));
                            editor.putString("filelocation", current.getFileLocation());
                            editor.commit();
                            if (MusicControl.getInstance(context).isIsplaying() == true) {


                                MusicControl.getInstance(context).stopMusic();
                            }
                            Intent intent = new Intent(context, MediaPlayerService.class);
                            intent.setAction("action_play");
                            context.startService(intent);
                            mainActivity.PlayingState = "Noplay";
                            mainActivity.mystatus = "Noplay";
                            // The stored index is what onBindViewHolder compares against to draw
                            // the playing icon.
                            playingStatus.addPosition(context, String.valueOf(finalposition));
                            fragmentJump(current);
                        } else {
                            mainActivity.play_title.setText(Title);
                            mainActivity.play_description.setText(Description);
                            sharedpreferences = (mainActivity).getSharedPreferences("MyPREFERENCES",
                                    Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedpreferences.edit();
                            editor.putString("title", Title);
                            editor.putString("description", Description);
                            editor.putString("songName", SongName);
                            editor.putString("filelocation", current.getFileLocation());
                            editor.putString("currentPosition", String.valueOf(finalposition));

                            editor.commit();
                            mainActivity.PlayingState = "Noplay";
                            mainActivity.mystatus = "Noplay";
                            Intent intent = new Intent(context, MediaPlayerService.class);
                            intent.setAction("action_play");
                            context.startService(intent);
                            mainActivity.PlayingState = "Noplay";
                            playingStatus.addPosition(context, String.valueOf(finalposition));
                            fragmentJump(current);
                        }


                    }
                }
            }

        }

    }


    /**
     * Returns true only when a network is active and connected; getActiveNetworkInfo returns null
     * when there is none.
     */
    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager.getActiveNetworkInfo() != null && manager.getActiveNetworkInfo().isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * Restores the play icon in the activity's player bar with its size limits and padding.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        mainActivity.play_btn.setImageResource(R.drawable.ic_play);
        mainActivity.play_btn.setMaxHeight(20);
        mainActivity.play_btn.setMaxWidth(30);
        mainActivity.play_btn.setPadding(5, 0, 0, 0);
    }

    /**
     * Counts the filtered rows, so it shrinks while a search is active.
     */
    @Override
    public int getItemCount() {

        return filteredData.size();
    }

    /**
     * The fragment receives the same Title, Description and SongName values just stored in
     * preferences.
     */
    private void fragmentJump(DownlaodListModel current) {
        // A new PlayerFragment is created on each call; its arguments are the same three values
        // just written to preferences.
        mFragment = new PlayerFragment();
        mBundle = new Bundle();
        mBundle.putString("title", Title);
        mBundle.putString("description", Description);
        mBundle.putString("songName", SongName);

        mFragment.setArguments(mBundle);
        switchContent(1, mFragment);
    }

    /**
     * Does nothing when the context is null or not a MainDrawerActivity. Otherwise the activity
     * swaps in the fragment with id 1 and shows the player title.
     */
    @SuppressLint("NewApi")
    public void switchContent(final int id, final Fragment fragment) {
        if (context == null) {
            return;
        }
        if (context instanceof MainDrawerActivity) {
            final MainDrawerActivity mainActivity = (MainDrawerActivity) context;
            mainActivity.switchContent(id, fragment);
            mainActivity.mTitleText.setVisibility(View.VISIBLE);
            mainActivity.mTitleText.setText(R.string.player);
        }
    }

    /**
     * Opens a downloaded document in an external viewer. The MIME type comes from the type string;
     * any type other than pdf or epub is sent as mobi.
     */
    private void openDocument(File file, String pdforEpub) {

        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, AUTHORITY, file);
        } else {
            uri = Uri.fromFile(file);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        String name = file.getName();
        // Logs the file name at error level; only the name is used, for the analytics label.
        Log.e("pdfname", "name:" + name);

        // Each branch sends an analytics event first, ignoring tracker errors, then sets the MIME
        // type and starts the viewer.
        if (pdforEpub.equalsIgnoreCase("pdf")) {
            try {
                application = new AnalyticsApplication();
                Tracker t = application.getDefaultTracker();
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("Hypnosis_Downloads_Android_App")
                        .setAction("pdf_played").setLabel(name).build());
            } catch (Exception e) {
                e.printStackTrace();
            }

            intent.setDataAndType(uri, "application/pdf");
            // The read grant lets the viewer app open the content URI without holding a storage
            // permission of its own.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // ActivityNotFoundException means no installed app handles that MIME type; a toast
            // replaces the crash.
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, "Unable to Open PDF file. Please download PDF Viewer.", Toast.LENGTH_SHORT).show();
            }
        } else if (pdforEpub.equalsIgnoreCase("epub")) {
            try {
                application = new AnalyticsApplication();
                Tracker s = application.getDefaultTracker();
                s.send(new HitBuilders.EventBuilder()
                        .setCategory("Hypnosis_Downloads_Android_App")
                        .setAction("epub_played")
                        .setLabel(
                                name)
                        .build());
            } catch (Exception e) {
                e.printStackTrace();
            }
            intent.setDataAndType(uri, "application/epub+zip");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                context.startActivity(intent);

            } catch (ActivityNotFoundException e) {
                Toast.makeText(context,
                        "Unsupported file format, please download a compatible eBook app such as 'Google Play Books' or 'eBook Reader'",
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            try {
                application = new AnalyticsApplication();
                Tracker s = application.getDefaultTracker();
                s.send(new HitBuilders.EventBuilder()
                        .setCategory("Hypnosis_Downloads_Android_App")
                        .setAction("mobi_played")
                        .setLabel(
                                name)
                        .build());
            } catch (Exception e) {
                e.printStackTrace();
            }
            intent.setDataAndType(uri, "application/x-mobipocket-ebook");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            try {
                context.startActivity(intent);

            } catch (ActivityNotFoundException e) {
                Toast.makeText(context,
                        "Unsupported file format, please download a compatible eBook app such as 'Google Play Books' or 'eBook Reader'",
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Copies in 1,024-byte chunks until end of stream. Neither stream is closed here, so the
     * caller keeps ownership of both.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Holds the row views: type icon, status icon, name, progress bar with its container and
     * percent text, and the outer container that takes the tint and the clicks.
     */
    class MyHolder extends RecyclerView.ViewHolder {
        ProgressBar progressBar;
        CircleImageView image_downlaod,image_downlaod_2;
        TextView lbl_downlaod_name, progressText;
        LinearLayout ll;
        RelativeLayout rlprogressbar;

        public MyHolder(View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(R.id.progressBar);
            image_downlaod = itemView.findViewById(R.id.image_downlaod);
            lbl_downlaod_name = itemView.findViewById(R.id.lbl_downlaod_name);
            lbl_downlaod_name = itemView.findViewById(R.id.lbl_downlaod_name);
            image_downlaod_2 = itemView.findViewById(R.id.image_downlaod_2);
            rlprogressbar= itemView.findViewById(R.id.rlprogress);
            progressText = itemView.findViewById(R.id.progressText);
            ll = itemView.findViewById(R.id.ll);


        }
    }

    /**
     * Below Android M storage permissions are granted at install, so it returns true. From M it
     * returns true only when both are already granted; otherwise it starts the request, with an
     * explanation dialog first if needed, and returns false.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public boolean checkPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck_WRITE_EXTERNAL_STORAGE = ContextCompat.checkSelfPermission(this.context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int permissionCheck_READ_EXTERNAL_STORAGE = ContextCompat.checkSelfPermission(this.context, Manifest.permission.READ_EXTERNAL_STORAGE);
            // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum is 0 only when both
            // are granted. Example: write granted and read denied gives 0 + (-1) = -1.
            if (permissionCheck_WRITE_EXTERNAL_STORAGE + permissionCheck_READ_EXTERNAL_STORAGE != PackageManager.PERMISSION_GRANTED) {
                // The rationale dialog appears when the user denied the permission before; its
                // button makes the same request as the plain branch.
                if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) this.context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        || ActivityCompat.shouldShowRequestPermissionRationale((Activity) this.context, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
                    alertBuilder.setCancelable(true);
                    alertBuilder.setTitle("Permission necessary");
                    alertBuilder.setMessage("Write and Read Storage permission is necessary to write and read saved data!!!");
                    alertBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_PERMISSION);
                        }
                    });
                    AlertDialog alert = alertBuilder.create();
                    alert.show();


                } else {
                    ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_PERMISSION);
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Resolves name inside folder and rejects any name whose canonical path leaves it. Example:
     * "../x.mp3" in /sdcard/D resolves to /sdcard/x.mp3, which does not start with "/sdcard/D/",
     * so IOException is thrown. The trailing separator keeps a sibling such as /sdcard/Dx from
     * passing.
     */
    private static File fileInFolder(File folder, String name) throws IOException {
        File file = new File(folder, name);
        String base = folder.getCanonicalPath() + File.separator;
        if (!file.getCanonicalPath().startsWith(base)) {
            throw new IOException("Invalid file name: " + name);
        }
        return file;
    }

    /**
     * Writes the stream to dst in 1,024-byte chunks until read returns 0 or less, then closes both
     * streams.
     */
    private static void copy(InputStream in, File dst) throws IOException {

        FileOutputStream fos = new FileOutputStream(dst);
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            fos.write(buf, 0, len);
        }
        in.close();
        fos.close();

    }

    /**
     * Downloads one file into a temp folder, then renames it into HypnosisDownloads when it
     * completes. values holds the values from the caller: [0] URL, [1] index into data (not into
     * the filtered list), [2] file name and [3] type. Progress and the final status are written
     * back to data.get(values[1]).
     */
    class DownloadFileFromURL extends AsyncTask<String, String, String> {
        /**
         * Kept so the UI-thread callbacks can find the row index and file name; executeOnExecutor
         * is given the same array as f_url.
         */
        private String values[];

        public DownloadFileFromURL(String... values) {
            this.values = values;

        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.e("", "onPreExecute");
            // Runs on the UI thread before the background work, so the row at the data index is
            // redrawn with its progress bar right away.
            notifyItemChanged(Integer.parseInt(values[1]));
            // Tasks are keyed by file name; a second download of the same name replaces the
            // earlier entry, and only the newest one can then be cancelled from the dialog.
            runningDownloads.put(values[2], this);
            String f = getStorage();
            // When no SD card is present, the default location is reset to phone storage, for
            // this download and later ones.
            final File[] externalFilesDirs = ContextCompat.getExternalFilesDirs(context, null);
            //sdcard is always element[1] if available
            if (f.equalsIgnoreCase("1") && (externalFilesDirs.length <= 1 || externalFilesDirs[0] == null || externalFilesDirs[1] == null)) {
                Toast.makeText(context, "SD card is not present. Changing default download location to phone storage", Toast.LENGTH_SHORT).show();
                sharedpreferences = (context).getSharedPreferences("MyPREFERENCES",
                        Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putString("storage", "0");
                editor.commit();
                f = "0";
            }
            // The downloads folder is created before its temp subfolder, because mkdir creates one
            // level at a time.
            if (f.equalsIgnoreCase("0")) {
                File sdFileDownloads = new File(Environment.getExternalStorageDirectory(), "HypnosisDownloads");
                File sdFileDownloadsTemp = new File(Environment.getExternalStorageDirectory(), "HypnosisDownloads/temp");
                if (!sdFileDownloads.exists()) {
                    sdFileDownloads.mkdir();
                }
                if (!sdFileDownloadsTemp.exists()) {
                    sdFileDownloadsTemp.mkdir();
                }
            } else if (f.equalsIgnoreCase("1")) {
                // Index 1 is the SD card volume; this branch is reached only when the check above
                // found it present.
                final File[] downloadDirs = ContextCompat.getExternalFilesDirs(context, "HypnosisDownloads");
                final File[] tempDirs = ContextCompat.getExternalFilesDirs(context, "HypnosisDownloads/temp");
                if (!downloadDirs[1].exists()) {
                    downloadDirs[1].mkdir();
                }
                if (!tempDirs[1].exists()) {
                    tempDirs[1].mkdir();
                }
            }
        }

        /**
         * Runs on a background thread and returns "1" when the whole body was written or the loop
         * was cancelled, and "0" when any exception occurred.
         */
        @Override
        protected String doInBackground(String... f_url) {
            int count;

            try {
                Log.e("", "doInBackground");
                URL url = new URL(f_url[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                // The User-Agent joins an app token with the system's http.agent value.
                connection.setRequestProperty("User-Agent", "Hypnosis/1.1 " +
                        System.getProperty("http.agent"));
                // With setDoOutput(true) and the output stream requested, HttpURLConnection sends
                // a POST with an empty body; this connection is used to read the content length.
                connection.setDoOutput(true);
                OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream());
                out.flush();
                connection.connect();
                // This is -1 when the server sends no Content-Length; no progress is shown then.
                int lenghtOfFile = connection.getContentLength();
                // url.openStream opens a second, separate connection with default headers, and the
                // file bytes are read from that one.
                InputStream input = new BufferedInputStream(url.openStream(), 8192);
                String fileName = f_url[2];
                String pdfType = f_url[3];
                OutputStream output = null;
                // The temp folder is picked from the storage preference on this background thread.
                // A type other than the four leaves output null, so the first write or flush
                // throws and the task returns "0".
                if (getStorage().equalsIgnoreCase("0")) {
                    File tempFolder = new File(Environment.getExternalStorageDirectory(), "HypnosisDownloads/temp");
                    if (pdfType.equalsIgnoreCase("pdf")) {
                        output = new FileOutputStream(fileInFolder(tempFolder, fileName));              //pdf
                    } else if (pdfType.equalsIgnoreCase("mp3")) {
                        output = new FileOutputStream(fileInFolder(tempFolder, fileName));//mp3
                    } else if (pdfType.equalsIgnoreCase("epub")) {
                        output = new FileOutputStream(fileInFolder(tempFolder, fileName));//epub
                    } else if (pdfType.equalsIgnoreCase("mobi")) {
                        output = new FileOutputStream(fileInFolder(tempFolder, fileName));//mobi
                    }
                } else {
                    if (pdfType.equalsIgnoreCase("pdf")) {
                        final File[] tempDirs = ContextCompat.getExternalFilesDirs(context, "HypnosisDownloads/temp");
                        output = new FileOutputStream(fileInFolder(tempDirs[1], fileName));              //pdf
                    } else if (pdfType.equalsIgnoreCase("mp3")) {
                        final File[] tempDirs = ContextCompat.getExternalFilesDirs(context, "HypnosisDownloads/temp");

                        output = new FileOutputStream(fileInFolder(tempDirs[1], fileName));//mp3
                    } else if (pdfType.equalsIgnoreCase("epub")) {
                        final File[] tempDirs = ContextCompat.getExternalFilesDirs(context, "HypnosisDownloads/temp");

                        output = new FileOutputStream(fileInFolder(tempDirs[1], fileName));//epub
                    } else if (pdfType.equalsIgnoreCase("mobi")) {
                        final File[] tempDirs = ContextCompat.getExternalFilesDirs(context, "HypnosisDownloads/temp");

                        output = new FileOutputStream(fileInFolder(tempDirs[1], fileName));//mobi
                    }
                }

                // This local buffer hides the adapter's data list inside this method.
                byte data[] = new byte[1024];
                long total = 0;
                long progress = 0;

                // A cancelled download stops here, and onPostExecute does not run for it.
                while (!isCancelled() && (count = input.read(data)) != -1) {
                    total += count;
                    // Progress is sent at most once per 8,192 new bytes and only when the length
                    // is known. Example: 409,600 of 1,000,000 bytes gives (409,600 × 100) /
                    // 1,000,000 = 40 percent.
                    if (lenghtOfFile > 0 && total - progress >= 8192) {
                        publishProgress("" + (int) ((total * 100) / lenghtOfFile));
                        progress = total;
                    }
                    output.write(data, 0, count);
                }
                // The streams are closed only on this path; an exception jumps straight to the
                // catch.
                output.flush();
                output.close();
                input.close();
                return "1";
            } catch (Exception e) {
                // Any failure, including a name rejected by fileInFolder, ends in "0" after
                // logging.
                Log.e("Error: ", e.getMessage());
            }

            return "0";
        }

        /**
         * Runs on the UI thread with each published percentage.
         */
        @Override
        protected void onProgressUpdate(String... progress) {
            // The percentage is stored in the model at the data index, where onBindViewHolder
            // reads it for the bar and the text.
            data.get(Integer.parseInt(values[1])).setProgress(Integer.parseInt(progress[0]));
            notifyItemChanged(Integer.parseInt(values[1]));
        }

        @Override
        protected void onPostExecute(String file_url) {
            // Always runs on the UI thread, whether the task succeeded or not, unless it was
            // cancelled. On failure, the item leaves the downloading list and the temp file stays.
            runningDownloads.remove(values[2]);
            // The item is taken from data by the same index the task was created with.
            final DownlaodListModel current = data.get(Integer.parseInt(values[1]));
            if (file_url.equalsIgnoreCase("1")) {
                // The storage preference is read again to find the temp and final folders,
                // matching the choice doInBackground made when nothing changed it in between.
                String f = getStorage();
                // The status lists swap before the rename, so the row no longer shows progress
                // even if the rename fails.
                downloadingStatus.removePosition(context, current);
                downloadedStatus.addPosition(context, current);


                try {
                    // The tracker is created here for the events sent after a successful rename.
                    application = new AnalyticsApplication();
                } catch (Exception e) {

                }
                File source;
                File target;
                if (f.equalsIgnoreCase("0")) {
                    source = new File(Environment.getExternalStorageDirectory() + "/HypnosisDownloads/temp/" + values[2]);
                    target = new File(Environment.getExternalStorageDirectory() + "/HypnosisDownloads/" + values[2]);
                } else {
                    final File[] tempDirs = ContextCompat.getExternalFilesDirs(context, "HypnosisDownloads/temp");

                    source = new File(tempDirs[1] + "/" + values[2]);
                    final File[] downloadDirs = ContextCompat.getExternalFilesDirs(context, "HypnosisDownloads");

                    target = new File(downloadDirs[1] + "/" + values[2]);
                }
                // renameTo moves the file from temp into the downloads folder on the same volume.
                // It returns false instead of throwing, and then the file stays in temp with no
                // notification sent.
                Boolean d = source.renameTo(target);

                if (d == true) {
                    Intent resultIntent = new Intent(context, MainDrawerActivity.class);
                    // The notification reopens MainDrawerActivity; FLAG_UPDATE_CURRENT reuses any
                    // earlier pending intent with request code 0.
                    PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    Notification.Builder notificationBuilder = new Notification.Builder(context);
                    notificationBuilder.setAutoCancel(true)
                            .setContentTitle("Hypnosis Downloads")
                            .setContentText("Your download is complete and ready to use.")
                            .setSmallIcon(R.drawable.hypnosis_star)
                            .setContentIntent(resultPendingIntent)
                            .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.hypnosis_circular_icon))
                            .setStyle(new Notification.BigTextStyle().bigText("Your download is complete and ready to use.").setBigContentTitle("Hypnosis Downloads"));
                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                    // Id 1 is used for every download, so each new completion notification
                    // replaces the previous one.
                    notificationManager.notify(1, notificationBuilder.build());

                    // The event name follows the type, and the final else reports every other type
                    // as song_downloaded.
                    if (current.isPdfOrNot.equalsIgnoreCase("pdf")) {

                        try {
                            application.getDefaultTracker()
                                    .send(new HitBuilders.EventBuilder()
                                            .setCategory(
                                                    "Hypnosis_Downloads_Android_App")
                                            .setAction(
                                                    "pdf_downloaded")
                                            .setLabel(
                                                    current.lbl_downlaod_name)
                                            .build());
                        } catch (Exception e) {
                        }
                    } else if (current.isPdfOrNot.equalsIgnoreCase("epub")) {

                        try {
                            application.getDefaultTracker()
                                    .send(new HitBuilders.EventBuilder()
                                            .setCategory(
                                                    "Hypnosis_Downloads_Android_App")
                                            .setAction(
                                                    "epub_downloaded")
                                            .setLabel(
                                                    current.lbl_downlaod_name)
                                            .build());
                        } catch (Exception e) {
                        }
                    } else if (current.isPdfOrNot.equalsIgnoreCase("mobi")) {

                        try {
                            application.getDefaultTracker()
                                    .send(new HitBuilders.EventBuilder()
                                            .setCategory(
                                                    "Hypnosis_Downloads_Android_App")
                                            .setAction(
                                                    "mobi_downloaded")
                                            .setLabel(
                                                    current.lbl_downlaod_name)
                                            .build());
                        } catch (Exception e) {
                        }
                    } else {
                        try {
                            application.getDefaultTracker()
                                    .send(new HitBuilders.EventBuilder()
                                            .setCategory(
                                                    "Hypnosis_Downloads_Android_App")
                                            .setAction(
                                                    "song_downloaded")
                                            .setLabel(
                                                    current.lbl_downlaod_name)
                                            .build());
                        } catch (Exception e) {
                        }
                    }
                }

                Log.e("", "onPostExecute");
            } else {
                // On failure the item leaves the downloading list and a toast is shown.
                downloadingStatus.removePosition(context, current);
                Toast.makeText(context, "There was an error while downloading the file", Toast.LENGTH_SHORT).show();

            }
            // The redraw lets the bind probe find the renamed file and show the downloaded icon.
            notifyItemChanged(Integer.parseInt(values[1]));
        }
    }

    /**
     * Matches by display name only, so two items with the same name both show as downloading. A
     * null list counts as no downloads.
     */
    public boolean checkDownloadingItem(DownlaodListModel item) {

        List<DownlaodListModel> downloadingList = downloadingStatus.loadPosition(context);
        if (downloadingList != null) {
            for (DownlaodListModel downloadingItem : downloadingList) {
                if (downloadingItem.getLbl_downlaod_name().equals(item.getLbl_downlaod_name())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Compares with the model's equals rather than by name.
     */
    public boolean checkDownloadedItem(DownlaodListModel item) {

        List<DownlaodListModel> downloadedList = downloadedStatus.loadPosition(context);
        if (downloadedList != null) {
            for (DownlaodListModel downloadingItem : downloadedList) {
                if (downloadingItem.equals(item)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only one position string is stored, so at most one row shows the playing icon.
     */
    public boolean checkPlayingItem(String item) {

        String playingItem = playingStatus.loadPosition(context);
        if (playingItem != null) {
            if (playingItem.equals(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Formats milliseconds as mm:ss, or hh:mm:ss from one hour up. Example: 3,725,000 gives hr 1,
     * min 62 - 60 = 2, sec 3,725 - 3,720 = 5, so "01:02:05"; 95,000 gives "01:35".
     */
    public String Timeconvert(long milliseconds) {
        long hr = TimeUnit.MILLISECONDS.toHours(milliseconds);
        long min = TimeUnit.MILLISECONDS.toMinutes(milliseconds)
                - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS
                .toHours(milliseconds));
        long sec = TimeUnit.MILLISECONDS.toSeconds(milliseconds)
                - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS
                .toMinutes(milliseconds));

        if (hr == 0) {
            return String.format("%02d:%02d", min, sec);

        } else {
            return String
                    .format("%02d:%02d:%02d", hr, min, sec);

        }
    }

    /**
     * Reads the default download location each time, so a change applies at once. "0" is phone
     * storage, "1" the SD card, and "0" is returned when nothing is stored.
     */
    public String getStorage() {
        sharedpreferences = (context).getSharedPreferences("MyPREFERENCES",
                Context.MODE_PRIVATE);
        return sharedpreferences.getString("storage", "0");
    }

    /**
     * Reads the duration tag in milliseconds. A file without that tag gives no duration.
     */
    private static String getDuration(File file) {
        // The retriever is released before the text is checked, so it is freed on both return
        // paths.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(file.getAbsolutePath());
        String durationText = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        try { retriever.release(); } catch (IOException e) { e.printStackTrace(); }
        if (durationText == null) return "";

        // The tag holds whole milliseconds as a decimal string.
        long duration = Long.parseLong(durationText);
        return formateMilliSeccond(duration);
    }

    /**
     * Formats milliseconds for the details dialog. Minutes are padded only after hours. 185,000
     * gives "3 minutes 05 seconds", and 3,725,000 gives "1:02:05 hh:mm:ss".
     */
    public static String formateMilliSeccond(long milliSeconds) {
        String finalTimerString = "";
        String secondsString = "";

        // Convert total duration into time
        int hours = (int) (milliSeconds / (1000 * 60 * 60));
        // The modulo removes whole hours first, so minutes stay between 0 and 59.
        int minutes = (int) (milliSeconds % (1000 * 60 * 60)) / (1000 * 60);
        int seconds = (int) ((milliSeconds % (1000 * 60 * 60)) % (1000 * 60) / 1000);
        boolean gt_hrs = false;
        // Add hours if there
        if (hours > 0) {
            gt_hrs = true;
            // Hours are not padded, so 36,000,000 ms starts with "10:" and 3,600,000 ms with "1:".
            finalTimerString = hours + ":";
        }

        // Prepending 0 to seconds if it is one digit
        if (seconds < 10) {
            secondsString = "0" + seconds;
        } else {
            secondsString = "" + seconds;
        }
        if (gt_hrs) {
            // Example: 3,725,000 ms gives hours 1, minutes 2 and seconds 5, so "1:" + "0" + "2" +
            // ":" + "05" + " hh:mm:ss".
            finalTimerString = finalTimerString + (minutes < 10 ? "0" : "") + minutes + ":" + secondsString + " hh:mm:ss";
        } else {
            finalTimerString = finalTimerString + minutes + " minutes " + secondsString + " seconds";
        }
        // return timer string
        return finalTimerString;
    }

    /**
     * Formats the last-modified time as day/month/year in the device's zone. A missing file has
     * lastModified 0, which shows as the epoch date.
     */
    public String getDate(File file) {

        Date lastModDate = new Date(file.lastModified());
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
        String formattedDate = formatter.format(lastModDate);
        return formattedDate;
    }

    /**
     * Moves a file by copying it and then deleting the source. The source is deleted only after
     * the full copy; on any error a toast is shown, false is returned and the source stays where
     * it was.
     */
    private boolean cutfile(String sfile, String dfile) {
        try {
            InputStream fIn = new FileInputStream(sfile);
            OutputStream out = new FileOutputStream(dfile);

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = fIn.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            fIn.close();
            out.flush();
            out.close();

            // File.delete returns false instead of throwing, so a source that cannot be deleted
            // still gives true.
            File file = new File(sfile);
            file.delete();
            return true;
        } catch (FileNotFoundException ex) {
            Log.e("tag", ex.getMessage());
            Toast.makeText(context, "Error:" + ex.getMessage(), Toast.LENGTH_SHORT).show();
            return false;
        } catch (Exception e) {
            Log.e("tag", e.getMessage());
            Toast.makeText(context, "Error:" + e.getMessage(), Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /**
     * Uses binary units with two decimals. Example: 1,536 bytes gives "1.50 KB" and 0 gives "0.00
     * KB"; sizes of 1 TB or more give an empty string.
     */
    public static String getStringSizeLengthFile(long size) {

        DecimalFormat df = new DecimalFormat("0.00");

        // The limits are floats, so the long size is widened to float for each comparison and
        // division.
        float sizeKb = 1024.0f;
        float sizeMb = sizeKb * sizeKb;
        float sizeGb = sizeMb * sizeKb;
        float sizeTerra = sizeGb * sizeKb;


        if (size < sizeMb)
            return df.format(size / sizeKb) + " KB";
        else if (size < sizeGb)
            return df.format(size / sizeMb) + " MB";
        else if (size < sizeTerra)
            return df.format(size / sizeGb) + " GB";

        return "";
    }

    // Checks whether the course URL answers with 200 and then opens it in a browser
    public class isURL404 extends AsyncTask<String, String, String> {

        /**
         * The link is requested by doInBackground and later opened in the browser by
         * onPostExecute.
         */
        private String link;
        public isURL404(String link) {
            this.link = link;

        }
        /**
         * Returns "1" for HTTP 200, "0" for any other status, and null when the connection fails
         * with an IOException.
         */
        @Override
        protected String doInBackground(String... args) {
            try {
                URL url = new URL(link);
                HttpURLConnection huc = (HttpURLConnection) url.openConnection();
                int responseCode = huc.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    Log.e("mError", "Success");
                    return "1";
                } else {
                    Log.e("mError", "404 found");
                    return "0";
                }

            } catch (ClientProtocolException e) {

            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // A null result, meaning the request failed, shows nothing.
            if(result!=null) {
                // Any status other than 200 shows a notice dialog and no browser is opened.
                if (result.equalsIgnoreCase("0")) {
                    Dialog d1 = new Dialog(context);
                    d1.setContentView(R.layout.dialog_browser_url);
                    TextView dialogtool = (TextView) d1.findViewById(R.id.tvpopup);
                    dialogtool.setText("Please log in to courses.example/u or your LearnHub app for access to this course");
                    d1.setCancelable(true);
                    d1.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    d1.show();
                } else {
                    // On 200 the layout's dialog appears first; 4,000 ms later the TimerTask, on
                    // the Timer's own thread, opens the link in a browser, dismisses the dialog
                    // and cancels the timer so its thread ends.
                    final Dialog d = new Dialog(context);
                    d.setContentView(R.layout.dialog_browser_url);
                    d.setCancelable(true);
                    d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    d.show();
                    Timer mytimer = new Timer();
                    mytimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                            context.startActivity(browserIntent);
                            d.dismiss();
                            mytimer.cancel();
                        }
                    }, 4000);

                }
            }
        }
    }
}
