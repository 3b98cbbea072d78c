/*
 * Lets the user submit an edit request for one parent's profile of a student: the father when the
 * "Type" extra is "F", and otherwise the mother. onCreate checks the launch extras and wires
 * validation to the submit button. It then starts LoadProfileTask, which posts the account and
 * type to the server and fills the form and both spinners from the reply. SaveProfileTask posts
 * the thirteen validated values in a fixed order. On success it marks the revision request as
 * pending in the cached students file and in shared preferences, then returns RESULT_OK with the
 * type to the caller. Both tasks disable the submit button while they run and read sType from the
 * activity.
 */
package com.zalmelix.studentportal;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zalmelix.studentportal.classes.KeyValue;
import com.zalmelix.studentportal.classes.Student;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StudentParentsEdit extends AppCompatActivity {
    /**
     * Shared by every validation and server message; each display replaces the reference with a
     * new Snackbar.
     */
    public Snackbar objSnackbar;
    /**
     * Parent selector from the launch intent. Titles, messages and the cached-record update treat
     * "F" as father and any other value as mother, but the mobile check treats only "M" as
     * optional.
     */
    public String sType = "";
    /**
     * Passed in by the launching screen; SaveProfileTask uses only its iStudent id, to find the
     * matching cached record.
     */
    public Student objStudent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.student_parents_edit);

        // Crash reports from this point on carry the account id and username held in App.
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setCrashlyticsCollectionEnabled(true);
        crashlytics.setUserId(App.sAccountId);
        crashlytics.setCustomKey("Username", App.sUsername);

        objStudent = (Student) getIntent().getSerializableExtra("Student");
        sType = getIntent().getStringExtra("Type");
        // Both extras are required, because the title, both requests and the result all depend on
        // them.
        if (objStudent == null || sType == null)
        {
            Toast.makeText(getBaseContext(), "An ERROR occurred, please re-try.", Toast.LENGTH_LONG).show();
            finish();
            // finish() does not stop onCreate, so this return keeps the toolbar, the listener and
            // the load task from being set up.
            return;
        }

        Toolbar objToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(objToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // Type "F" gives "Father Profile"; "M" or any other value gives "Mother Profile".
        getSupportActionBar().setTitle((sType.equalsIgnoreCase("F") ? "Father" : "Mother") + " Profile");

        Button btnSubmit = findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fields are read at click time, so they hold whatever LoadProfileTask filled in
                // plus the user's edits.
                String sName = ((EditText) findViewById(R.id.etName)).getText().toString();
                String sCnicNo = ((EditText) findViewById(R.id.etCnicNo)).getText().toString();
                String sNtn = ((EditText) findViewById(R.id.etNtn)).getText().toString();
                // The button is enabled only after LoadProfileTask has set both spinner adapters,
                // which is what lets these getSelectedItem calls assume there is a selection.
                String sMaritalStatus = ((Spinner)findViewById(R.id.spnrMaritalStatus)).getSelectedItem().toString();
                String sPhone = ((EditText) findViewById(R.id.etPhone)).getText().toString();
                String sMobile = ((EditText) findViewById(R.id.etMobile)).getText().toString();
                String sEmail = ((EditText) findViewById(R.id.etEmail)).getText().toString();
                String sAddress = ((EditText) findViewById(R.id.etAddress)).getText().toString();
                String sQualification = ((EditText) findViewById(R.id.etQualification)).getText().toString();
                KeyValue objOccupation = (KeyValue)((Spinner)findViewById(R.id.spnrOccupation)).getSelectedItem();
                // Only the occupation key is sent; the "-" placeholder added by LoadProfileTask
                // has key "0".
                String sOccupation = objOccupation.getKey();
                String sCompany = ((EditText) findViewById(R.id.etCompany)).getText().toString();
                String sDesignation = ((EditText) findViewById(R.id.etDesignation)).getText().toString();
                String sAnnualIncome = ((EditText) findViewById(R.id.etAnnualIncome)).getText().toString();

                // Checks run in this order and only the first failure is reported, with focus
                // moved to that field; nothing is sent until all of them pass.
                if (sName.equalsIgnoreCase(""))
                {
                    // The initial text and indefinite length are both replaced before show, so the
                    // user sees the text set next for LENGTH_LONG.
                    objSnackbar = Snackbar.make(StudentParentsEdit.this.findViewById(R.id.llContents), "Refreshing ...", Snackbar.LENGTH_INDEFINITE);
                    objSnackbar.setText("Please enter the " + ((sType.equalsIgnoreCase("F")) ? "Father" : "Mother") + " Name");
                    objSnackbar.getView().setBackgroundColor(Color.parseColor("#da9f00"));
                    ((TextView)objSnackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#000000"));
                    objSnackbar.setDuration(Snackbar.LENGTH_LONG).show();
                    findViewById(R.id.etName).requestFocus();
                } else if (!sCnicNo.equalsIgnoreCase("") && sCnicNo.length() < 13)
                {
                    // Reached when a CNIC is given but is shorter than 13 characters; an empty
                    // CNIC is allowed, and the characters themselves are not checked.
                    objSnackbar = Snackbar.make(StudentParentsEdit.this.findViewById(R.id.llContents), "Refreshing ...", Snackbar.LENGTH_INDEFINITE);
                    objSnackbar.setText("Please enter a valid CNIC Number");
                    objSnackbar.getView().setBackgroundColor(Color.parseColor("#da9f00"));
                    ((TextView)objSnackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#000000"));
                    objSnackbar.setDuration(Snackbar.LENGTH_LONG).show();
                    findViewById(R.id.etCnicNo).requestFocus();
                } else if (!sPhone.equalsIgnoreCase("") && sPhone.length() < 11)
                {
                    // Reached when a phone number is given but is shorter than 11 characters; an
                    // empty phone is allowed.
                    objSnackbar = Snackbar.make(StudentParentsEdit.this.findViewById(R.id.llContents), "Refreshing ...", Snackbar.LENGTH_INDEFINITE);
                    objSnackbar.setText("Please enter a valid Phone Number");
                    objSnackbar.getView().setBackgroundColor(Color.parseColor("#da9f00"));
                    ((TextView)objSnackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#000000"));
                    objSnackbar.setDuration(Snackbar.LENGTH_LONG).show();
                    findViewById(R.id.etPhone).requestFocus();
                } else if ((!sType.equalsIgnoreCase("M") || !sMobile.equalsIgnoreCase("")) && ((sMobile.length() < 11 || !sMobile.substring(0, 2).equalsIgnoreCase("03"))))
                {
                    // The mobile number is mandatory unless the type is "M", where an empty value
                    // skips the check. A checked value needs at least 11 characters and must start
                    // with "03". Because the length test runs first, substring never sees a
                    // shorter string. For example, "0312345678" (10 characters) fails on length
                    // and "04123456789" fails on prefix.
                    objSnackbar = Snackbar.make(StudentParentsEdit.this.findViewById(R.id.llContents), "Refreshing ...", Snackbar.LENGTH_INDEFINITE);
                    objSnackbar.setText("Please enter a valid Mobile Number");
                    objSnackbar.getView().setBackgroundColor(Color.parseColor("#da9f00"));
                    ((TextView)objSnackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#000000"));
                    objSnackbar.setDuration(Snackbar.LENGTH_LONG).show();
                    findViewById(R.id.etMobile).requestFocus();
                } else if (!sEmail.equalsIgnoreCase("") && !Patterns.EMAIL_ADDRESS.matcher(sEmail).matches())
                {
                    // Reached when an email is given but does not match Patterns.EMAIL_ADDRESS; an
                    // empty email is allowed.
                    objSnackbar = Snackbar.make(StudentParentsEdit.this.findViewById(R.id.llContents), "Refreshing ...", Snackbar.LENGTH_INDEFINITE);
                    objSnackbar.setText("Please enter a valid Email Address");
                    objSnackbar.getView().setBackgroundColor(Color.parseColor("#da9f00"));
                    ((TextView)objSnackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#000000"));
                    objSnackbar.setDuration(Snackbar.LENGTH_LONG).show();
                    findViewById(R.id.etEmail).requestFocus();
                } else
                {
                    // The argument order must match the arrParams indexes read in
                    // SaveProfileTask.doInBackground: 0 for name through 12 for annual income.
                    new SaveProfileTask().execute(sName, sCnicNo, sNtn, sMaritalStatus, sPhone, sMobile, sEmail, sAddress, sQualification, sOccupation, sCompany, sDesignation, sAnnualIncome);
                }
            }
        });

        // Loading starts after the listener is set. onPreExecute disables the button, and it stays
        // disabled until a successful load re-enables it.
        new LoadProfileTask().execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up arrow acts like back, so the activity closes without setting a result.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Fetches the stored profile and the choice lists for the selected parent, then fills the
     * form.
     */
    public class LoadProfileTask extends AsyncTask<String, Void, String> {
        /**
         * Created with each task instance, so every execute gets its own progress box.
         */
        public final ProgressBox progressBox = ProgressBox.setup(StudentParentsEdit.this);

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressBox.show();
            Button btnSubmit = StudentParentsEdit.this.findViewById(R.id.btnSubmit);
            // Submit stays off until onPostExecute succeeds, so a save cannot be sent before the
            // spinners hold data.
            btnSubmit.setEnabled(false);
        }

        @Override
        public String doInBackground(String... arrParams) {
            // The offline reply has the same Status/Message shape as a server reply, so
            // onPostExecute shows the message and closes the screen.
            if (Common.isOffline(StudentParentsEdit.this)) {
                return "{'Status':'ERROR','Message':'Please check your Internet Connection and try again.'}";
            }

            ContentValues values = new ContentValues();
            values.put("AccountId", App.sAccountId);
            values.put("Type", sType);

            // Returns the raw response body; text that is not JSON ends in the JSONException
            // branch.
            return API.POST("get-parents-profile.php", values);
        }

        @Override
        public void onPostExecute(String responseString) {
            try {
                JSONObject objJsonObj = new JSONObject(responseString);

                // Each field uses getString, so a missing key throws and the whole load falls to
                // the error branch, which closes the screen.
                if (objJsonObj.getString("Status").equalsIgnoreCase("OK")) {
                    ((EditText) StudentParentsEdit.this.findViewById(R.id.etName)).setText(objJsonObj.getString("Name"));
                    ((EditText) StudentParentsEdit.this.findViewById(R.id.etCnicNo)).setText(objJsonObj.getString("CnicNo"));
                    ((EditText) StudentParentsEdit.this.findViewById(R.id.etNtn)).setText(objJsonObj.getString("Ntn"));
                    ((EditText) StudentParentsEdit.this.findViewById(R.id.etPhone)).setText(objJsonObj.getString("Phone"));
                    ((EditText) StudentParentsEdit.this.findViewById(R.id.etMobile)).setText(objJsonObj.getString("Mobile"));
                    ((EditText) StudentParentsEdit.this.findViewById(R.id.etEmail)).setText(objJsonObj.getString("Email"));
                    ((EditText) StudentParentsEdit.this.findViewById(R.id.etAddress)).setText(objJsonObj.getString("Address"));
                    ((EditText) StudentParentsEdit.this.findViewById(R.id.etQualification)).setText(objJsonObj.getString("Qualification"));
                    ((EditText) StudentParentsEdit.this.findViewById(R.id.etCompany)).setText(objJsonObj.getString("Company"));
                    ((EditText) StudentParentsEdit.this.findViewById(R.id.etDesignation)).setText(objJsonObj.getString("Designation"));
                    ((EditText) StudentParentsEdit.this.findViewById(R.id.etAnnualIncome)).setText(objJsonObj.getString("AnnualIncome"));

                    // MaritalStatuses is read as a string and parsed again, so it works whether it
                    // arrives as a JSON array or as a string holding one.
                    JSONArray arrMaritalStatuses = new JSONArray(objJsonObj.getString("MaritalStatuses"));
                    List<String> alMaritalStatuses = new ArrayList<>();
                    for (int i = 0; i < arrMaritalStatuses.length(); i++) {
                        alMaritalStatuses.add(arrMaritalStatuses.getString(i));
                    }
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(StudentParentsEdit.this, R.layout.spinner, alMaritalStatuses);
                    adapter.setDropDownViewResource(R.layout.spinner_item);
                    ((Spinner) findViewById(R.id.spnrMaritalStatus)).setAdapter(adapter);

                    // Matching ignores case; if no entry equals MaritalStatus, the spinner keeps
                    // its first item.
                    for (int i = 0; i < adapter.getCount(); i++) {
                        String sMaritalStatus = adapter.getItem(i);
                        if(sMaritalStatus.equalsIgnoreCase(objJsonObj.getString("MaritalStatus"))) {
                            ((Spinner) findViewById(R.id.spnrMaritalStatus)).setSelection(i);
                            break;
                        }
                    }

                    JSONArray arrOccupations = objJsonObj.getJSONArray("Occupations");
                    ArrayAdapter<KeyValue> spinnerAdapterOccupations = new ArrayAdapter<>(StudentParentsEdit.this, R.layout.spinner);
                    spinnerAdapterOccupations.setDropDownViewResource(R.layout.spinner_item);
                    // The placeholder is always added first, so index 0 means no occupation and
                    // server entries start at index 1.
                    spinnerAdapterOccupations.add(new KeyValue("0", "-"));

                    for (int iCount = 0; iCount < arrOccupations.length(); iCount++) {
                        String sId = arrOccupations.getJSONObject(iCount).getString("id");
                        String sName = arrOccupations.getJSONObject(iCount).getString("name");

                        spinnerAdapterOccupations.add(new KeyValue(sId, sName));
                    }
                    ((Spinner) findViewById(R.id.spnrOccupation)).setAdapter(spinnerAdapterOccupations);

                    // Selects the entry whose id equals Occupation; an unknown id or "0" leaves
                    // the placeholder selected.
                    for (int i = 0; i < spinnerAdapterOccupations.getCount(); i++) {
                        KeyValue objData = spinnerAdapterOccupations.getItem(i);
                        if(objData.getKey().equalsIgnoreCase(objJsonObj.getString("Occupation"))) {
                            ((Spinner) findViewById(R.id.spnrOccupation)).setSelection(i);
                            break;
                        }
                    }

                    // Only this success path re-enables submit; the other paths close the
                    // activity.
                    Button btnSubmit = StudentParentsEdit.this.findViewById(R.id.btnSubmit);
                    btnSubmit.setEnabled(true);
                } else {
                    Toast.makeText(StudentParentsEdit.this, objJsonObj.getString("Message"), Toast.LENGTH_LONG).show();
                    finish();
                }
            } catch (JSONException e) {
                Toast.makeText(StudentParentsEdit.this, "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
                finish();
            }

            // Reached on every path, including after finish() has been called.
            progressBox.dismiss();
        }

    }

    /**
     * Sends the edited values as a revision request and, on success, records that a request is
     * pending before closing.
     */
    public class SaveProfileTask extends AsyncTask<String, Void, String> {
        public final ProgressBox progressBox = ProgressBox.setup(StudentParentsEdit.this);

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressBox.show();
            Button btnSubmit = StudentParentsEdit.this.findViewById(R.id.btnSubmit);
            btnSubmit.setEnabled(false);
        }

        @Override
        public String doInBackground(String... arrParams) {
            // Same offline reply as the load task, but here the screen stays open and submit is
            // re-enabled.
            if (Common.isOffline(StudentParentsEdit.this)) {
                return "{'Status':'ERROR','Message':'Please check your Internet Connection and try again.'}";
            }

            ContentValues values = new ContentValues();
            values.put("AccountId", App.sAccountId);
            values.put("Type", sType);
            // These indexes follow the execute call in the submit listener; reordering either one
            // requires the same change in the other.
            values.put("Name", arrParams[0]);
            values.put("CnicNo", arrParams[1]);
            values.put("Ntn", arrParams[2]);
            values.put("MaritalStatus", arrParams[3]);
            values.put("Phone", arrParams[4]);
            values.put("Mobile", arrParams[5]);
            values.put("Email", arrParams[6]);
            values.put("Address", arrParams[7]);
            values.put("Qualification", arrParams[8]);
            values.put("Occupation", arrParams[9]);
            values.put("Company", arrParams[10]);
            values.put("Designation", arrParams[11]);
            values.put("AnnualIncome", arrParams[12]);

            return API.POST("save-parents-profile.php", values);
        }

        @Override
        public void onPostExecute(String responseString) {
            try {
                JSONObject objJsonObj = new JSONObject(responseString);

                if (objJsonObj.getString("Status").equalsIgnoreCase("OK")) {
                    // Mark the cached student record as having a pending revision request
                    try
                    {
                        // Reads the cached students array, finds the entry whose Id equals this
                        // student's iStudent, and sets RevisionRequest to "Y" on its FatherInfo or
                        // MotherInfo. The whole array is then written back. Any exception here,
                        // such as a missing file or key, is caught and ignored, so the save still
                        // counts as successful.
                        JSONArray arrStudents = new JSONArray(Common.readFile(StudentParentsEdit.this, "students.json"));
                        for(int i = 0; i < arrStudents.length(); i++)
                        {
                            if(objStudent.iStudent == Integer.parseInt(arrStudents.getJSONObject(i).getString("Id")))
                            {
                                if(sType.equalsIgnoreCase("F"))
                                    arrStudents.getJSONObject(i).getJSONObject("FatherInfo").put("RevisionRequest", "Y");
                                else
                                    arrStudents.getJSONObject(i).getJSONObject("MotherInfo").put("RevisionRequest", "Y");
                                // Stops at the first matching id; the file is written back even
                                // when no entry matched.
                                break;
                            }
                        }
                        Common.writeFile(StudentParentsEdit.this, "students.json", arrStudents.toString());
                    }
                    catch (Exception e)
                    {
                    }

                    Toast.makeText(getBaseContext(), "Your Request has been Submitted successfully", Toast.LENGTH_LONG).show();

                    // Stores "FatherRevisionRequest" or "MotherRevisionRequest"; the father view
                    // treats a "Y" here as a pending request whatever the cached data says. commit
                    // writes synchronously, before the activity finishes.
                    SharedPreferences prefs = getSharedPreferences("AppInfo", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString((sType.equalsIgnoreCase("F") ? "Father" : "Mother") + "RevisionRequest", "Y");
                    editor.commit();

                    // The caller reads these extras in onActivityResult to hide its edit option
                    // for the matching type.
                    Intent intent = new Intent();
                    intent.putExtra("RevisionRequest", "Y");
                    intent.putExtra("Type", sType);

                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    // On a server rejection the screen stays open with submit re-enabled, so the
                    // user can correct the form and resubmit; the text comes from the server's
                    // Message.
                    Button btnSubmit = StudentParentsEdit.this.findViewById(R.id.btnSubmit);
                    btnSubmit.setEnabled(true);
                    objSnackbar = Snackbar.make(StudentParentsEdit.this.findViewById(R.id.llContents), "Refreshing ...", Snackbar.LENGTH_INDEFINITE);
                    objSnackbar.setText(objJsonObj.getString("Message"));
                    objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                    ((TextView)objSnackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
                    objSnackbar.show();
                }
            } catch (JSONException e) {
                // A reply that is not JSON is handled like a rejection: the form stays and submit
                // is re-enabled.
                Button btnSubmit = StudentParentsEdit.this.findViewById(R.id.btnSubmit);
                btnSubmit.setEnabled(true);
                objSnackbar = Snackbar.make(StudentParentsEdit.this.findViewById(R.id.llContents), "Refreshing ...", Snackbar.LENGTH_INDEFINITE);
                objSnackbar.setText("An ERROR occurred, please re-try");
                objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                ((TextView)objSnackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
                objSnackbar.show();
            }

            // Reached on every path, including after finish().
            progressBox.dismiss();
        }

    }

}
