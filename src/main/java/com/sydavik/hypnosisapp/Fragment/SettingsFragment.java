/*
 * Lets the user pick where downloads go, stored as "storage" in the "MyPREFERENCES" file: "0" for
 * phone storage, "1" for SD card. onCreateView shows the current choice and falls back to "0" when
 * no second external files directory exists. Tapping the row opens a single-choice dialog, and its
 * Save button maps the checked label back to its code.
 */
package com.sydavik.hypnosisapp.Fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sydavik.hypnosisapp.Activity.MainDrawerActivity;
import com.sydavik.hypnosisapp.R;

import java.io.File;

public class SettingsFragment extends Fragment {

    private SharedPreferences sharedpreferences;
    View rootView;
    RelativeLayout rl_download_loc;
    TextView downloadLocation;
    MainDrawerActivity mainActivity;
    String storage_mode;

    public static SettingsFragment newInstance() {
        SettingsFragment settingsFragment = new SettingsFragment();
        return settingsFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        sharedpreferences = getActivity().getSharedPreferences("MyPREFERENCES", Context.MODE_PRIVATE);
        mainActivity = (MainDrawerActivity) getActivity();
        // Defaults to "0" when nothing has been saved.
        storage_mode = sharedpreferences.getString("storage", "0");
        rl_download_loc = rootView.findViewById(R.id.rl_download);
        downloadLocation = rootView.findViewById(R.id.downloadLocation);
        // Any value other than "0" or "1" leaves the label as the layout set it.
        if (storage_mode.equalsIgnoreCase("0")) {
            downloadLocation.setText("Phone Storage");
        } else if (storage_mode.equalsIgnoreCase("1")) {
            File[] externalFilesDirs = ContextCompat.getExternalFilesDirs(getActivity(), null);

            // An SD card counts as present only when getExternalFilesDirs returns at least two
            // entries and the first two are non-null; otherwise the stored choice is reset to
            // phone storage.
            if (externalFilesDirs.length <= 1 || externalFilesDirs[0] == null || externalFilesDirs[1] == null) {
                Toast.makeText(getActivity(), "SD card is not present. Changing default download location to phone storage", Toast.LENGTH_SHORT).show();
                SharedPreferences.Editor ed = sharedpreferences.edit();
                ed.putString("storage", "0");
                ed.commit();
                downloadLocation.setText("Phone Storage");
            } else {
                downloadLocation.setText("SD Card");
            }

        }
        rl_download_loc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
                builderSingle.setCancelable(true);
                builderSingle.setTitle("Select Storage");

                CharSequence[] values = null;
                File[] externalFilesDirs = ContextCompat.getExternalFilesDirs(getActivity(), null);
                // Same SD check as at startup. The list puts "Phone Storage" at index 0 and "SD
                // Card" at index 1, matching the stored codes.
                if (externalFilesDirs.length > 1 && externalFilesDirs[0] != null && externalFilesDirs[1] != null)
                    values = new CharSequence[]{"Phone Storage", "SD Card"};
                else {
                    values = new CharSequence[]{"Phone Storage"};
                    // Without a card the saved choice is forced to "0" and storage_mode is reread,
                    // so the preselected index below stays inside the one-item list.
                    SharedPreferences.Editor ed = sharedpreferences.edit();
                    ed.putString("storage", "0");
                    ed.commit();
                    storage_mode = sharedpreferences.getString("storage", "0");
                }
                // Preselects the item whose index equals the stored code, so this relies on
                // storage_mode holding "0" or "1".
                builderSingle.setSingleChoiceItems(values, Integer.parseInt(storage_mode),
                        new DialogInterface.OnClickListener() {

                            // Item taps need no handling: the dialog's ListView keeps the checked
                            // position, which Save reads.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                builderSingle.setPositiveButton(
                        "save",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SharedPreferences.Editor ed = sharedpreferences.edit();
                                // Reads the checked label rather than its index and maps it back
                                // to its code; with no checked item, nothing is written.
                                ListView listView = ((AlertDialog) dialog).getListView();
                                if (listView.getCheckedItemPosition() != ListView.INVALID_POSITION) {
                                    Object selected = listView.getAdapter().getItem(listView.getCheckedItemPosition());
                                    if (selected != null) {
                                        if (selected.equals("Phone Storage")) {
                                            ed.putString("storage", "0");
                                            downloadLocation.setText("Phone Storage");
                                        } else if (selected.equals("SD Card")) {
                                            ed.putString("storage", "1");
                                            downloadLocation.setText("SD Card");
                                        }
                                        ed.commit();
                                    }
                                }
                                // Refreshes the cached code so the next dialog opens on the saved
                                // choice.
                                storage_mode = sharedpreferences.getString("storage", "0");

                            }


                        });
                // Cancel only dismisses the dialog; nothing is saved.
                builderSingle.setNegativeButton("cancel",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {

                            }
                        });

                builderSingle.show();


            }
        });
        return rootView;
    }
}
