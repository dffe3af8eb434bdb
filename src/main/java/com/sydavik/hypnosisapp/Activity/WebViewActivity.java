/*
 * Shows a web page passed in by the launching intent inside a WebView, and sends the user on to
 * login or the main drawer screen when they leave. onCreate reads the stored user email from
 * "MyPREFERENCES", loads the "weburl" extra if a network is connected, and otherwise hides the
 * spinner and shows a toast. Both the toolbar up arrow and the back button go through onCheckUser,
 * which picks the next screen from that stored email and finishes this one. checkifupdated uses a
 * separate "app_name" preferences file to record the app version code, and AES-encrypts the stored
 * email and password the first time it finds no recorded version.
 */
package com.sydavik.hypnosisapp.Activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.scottyab.aescrypt.AESCrypt;
import com.sydavik.hypnosisapp.R;

import java.security.GeneralSecurityException;

public class WebViewActivity extends AppCompatActivity
{


    public AppBarLayout mAppBarLayout;

    Toolbar toolbar_message;
    TextView text_message, tv_heading_message;
    /**
     * Page address taken from the intent's "weburl" extra in onCreate.
     */
    String url;
    private String user_email, user_password;
    WebView webview;
    ProgressBar webviewprogress;
    /**
     * Starts false and flips to true on the first finished page load, so the WebView is revealed
     * and the spinner hidden only once; later loads such as redirects or link taps leave
     * visibility alone.
     */
    Boolean isRedirected=false;
    private SharedPreferences sharedpreferences;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_layout);

        mAppBarLayout = findViewById(R.id.app_bar_message);
        tv_heading_message=findViewById(R.id.tv_heading_message);
        toolbar_message=findViewById(R.id.toolbar_message);
        webview=findViewById(R.id.webview);
        webviewprogress=findViewById(R.id.webviewprogress);
        // The same file and key are rewritten by checkifupdated; an empty stored email here later
        // routes navigation to LoginActivity.
        sharedpreferences = getSharedPreferences("MyPREFERENCES", Context.MODE_PRIVATE);
        user_email = sharedpreferences.getString("user_email","");

        url=getIntent().getStringExtra("weburl");

        setSupportActionBar(toolbar_message);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        text_message =  findViewById(R.id.text_message);

        tv_heading_message.setVisibility(View.GONE);
        mAppBarLayout.setBackgroundColor(getResources().getColor(R.color.drawer_color));

        // Only the online branch sets up and loads the WebView; offline, nothing is loaded and the
        // spinner is hidden at once.
        if(isNetworkAvailable(WebViewActivity.this)) {
            webviewprogress.setVisibility(View.VISIBLE);
            WebSettings webSettings = webview.getSettings();
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
            webview.getSettings().setJavaScriptEnabled(true);
            webview.loadUrl(url);

            webview.setWebViewClient(new WebViewClient() {
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // Guards the one-time reveal described at isRedirected.
                    if(!isRedirected)
                    {
                        isRedirected=true;
                        webview.setVisibility(View.VISIBLE);
                        webviewprogress.setVisibility(View.GONE);
                    }
                }
            });
        }
        else
        {
            webviewprogress.setVisibility(View.GONE);
            Toast.makeText(this, "We cannot display the Hypnosis Downloads online store because your device is offline", Toast.LENGTH_SHORT).show();
        }

        toolbar_message.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The up arrow goes through onCheckUser instead of simply finishing, so it opens
                // login or the main drawer.
                onCheckUser();
            }
        });
    }

  /**
   * An empty stored email means nobody is signed in, so LoginActivity opens; otherwise
   * MainDrawerActivity opens. Both branches finish this activity so it does not stay on the back
   * stack.
   */
  public void onCheckUser()
    {
        if(user_email.equalsIgnoreCase("") || user_email==null )
        {
            startActivity(new Intent(WebViewActivity.this, LoginActivity.class));
            finish();
        }
        else
        {
            startActivity(new Intent(WebViewActivity.this, MainDrawerActivity.class));
            finish();
        }
    }


    @Override
    public void onBackPressed() {
        // The default handling finishes this activity, and onCheckUser then starts the next
        // screen, so back never just returns to the caller.
        super.onBackPressed();
        onCheckUser();
    }

    public boolean isNetworkAvailable(Context context)
    {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // True only when an active network exists and reports itself connected; with no active
        // network getActiveNetworkInfo returns null and the result is false.
        return connectivity.getActiveNetworkInfo() != null && connectivity.getActiveNetworkInfo().isConnected(); }

   // On the first run without a stored version, encrypts the saved credentials in place.
   public void checkifupdated() {
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

            int version = pInfo.versionCode;

            SharedPreferences settings = getSharedPreferences("app_name", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.apply();

            // getInt returns the -1 default only while "last_version" has never been written, so
            // this branch runs until the version is first recorded.
            if (settings.getInt("last_version", -1) == -1) {



                sharedpreferences = getSharedPreferences("MyPREFERENCES", Context.MODE_PRIVATE);
                user_email = sharedpreferences.getString("user_email","");
                user_password = sharedpreferences.getString("user_password","");
                // Encryption happens only when an email is stored; the password is encrypted
                // alongside it, whatever its value.
                if(!user_email.equalsIgnoreCase("") && user_email!=null )
                {

                    try {
                        // If encryption throws, the exception is logged and the value read from
                        // preferences is written back unchanged.
                        user_email=AESCrypt.encrypt("YOUR_AES_PASSWORD", user_email);

                    } catch (GeneralSecurityException e)
                    {
                        e.printStackTrace();

                    }

                    try {
                        user_password=AESCrypt.encrypt("YOUR_AES_PASSWORD", user_password);
                    } catch (GeneralSecurityException e)
                    {
                        e.printStackTrace();
                    }

                    SharedPreferences.Editor sp = sharedpreferences.edit();
                    sp.putString("user_email",user_email);
                    sp.putString("user_password",user_password);
                    sp.commit();
                    sp.apply();

                }

            }

            // The version is recorded whether or not credentials were found, so later calls skip
            // the encryption branch.
            editor.putInt("last_version", version);
            editor.commit();

        } catch (PackageManager.NameNotFoundException e)
        {
            // If the package lookup fails, nothing is encrypted and no version is recorded.
            e.printStackTrace();
        }


    }

}
