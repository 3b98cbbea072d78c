/*
 * Runs the login screen: it restores any saved login, signs the user in against the portal server
 * and opens the Dashboard. onCreate loads the AppInfo preferences and starts fetching the
 * messaging token. onResume, which follows it, skips straight to the Dashboard when a username and
 * account id are saved, opens any pending notification and runs VersionCheckTask. The login
 * handler validates input and starts LoginTask, which posts through API.POST off the main thread.
 * On success it saves the account to preferences and cache files and fills the static session
 * fields that other screens read.
 */
package com.zalmelix.studentportal;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class App extends AppCompatActivity {

    /**
     * Opened in onCreate; onResume and LoginTask both read it, so they rely on onCreate having run
     * first.
     */
    public SharedPreferences prefs;

    public static final String LOG_TAG = "StudentPortal";
    public static final String APP_INFO = "AppInfo";
    public static final String ERROR_MSG = "An ERROR occurred, please re-try";
    public static final String WORKING_MSG = "Refreshing ...";
    public static final String DOMAIN = "https://www.school.example/";
    /**
     * Can be overridden by the studentportal.api system property. API.getApiServer appends
     * endpoint names straight onto it, so it must end with a slash.
     */
    public static final String API_SERVER = System.getProperty("studentportal.api", "https://database.school.example/api/studentportal/");
    public static final String PLAYSTORE = "https://play.google.com/store/apps/details?id=" + BuildConfig.APPLICATION_ID;

    public static final int CACHE_TIME = 120000;  // 2 minutes
    public static final int PROFILE_REVISION_REQUEST = 6666;
    public static final int PERMISSIONS_DIALOG_BOX = 7777;
    public static final int STORAGE_PERMISSIONS = 9999;
    public static final int CAMERA_PERMISSIONS = 8888;
    public static final int GALLERY_PHOTO = 4444;
    public static final int CAMERA_PHOTO = 5555;

    /**
     * Set in onCreate from Common.getAppDir and held statically for the rest of the process.
     */
    public static String APP_DIR = "";
    /**
     * Static session state shared across screens: filled from preferences in onCreate and
     * onResume, and replaced from the server reply on a successful login.
     */
    public static String sUsername = "";
    public static String sAccountId = "";
    public static String sStudentName = "";
    public static String sStudentGender = "";
    public static String sStudentPicture = "";
    public static AtomicInteger aiNotification = new AtomicInteger(0);

    /**
     * Dashboard tab to open: taken from the saved state when present, else from the launching
     * intent's Tab extra, default 0, and forwarded unchanged.
     */
    public int tab = 0;

    /**
     * Stays empty until the token callback in onCreate succeeds. LoginTask sends whatever it
     * holds, so an early login sends an empty TokenId.
     */
    public String tokenId = "";

    /**
     * Checks run in order: username, password, connection. The first one that fails shows a red
     * snackbar, focuses its field where there is one, and stops before any request.
     */
    public void login(View v){
        EditText etUsername = findViewById(R.id.etUsername);
        EditText etPassword = findViewById(R.id.etPassword);

        final String username = etUsername.getText().toString().trim();
        final String password = etPassword.getText().toString().trim();

        // Length is measured after trim: "abc" is rejected, "abcd" passes, and spaces around it do
        // not count.
        if(username.length() < 4) {
            Snackbar sb = Snackbar.make(findViewById(R.id.rlLogin), "Please enter a valid Username", Snackbar.LENGTH_LONG);
            sb.getView().setBackgroundColor(getResources().getColor(R.color.colorRed));
            ((TextView) sb.getView().findViewById(com.google.android.material.R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
            sb.show();

            etUsername.requestFocus();
            return;
        }

        // The trimmed password is also what gets sent, so surrounding spaces never reach the
        // server.
        if(password.length() < 3) {
            Snackbar sb = Snackbar.make(findViewById(R.id.rlLogin), "Please enter a valid Password", Snackbar.LENGTH_LONG);
            sb.getView().setBackgroundColor(getResources().getColor(R.color.colorRed));
            ((TextView) sb.getView().findViewById(com.google.android.material.R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
            sb.show();

            etPassword.requestFocus();
            return;
        }

        final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

        //___ offline check
        if(Common.isOffline(App.this)) {
            Snackbar sb = Snackbar.make(findViewById(R.id.rlLogin), "No internet connection found", Snackbar.LENGTH_LONG);
            sb.getView().setBackgroundColor(getResources().getColor(R.color.colorRed));
            ((TextView) sb.getView().findViewById(com.google.android.material.R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
            sb.show();
            return;
        }

        // Username and password arrive in doInBackground as s[0] and s[1].
        new LoginTask(this).execute(username, password);
    }

    /**
     * Inner rather than static, so it reaches the activity's views, prefs and tokenId.
     */
    public class LoginTask extends AsyncTask<String, Void, String> {
        public final ProgressBox progressBox;

        public LoginTask(Context context){
            // Created here, shown in onPreExecute and dismissed at the end of onPostExecute, but
            // only while the activity is still alive.
            progressBox = ProgressBox.setup(context);
        }

        @Override
        public String doInBackground(String... s) {
            ContentValues cv = new ContentValues();
            cv.put("Username", s[0]);
            cv.put("Password", s[1]);
            cv.put("TokenId", tokenId);
            // Runs on the background thread. API.POST turns any failure into an error reply, so
            // onPostExecute always gets a string.
            return API.POST("login.php", cv);
        }

        @Override
        public void onPreExecute(){
            super.onPreExecute();
            progressBox.show();
            // Disabled to block a second submit. Each failure path re-enables it; on success the
            // activity finishes instead.
            findViewById(R.id.btnLogin).setEnabled(false);
        }

        @Override
        public void onPostExecute(final String result) {
            // If the activity went away while the request ran, the result is dropped without
            // touching the views.
            if (!isDestroyed() && !isFinishing()) {
                try {
                    JSONObject json = new JSONObject(result);
                    // Any Status other than OK, with case ignored, goes to the else branch and
                    // shows the reply's Message. API's error reply lands there too.
                    if(json.getString("Status").equalsIgnoreCase("OK")) {
                        // A missing key throws JSONException and jumps to the generic error,
                        // though static fields set before it keep their new values.
                        sUsername = json.getString("Username");
                        sAccountId = json.getString("AccountId");
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("AccountId", sAccountId);
                        editor.putString("Username", sUsername);
                        // Pending revision requests from an earlier login are cleared.
                        editor.putString("StudentRevisionRequest", "");
                        editor.putString("FatherRevisionRequest", "");
                        editor.putString("MotherRevisionRequest", "");
                        JSONArray students = json.getJSONArray("Students");
                        for(int i=0; i<students.length(); i++){
                            // Every student whose Sibling is not Yes writes its WhatsAppNo, so
                            // when there are several the last one wins.
                            if(!(students.getJSONObject(i).getString("Sibling").equalsIgnoreCase("Yes")))
                                editor.putString("WhatsAppNo", students.getJSONObject(i).getString("WhatsAppNo"));
                        }
                        editor.commit();

                        // Preferences are committed before these writes. A missing Schools or
                        // Policies array therefore reports an error but leaves the login saved.
                        // The previous student's cached lists go first.
                        Common.clearCache(getBaseContext());
                        Common.writeFile(getBaseContext(), "students.json", students.toString());
                        Common.writeFile(getBaseContext(), "schools.json", json.getJSONArray("Schools").toString());
                        Common.writeFile(getBaseContext(), "policies.json", json.getJSONArray("Policies").toString());

                        for(int i=0; i<students.length(); i++){
                            // Same choice as above: the last non-sibling entry sets the session
                            // student. If every entry is a sibling, the previous values stay.
                            if(!(students.getJSONObject(i).getString("Sibling").equalsIgnoreCase("Yes"))) {
                                sStudentName = students.getJSONObject(i).getString("Name");
                                sStudentGender = students.getJSONObject(i).getString("Gender");
                                sStudentPicture = students.getJSONObject(i).getString("Picture");
                            }
                        }

                        Intent i = new Intent(getApplicationContext(), Dashboard.class);
                        i.putExtra("Tab", tab);
                        startActivity(i);
                        // Finishing removes the login screen from the back stack.
                        finish();
                    } else {
                        findViewById(R.id.etUsername).requestFocus();
                        findViewById(R.id.btnLogin).setEnabled(true);
                        Snackbar sb = Snackbar.make(findViewById(R.id.rlLogin), json.getString("Message"), Snackbar.LENGTH_LONG);
                        sb.getView().setBackgroundColor(getResources().getColor(R.color.colorRed));
                        ((TextView) sb.getView().findViewById(com.google.android.material.R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
                        sb.show();
                    }
                } catch (JSONException e) {
                    // Reached when the reply is not JSON or lacks an expected field.
                    findViewById(R.id.btnLogin).setEnabled(true);

                    Snackbar sb = Snackbar.make(findViewById(R.id.rlLogin), ERROR_MSG, Snackbar.LENGTH_LONG);
                    sb.getView().setBackgroundColor(getResources().getColor(R.color.colorRed));
                    ((TextView) sb.getView().findViewById(com.google.android.material.R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
                    sb.show();
                }

                // Dismissed on success, rejection and parse error alike.
                progressBox.dismiss();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below.
        setContentView(R.layout.app);

        //___ firebase init
        FirebaseApp.initializeApp(this);
        // The window flags that follow keep the screen on and show this activity over the lock
        // screen.
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        //___ Initialize keep screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        //___ Get the tab
        if(savedInstanceState != null)
            tab = savedInstanceState.getInt("Tab", 0);
        else
            tab = getIntent().getIntExtra("Tab", 0);

        //___ Get app dir
        APP_DIR = Common.getAppDir(getApplicationContext());

        //___ Load the saved login
        prefs = getSharedPreferences(APP_INFO, Context.MODE_PRIVATE);
        // With no saved login both read as empty strings, which onResume treats as logged out.
        sUsername = prefs.getString("Username", "");
        sAccountId = prefs.getString("AccountId", "");

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Prefills the username field from the saved login.
        if(!sUsername.equalsIgnoreCase("")) ((EditText) findViewById(R.id.etUsername)).setText(sUsername);

        //___ Fetch device fcm token id
        FirebaseMessaging.getInstance().subscribeToTopic(getApplicationContext().getPackageName());
        // The token arrives asynchronously; if the task fails, tokenId stays empty.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                if (!task.isSuccessful()) return;
                tokenId = task.getResult();
            }
        });
    }

    /**
     * Also runs right after onCreate. When it redirects, the method still goes on to the
     * notification and version checks. The version reply is then dropped because the activity is
     * finishing.
     */
    @Override
    public void onResume() {
        super.onResume();

        //___ Go to the dashboard if already logged in
        sUsername = prefs.getString("Username", "");
        sAccountId = prefs.getString("AccountId", "");

        // Both values must be non-empty to count as logged in.
        if(!sUsername.equalsIgnoreCase("") && !sAccountId.equalsIgnoreCase("")){
            Intent i = new Intent(this, Dashboard.class);
            i.putExtra("Tab", tab);
            startActivity(i);
            finish();
        }

        //___ Show fcm notification if any
        final String notification_title = prefs.getString("NotificationTitle", "");
        final String notification_msg = prefs.getString("NotificationMessage", "");
        // Both title and message must be non-empty before the notification screen opens.
        if(!notification_title.equalsIgnoreCase("") && !notification_msg.equalsIgnoreCase("")){
            startActivity(new Intent(getApplicationContext(), FcmNotification.class));
        }

        //___ Check app version
        new VersionCheckTask().execute();
    }

    /**
     * Fetches the latest published version and styles the version label by comparing version
     * codes.
     */
    public class VersionCheckTask extends AsyncTask<Void, Void, String> {

        @Override
        public String doInBackground(Void... voids) {
            // Null fields mean only the Device field is posted.
            return API.POST("version.php", null);
        }

        @Override
        public void onPreExecute(){
            super.onPreExecute();
            findViewById(R.id.pbVersion).setVisibility(View.VISIBLE);
        }

        @Override
        public void onPostExecute(final String data) {
            if (!isDestroyed() && !isFinishing()) {
                try {
                    JSONObject json = new JSONObject(data);
                    // A non-OK Status changes no label; only the spinner is hidden.
                    if(json.getString("Status").equalsIgnoreCase("OK")) {
                        String version = json.getString("Version");
                        int code = Integer.parseInt(json.getString("Code"));
                        String app_version = "";
                        int app_code = 0;

                        try {
                            app_version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                            // If the package lookup fails, these stay "" and 0, and any zero or
                            // negative code counts as outdated below. Example: installed code 21
                            // against server code 22 gives 21 < 22, so the installed version
                            // blinks in dark red. With equal codes, the server version shows
                            // steadily instead.
                            app_code = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                        } catch (PackageManager.NameNotFoundException ignore) {}

                        //___ show version
                        if(app_code <= 0 || code <= 0 || app_code < code){
                            ((TextView) findViewById(R.id.tvVersion)).setText("Version: " + app_version);
                            ((TextView) findViewById(R.id.tvVersion)).setTextColor(Color.parseColor("#d60000"));

                            //___ blinking effect
                            Animation anim = new AlphaAnimation(1.0f, 0.0f);
                            // Fades from opaque to clear over 600 ms and back, about 1.2 s per
                            // blink, repeating until the view's animation is cleared.
                            anim.setDuration(600);
                            anim.setInterpolator(new LinearInterpolator());
                            anim.setRepeatMode(Animation.REVERSE);
                            anim.setRepeatCount(Animation.INFINITE);
                            findViewById(R.id.tvVersion).startAnimation(anim);
                        } else {
                            ((TextView) findViewById(R.id.tvVersion)).setText("Version: " + version);
                            ((TextView) findViewById(R.id.tvVersion)).setTextColor(getResources().getColor(R.color.colorRed));
                        }
                    }
                } catch (JSONException e) {
                    ((TextView) findViewById(R.id.tvVersion)).setTextColor(Color.parseColor("#d60000"));
                }
                // Hidden after an OK reply, a non-OK reply or a JSON error alike.
                findViewById(R.id.pbVersion).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Tries the store app's market: link first. If no app handles it, startActivity throws and the
     * web page opens instead; a second failure is ignored.
     */
    public void openPlayStore(View view) {
        Intent intent;
        try{
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + BuildConfig.APPLICATION_ID));
            startActivity(intent);
        }
        catch(Exception e){
            try{
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + BuildConfig.APPLICATION_ID));
                startActivity(intent);
            }
            catch(Exception ignore){ }
        }
    }
}
