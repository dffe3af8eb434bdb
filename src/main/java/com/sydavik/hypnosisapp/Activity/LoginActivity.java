/*
 * Signs the user in before the main screen is shown. onCreate looks for a stored email first and,
 * when one is there, leaves at once without building the form. Otherwise the login button checks
 * the input and the connection, disables itself and starts CheckLogin. CheckLogin posts the form
 * on a background thread and leaves its outcome in the shared fields error and errorstr.
 * onPostExecute reads those fields on the main thread and either shows the message or encrypts and
 * saves the credentials before moving on; the store button instead opens the shop page in
 * WebViewActivity and closes this screen.
 */
package com.sydavik.hypnosisapp.Activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.scottyab.aescrypt.AESCrypt;
import com.sydavik.hypnosisapp.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;

import org.json.JSONObject;

/**
 * The launcher. A saved email goes straight to MainDrawerActivity; otherwise the email and
 * password are checked with the store server and stored encrypted under "user_email" and
 * "user_password", where DownloadsFragment and MainDrawerActivity read them.
 */
public class LoginActivity extends AppCompatActivity
{
    Toolbar toolbar_login;
    EditText et_email, et_password;
    Button btn_login, btn_store;
    /**
     * email and password are read from the form on the click, before the task starts, so the
     * request sends what was typed then; error and errorstr are written by the background task and
     * read only in onPostExecute.
     */
    String email, password, error, errorstr;
    private SharedPreferences sharedpreferences;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        sharedpreferences = getSharedPreferences("MyPREFERENCES", Context.MODE_PRIVATE);
        // Only the presence of a stored value is checked; it is not decrypted or sent to the
        // server again here. A missing key and an empty value both read as "" and show the form.
        if (!sharedpreferences.getString("user_email", "").equalsIgnoreCase(""))
        {
            openDownloads();
            // Returning before setContentView keeps the form from being built for an activity that
            // openDownloads has already finished.
            return;
        }
        setContentView(R.layout.activity_login);
        toolbar_login = findViewById(R.id.toolbar_login);
        setSupportActionBar(toolbar_login);
        et_email = findViewById(R.id.et_email);
        et_password = findViewById(R.id.et_password);
        btn_login = findViewById(R.id.btn_login);
        btn_store = findViewById(R.id.btn_store);

        btn_login.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The email is trimmed but the password is not, so spaces in a password are sent
                // exactly as typed.
                email = et_email.getText().toString().trim();
                password = et_password.getText().toString();
                if (email.equalsIgnoreCase("") || password.equalsIgnoreCase(""))
                {
                    Toast.makeText(LoginActivity.this, "Please enter your email and password", Toast.LENGTH_SHORT).show();
                }
                else if (!isNetworkAvailable(LoginActivity.this))
                {
                    Toast.makeText(LoginActivity.this, "You need to be online to sign in", Toast.LENGTH_SHORT).show();
                }
                else
                {
                    // A second tap cannot start a second CheckLogin while one is running;
                    // onPostExecute enables the button again on every outcome.
                    btn_login.setEnabled(false);
                    new CheckLogin().execute();
                }
            }
        });

        btn_store.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(LoginActivity.this, WebViewActivity.class);
                intent.putExtra("weburl", "https://www.shop.example/all-downloads-aw");
                startActivity(intent);
                finish();
            }
        });
    }

    private void openDownloads()
    {
        startActivity(new Intent(LoginActivity.this, MainDrawerActivity.class));
        finish();
    }

    private class CheckLogin extends AsyncTask
    {
        @Override
        protected Object doInBackground(Object[] objects)
        {
            // Both fields are reset on each attempt. If anything below throws, error stays null
            // and the default message is what the user sees.
            error = null;
            errorstr = "Sign in failed, please try again";
            // The same request as MainDrawerActivity.GetProfile: error "0" means the store knows
            // this email with this password.
            try
            {
                // Builds a form-encoded body such as
                // "rev=1&name=a%40b.com&password=...&action=getprofilejson", where the "@" in the
                // email becomes %40.
                String data = URLEncoder.encode("rev", "UTF-8") + "=" + URLEncoder.encode("1", "UTF-8");
                data += "&" + URLEncoder.encode("name", "UTF-8") + "=" + URLEncoder.encode(email, "UTF-8");
                data += "&" + URLEncoder.encode("password", "UTF-8") + "=" + URLEncoder.encode(password, "UTF-8");
                data += "&" + URLEncoder.encode("action", "UTF-8") + "=" + URLEncoder.encode("getprofilejson", "UTF-8");
                URL url = new URL(getResources().getString(R.string.domain_url) + "hdaccountsuser");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestProperty("User-Agent", "Hypnosis/1.1 " + System.getProperty("http.agent"));
                // With output enabled and a body written, HttpURLConnection sends the request as a
                // POST.
                conn.setDoOutput(true);
                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                wr.write(data);
                wr.flush();
                // For an HTTP error status getInputStream throws an IOException, so the catch
                // below handles it and error stays null.
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null)
                {
                    sb.append(line).append("\n");
                }
                reader.close();
                JSONObject json = new JSONObject(sb.toString());
                // getString throws a JSONException when "error" is absent, which also leaves error
                // null. optString keeps the default message when "errorstr" is missing.
                error = json.getString("error");
                errorstr = json.optString("errorstr", errorstr);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o)
        {
            btn_login.setEnabled(true);
            // Calling equalsIgnoreCase on the literal "0" also handles a null error, so any
            // failure, whether from the server or thrown, shows errorstr.
            if (!"0".equalsIgnoreCase(error))
            {
                Toast.makeText(LoginActivity.this, errorstr, Toast.LENGTH_SHORT).show();
                return;
            }
            try
            {
                SharedPreferences.Editor editor = sharedpreferences.edit();
                // Both values are stored as AESCrypt output under one passphrase, and every reader
                // of these keys must decrypt with that same passphrase.
                editor.putString("user_email", AESCrypt.encrypt("YOUR_AES_PASSWORD", email));
                editor.putString("user_password", AESCrypt.encrypt("YOUR_AES_PASSWORD", password));
                // commit writes synchronously, so MainDrawerActivity, started next, and the check
                // in onCreate on the next launch both see the saved values.
                editor.commit();
                openDownloads();
            }
            catch (GeneralSecurityException e)
            {
                // If encryption fails, nothing is saved and the user stays on the form.
                Toast.makeText(LoginActivity.this, errorstr, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public boolean isNetworkAvailable(Context context)
    {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, which the first test
        // covers before isConnected is called.
        return connectivity.getActiveNetworkInfo() != null && connectivity.getActiveNetworkInfo().isConnected();
    }
}
