/*
 * Loads a student's editable profile from the server, lets the user change it with an optional
 * photo, and sends it back as a revision request. onCreate wires the picture and submit controls,
 * then starts LoadProfileTask, which posts the account id, parses the nested JSON reply and fills
 * text fields, spinners and inflated checkbox rows before enabling submit. The submit listener
 * reads the form back, checks a few fields and hands 37 ordered strings to SaveProfileTask, which
 * adds a resized copy of the picture when one is set. picturePath is the state shared by the
 * picture dialog, the camera and gallery results, the save task, onSaveInstanceState and
 * onDestroy. Form values survive recreation because onSaveInstanceState writes the same keys that
 * LoadProfileTask reads after its server values.
 */
package com.zalmelix.studentportal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zalmelix.studentportal.classes.KeyValue;
import com.zalmelix.studentportal.classes.Student;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The caller must pass a serializable Student extra named "Student". After a successful save the
 * activity finishes with RESULT_OK and a "RevisionRequest" extra of "Y".
 */
public class StudentProfileEdit extends AppCompatActivity {

    /**
     * Read from the launching intent in onCreate and never null after that point. Its iStudent
     * names camera files and picks the matching entry in the cached students file once a save
     * succeeds.
     */
    public Student objStudent;
    /**
     * Holds only the most recent snackbar; each validation or error message builds a new one and
     * overwrites this reference.
     */
    public Snackbar objSnackbar;

    /**
     * An empty string means no picture. A camera capture stores a bare file name inside
     * App.APP_DIR, and a gallery pick stores an absolute path. Readers tell them apart by counting
     * slashes: "12-50709.jpg" has none and resolves under App.APP_DIR, while "/storage/a.jpg" has
     * two and is used as it is.
     */
    public String picturePath = "";

    /**
     * Fetches the profile and every option list in the background, then fills the form on the UI
     * thread. The Bundle handed in, if it holds the form, overrides the fetched values.
     */
    public class LoadProfileTask extends AsyncTask<String, Void, String> {

        /**
         * Built together with the task object, on the UI thread in onCreate. onPreExecute shows
         * it, and the finally block of onPostExecute dismisses it on every outcome.
         */
        public final ProgressBox progressBox = ProgressBox.setup(StudentProfileEdit.this);
        /**
         * Null on a first launch. After recreation it holds whatever onSaveInstanceState wrote,
         * possibly only the "Picture" key.
         */
        public Bundle savedState;

        /**
         * The Bundle is only stored here; it is read in onPostExecute once the server reply has
         * been parsed.
         */
        public LoadProfileTask(Bundle savedInstanceState) {
            super();
            this.savedState = savedInstanceState;
        }

        /**
         * Runs off the UI thread and touches no views; only the server reply travels on to
         * onPostExecute.
         */
        @Override
        public String doInBackground(String... params) {
            // The offline reply is written with single quotes, which org.json's lenient parser
            // accepts. onPostExecute therefore reads it as an ERROR status, shows its Message and
            // closes the screen, just as for a server-side error.
            if (Common.isOffline(getBaseContext())) return "{'Status':'ERROR','Message':'Please check your Internet Connection and try again.'}";

            ContentValues postData = new ContentValues();

            postData.put("AccountId", App.sAccountId);

            // The raw reply string is passed unchanged to onPostExecute, which does all parsing
            // and error handling.
            return API.POST("get-student-profile.php", postData);
        }

        /**
         * Everything here runs on the UI thread. A missing key, malformed JSON or a non-OK status
         * ends the activity, so the form is only usable after a complete reply.
         */
        @Override
        public void onPostExecute(String result) {
            // These defaults never reach the form, because every variable is assigned in the OK
            // branch before use. getString throws JSONException for any missing key, which sends
            // control to the catch block.
            String phone = "", mobile = "", email = "", address = "", weight = "", height = "", disability = "",
                    bloodGroup = "", hand = "";
            String taxPayerName = "", taxPayerCnic = "", taxPayerNtn = "", taxPayer = "";
            String emergencyName = "", emergencyRelation = "", emergencyPhone = "", emergencyMobile = "", emergencyAddress = "";
            String emergencyName2 = "", emergencyRelation2 = "", emergencyPhone2 = "", emergencyMobile2 = "", emergencyAddress2 = "";
            String drName = "", drPhone = "", drMobile = "", clinicAddress = "",
                    selectedImmunizations = "", selectedIllness = "", knownDiseases = "", medications = "";
            String vehicle1 = "", vehicle2 = "", vehicle3 = "", vehicle4 = "";
            String religion = "0", nationality = "0";

            try {
                JSONObject jsonObject = new JSONObject(result);

                // Status is compared without regard to case, so "ok" and "OK" both count as
                // success.
                if (jsonObject.getString("Status").equalsIgnoreCase("OK")) {
                    // Each section is fetched as text and parsed again. getString returns the JSON
                    // text of a nested object, so this works whether the server sends real nested
                    // objects or JSON-encoded strings.
                    String strPersonalInfo = jsonObject.getString("PersonalInfo");
                    String strEmergencyInfo = jsonObject.getString("EmergencyInfo");
                    String strEmergencyInfo2 = jsonObject.getString("EmergencyInfo2");
                    String strMedicalInfo = jsonObject.getString("MedicalInfo");
                    String strTaxPayerInfo = jsonObject.getString("TaxPayerInfo");
                    String strVehiclesInfo = jsonObject.getString("VehiclesInfo");
                    String strHands = jsonObject.getString("Hands");
                    String strEmergencyRelations = jsonObject.getString("EmergencyRelations");
                    String strBloodGroups = jsonObject.getString("BloodGroups");
                    String strImmunizations = jsonObject.getString("Immunizations");
                    String strIllness = jsonObject.getString("Illness");

                    // A section that is not valid JSON object text throws here, before any field
                    // is filled.
                    JSONObject jsonPersonalInfo = new JSONObject(strPersonalInfo);
                    JSONObject jsonEmergencyInfo = new JSONObject(strEmergencyInfo);
                    JSONObject jsonEmergencyInfo2 = new JSONObject(strEmergencyInfo2);
                    JSONObject jsonMedicalInfo = new JSONObject(strMedicalInfo);
                    JSONObject jsonTaxPayer = new JSONObject(strTaxPayerInfo);
                    JSONObject jsonVehiclesInfo = new JSONObject(strVehiclesInfo);

                    phone = jsonPersonalInfo.getString("Phone");
                    mobile = jsonPersonalInfo.getString("Mobile");
                    email = jsonPersonalInfo.getString("Email");
                    address = jsonPersonalInfo.getString("Address");
                    weight = jsonPersonalInfo.getString("Weight");
                    height = jsonPersonalInfo.getString("Height");
                    disability = jsonPersonalInfo.getString("Disability");
                    bloodGroup = jsonPersonalInfo.getString("BloodGroup");
                    hand = jsonPersonalInfo.getString("Hand");
                    religion = jsonPersonalInfo.getString("Religion");
                    nationality = jsonPersonalInfo.getString("Nationality");

                    taxPayer = jsonTaxPayer.getString("TaxPayer");
                    taxPayerName = jsonTaxPayer.getString("Name");
                    taxPayerCnic = jsonTaxPayer.getString("Cnic");
                    taxPayerNtn = jsonTaxPayer.getString("Ntn");

                    emergencyName = jsonEmergencyInfo.getString("ContactName");
                    emergencyRelation = jsonEmergencyInfo.getString("Relation");
                    emergencyPhone = jsonEmergencyInfo.getString("Phone");
                    emergencyMobile = jsonEmergencyInfo.getString("Mobile");
                    emergencyAddress = jsonEmergencyInfo.getString("Address");

                    emergencyName2 = jsonEmergencyInfo2.getString("ContactName");
                    emergencyRelation2 = jsonEmergencyInfo2.getString("Relation");
                    emergencyPhone2 = jsonEmergencyInfo2.getString("Phone");
                    emergencyMobile2 = jsonEmergencyInfo2.getString("Mobile");
                    emergencyAddress2 = jsonEmergencyInfo2.getString("Address");

                    drName = jsonMedicalInfo.getString("DrName");
                    drPhone = jsonMedicalInfo.getString("DrPhone");
                    drMobile = jsonMedicalInfo.getString("DrMobile");
                    clinicAddress = jsonMedicalInfo.getString("ClinicAddress");
                    selectedImmunizations = jsonMedicalInfo.getString("Immunization");
                    selectedIllness = jsonMedicalInfo.getString("Illness");
                    knownDiseases = jsonMedicalInfo.getString("KnownDiseases");
                    medications = jsonMedicalInfo.getString("Medications");

                    vehicle1 = jsonVehiclesInfo.getString("Vehicle1");
                    vehicle2 = jsonVehiclesInfo.getString("Vehicle2");
                    vehicle3 = jsonVehiclesInfo.getString("Vehicle3");
                    vehicle4 = jsonVehiclesInfo.getString("Vehicle4");

                    // Now check if we have a savedState that holds the form
                    if (savedState != null && savedState.containsKey("Phone")) {
                        // Values the user had typed before a rotation replace the fetched ones.
                        // The option lists still come from the server, so only the selections and
                        // texts are restored. "Phone" acts as the marker because
                        // onSaveInstanceState writes every form key together, or none when it
                        // saved only the picture.
                        phone = savedState.getString("Phone");
                        mobile = savedState.getString("Mobile");
                        email = savedState.getString("Email");
                        address = savedState.getString("Address");
                        weight = savedState.getString("Weight");
                        height = savedState.getString("Height");
                        disability = savedState.getString("Disability");
                        bloodGroup = savedState.getString("BloodGroup");
                        hand = savedState.getString("Hand");
                        religion = savedState.getString("Religion");
                        nationality = savedState.getString("Nationality");
                        taxPayer = savedState.getString("TaxPayer");
                        taxPayerName = savedState.getString("TaxPayerName");
                        taxPayerCnic = savedState.getString("TaxPayerCnic");
                        taxPayerNtn = savedState.getString("TaxPayerNtn");
                        emergencyName = savedState.getString("EmergencyName");
                        emergencyRelation = savedState.getString("EmergencyRelation");
                        emergencyPhone = savedState.getString("EmergencyPhone");
                        emergencyMobile = savedState.getString("EmergencyMobile");
                        emergencyAddress = savedState.getString("EmergencyAddress");
                        emergencyName2 = savedState.getString("EmergencyName2");
                        emergencyRelation2 = savedState.getString("EmergencyRelation2");
                        emergencyPhone2 = savedState.getString("EmergencyPhone2");
                        emergencyMobile2 = savedState.getString("EmergencyMobile2");
                        emergencyAddress2 = savedState.getString("EmergencyAddress2");
                        drName = savedState.getString("DrName");
                        drPhone = savedState.getString("DrPhone");
                        drMobile = savedState.getString("DrMobile");
                        clinicAddress = savedState.getString("ClinicAddress");
                        selectedImmunizations = savedState.getString("Immunization");
                        selectedIllness = savedState.getString("Illness");
                        knownDiseases = savedState.getString("KnownDiseases");
                        medications = savedState.getString("Medications");
                        vehicle1 = savedState.getString("Vehicle1");
                        vehicle2 = savedState.getString("Vehicle2");
                        vehicle3 = savedState.getString("Vehicle3");
                        vehicle4 = savedState.getString("Vehicle4");
                    }

                    // Now update the fields with data

                    // Personal Info
                    ((EditText)findViewById(R.id.etPhone)).setText(phone);
                    ((EditText)findViewById(R.id.etMobile)).setText(mobile);
                    ((EditText)findViewById(R.id.etEmail)).setText(email);
                    ((EditText)findViewById(R.id.etAddress)).setText(address);
                    ((EditText)findViewById(R.id.etWeight)).setText(weight);
                    ((EditText)findViewById(R.id.etHeight)).setText(height);
                    ((EditText)findViewById(R.id.etDisability)).setText(disability);

                    // Tax Payer Details
                    ((EditText)findViewById(R.id.etTaxPayerName)).setText(taxPayerName);
                    ((EditText)findViewById(R.id.etTaxPayerCnic)).setText(taxPayerCnic);
                    ((EditText)findViewById(R.id.etTaxPayerNtn)).setText(taxPayerNtn);

                    // Emergency Contact
                    ((EditText)findViewById(R.id.etEmergencyName)).setText(emergencyName);
                    ((EditText)findViewById(R.id.etEmergencyPhone)).setText(emergencyPhone);
                    ((EditText)findViewById(R.id.etEmergencyMobile)).setText(emergencyMobile);
                    ((EditText)findViewById(R.id.etEmergencyAddress)).setText(emergencyAddress);

                    // Emergency Contact 2
                    ((EditText)findViewById(R.id.etEmergencyName2)).setText(emergencyName2);
                    ((EditText)findViewById(R.id.etEmergencyPhone2)).setText(emergencyPhone2);
                    ((EditText)findViewById(R.id.etEmergencyMobile2)).setText(emergencyMobile2);
                    ((EditText)findViewById(R.id.etEmergencyAddress2)).setText(emergencyAddress2);

                    // Medical Info
                    ((EditText)findViewById(R.id.etDrName)).setText(drName);
                    ((EditText)findViewById(R.id.etDrPhone)).setText(drPhone);
                    ((EditText)findViewById(R.id.etDrMobile)).setText(drMobile);
                    ((EditText)findViewById(R.id.etClinicAddress)).setText(clinicAddress);
                    ((EditText)findViewById(R.id.etKnownDiseases)).setText(knownDiseases);
                    ((EditText)findViewById(R.id.etMedications)).setText(medications);

                    // Vehicles Info
                    ((EditText)findViewById(R.id.etVehicle1)).setText(vehicle1);
                    ((EditText)findViewById(R.id.etVehicle2)).setText(vehicle2);
                    ((EditText)findViewById(R.id.etVehicle3)).setText(vehicle3);
                    ((EditText)findViewById(R.id.etVehicle4)).setText(vehicle4);

                    /*=========================================================*/

                    // Now load the Blood Groups
                    JSONArray arrBloodGroups = new JSONArray(strBloodGroups);

                    // A blank first entry gives the spinner a "nothing chosen" position. The loop
                    // below selects the first item equal to the stored value, ignoring case. For
                    // example, a stored "b+" against ["", "A+", "B+"] selects index 2. If nothing
                    // matches, the spinner stays at index 0.
                    List<String> bloodGroups = new ArrayList<>();
                    bloodGroups.add("");

                    for (int i = 0; i < arrBloodGroups.length(); i++) {
                        bloodGroups.add(arrBloodGroups.getString(i));
                    }

                    // spinnerAdapter is reused for the hands list and the relations list. Each
                    // spinner keeps the adapter it was given when setAdapter ran.
                    ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(StudentProfileEdit.this, R.layout.spinner, bloodGroups);
                    spinnerAdapter.setDropDownViewResource(R.layout.spinner_item);
                    ((Spinner)findViewById(R.id.spnrBloodGroup)).setAdapter(spinnerAdapter);
                    // Matching runs after setAdapter, so setSelection indexes into the list just
                    // attached.
                    for (int i = 0; i < spinnerAdapter.getCount(); i++) {
                        if (spinnerAdapter.getItem(i).equalsIgnoreCase(bloodGroup)) {
                            ((Spinner)findViewById(R.id.spnrBloodGroup)).setSelection(i);
                            break;
                        }
                    }

                    /*=========================================================*/

                    // Now load the Hands
                    JSONArray arrHands = new JSONArray(strHands);

                    // Same pattern as the blood groups: a blank entry, then the server's strings,
                    // then selection of the stored value ignoring case.
                    List<String> hands = new ArrayList<>();
                    hands.add("");

                    for (int i = 0; i < arrHands.length(); i++) {
                        hands.add(arrHands.getString(i));
                    }

                    spinnerAdapter = new ArrayAdapter<>(StudentProfileEdit.this, R.layout.spinner, hands);
                    spinnerAdapter.setDropDownViewResource(R.layout.spinner_item);
                    ((Spinner)findViewById(R.id.spnrHand)).setAdapter(spinnerAdapter);
                    for (int i = 0; i < spinnerAdapter.getCount(); i++) {
                        if (spinnerAdapter.getItem(i).equalsIgnoreCase(hand)) {
                            ((Spinner)findViewById(R.id.spnrHand)).setSelection(i);
                            break;
                        }
                    }

                    /*=========================================================*/

                    // Now load the Religions
                    JSONArray arrReligions = jsonObject.getJSONArray("Religions");
                    // Religions are id and name pairs held as KeyValue. Matching and submitting
                    // both use the key, not the shown text. The placeholder key "0" matches the
                    // default religion value, so a profile without a religion lands on "-".
                    ArrayAdapter<KeyValue> spinnerAdapterReligions = new ArrayAdapter<KeyValue>(StudentProfileEdit.this, R.layout.spinner);
                    spinnerAdapterReligions.setDropDownViewResource(R.layout.spinner_item);
                    spinnerAdapterReligions.add(new KeyValue("0", "-"));
                    for (int i = 0; i < arrReligions.length(); i++) {
                        String key = arrReligions.getJSONObject(i).getString("id");
                        String value = arrReligions.getJSONObject(i).getString("name");
                        spinnerAdapterReligions.add(new KeyValue(key, value));
                    }
                    ((Spinner)findViewById(R.id.spnrReligion)).setAdapter(spinnerAdapterReligions);
                    for (int i = 0; i < spinnerAdapterReligions.getCount(); i++) {
                        if (spinnerAdapterReligions.getItem(i).getKey().equalsIgnoreCase(religion)) {
                            ((Spinner)findViewById(R.id.spnrReligion)).setSelection(i);
                            break;
                        }
                    }

                    /*=========================================================*/

                    // Now load the Nationalities
                    JSONArray arrNationalities = jsonObject.getJSONArray("Nationalities");
                    // Same structure as the religions. A stored nationality id not in the list
                    // leaves the "-" placeholder at index 0 selected.
                    ArrayAdapter<KeyValue> spinnerAdapterNationalities = new ArrayAdapter<KeyValue>(StudentProfileEdit.this, R.layout.spinner);
                    spinnerAdapterNationalities.setDropDownViewResource(R.layout.spinner_item);
                    spinnerAdapterNationalities.add(new KeyValue("0", "-"));
                    for (int i = 0; i < arrNationalities.length(); i++) {
                        String key = arrNationalities.getJSONObject(i).getString("id");
                        String value = arrNationalities.getJSONObject(i).getString("name");
                        spinnerAdapterNationalities.add(new KeyValue(key, value));
                    }
                    ((Spinner)findViewById(R.id.spnrNationality)).setAdapter(spinnerAdapterNationalities);
                    for (int i = 0; i < spinnerAdapterNationalities.getCount(); i++) {
                        if (spinnerAdapterNationalities.getItem(i).getKey().equalsIgnoreCase(nationality)) {
                            ((Spinner)findViewById(R.id.spnrNationality)).setSelection(i);
                            break;
                        }
                    }

                    /*=========================================================*/

                    // Now load the Tax Payers
                    JSONArray arrTaxPayers = jsonObject.getJSONArray("TaxPayers");
                    ArrayAdapter<KeyValue> spinnerAdapterTaxPayers = new ArrayAdapter<KeyValue>(StudentProfileEdit.this, R.layout.spinner);
                    spinnerAdapterTaxPayers.setDropDownViewResource(R.layout.spinner_item);
                    // Unlike religion and nationality, this placeholder key is the empty string.
                    // An empty stored tax payer therefore selects "-", and submitting with "-"
                    // chosen sends an empty TaxPayer.
                    spinnerAdapterTaxPayers.add(new KeyValue("", "-"));
                    for (int i = 0; i < arrTaxPayers.length(); i++) {
                        String key = arrTaxPayers.getJSONObject(i).getString("id");
                        String value = arrTaxPayers.getJSONObject(i).getString("name");
                        spinnerAdapterTaxPayers.add(new KeyValue(key, value));
                    }
                    ((Spinner)findViewById(R.id.spnrTaxPayer)).setAdapter(spinnerAdapterTaxPayers);
                    for (int i = 0; i < spinnerAdapterTaxPayers.getCount(); i++) {
                        if (spinnerAdapterTaxPayers.getItem(i).getKey().equalsIgnoreCase(taxPayer)) {
                            ((Spinner)findViewById(R.id.spnrTaxPayer)).setSelection(i);
                            break;
                        }
                    }

                    /*=========================================================*/

                    // Now load the Relations
                    JSONArray arrRelations = new JSONArray(strEmergencyRelations);
                    // One adapter serves both emergency contact spinners. Each spinner still keeps
                    // its own selection, which is why two separate matching loops follow.
                    List<String> relations = new ArrayList<>();
                    relations.add("");
                    for (int i = 0; i < arrRelations.length(); i++) {
                        relations.add(arrRelations.getString(i));
                    }
                    spinnerAdapter = new ArrayAdapter<>(StudentProfileEdit.this, R.layout.spinner, relations);
                    spinnerAdapter.setDropDownViewResource(R.layout.spinner_item);

                    ((Spinner)findViewById(R.id.spnrEmergencyRelation)).setAdapter(spinnerAdapter);
                    ((Spinner)findViewById(R.id.spnrEmergencyRelation2)).setAdapter(spinnerAdapter);

                    for (int i = 0; i < spinnerAdapter.getCount(); i++) {
                        if (spinnerAdapter.getItem(i).equalsIgnoreCase(emergencyRelation)) {
                            ((Spinner)findViewById(R.id.spnrEmergencyRelation)).setSelection(i);
                            break;
                        }
                    }
                    for (int i = 0; i < spinnerAdapter.getCount(); i++) {
                        if (spinnerAdapter.getItem(i).equalsIgnoreCase(emergencyRelation2)) {
                            ((Spinner)findViewById(R.id.spnrEmergencyRelation2)).setSelection(i);
                            break;
                        }
                    }

                    /*=========================================================*/

                    // Now load the Immunizations
                    JSONArray arrImmunizations = new JSONArray(strImmunizations);
                    // One inflated row per option is appended to a container that starts empty
                    // from setContentView. The checkbox label is the option text, and submit reads
                    // that label back as the value to send.
                    LinearLayout ll = findViewById(R.id.llImmunizations);
                    LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    for (int i = 0; i < arrImmunizations.length(); i++) {
                        LinearLayout llOption = (LinearLayout) inflater.inflate(R.layout.student_profile_edit_checkbox, null);
                        ll.addView(llOption);

                        ((CheckBox)llOption.findViewById(R.id.cbOption)).setText(arrImmunizations.getString(i));
                        // The stored selection is a comma-joined list. Wrapping both sides in
                        // commas prevents partial matches: with a selection of "A,BC", the text
                        // ",A,BC," contains ",BC," but not ",B,", so option "B" stays unchecked.
                        if (("," + selectedImmunizations + ",").contains("," + arrImmunizations.getString(i) + ","))
                            ((CheckBox)llOption.findViewById(R.id.cbOption)).setChecked(true);
                    }

                    /*=========================================================*/

                    // Now load the Illnesses
                    JSONArray arrIllness = new JSONArray(strIllness);
                    // Illnesses use the same row layout and the same comma-wrapped membership test
                    // as the immunizations.
                    ll = findViewById(R.id.llIllness);
                    inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    for (int i = 0; i < arrIllness.length(); i++) {
                        LinearLayout llOption = (LinearLayout) inflater.inflate(R.layout.student_profile_edit_checkbox, null);
                        ll.addView(llOption);

                        ((CheckBox)llOption.findViewById(R.id.cbOption)).setText(arrIllness.getString(i));
                        if (("," + selectedIllness + ",").contains("," + arrIllness.getString(i) + ","))
                            ((CheckBox)llOption.findViewById(R.id.cbOption)).setChecked(true);
                    }

                    /*=========================================================*/

                    findViewById(R.id.btnSubmit).setEnabled(true);
                }
                else {
                    // A non-OK status shows the server's Message and closes the screen, since
                    // there is no form to edit.
                    Toast.makeText(getBaseContext(), jsonObject.getString("Message"), Toast.LENGTH_LONG).show();
                    finish();
                }
            }
            catch (JSONException e) {
                // Reached for malformed replies and for any missing key or array, including one
                // missing after some fields were already filled.
                Toast.makeText(getBaseContext(), "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
                finish();
            }
            finally { progressBox.dismiss(); }
        }

        /**
         * Runs on the UI thread before doInBackground starts.
         */
        @Override
        public void onPreExecute() {
            super.onPreExecute();

            progressBox.show();

            // Submit stays disabled until the OK branch finishes filling every spinner and list.
            // The submit listener and onSaveInstanceState rely on those adapters existing.
            findViewById(R.id.btnSubmit).setEnabled(false);
        }
    }

    /**
     * Sends the edited profile. The 37 execute arguments are positional, and params[0] to
     * params[36] must follow the order of the submit listener's execute call. Reordering one side
     * requires reordering the other.
     */
    public class SaveProfileTask extends AsyncTask<String, Void, String> {

        /**
         * Created when the submit listener constructs the task, shown in onPreExecute, and
         * dismissed in onPostExecute's finally block.
         */
        public final ProgressBox progressBox = ProgressBox.setup(StudentProfileEdit.this);

        /**
         * Reads picturePath from the activity on the background thread. Submit is disabled while
         * the task runs, so the path cannot be changed through a new submit meanwhile.
         */
        @Override
        public String doInBackground(String... params) {
            // Single-quoted JSON that org.json accepts. onPostExecute shows its Message in the
            // error snackbar and re-enables submit.
            if (Common.isOffline(StudentProfileEdit.this)) return "{'Status':'ERROR','Message':'Please check your Internet Connection and try again.'}";

            ContentValues postData = new ContentValues();
            // Both stay empty, and no picture keys are posted, when there is no picture path or
            // its file no longer exists.
            String pictureName = "", pictureData = "";

            postData.put("AccountId", App.sAccountId);
            postData.put("Phone", params[0]);
            postData.put("Mobile", params[1]);
            postData.put("Email", params[2]);
            postData.put("Address", params[3]);
            postData.put("Weight", params[4]);
            postData.put("Height", params[5]);
            postData.put("Disability", params[6]);
            postData.put("BloodGroup", params[7]);
            postData.put("Hand", params[8]);
            postData.put("Religion", params[9]);
            postData.put("Nationality", params[10]);
            postData.put("TaxPayer", params[11]);
            postData.put("TaxPayerName", params[12]);
            postData.put("TaxPayerCnic", params[13]);
            postData.put("TaxPayerNtn", params[14]);
            postData.put("EmergencyName", params[15]);
            postData.put("EmergencyRelation", params[16]);
            postData.put("EmergencyPhone", params[17]);
            postData.put("EmergencyMobile", params[18]);
            postData.put("EmergencyAddress", params[19]);
            postData.put("EmergencyName2", params[20]);
            postData.put("EmergencyRelation2", params[21]);
            postData.put("EmergencyPhone2", params[22]);
            postData.put("EmergencyMobile2", params[23]);
            postData.put("EmergencyAddress2", params[24]);
            postData.put("DrName", params[25]);
            postData.put("DrPhone", params[26]);
            postData.put("DrMobile", params[27]);
            postData.put("ClinicAddress", params[28]);
            postData.put("Immunization", params[29]);
            postData.put("Illness", params[30]);
            postData.put("KnownDiseases", params[31]);
            postData.put("Medications", params[32]);
            postData.put("Vehicle1", params[33]);
            postData.put("Vehicle2", params[34]);
            postData.put("Vehicle3", params[35]);
            postData.put("Vehicle4", params[36]);

            // The path is resolved as in onCreate: a bare camera name lives in App.APP_DIR, and an
            // absolute gallery path is used directly.
            if (!picturePath.equalsIgnoreCase("")) {
                File tmpFile = new File(App.APP_DIR, picturePath);
                // Two slashes at different positions mark an absolute path. "/a.jpg" has a single
                // slash, so indexOf equals lastIndexOf and it is still joined under App.APP_DIR.
                if (picturePath.contains("/") && picturePath.indexOf("/") != picturePath.lastIndexOf("/"))
                    tmpFile = new File(picturePath);
                if (tmpFile.exists()) {
                    // The resized copy is written into App.APP_DIR with a "TMP-" prefix, so it
                    // never overwrites the source, even when the source also lives there.
                    File tmpResizedFile = new File(App.APP_DIR, "TMP-" + tmpFile.getName());

                    // Common.resizeImage receives the limit 1200. When it returns false, the
                    // original file's data is sent instead, so a failed resize still uploads the
                    // picture.
                    if (!Common.resizeImage(tmpFile, tmpResizedFile, 1200))
                        pictureData = Common.getFileData(tmpFile.getAbsolutePath());
                    else
                        pictureData = Common.getFileData(tmpResizedFile.getAbsolutePath());

                    // The temporary copy is removed before the request is sent, whether or not
                    // resizing succeeded.
                    if (tmpResizedFile.exists())
                        tmpResizedFile.delete();

                    // Only the file name, without its directory, is sent as PictureName.
                    pictureName = tmpFile.getName();
                    postData.put("PictureName", pictureName);
                    postData.put("PictureData", pictureData);
                }
            }

            // The reply string is parsed in onPostExecute on the UI thread.
            return API.POST("save-student-profile.php", postData);
        }

        /**
         * On success the order is: remove the local picture, mark the cached student, store the
         * preference, set the result, finish. On failure submit is re-enabled and the screen stays
         * open.
         */
        @Override
        public void onPostExecute(String result) {
            try {
                JSONObject jsonObject = new JSONObject(result);

                // picturePath is resolved under App.APP_DIR, where takePicture stores captures,
                // and that file is removed once the server accepted its data.
                if (jsonObject.getString("Status").equalsIgnoreCase("OK")) {
                    File tmpFile = new File(App.APP_DIR, picturePath);
                    if (tmpFile.exists())
                        tmpFile.delete();
                }
                else {
                    // Re-enabling submit lets the user correct the form and retry. The return
                    // below skips every success-only step.
                    findViewById(R.id.btnSubmit).setEnabled(true);

                    // The placeholder text is replaced at once by setText. LENGTH_INDEFINITE keeps
                    // the server's message visible until it is dismissed or replaced.
                    objSnackbar = Snackbar.make(findViewById(R.id.llContents),
                            "Refreshing ...", Snackbar.LENGTH_INDEFINITE);
                    objSnackbar.setText(jsonObject.getString("Message"));
                    objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                    ((TextView) objSnackbar.getView().findViewById(R.id.snackbar_text))
                            .setTextColor(Color.parseColor("#ffffff"));
                    objSnackbar.show();

                    return;
                }

                // Mark the Revision Request in the cached Students
                try {
                    // The matching entry in the cached students.json gets
                    // PersonalInfo.RevisionRequest set to "Y", and the whole array is written
                    // back. Any failure, such as a missing file, bad JSON or a non-numeric Id, is
                    // swallowed so it cannot block the success path.
                    String strStudentsJSON = Common.readFile(StudentProfileEdit.this, "students.json");
                    JSONArray arrStudents = new JSONArray(strStudentsJSON);
                    for (int i = 0; i < arrStudents.length(); i++) {
                        // Ids are stored as strings and parsed for comparison with iStudent. The
                        // loop stops at the first match.
                        if (objStudent.iStudent == Integer.parseInt(arrStudents.getJSONObject(i).getString("Id"))) {
                            arrStudents.getJSONObject(i).getJSONObject("PersonalInfo").put("RevisionRequest", "Y");
                            break;
                        }
                    }
                    Common.writeFile(StudentProfileEdit.this,"students.json", arrStudents.toString());
                } catch (Exception ignore) { }

                // Shown before finish, so the toast outlives the activity.
                Toast.makeText(getBaseContext(), "Your Request has been Submitted successfully", Toast.LENGTH_LONG).show();

                // Save it
                SharedPreferences sp = getSharedPreferences("AppInfo", Context.MODE_PRIVATE);
                // The flag is kept in "AppInfo" preferences. commit writes synchronously, so the
                // value is stored before finish runs.
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("StudentRevisionRequest", "Y");
                editor.commit();

                // Now create the Return Intent
                Intent returnIntent = new Intent();
                // The extra lets the launching screen update at once, without rereading the cache
                // or preferences.
                returnIntent.putExtra("RevisionRequest", "Y");
                setResult(Activity.RESULT_OK, returnIntent);

                finish();
            }
            catch (JSONException e) {
                // Parse failures leave the screen open with submit enabled again, so the user can
                // retry without retyping.
                findViewById(R.id.btnSubmit).setEnabled(true);

                objSnackbar = Snackbar.make(findViewById(R.id.llContents),
                        "Refreshing ...", Snackbar.LENGTH_INDEFINITE);
                objSnackbar.setText("An ERROR occurred, please re-try");
                objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                ((TextView) objSnackbar.getView().findViewById(R.id.snackbar_text))
                        .setTextColor(Color.parseColor("#ffffff"));
                objSnackbar.show();
            }
            finally { progressBox.dismiss(); }
        }

        /**
         * Runs on the UI thread before the background upload starts.
         */
        @Override
        public void onPreExecute() {
            super.onPreExecute();

            progressBox.show();

            // Disabling submit prevents a second save from starting while this one runs.
            findViewById(R.id.btnSubmit).setEnabled(false);
        }
    }

    /**
     * Setup order matters: the Student check comes first, then the toolbar, the restored picture
     * and the listeners, and the load task starts last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.student_profile_edit);

        // Crash reports are tagged with the account id and username from App for the rest of the
        // session.
        FirebaseCrashlytics mCrashlytics = FirebaseCrashlytics.getInstance();
        mCrashlytics.setCrashlyticsCollectionEnabled(true);
        mCrashlytics.setUserId(App.sAccountId);
        mCrashlytics.setCustomKey("Username", App.sUsername);

        // Without a Student there is nothing to name pictures after or to mark in the cache. The
        // return stops the toolbar setup, listeners and load task from running.
        objStudent = (Student)getIntent().getSerializableExtra("Student");
        if (objStudent == null) {
            Toast.makeText(getBaseContext(), "An ERROR occurred, please re-try.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Display the Toolbar
        setSupportActionBar(findViewById(R.id.toolbar));

        // setSupportActionBar was just called, so getSupportActionBar returns the toolbar's action
        // bar here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("Student Profile");

        // Only the picture preview is restored here. Text and spinner values are restored by
        // LoadProfileTask after the server reply arrives.
        if (savedInstanceState != null) {
            picturePath = savedInstanceState.getString("Picture");

            if (picturePath != null && !picturePath.equalsIgnoreCase("")) {
                File tmpFile = new File(App.APP_DIR, picturePath);
                // The same two-slash rule used in SaveProfileTask separates gallery paths from
                // camera names.
                if (picturePath.contains("/") && picturePath.indexOf("/") != picturePath.lastIndexOf("/"))
                    tmpFile = new File(picturePath);

                if (tmpFile.exists()) {
                    // The signature is the file's URI, so Glide's cache is keyed per file path.
                    // thumbnail(0.2f) first shows a copy at one fifth of the size while the full
                    // image loads.
                    GlideApp.with(StudentProfileEdit.this)
                            .load(Uri.fromFile(tmpFile).toString())
                            .signature(new ObjectKey(Uri.fromFile(tmpFile).toString()))
                            .thumbnail(0.2f)
                            .placeholder(R.mipmap.placeholder)
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .into(((ImageView)findViewById(R.id.ivPicture)));

                    // This is the "picture present" layout: the empty frame and the take-picture
                    // icon are hidden and the delete icon is shown. ivDelete's listener and
                    // pictureRefused set the reverse.
                    findViewById(R.id.flPicture).setVisibility(View.GONE);
                    findViewById(R.id.ivTakePic).setVisibility(View.GONE);
                    findViewById(R.id.ivDelete).setVisibility(View.VISIBLE);
                }
            }
        }

        // Tapping the picture and tapping the camera icon both open the same two-option dialog.
        findViewById(R.id.ivPicture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPicOptions();
            }
        });
        findViewById(R.id.ivTakePic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPicOptions();
            }
        });
        findViewById(R.id.ivDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Also delete the File if we need to
                if (!picturePath.contains(File.separator + App.APP_DIR + File.separator)) {
                    File tmpFile = new File(App.APP_DIR, picturePath);
                    if (tmpFile.exists()) tmpFile.delete();
                }

                // Now delete the Picture
                picturePath = "";
                ((ImageView)findViewById(R.id.ivPicture)).setImageResource(R.mipmap.placeholder);
                // Clearing picturePath and restoring the empty layout means a following save sends
                // no picture keys.
                findViewById(R.id.ivTakePic).setVisibility(View.VISIBLE);
                findViewById(R.id.ivDelete).setVisibility(View.GONE);
                findViewById(R.id.flPicture).setVisibility(View.VISIBLE);
            }
        });

        // Reads every field, joins the checked boxes and runs the checks in a fixed order. The
        // first failing check shows a snackbar, focuses its field and returns, so only one problem
        // is reported per tap.
        findViewById(R.id.btnSubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String phone = "", mobile = "", email = "", address = "", weight = "", height = "", disability = "",
                        bloodGroup = "", hand = "";
                String taxPayerName = "", taxPayerCnic = "", taxPayerNtn = "", taxPayer = "";
                String emergencyName = "", emergencyRelation = "", emergencyPhone = "", emergencyMobile = "", emergencyAddress = "";
                String emergencyName2 = "", emergencyRelation2 = "", emergencyPhone2 = "", emergencyMobile2 = "", emergencyAddress2 = "";
                String drName = "", drPhone = "", drMobile = "", clinicAddress = "", knownDiseases = "",
                        medications = "";
                String vehicle1 = "", vehicle2 = "", vehicle3 = "", vehicle4 = "";
                // These defaults are all overwritten by the reads below before anything is
                // validated or sent.
                String religion = "0", nationality = "0";

                phone = ((EditText)findViewById(R.id.etPhone)).getText().toString();
                mobile = ((EditText)findViewById(R.id.etMobile)).getText().toString();
                email = ((EditText)findViewById(R.id.etEmail)).getText().toString();
                address = ((EditText)findViewById(R.id.etAddress)).getText().toString();
                weight = ((EditText)findViewById(R.id.etWeight)).getText().toString();
                height = ((EditText)findViewById(R.id.etHeight)).getText().toString();
                disability = ((EditText)findViewById(R.id.etDisability)).getText().toString();

                // Submit is enabled only after a successful load, so every spinner already has an
                // adapter with at least its placeholder, and getSelectedItem is not null.
                bloodGroup = ((Spinner)findViewById(R.id.spnrBloodGroup)).getSelectedItem().toString();
                hand = ((Spinner)findViewById(R.id.spnrHand)).getSelectedItem().toString();
                // The KeyValue key, the server id, is sent rather than the displayed name. The
                // placeholder sends "0" for religion and nationality and "" for tax payer.
                religion = ((KeyValue)((Spinner)findViewById(R.id.spnrReligion)).getSelectedItem()).getKey();
                nationality = ((KeyValue)((Spinner)findViewById(R.id.spnrNationality)).getSelectedItem()).getKey();

                taxPayer = ((KeyValue)((Spinner)findViewById(R.id.spnrTaxPayer)).getSelectedItem()).getKey();
                taxPayerName = ((EditText)findViewById(R.id.etTaxPayerName)).getText().toString();
                taxPayerCnic = ((EditText)findViewById(R.id.etTaxPayerCnic)).getText().toString();
                taxPayerNtn = ((EditText)findViewById(R.id.etTaxPayerNtn)).getText().toString();

                emergencyName = ((EditText)findViewById(R.id.etEmergencyName)).getText().toString();
                emergencyRelation = ((Spinner)findViewById(R.id.spnrEmergencyRelation)).getSelectedItem().toString();
                emergencyPhone = ((EditText)findViewById(R.id.etEmergencyPhone)).getText().toString();
                emergencyMobile = ((EditText)findViewById(R.id.etEmergencyMobile)).getText().toString();
                emergencyAddress = ((EditText)findViewById(R.id.etEmergencyAddress)).getText().toString();

                emergencyName2 = ((EditText)findViewById(R.id.etEmergencyName2)).getText().toString();
                emergencyRelation2 = ((Spinner)findViewById(R.id.spnrEmergencyRelation2)).getSelectedItem().toString();
                emergencyPhone2 = ((EditText)findViewById(R.id.etEmergencyPhone2)).getText().toString();
                emergencyMobile2 = ((EditText)findViewById(R.id.etEmergencyMobile2)).getText().toString();
                emergencyAddress2 = ((EditText)findViewById(R.id.etEmergencyAddress2)).getText().toString();

                drName = ((EditText)findViewById(R.id.etDrName)).getText().toString();
                drPhone = ((EditText)findViewById(R.id.etDrPhone)).getText().toString();
                drMobile = ((EditText)findViewById(R.id.etDrMobile)).getText().toString();
                clinicAddress = ((EditText)findViewById(R.id.etClinicAddress)).getText().toString();
                knownDiseases = ((EditText)findViewById(R.id.etKnownDiseases)).getText().toString();
                medications = ((EditText)findViewById(R.id.etMedications)).getText().toString();

                vehicle1 = ((EditText)findViewById(R.id.etVehicle1)).getText().toString();
                vehicle2 = ((EditText)findViewById(R.id.etVehicle2)).getText().toString();
                vehicle3 = ((EditText)findViewById(R.id.etVehicle3)).getText().toString();
                vehicle4 = ((EditText)findViewById(R.id.etVehicle4)).getText().toString();

                // Now go through the Immunizations selected
                String selectedImmunizations = "";
                LinearLayout ll = findViewById(R.id.llImmunizations);
                // Checked labels are joined with commas in row order, with no leading comma. For
                // example, checking the first and third of options A, B and C gives "A,C".
                // LoadProfileTask's comma test reads this same format back.
                for (int i = 0; i < ll.getChildCount(); i++) {
                    LinearLayout llOption = (LinearLayout)ll.getChildAt(i);

                    if (((CheckBox)llOption.findViewById(R.id.cbOption)).isChecked())
                        selectedImmunizations += (selectedImmunizations.equalsIgnoreCase("") ? "" : ",") +
                                ((CheckBox)llOption.findViewById(R.id.cbOption)).getText().toString();
                }

                // Now go through the Illnesses selected
                String selectedIllness = "";
                // Same joining as the immunizations, over the illness rows.
                ll = findViewById(R.id.llIllness);
                for (int i = 0; i < ll.getChildCount(); i++) {
                    LinearLayout llOption = (LinearLayout)ll.getChildAt(i);

                    if (((CheckBox)llOption.findViewById(R.id.cbOption)).isChecked())
                        selectedIllness += (selectedIllness.equalsIgnoreCase("") ? "" : ",") +
                                ((CheckBox)llOption.findViewById(R.id.cbOption)).getText().toString();
                }

                // Now do some Basic Validation
                if (!phone.equalsIgnoreCase("") && phone.length() < 11) {
                    // An empty phone is allowed. A non-empty one needs at least 11 characters, so
                    // a 10-character entry is rejected. The snackbar is created indefinite and
                    // then shortened to LENGTH_LONG.
                    objSnackbar = Snackbar.make(findViewById(R.id.llContents),
                            "Refreshing ...", Snackbar.LENGTH_INDEFINITE);
                    objSnackbar.setText("Please enter a valid Phone Number");
                    objSnackbar.getView().setBackgroundColor(Color.parseColor("#da9f00"));
                    ((TextView) objSnackbar.getView().findViewById(R.id.snackbar_text))
                            .setTextColor(Color.parseColor("#000000"));
                    objSnackbar.setDuration(Snackbar.LENGTH_LONG);
                    objSnackbar.show();
                    findViewById(R.id.etPhone).requestFocus();
                    return;
                }
                // A mobile number needs at least 11 characters and must start with "03". The
                // length test runs first, and || short-circuits, so substring(0, 2) never runs on
                // a value shorter than 11. An 11-character value starting "04" is rejected.
                if (!mobile.equalsIgnoreCase("") && (mobile.length() < 11 || !mobile.substring(0, 2).equalsIgnoreCase("03"))) {
                    objSnackbar = Snackbar.make(findViewById(R.id.llContents),
                            "Refreshing ...", Snackbar.LENGTH_INDEFINITE);
                    objSnackbar.setText("Please enter a valid Mobile Number");
                    objSnackbar.getView().setBackgroundColor(Color.parseColor("#da9f00"));
                    ((TextView) objSnackbar.getView().findViewById(R.id.snackbar_text))
                            .setTextColor(Color.parseColor("#000000"));
                    objSnackbar.setDuration(Snackbar.LENGTH_LONG);
                    objSnackbar.show();
                    findViewById(R.id.etMobile).requestFocus();
                    return;
                }
                // Only non-empty values are checked against Android's Patterns.EMAIL_ADDRESS, and
                // the whole string must match.
                if (!email.equalsIgnoreCase("") && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    objSnackbar = Snackbar.make(findViewById(R.id.llContents),
                            "Refreshing ...", Snackbar.LENGTH_INDEFINITE);
                    objSnackbar.setText("Please enter a valid Email Address");
                    objSnackbar.getView().setBackgroundColor(Color.parseColor("#da9f00"));
                    ((TextView) objSnackbar.getView().findViewById(R.id.snackbar_text))
                            .setTextColor(Color.parseColor("#000000"));
                    objSnackbar.setDuration(Snackbar.LENGTH_LONG);
                    objSnackbar.show();
                    findViewById(R.id.etEmail).requestFocus();
                    return;
                }
                // Address is the only field that must be filled in.
                if (address.equalsIgnoreCase("")) {
                    objSnackbar = Snackbar.make(findViewById(R.id.llContents),
                            "Refreshing ...", Snackbar.LENGTH_INDEFINITE);
                    objSnackbar.setText("Please enter the Address");
                    objSnackbar.getView().setBackgroundColor(Color.parseColor("#da9f00"));
                    ((TextView) objSnackbar.getView().findViewById(R.id.snackbar_text))
                            .setTextColor(Color.parseColor("#000000"));
                    objSnackbar.setDuration(Snackbar.LENGTH_LONG);
                    objSnackbar.show();
                    findViewById(R.id.etAddress).requestFocus();
                    return;
                }
                // The first emergency contact's phone follows the same rule as the student's
                // phone. The second contact's numbers are not checked.
                if (!emergencyPhone.equalsIgnoreCase("") && emergencyPhone.length() < 11) {
                    objSnackbar = Snackbar.make(findViewById(R.id.llContents),
                            "Refreshing ...", Snackbar.LENGTH_INDEFINITE);
                    objSnackbar.setText("Please enter a valid Emergency Phone Number");
                    objSnackbar.getView().setBackgroundColor(Color.parseColor("#da9f00"));
                    ((TextView) objSnackbar.getView().findViewById(R.id.snackbar_text))
                            .setTextColor(Color.parseColor("#000000"));
                    objSnackbar.setDuration(Snackbar.LENGTH_LONG);
                    objSnackbar.show();
                    findViewById(R.id.etEmergencyPhone).requestFocus();
                    return;
                }
                // Same "03" prefix and 11-character rule as the student's mobile, with the same
                // short-circuit protecting substring.
                if (!emergencyMobile.equalsIgnoreCase("") && (emergencyMobile.length() < 11 || !emergencyMobile.substring(0, 2).equalsIgnoreCase("03"))) {
                    objSnackbar = Snackbar.make(findViewById(R.id.llContents),
                            "Refreshing ...", Snackbar.LENGTH_INDEFINITE);
                    objSnackbar.setText("Please enter a valid Emergency Mobile Number");
                    objSnackbar.getView().setBackgroundColor(Color.parseColor("#da9f00"));
                    ((TextView) objSnackbar.getView().findViewById(R.id.snackbar_text))
                            .setTextColor(Color.parseColor("#000000"));
                    objSnackbar.setDuration(Snackbar.LENGTH_LONG);
                    objSnackbar.show();
                    findViewById(R.id.etEmergencyMobile).requestFocus();
                    return;
                }

                // The argument order defines params[0] to params[36] in
                // SaveProfileTask.doInBackground, and the two lists must stay aligned.
                new SaveProfileTask().execute(phone, mobile, email, address, weight, height, disability, bloodGroup, hand,
                        religion, nationality, taxPayer, taxPayerName, taxPayerCnic, taxPayerNtn,
                        emergencyName, emergencyRelation, emergencyPhone, emergencyMobile, emergencyAddress,
                        emergencyName2, emergencyRelation2, emergencyPhone2, emergencyMobile2, emergencyAddress2,
                        drName, drPhone, drMobile, clinicAddress, selectedImmunizations, selectedIllness, knownDiseases, medications,
                        vehicle1, vehicle2, vehicle3, vehicle4);
            }
        });

        // Started after the listeners are attached. The Bundle lets the task apply values restored
        // from a rotation over the fetched ones.
        new LoadProfileTask(savedInstanceState).execute();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removes a captured picture left in App.APP_DIR when the screen goes away, but not when it
        // is only recreated (a rotation), which shows and sends it again. After a successful save
        // the file is already gone, and exists() turns this into a no-op.
        if (!isChangingConfigurations() && !picturePath.equalsIgnoreCase("")) {
            File tmpFile = new File(App.APP_DIR, picturePath);
            if (tmpFile.exists()) tmpFile.delete();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's up arrow behaves like the back button; no result is set, so the
                // caller does not receive RESULT_OK.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // CAMERA_PERMISSIONS pairs this result with the request made in takePicture. Refusing the camera closes
        // the whole screen, not just the picture option.
        if (requestCode == App.CAMERA_PERMISSIONS) {
            // Once permission is granted, takePicture is called again. Its permission check now
            // passes and the camera opens.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getBaseContext(), "Thank you for granting Camera Permissions", Toast.LENGTH_LONG).show();
                takePicture();
            }
            else {
                Toast.makeText(getBaseContext(), "Camera Permissions are Required for this Request", Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // While the profile still loads the spinners have no items and the form holds nothing of
        // the user's, so only the picture is kept and the next load fills the form from the server.
        if (((Spinner)findViewById(R.id.spnrBloodGroup)).getAdapter() == null) {
            outState.putString("Picture", picturePath);
            super.onSaveInstanceState(outState);
            return;
        }

        // These keys must match the ones LoadProfileTask reads. A new form field needs an entry
        // here, in the restore block and in the save parameters.
        String phone = "", mobile = "", email = "", address = "", weight = "", height = "", disability = "";
        String taxPayerName = "", taxPayerCnic = "", taxPayerNtn = "", taxPayer = "";
        String emergencyName = "", emergencyRelation = "", emergencyPhone = "", emergencyMobile = "", emergencyAddress = "";
        String emergencyName2 = "", emergencyRelation2 = "", emergencyPhone2 = "", emergencyMobile2 = "", emergencyAddress2 = "";
        String drName = "";
        String drPhone = "";
        String drMobile = "";
        String clinicAddress = "";
        String knownDiseases = "";
        String medications = "";
        String vehicle1 = "", vehicle2 = "", vehicle3 = "", vehicle4 = "";
        String religion = "", nationality = "";

        phone = ((EditText)findViewById(R.id.etPhone)).getText().toString();
        mobile = ((EditText)findViewById(R.id.etMobile)).getText().toString();
        email = ((EditText)findViewById(R.id.etEmail)).getText().toString();
        address = ((EditText)findViewById(R.id.etAddress)).getText().toString();
        weight = ((EditText)findViewById(R.id.etWeight)).getText().toString();
        height = ((EditText)findViewById(R.id.etHeight)).getText().toString();
        disability = ((EditText)findViewById(R.id.etDisability)).getText().toString();

        // Safe to read because the guard above returned early whenever the load had not yet
        // attached adapters.
        String bloodGroup = ((Spinner)findViewById(R.id.spnrBloodGroup)).getSelectedItem().toString();
        String hand = ((Spinner)findViewById(R.id.spnrHand)).getSelectedItem().toString();
        // Ids are saved rather than display names, because the restore step matches against
        // KeyValue keys.
        religion = ((KeyValue)((Spinner)findViewById(R.id.spnrReligion)).getSelectedItem()).getKey();
        nationality = ((KeyValue)((Spinner)findViewById(R.id.spnrNationality)).getSelectedItem()).getKey();

        taxPayer = ((KeyValue)((Spinner)findViewById(R.id.spnrTaxPayer)).getSelectedItem()).getKey();
        taxPayerName = ((EditText)findViewById(R.id.etTaxPayerName)).getText().toString();
        taxPayerCnic = ((EditText)findViewById(R.id.etTaxPayerCnic)).getText().toString();
        taxPayerNtn = ((EditText)findViewById(R.id.etTaxPayerNtn)).getText().toString();

        emergencyName = ((EditText)findViewById(R.id.etEmergencyName)).getText().toString();
        emergencyRelation = ((Spinner)findViewById(R.id.spnrEmergencyRelation)).getSelectedItem().toString();
        emergencyPhone = ((EditText)findViewById(R.id.etEmergencyPhone)).getText().toString();
        emergencyMobile = ((EditText)findViewById(R.id.etEmergencyMobile)).getText().toString();
        emergencyAddress = ((EditText)findViewById(R.id.etEmergencyAddress)).getText().toString();

        emergencyName2 = ((EditText)findViewById(R.id.etEmergencyName2)).getText().toString();
        emergencyRelation2 = ((Spinner)findViewById(R.id.spnrEmergencyRelation2)).getSelectedItem().toString();
        emergencyPhone2 = ((EditText)findViewById(R.id.etEmergencyPhone2)).getText().toString();
        emergencyMobile2 = ((EditText)findViewById(R.id.etEmergencyMobile2)).getText().toString();
        emergencyAddress2 = ((EditText)findViewById(R.id.etEmergencyAddress2)).getText().toString();

        // Now go through the Immunizations selected
        String selectedImmunizations = "";
        // Saved in the same comma-joined form that submit sends, so the restore step can reuse the
        // comma-wrapped test.
        LinearLayout ll = findViewById(R.id.llImmunizations);
        for (int i = 0; i < ll.getChildCount(); i++) {
            LinearLayout llOption = (LinearLayout)ll.getChildAt(i);

            if (((CheckBox)llOption.findViewById(R.id.cbOption)).isChecked())
                selectedImmunizations += (selectedImmunizations.equalsIgnoreCase("") ? "" : ",") +
                        ((CheckBox)llOption.findViewById(R.id.cbOption)).getText().toString();
        }

        // Now go through the Illnesses selected
        String selectedIllness = "";
        ll = findViewById(R.id.llIllness);
        for (int i = 0; i < ll.getChildCount(); i++) {
            LinearLayout llOption = (LinearLayout)ll.getChildAt(i);

            if (((CheckBox)llOption.findViewById(R.id.cbOption)).isChecked())
                selectedIllness += (selectedIllness.equalsIgnoreCase("") ? "" : ",") +
                        ((CheckBox)llOption.findViewById(R.id.cbOption)).getText().toString();
        }

        drName = ((EditText)findViewById(R.id.etDrName)).getText().toString();
        drPhone = ((EditText)findViewById(R.id.etDrPhone)).getText().toString();
        drMobile = ((EditText)findViewById(R.id.etDrMobile)).getText().toString();
        clinicAddress = ((EditText)findViewById(R.id.etClinicAddress)).getText().toString();
        knownDiseases = ((EditText)findViewById(R.id.etKnownDiseases)).getText().toString();
        medications = ((EditText)findViewById(R.id.etMedications)).getText().toString();

        vehicle1 = ((EditText)findViewById(R.id.etVehicle1)).getText().toString();
        vehicle2 = ((EditText)findViewById(R.id.etVehicle2)).getText().toString();
        vehicle3 = ((EditText)findViewById(R.id.etVehicle3)).getText().toString();
        vehicle4 = ((EditText)findViewById(R.id.etVehicle4)).getText().toString();

        // "Phone" is always written in this branch, which is how LoadProfileTask knows the Bundle
        // holds a full form.
        outState.putString("Phone", phone);
        outState.putString("Mobile", mobile);
        outState.putString("Email", email);
        outState.putString("Address", address);
        outState.putString("Weight", weight);
        outState.putString("Height", height);
        outState.putString("Disability", disability);
        outState.putString("BloodGroup", bloodGroup);
        outState.putString("Hand", hand);
        outState.putString("Religion", religion);
        outState.putString("Nationality", nationality);
        outState.putString("TaxPayer", taxPayer);
        outState.putString("TaxPayerName", taxPayerName);
        outState.putString("TaxPayerCnic", taxPayerCnic);
        outState.putString("TaxPayerNtn", taxPayerNtn);
        outState.putString("EmergencyName", emergencyName);
        outState.putString("EmergencyRelation", emergencyRelation);
        outState.putString("EmergencyPhone", emergencyPhone);
        outState.putString("EmergencyMobile", emergencyMobile);
        outState.putString("EmergencyAddress", emergencyAddress);
        outState.putString("EmergencyName2", emergencyName2);
        outState.putString("EmergencyRelation2", emergencyRelation2);
        outState.putString("EmergencyPhone2", emergencyPhone2);
        outState.putString("EmergencyMobile2", emergencyMobile2);
        outState.putString("EmergencyAddress2", emergencyAddress2);
        outState.putString("DrName", drName);
        outState.putString("DrPhone", drPhone);
        outState.putString("DrMobile", drMobile);
        outState.putString("ClinicAddress", clinicAddress);
        outState.putString("Immunization", selectedImmunizations);
        outState.putString("Illness", selectedIllness);
        outState.putString("KnownDiseases", knownDiseases);
        outState.putString("Medications", medications);
        outState.putString("Vehicle1", vehicle1);
        outState.putString("Vehicle2", vehicle2);
        outState.putString("Vehicle3", vehicle3);
        outState.putString("Vehicle4", vehicle4);

        // The picture path is saved in both branches, so a rotation during loading keeps the
        // chosen picture.
        outState.putString("Picture", picturePath);

        super.onSaveInstanceState(outState);
    }

    /**
     * Results are told apart by request code. App.CAMERA_PHOTO comes from takePicture and
     * App.GALLERY_PHOTO from the dialog's gallery choice.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results change neither the preview nor the layout.
        if (resultCode != Activity.RESULT_OK) return;

        // In case we are requesting a Picture
        if (requestCode == App.CAMERA_PHOTO) {
            // The camera writes to the file named in takePicture. The exists check covers a camera
            // that reports success without writing anything.
            if (picturePath != null && !picturePath.equalsIgnoreCase("")) {
                File tmpFile = new File(App.APP_DIR, picturePath);
                if (tmpFile.exists()) {
                    // Common.resetPictureAngle is applied to the file itself before it is shown,
                    // so the later upload reads the same adjusted file.
                    Common.resetPictureAngle(tmpFile);
                    GlideApp.with(StudentProfileEdit.this)
                            .load(Uri.fromFile(tmpFile).toString())
                            .signature(new ObjectKey(Uri.fromFile(tmpFile).toString()))
                            .thumbnail(0.2f)
                            .placeholder(R.mipmap.placeholder)
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .into(((ImageView)findViewById(R.id.ivPicture)));

                    findViewById(R.id.flPicture).setVisibility(View.GONE);
                    findViewById(R.id.ivTakePic).setVisibility(View.GONE);
                    findViewById(R.id.ivDelete).setVisibility(View.VISIBLE);
                }
            }
        }
        else if (requestCode == App.GALLERY_PHOTO) {
            // If we've selected multiple images
            if (data != null && data.getClipData() != null) {
                // Each item in turn replaces picturePath and the preview, so the last readable
                // item wins. The dialog asks for a single image, so normally only one item
                // arrives.
                ClipData clipData = data.getClipData();

                for (int i = 0; i < clipData.getItemCount(); i++) {
                    ClipData.Item item = clipData.getItemAt(i);
                    Cursor cursor = null;
                    try {
                        // The DATA column yields a filesystem path. getColumnIndexOrThrow throws
                        // when the provider does not offer that column, and a null cursor fails on
                        // first use; both end in the catch.
                        String[] proj = { MediaStore.Images.Media.DATA };

                        cursor = getContentResolver().query(item.getUri(), proj, null, null, null);

                        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

                        cursor.moveToFirst();

                        // Now set the image
                        File tmpFile = new File(cursor.getString(column_index));
                        // An absolute path, so the slash test in SaveProfileTask and onCreate uses
                        // it directly rather than joining it under App.APP_DIR.
                        picturePath = tmpFile.getAbsolutePath();
                        GlideApp.with(StudentProfileEdit.this)
                                .load(Uri.fromFile(tmpFile).toString())
                                .signature(new ObjectKey(Uri.fromFile(tmpFile).toString()))
                                .thumbnail(0.2f)
                                .placeholder(R.mipmap.placeholder)
                                .transition(DrawableTransitionOptions.withCrossFade())
                                .into(((ImageView)findViewById(R.id.ivPicture)));

                        findViewById(R.id.flPicture).setVisibility(View.GONE);
                        findViewById(R.id.ivTakePic).setVisibility(View.GONE);
                        findViewById(R.id.ivDelete).setVisibility(View.VISIBLE);
                    }
                    catch (Exception ignore) {
                        // The same answer as a single pick gives when its provider has no path.
                        pictureRefused();
                    }
                    finally {
                        // The cursor is closed whether the path was read or not.
                        if (cursor != null) cursor.close();
                    }
                }
            }
            else {
                // A single pick arrives as data.getData(). A null data or a failed query throws
                // inside the try and ends in pictureRefused.
                String[] proj = { MediaStore.Images.Media.DATA };

                Cursor cursor = null;
                try {
                    // Now set the image
                    cursor = getContentResolver().query(data.getData(), proj, null, null, null);
                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    cursor.moveToFirst();
                    File tmpFile = new File(cursor.getString(column_index));
                    // Same absolute-path form as the multi-item branch, with the same preview and
                    // layout switch.
                    picturePath = tmpFile.getAbsolutePath();
                    GlideApp.with(StudentProfileEdit.this)
                            .load(Uri.fromFile(tmpFile).toString())
                            .signature(new ObjectKey(Uri.fromFile(tmpFile).toString()))
                            .thumbnail(0.2f)
                            .placeholder(R.mipmap.placeholder)
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .into(((ImageView)findViewById(R.id.ivPicture)));

                    findViewById(R.id.flPicture).setVisibility(View.GONE);
                    findViewById(R.id.ivTakePic).setVisibility(View.GONE);
                    findViewById(R.id.ivDelete).setVisibility(View.VISIBLE);
                }
                catch (Exception ignore) {
                    pictureRefused();
                }
                finally {
                    // Closed even after an exception, since the cursor may have opened before the
                    // column lookup failed.
                    if (cursor != null) cursor.close();
                }
            }
        }

    }

    /**
     * A picked picture whose file path can't be read: the picture is cleared, the take-picture
     * option shown again and the error shown.
     */
    public void pictureRefused() {
        // Clearing the path here means a later save sends no picture, even if a previous pick had
        // succeeded.
        picturePath = "";
        findViewById(R.id.flPicture).setVisibility(View.VISIBLE);
        findViewById(R.id.ivTakePic).setVisibility(View.VISIBLE);
        findViewById(R.id.ivDelete).setVisibility(View.GONE);

        // LENGTH_INDEFINITE keeps the error on screen until it is dismissed or replaced.
        objSnackbar = Snackbar.make(findViewById(R.id.llContents),
                "Refreshing ...", Snackbar.LENGTH_INDEFINITE);
        objSnackbar.setText("An ERROR occurred, please re-try");
        objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
        ((TextView) objSnackbar.getView().findViewById(R.id.snackbar_text))
                .setTextColor(Color.parseColor("#ffffff"));
        objSnackbar.show();
    }

    public void showPicOptions() {
        // The dialog index maps onto this array: 0 opens the camera path, 1 opens the gallery
        // picker.
        final String[] options = {"Take Photo", "Choose Photo"};
        AlertDialog.Builder builder = new AlertDialog.Builder(StudentProfileEdit.this);
        builder.setTitle("Child Picture");
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (i == 0) takePicture();
                else if (i == 1) {
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("image/*");
                    // EXTRA_ALLOW_MULTIPLE is false, yet onActivityResult still handles ClipData
                    // in case a picker returns it anyway.
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                    // GALLERY_PHOTO pairs this pick with the gallery branch of onActivityResult.
                    startActivityForResult(Intent.createChooser(intent, "Select Picture"), App.GALLERY_PHOTO);
                }
            }
        });
        builder.show();
    }

    public void takePicture() {
        // Runtime permission applies only from Android M onward; earlier versions grant it at
        // install. After a request the method returns, and onRequestPermissionsResult calls it
        // again once the user answers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.CAMERA }, App.CAMERA_PERMISSIONS);
            return;
        }

        Date now = new Date();
        // Seconds since midnight, from 0 to 86399. For example, 14:05:09 gives 14*3600 + 5*60 + 9
        // = 50709, and a student with iStudent 12 gets the name "12-50709.jpg".
        long secondsOfDay = (now.getHours() * 60 * 60) + (now.getMinutes() * 60) + now.getSeconds();
        // picturePath is set before the camera starts, and it is what onActivityResult reads back
        // under CAMERA_PHOTO.
        picturePath = objStudent.iStudent + "-" + secondsOfDay + ".jpg";
        File file = new File(App.APP_DIR, picturePath);
        // FileProvider turns the file into a content URI that the camera app can write to. The
        // authority must match a provider declared in the app manifest, or getUriForFile throws.
        Uri fileUri = FileProvider.getUriForFile(StudentProfileEdit.this,
                "a1byte.co.learningalliance.provider", file);
        Intent pictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        pictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        // The flags grant the camera app read and write access to the content URI for the duration
        // of the capture.
        pictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // CAMERA_PHOTO pairs this capture with the camera branch of onActivityResult.
        startActivityForResult(pictureIntent, App.CAMERA_PHOTO);
    }

}
