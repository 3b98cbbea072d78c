/*
 * Hosts a screen titled Leave Applications whose form changes the account password.
 * saveApplication reads three fields and checks them in a fixed order, stopping at the first
 * failure with a red snackbar and focus on that field. Once all checks pass it hides the keyboard,
 * checks connectivity and starts PasswordUpdateTask. The task posts the account, username and both
 * passwords to the server, keeps Save disabled while it runs, and then either finishes the screen
 * or shows the server's message.
 */
package com.zalmelix.studentportal;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONException;
import org.json.JSONObject;

public class LeaveApp extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.leave_app);

        //  Firebase Crashlytics Hook
        FirebaseCrashlytics objCrashlytics = FirebaseCrashlytics.getInstance();
        // Crash reports from this screen carry the account id as user id and the username as a
        // custom key, both read from App's static fields.
        objCrashlytics.setCrashlyticsCollectionEnabled(true);
        objCrashlytics.setUserId(App.sAccountId);
        objCrashlytics.setCustomKey("Username", App.sUsername);

        //  Setup Activity Specifics
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Leave Applications");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow arrives as android.R.id.home and is handled as a back press.
        if (item.getItemId() == android.R.id.home) {
            super.onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The clicked view is used only for its window token when hiding the keyboard. Each failed
     * check builds its own red snackbar on svContents.
     */
    public void saveApplication(View v) {
        EditText etCurrentPassword = findViewById(R.id.etCurrentPassword);
        EditText etNewPassword = findViewById(R.id.etNewPassword);
        EditText etConfirmPassword = findViewById(R.id.etConfirmPassword);

        // Values are trimmed before the length checks, so "  abc  " counts as 3 characters and
        // fails.
        String sCurrentPassword = etCurrentPassword.getText().toString().trim();
        String sNewPassword = etNewPassword.getText().toString().trim();
        String sConfirmPassword = etConfirmPassword.getText().toString().trim();

        // Four characters is the minimum for each field: "abcd" passes, "abc" does not.
        if (sCurrentPassword.length() < 4) {
            Snackbar objSnackbar = Snackbar.make(findViewById(R.id.svContents), "Please enter a valid Current Password", Snackbar.LENGTH_LONG);
            objSnackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorRed));
            TextView tvSnackbar = objSnackbar.getView().findViewById(R.id.snackbar_text);
            tvSnackbar.setTextColor(Color.parseColor("#ffffff"));
            objSnackbar.show();

            etCurrentPassword.requestFocus();
            return;
        }

        if (sNewPassword.length() < 4) {
            Snackbar objSnackbar = Snackbar.make(findViewById(R.id.svContents), "Please enter a valid New Password", Snackbar.LENGTH_LONG);
            objSnackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorRed));
            TextView tvSnackbar = objSnackbar.getView().findViewById(R.id.snackbar_text);
            tvSnackbar.setTextColor(Color.parseColor("#ffffff"));
            objSnackbar.show();

            etNewPassword.requestFocus();
            return;
        }

        if (sConfirmPassword.length() < 4) {
            Snackbar objSnackbar = Snackbar.make(findViewById(R.id.svContents), "Please enter a valid Confirm Password", Snackbar.LENGTH_LONG);
            objSnackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorRed));
            TextView tvSnackbar = objSnackbar.getView().findViewById(R.id.snackbar_text);
            tvSnackbar.setTextColor(Color.parseColor("#ffffff"));
            objSnackbar.show();

            etConfirmPassword.requestFocus();
            return;
        }

        // This comparison ignores case: "Secret1" and "secret1" count as the same here. The confirm
        // check below matches exactly.
        if (sCurrentPassword.equalsIgnoreCase(sNewPassword)) {
            Snackbar objSnackbar = Snackbar.make(findViewById(R.id.svContents), "New Password cannot be same as of Current Password", Snackbar.LENGTH_LONG);
            objSnackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorRed));
            TextView tvSnackbar = objSnackbar.getView().findViewById(R.id.snackbar_text);
            tvSnackbar.setTextColor(Color.parseColor("#ffffff"));
            objSnackbar.show();

            etNewPassword.requestFocus();
            return;
        }

        if (!sNewPassword.equals(sConfirmPassword)) {
            Snackbar objSnackbar = Snackbar.make(findViewById(R.id.svContents), "Please re-type your Password to confirm", Snackbar.LENGTH_LONG);
            objSnackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorRed));
            TextView tvSnackbar = objSnackbar.getView().findViewById(R.id.snackbar_text);
            tvSnackbar.setTextColor(Color.parseColor("#ffffff"));
            objSnackbar.show();

            etConfirmPassword.requestFocus();
            return;
        }

        //  Hide Virtual Keyboard
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Reached only after every field check passes, so the keyboard stays up while the user
        // corrects a field.
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

        //  Checking Internet Presence
        if (Common.isOffline(this)) {
            Snackbar objSnackbar = Snackbar.make(findViewById(R.id.svContents), "Please connect to Internet first", Snackbar.LENGTH_LONG);
            objSnackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorRed));
            TextView tvSnackbar = objSnackbar.getView().findViewById(R.id.snackbar_text);
            tvSnackbar.setTextColor(Color.parseColor("#ffffff"));
            objSnackbar.show();

            return;
        }

        // Only the current and new passwords are sent; the task reads them as arg[0] and arg[1].
        new PasswordUpdateTask(this).execute(sCurrentPassword, sNewPassword);
    }

    /**
     * onPreExecute disables Save so another tap cannot start a second request; the OK, non-OK and
     * JSON error paths each enable it again.
     */
    public class PasswordUpdateTask extends AsyncTask<String, Void, String> {
        public final ProgressBox progressBox;

        public PasswordUpdateTask(Context context) {
            progressBox = ProgressBox.setup(context);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            progressBox.show();

            findViewById(R.id.btnSave).setEnabled(false);
        }

        @Override
        public String doInBackground(final String... arg) {

            //  Call PHP Web Service
            ContentValues cv = new ContentValues();
            cv.put("AccountId", App.sAccountId);
            cv.put("Username", App.sUsername);
            cv.put("OldPassword", arg[0]);
            cv.put("NewPassword", arg[1]);

            // Returns the raw reply text for onPostExecute to parse.
            return API.POST("update-password.php", cv);
        }

        @Override
        public void onPostExecute(final String sMessage) {
            try {
                JSONObject jo = new JSONObject(sMessage);

                // On Status "OK" in any case, the fields are cleared and the activity finishes.
                // Any other status shows the reply's Message and moves focus back to the current
                // password.
                if (jo.getString("Status").equalsIgnoreCase("OK")) {
                    Toast.makeText(LeaveApp.this, "Your Account Password has been Updated successfully", Toast.LENGTH_LONG).show();

                    ((EditText) findViewById(R.id.etCurrentPassword)).setText("");
                    ((EditText) findViewById(R.id.etNewPassword)).setText("");
                    ((EditText) findViewById(R.id.etConfirmPassword)).setText("");
                    findViewById(R.id.btnSave).setEnabled(true);

                    finish();
                } else {
                    Snackbar objSnackbar = Snackbar.make(findViewById(R.id.svContents), jo.getString("Message"), Snackbar.LENGTH_LONG);
                    objSnackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorRed));
                    TextView tvSnackbar = objSnackbar.getView().findViewById(R.id.snackbar_text);
                    tvSnackbar.setTextColor(Color.parseColor("#ffffff"));
                    objSnackbar.show();

                    findViewById(R.id.btnSave).setEnabled(true);
                    findViewById(R.id.etCurrentPassword).requestFocus();
                }
            } catch (final JSONException ex) {
                findViewById(R.id.btnSave).setEnabled(true);

                Snackbar objSnackbar = Snackbar.make(findViewById(R.id.svContents), "An ERROR occurred, please re-try", Snackbar.LENGTH_LONG);
                objSnackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorRed));
                TextView tvSnackbar = objSnackbar.getView().findViewById(R.id.snackbar_text);
                tvSnackbar.setTextColor(Color.parseColor("#ffffff"));
                objSnackbar.show();
            }

            //  Close Progress Box
            progressBox.dismiss();
        }
    }
}
