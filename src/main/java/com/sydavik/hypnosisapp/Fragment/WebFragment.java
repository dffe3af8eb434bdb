/*
 * Shows one of the store's web pages inside a WebView, choosing the page and the toolbar title
 * from the "site" argument. While the view is built it also sends a Google Analytics event and
 * brings the host activity's bottom player bar in line with the MusicControl singleton and the
 * activity's PlayingState. The page loads only when the device reports a connected network. A
 * WebViewClient hides the progress spinner and reveals the WebView once the first page finishes.
 */
package com.sydavik.hypnosisapp.Fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.sydavik.hypnosisapp.Activity.AnalyticsApplication;
import com.sydavik.hypnosisapp.Activity.MainDrawerActivity;
import com.sydavik.hypnosisapp.MusicControl.MusicControl;
import com.sydavik.hypnosisapp.R;

public class WebFragment extends Fragment {

    private WebView help_webview;
    View rootView;
    ProgressBar progressBarweb;
    private String mTitle, mDescription, mSongName;
    MainDrawerActivity mainActivity;
    protected SharedPreferences sharedpreferences;
    AnalyticsApplication application;
    /**
     * Default page key, kept when there are no arguments or the "site" key is missing.
     */
    String websiteURL = "browse";
    Tracker mTracker;
    /**
     * Starts false and is set true by the first onPageFinished. It is never reset here, so later
     * loads in this fragment instance do not touch the spinner or visibility again.
     */
    Boolean isRedirected = false;

    public WebFragment() {
    // Required empty public constructor
    }

    public static WebFragment newInstance() {
        return new WebFragment();
    }

  @Override
  @Nullable
  @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Makes the fragment take part in options menu callbacks, though onCreateOptionsMenu adds
        // no items.
        setHasOptionsMenu(true);
        rootView = inflater.inflate(R.layout.fragment_help, container,
                false);
        progressBarweb = rootView.findViewById(R.id.webprogress);
        Bundle args = getArguments();
        if (args != null) {

            // The "site" argument is either one of the named keys handled below or a full URL.
            // Without it the store's browse page is shown.
            websiteURL = args.getString("site", websiteURL);


        }

        // The cast assumes the host is a MainDrawerActivity; any other host throws
        // ClassCastException here.
        mainActivity = (MainDrawerActivity) getActivity();
        mainActivity.mTitleText.setVisibility(View.VISIBLE);



        if (websiteURL.equalsIgnoreCase("help")) {
            mainActivity.mTitleText.setText(R.string.help);

        } else if (websiteURL.equalsIgnoreCase("browse")) {
            mainActivity.mTitleText.setText(R.string.browse);

        } else if (websiteURL.equalsIgnoreCase("profile")) {
            mainActivity.mTitleText.setText(R.string.myprofile);

        } else if (websiteURL.equalsIgnoreCase("wishlist")) {
            mainActivity.mTitleText.setText(R.string.mywishlist);

        } else if (websiteURL.equalsIgnoreCase("cart")) {
            mainActivity.mTitleText.setText(R.string.myshoppingcart);

        } else {
            mainActivity.mTitleText.setText(R.string.browse);

        }


        // Any exception from getting the tracker or sending the hit is ignored, so analytics never
        // stops the view from being created.
        application = new AnalyticsApplication();
        try {
            mTracker = application.getDefaultTracker();
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Sample_Shop_Android_App")
                    .setAction("user_visited_shop_website")
                    .setLabel(null)
                    .build());

        } catch (Exception ex)
        {}
        // getInstance builds the singleton with this activity on first use. With a player and
        // state "Playing", the bar shows the saved track and a pause icon. With no player and
        // state "Pause", it shows a play icon. With no player and any other state, the bar is
        // hidden. With a player and a state other than "Playing", nothing changes.
        if (!MusicControl.getInstance(getActivity()).isNull()) {
            if (mainActivity.PlayingState.equalsIgnoreCase("Playing")) {
                mainActivity.ll_down_player = mainActivity.findViewById(R.id.ll_down_player);
                mainActivity.ll_down_player.setVisibility(View.VISIBLE);
                sharedpreferences = getActivity().getSharedPreferences("MyPREFERENCES",
                        Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedpreferences.edit();
                // Each value is an empty string when its key was never saved.
                mTitle = sharedpreferences.getString("title", "");
                mDescription = sharedpreferences.getString("description", "");
                mSongName = sharedpreferences.getString("songName", "");
                mainActivity.play_title.setText(mTitle);
                mainActivity.play_description.setText(mDescription);
                mainActivity.play_btn.setImageResource(R.drawable.ic_pause);
                mainActivity.play_btn.setMaxHeight(20);
                mainActivity.play_btn.setMaxWidth(20);
                mainActivity.play_btn.setPadding(0, 0, 2, 2);
            }
        } else {
            if (mainActivity.PlayingState.equalsIgnoreCase("Pause")) {

                mainActivity.play_btn.setImageResource(R.drawable.ic_play);
                mainActivity.play_btn.setMaxHeight(20);
                mainActivity.play_btn.setMaxWidth(30);
                mainActivity.play_btn.setPadding(5, 0, 0, 0);
                mainActivity.ll_down_player = mainActivity.findViewById(R.id.ll_down_player);
                mainActivity.ll_down_player.setVisibility(View.VISIBLE);
            } else {
                mainActivity.ll_down_player = mainActivity.findViewById(R.id.ll_down_player);
                mainActivity.ll_down_player.setVisibility(View.GONE);
            }
        }

        // Any exception while checking the network or setting up the WebView shows a generic
        // toast, and the view is still returned.
        try {
            if (isNetworkAvailable(getContext())) {

                progressBarweb.setVisibility(View.VISIBLE);


                // The WebView is looked up only on the online path, so when offline help_webview
                // stays null and the spinner stays as the layout left it.
                help_webview = rootView.findViewById(R.id.help_webview);
                WebSettings webSettings = help_webview.getSettings();
                webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
                // Lets scripts on the store pages run; the cache mode uses normal HTTP caching
                // rules.
                webSettings.setJavaScriptEnabled(true);

                if (websiteURL.equalsIgnoreCase("help")) {
                    help_webview.loadUrl("https://www.shop.example/help-center#faq");
                } else if (websiteURL.equalsIgnoreCase("browse")) {

                    help_webview.loadUrl("https://www.shop.example/all-downloads-aw");

                } else if (websiteURL.equalsIgnoreCase("profile")) {
                    help_webview.loadUrl("https://www.shop.example/user");

                } else if (websiteURL.equalsIgnoreCase("wishlist")) {
                    help_webview.loadUrl("https://www.shop.example/wishlist");

                } else if (websiteURL.equalsIgnoreCase("cart")) {
                    help_webview.loadUrl("https://www.shop.example/cgi-bin/sgx2/shop.cgi?alt_page=shopping.html");

                } else {

                    // An unrecognised key is treated as a URL and passed to the WebView unchanged.
                    help_webview.loadUrl(websiteURL);

                }


                // Setting any WebViewClient keeps link and redirect navigation inside this WebView
                // instead of handing it to a browser.
                help_webview.setWebViewClient(new WebViewClient() {

                    @Override
                    public void onPageFinished(WebView view, String url) {

                        super.onPageFinished(view, url);

                        // Reveal the page and hide the spinner only on the first finished load
                        if (!isRedirected) {

                            isRedirected = true;
                            help_webview.setVisibility(View.VISIBLE);


                            progressBarweb.setVisibility(View.GONE);

                        }
                    }
                });
            } else {
                Toast.makeText(getContext(), "We cannot display the Sample Shop online store because your device is offline", Toast.LENGTH_SHORT).show();

            }
        } catch (Exception ex)
        {
            Toast.makeText(getContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
        }
        return rootView;

    }

  /**
   * Left empty, so this fragment adds nothing to the menu even though it takes part in menu
   * callbacks.
   */
  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    return super.onOptionsItemSelected(item);
  }


    /**
     * Returns false when there is no active network, because getActiveNetworkInfo is then null. It
     * returns true only when the active network reports it is connected.
     */
    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo() != null
                && (connectivityManager.getActiveNetworkInfo()
                .isConnected());
    }


    /**
     * Does nothing beyond the base class; the page is not reloaded on resume.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

}
