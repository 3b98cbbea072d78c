/*
 * Lets the signed-in account change its password. saveSettings checks the three password fields in
 * a fixed order, hides the keyboard and checks connectivity. It then starts PasswordUpdateTask
 * with the current and new password. The task disables Save and shows a progress box before the
 * request, posts the account id, username and both passwords off the main thread, and reads the
 * JSON reply. On Status OK it clears the fields and closes the screen; otherwise it shows the
 * reply's Message in a red snackbar and re-enables Save.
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

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONException;
import org.json.JSONObject;

public class Settings extends AppCompatActivity {

    /**
     * Inner, non-static class, so its callbacks can reach this activity's views, resources and
     * finish() directly.
     */
    public class PasswordUpdateTask extends AsyncTask<String, Void, String> {
        /**
         * Built in the constructor, shown in onPreExecute and dismissed at the end of
         * onPostExecute, after either branch or the catch has run.
         */
        public final ProgressBox progressBox;

        public PasswordUpdateTask(Context context) {
            super();
            progressBox = ProgressBox.setup(context);
        }

        @Override
        public String doInBackground(String... params) {
            // params[0] is the current password and params[1] the new one, matching the order used
            // in saveSettings' execute call.
            ContentValues cv = new ContentValues();

            cv.put("AccountId", App.sAccountId);
            cv.put("Username", App.sUsername);
            cv.put("OldPassword", params[0]);
            cv.put("NewPassword", params[1]);

            // The returned text is handed unchanged to onPostExecute, which parses it as JSON.
            return API.POST("update-password.php", cv);
        }

        @Override
        public void onPostExecute(String s) {
            try {
                // A reply that is not valid JSON throws here and falls to the catch block's
                // generic message.
                JSONObject jo = new JSONObject(s);

                // Compared ignoring case, so "ok" or "Ok" also counts as success.
                if(jo.getString("Status").equalsIgnoreCase("OK")) {
                    Toast.makeText(Settings.this, "Your Account Password has been Updated successfully", Toast.LENGTH_LONG).show();

                    ((EditText) findViewById(R.id.etCurrentPassword)).setText("");
                    ((EditText) findViewById(R.id.etNewPassword)).setText("");
                    ((EditText) findViewById(R.id.etConfirmPassword)).setText("");

                    findViewById(R.id.btnSave).setEnabled(true);

                    // Closes the settings screen once the update succeeds, returning to whatever
                    // screen opened it.
                    finish();
                }
                else {
                    // getString throws JSONException when the reply has no Message key, so that
                    // case also ends in the generic catch message.
                    Snackbar snackbar = Snackbar.make(findViewById(R.id.svContents), jo.getString("Message"), Snackbar.LENGTH_LONG);

                    // Red background with white text, the same styling used by every error
                    // snackbar in this activity.
                    snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorRed));
                    ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));

                    snackbar.show();

                    findViewById(R.id.btnSave).setEnabled(true);
                    // Focus returns to the current-password field so the user can re-enter it and
                    // submit again.
                    findViewById(R.id.etCurrentPassword).requestFocus();
                }
            }
            catch (JSONException e) {
                // Save is re-enabled on every failure path, undoing the disable done in
                // onPreExecute.
                findViewById(R.id.btnSave).setEnabled(true);

                Snackbar snackbar = Snackbar.make(findViewById(R.id.svContents), "An ERROR occurred, please re-try", Snackbar.LENGTH_LONG);

                snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorRed));
                ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));

                snackbar.show();
            }

            // Runs after the success, failure or parse-error branch, so the progress box closes
            // whichever way the reply went.
            progressBox.dismiss();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            progressBox.show();

            // Keeps a second tap on Save from starting another request while this one is running.
            findViewById(R.id.btnSave).setEnabled(false);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);

        // initialize crashlytics
        FirebaseCrashlytics fc = FirebaseCrashlytics.getInstance();
        fc.setCrashlyticsCollectionEnabled(true);
        // Tags crash reports with the account id and username held in App's static fields.
        fc.setUserId(App.sAccountId);
        fc.setCustomKey("Username", App.sUsername);

        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Settings");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem mi) {
        if (mi.getItemId() == android.R.id.home) {
            // The toolbar's up arrow behaves like the system Back button.
            super.onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(mi);
    }

    /**
     * Each check shows its own message, focuses the offending field and returns, so only the first
     * failing rule is reported. Lengths are measured after trim: "  abc " becomes "abc", length 3,
     * and is rejected.
     */
    public void saveSettings(View v) {
        EditText etCurrentPassword = findViewById(R.id.etCurrentPassword);
        EditText etNewPassword = findViewById(R.id.etNewPassword);
        EditText etConfirmPassword = findViewById(R.id.etConfirmPassword);

        String sCurrentPassword = etCurrentPassword.getText().toString().trim();
        String sNewPassword = etNewPassword.getText().toString().trim();
        String sConfirmPassword = etConfirmPassword.getText().toString().trim();

        if(sCurrentPassword.length() < 4) {
            Snackbar snackbar = Snackbar.make(findViewById(R.id.svContents), "Please enter a valid Current Password", Snackbar.LENGTH_LONG);

            snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorRed));
            ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));

            snackbar.show();
            etCurrentPassword.requestFocus();
            return;
        }

        if(sNewPassword.length() < 4) {
            Snackbar snackbar = Snackbar.make(findViewById(R.id.svContents), "Please enter a valid New Password", Snackbar.LENGTH_LONG);

            snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorRed));
            ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));

            snackbar.show();
            etNewPassword.requestFocus();
            return;
        }

        if(sConfirmPassword.length() < 4) {
            Snackbar snackbar = Snackbar.make(findViewById(R.id.svContents), "Please enter a valid Confirm Password", Snackbar.LENGTH_LONG);

            snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorRed));
            ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));

            snackbar.show();
            etConfirmPassword.requestFocus();
            return;
        }

        // Compared ignoring case, so with current "pass1" a new password of "PASS1" is rejected as
        // the same.
        if(sCurrentPassword.equalsIgnoreCase(sNewPassword)) {
            Snackbar snackbar = Snackbar.make(findViewById(R.id.svContents), "New Password cannot be same as of Current Password", Snackbar.LENGTH_LONG);

            snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorRed));
            ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));

            snackbar.show();
            etNewPassword.requestFocus();
            return;
        }

        // The confirmation must match exactly, case included: "Pass1" and "PASS1" fail this check.
        if(!sNewPassword.equals(sConfirmPassword)) {
            Snackbar snackbar = Snackbar.make(findViewById(R.id.svContents), "Please re-type your Password to confirm", Snackbar.LENGTH_LONG);

            snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorRed));
            ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));

            snackbar.show();
            etConfirmPassword.requestFocus();
            return;
        }

        // Uses the tapped view's window token to close the soft keyboard before the result
        // appears.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

        // Checked after validation, so input errors are reported even while offline.
        if(Common.isOffline(Settings.this)) {
            Snackbar snackbar = Snackbar.make(findViewById(R.id.svContents), "Please connect to Internet first", Snackbar.LENGTH_LONG);

            snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorRed));
            ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));

            snackbar.show();

            return;
        }

        // Argument order must match doInBackground: current password first, new password second.
        new PasswordUpdateTask(this).execute(sCurrentPassword, sNewPassword);
    }

}
