/*
 * Displays a student's full profile in an activity. The Student comes from the "Student" intent
 * extra. The screen shows a header with name, roll number, class and section, a picture and a
 * banner coloured by status. Below it are personal, tax payer, emergency, medical and vehicle
 * details, each parsed from a JSON string on the Student. The edit option's visibility follows the
 * personal info's RevisionRequest flag, a "Y" stored under "StudentRevisionRequest" in the
 * "AppInfo" preferences, and the student's status. Tapping edit starts StudentProfileEdit for a
 * result, and the toolbar's up arrow acts as back.
 */
package com.zalmelix.studentportal;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.signature.ObjectKey;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zalmelix.studentportal.classes.Student;

import org.json.JSONObject;

public class StudentProfile extends AppCompatActivity
{
    /**
     * Student read from the launching intent in onCreate, and also passed on unchanged to the
     * editor.
     */
    public Student objStudent;

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // PROFILE_REVISION_REQUEST matches the edit button's request code; a "Y" from the editor hides the edit option
        // without reloading the screen.
        if ((resultCode == RESULT_OK) && (requestCode == App.PROFILE_REVISION_REQUEST))
        {
            String sRevisionRequest = data.getStringExtra("RevisionRequest");
            if(sRevisionRequest.equalsIgnoreCase("Y"))
                findViewById(R.id.llEditOption).setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.student_profile);

        // Crash reports from this screen carry the account id and username held in App at the
        // moment the activity is created.
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setCrashlyticsCollectionEnabled(true);
        crashlytics.setUserId(App.sAccountId);
        crashlytics.setCustomKey("Username", App.sUsername);

        objStudent = (Student) getIntent().getSerializableExtra("Student");
        // Every later step reads objStudent, so a missing extra ends the activity before any view
        // is filled.
        if(objStudent == null)
        {
            Toast.makeText(getBaseContext(), "An ERROR occurred, please re-try.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // getSupportActionBar is non-null here because setSupportActionBar has just installed the
        // toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("Student Profile");

        ((TextView)findViewById(R.id.tvStudentName)).setText(objStudent.sName);
        ((TextView)findViewById(R.id.tvStudentRegNo)).setText("# " + objStudent.sRollNo);
        ((TextView)findViewById(R.id.tvClassSection)).setText(objStudent.sClass + " / " + objStudent.sSection);

        // The ObjectKey signature ties Glide's cache entry to the picture URL string. A changed
        // URL loads fresh, while the same URL reuses the cached image. thumbnail(0.5f) first shows
        // a half-resolution version. The placeholder is the male image only when sGender equals
        // "Male" ignoring case; every other value gets the female image.
        GlideApp.with(this).load(objStudent.sPicture).signature(new ObjectKey(objStudent.sPicture)).thumbnail(0.5f).placeholder(objStudent.sGender.equalsIgnoreCase("Male") ? R.mipmap.male_student : R.mipmap.female_student).dontAnimate().into((CircularImageView) findViewById(R.id.civPicture));

        try
        {
            // Status matching ignores case. The banner background and the picture border always
            // get the same colour, and any status not named here falls to the last branch.
            if(objStudent.sStatus.equalsIgnoreCase("Withdrawan"))
            {
                findViewById(R.id.llBackground).setBackgroundColor(Color.parseColor("#1e2830"));
                ((CircularImageView)findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#1e2830"));
            }
            else if(objStudent.sStatus.equalsIgnoreCase("Graduated"))
            {
                findViewById(R.id.llBackground).setBackgroundColor(Color.parseColor("#00bb00"));
                ((CircularImageView)findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#00bb00"));
            }
            else if(objStudent.sStatus.equalsIgnoreCase("Defaulter"))
            {
                findViewById(R.id.llBackground).setBackgroundColor(Color.parseColor("#bb0000"));
                ((CircularImageView)findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#bb0000"));
            }
            else
            {
                findViewById(R.id.llBackground).setBackgroundColor(Color.parseColor("#e96800"));
                ((CircularImageView)findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#e96800"));
            }

            // All sections share one try block. A malformed JSON string or a missing key in any
            // section stops at that point, so the remaining fields keep their layout text and
            // llEditOption keeps its layout visibility.
            JSONObject objJsonPersonalInfo = new JSONObject(objStudent.sPersonalInfo);
            ((TextView)findViewById(R.id.tvPhone)).setText(objJsonPersonalInfo.getString("Phone"));
            ((TextView)findViewById(R.id.tvMobile)).setText(objJsonPersonalInfo.getString("Mobile"));
            ((TextView)findViewById(R.id.tvEmail)).setText(objJsonPersonalInfo.getString("Email"));
            ((TextView)findViewById(R.id.tvAddress)).setText(objJsonPersonalInfo.getString("Address"));
            ((TextView)findViewById(R.id.tvDateOfBirth)).setText(objJsonPersonalInfo.getString("DateOfBirth"));
            ((TextView)findViewById(R.id.tvWeight)).setText(objJsonPersonalInfo.getString("Weight"));
            ((TextView)findViewById(R.id.tvHeight)).setText(objJsonPersonalInfo.getString("Height"));
            ((TextView)findViewById(R.id.tvDisability)).setText(objJsonPersonalInfo.getString("Disability"));
            ((TextView)findViewById(R.id.tvBloodGroup)).setText(objJsonPersonalInfo.getString("BloodGroup"));
            ((TextView)findViewById(R.id.tvHand)).setText(objJsonPersonalInfo.getString("Hand"));
            ((TextView)findViewById(R.id.tvReligion)).setText(objJsonPersonalInfo.getString("Religion"));
            ((TextView)findViewById(R.id.tvNationality)).setText(objJsonPersonalInfo.getString("Nationality"));

            JSONObject objJsonTaxPayerInfo = new JSONObject(objStudent.sTaxPayerInfo);
            ((TextView)findViewById(R.id.tvTaxPayer)).setText(objJsonTaxPayerInfo.getString("TaxPayer"));
            ((TextView)findViewById(R.id.tvTaxPayerName)).setText(objJsonTaxPayerInfo.getString("Name"));
            ((TextView)findViewById(R.id.tvTaxPayerCnic)).setText(objJsonTaxPayerInfo.getString("Cnic"));
            ((TextView)findViewById(R.id.tvTaxPayerNtn)).setText(objJsonTaxPayerInfo.getString("Ntn"));

            JSONObject objJsonEmergencyInfo = new JSONObject(objStudent.sEmergencyInfo);
            ((TextView)findViewById(R.id.tvEmergencyName)).setText(objJsonEmergencyInfo.getString("ContactName"));
            ((TextView)findViewById(R.id.tvEmergencyRelation)).setText(objJsonEmergencyInfo.getString("Relation"));
            ((TextView)findViewById(R.id.tvEmergencyPhone)).setText(objJsonEmergencyInfo.getString("Phone"));
            ((TextView)findViewById(R.id.tvEmergencyMobile)).setText(objJsonEmergencyInfo.getString("Mobile"));
            ((TextView)findViewById(R.id.tvEmergencyAddress)).setText(objJsonEmergencyInfo.getString("Address"));

            JSONObject objJsonEmergencyInfo2 = new JSONObject(objStudent.sEmergencyInfo2);
            ((TextView)findViewById(R.id.tvEmergencyName2)).setText(objJsonEmergencyInfo2.getString("ContactName"));
            ((TextView)findViewById(R.id.tvEmergencyRelation2)).setText(objJsonEmergencyInfo2.getString("Relation"));
            ((TextView)findViewById(R.id.tvEmergencyPhone2)).setText(objJsonEmergencyInfo2.getString("Phone"));
            ((TextView)findViewById(R.id.tvEmergencyMobile2)).setText(objJsonEmergencyInfo2.getString("Mobile"));
            ((TextView)findViewById(R.id.tvEmergencyAddress2)).setText(objJsonEmergencyInfo2.getString("Address"));

            JSONObject objJsonMedicalInfo = new JSONObject(objStudent.sMedicalInfo);
            ((TextView)findViewById(R.id.tvDrName)).setText(objJsonMedicalInfo.getString("DrName"));
            ((TextView)findViewById(R.id.tvDrPhone)).setText(objJsonMedicalInfo.getString("DrPhone"));
            ((TextView)findViewById(R.id.tvDrMobile)).setText(objJsonMedicalInfo.getString("DrMobile"));
            ((TextView)findViewById(R.id.tvClinicAddress)).setText(objJsonMedicalInfo.getString("ClinicAddress"));
            ((TextView)findViewById(R.id.tvImmunization)).setText(objJsonMedicalInfo.getString("Immunization"));
            ((TextView)findViewById(R.id.tvIllness)).setText(objJsonMedicalInfo.getString("Illness"));
            ((TextView)findViewById(R.id.tvKnownDiseases)).setText(objJsonMedicalInfo.getString("KnownDiseases"));
            ((TextView)findViewById(R.id.tvMedications)).setText(objJsonMedicalInfo.getString("Medications"));

            JSONObject objJsonVehiclesInfo = new JSONObject(objStudent.sVehiclesInfo);
            ((TextView)findViewById(R.id.tvVehicle1)).setText(objJsonVehiclesInfo.getString("Vehicle1"));
            ((TextView)findViewById(R.id.tvVehicle2)).setText(objJsonVehiclesInfo.getString("Vehicle2"));
            ((TextView)findViewById(R.id.tvVehicle3)).setText(objJsonVehiclesInfo.getString("Vehicle3"));
            ((TextView)findViewById(R.id.tvVehicle4)).setText(objJsonVehiclesInfo.getString("Vehicle4"));

            // Defaults to "Y", so personal info without the flag hides the edit option.
            String sRevisionRequest = "Y";
            if(objJsonPersonalInfo.has("RevisionRequest"))
                sRevisionRequest = objJsonPersonalInfo.getString("RevisionRequest");

            SharedPreferences oSharedPreferences = getSharedPreferences("AppInfo", MODE_PRIVATE);
            // Only a stored "Y" overrides the JSON flag, so preferences can hide the option but
            // never reveal it. For example, JSON "N" with nothing stored gives "N", and the option
            // shows if the status allows it.
            if(oSharedPreferences.contains("StudentRevisionRequest") && oSharedPreferences.getString("StudentRevisionRequest", "").equalsIgnoreCase("Y"))
                sRevisionRequest = oSharedPreferences.getString("StudentRevisionRequest", "");

            // "Withdrawan" and "Graduated" students never get the option, matching the same rule
            // on the mother's screen.
            if(sRevisionRequest.equalsIgnoreCase("Y") || objStudent.sStatus.equalsIgnoreCase("Withdrawan") || objStudent.sStatus.equalsIgnoreCase("Graduated"))
                findViewById(R.id.llEditOption).setVisibility(View.GONE);
            else
                findViewById(R.id.llEditOption).setVisibility(View.VISIBLE);
        } catch (Exception ignored) {  }

        findViewById(R.id.ivEdit).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // The editor's answer returns through onActivityResult under PROFILE_REVISION_REQUEST.
                Intent intent = new Intent(StudentProfile.this, StudentProfileEdit.class);
                intent.putExtra("Student", objStudent);
                // The whole Student goes to the editor, so the editor works from the same data
                // shown here.
                startActivityForResult(intent, App.PROFILE_REVISION_REQUEST);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only the toolbar's home item is handled here; every other item goes to the superclass.
        switch (item.getItemId())
        {
            case android.R.id.home:
            {
                // Routing the up arrow through onBackPressed returns to whatever screen started
                // this one.
                onBackPressed();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
