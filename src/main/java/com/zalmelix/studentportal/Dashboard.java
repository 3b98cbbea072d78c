package com.zalmelix.studentportal;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.signature.ObjectKey;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONArray;

public class Dashboard extends AppCompatActivity
{
    public int selectedTab = 0;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dashboard);

        FirebaseApp.initializeApp(this);
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        //Add flag to enable the activity to appear above the lock screen
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        if(savedInstanceState!=null)
        {
            selectedTab = savedInstanceState.getInt("Tab", 0);
        }
        else
        {
            selectedTab = getIntent().getIntExtra("Tab", 0);
        }

        if(App.sStudentName.equalsIgnoreCase(""))
        {
            try
            {
                //Read the cached data from the file
                String sStudentsJson = Common.readFile(this, "students.json");
                JSONArray jsonArray = new JSONArray(sStudentsJson);

                //Loop thru each student
                for(int i=0; i<jsonArray.length(); i++)
                {
                    String sSibling = jsonArray.getJSONObject(i).getString("Sibling");

                    //Display the student information if it's not sibling
                    if(!sSibling.equalsIgnoreCase("Yes"))
                    {
                        //Assign the selected student name
                        App.sStudentName = jsonArray.getJSONObject(i).getString("Name");
                        App.sStudentGender = jsonArray.getJSONObject(i).getString("Gender");
                        App.sStudentPicture = jsonArray.getJSONObject(i).getString("Picture");
                    }
                }
            }
            catch(Exception objException)
            {
            }
        }

        //Update the student profile on the dashboard with the available information
        if(!App.sStudentName.equalsIgnoreCase(""))
        {
            //Assign the selected student name
            TextView tvStudentName = findViewById(R.id.tvStudentName);
            tvStudentName.setText(App.sStudentName);

            CircularImageView civPicture = findViewById(R.id.civPicture);

            GlideApp.with(this)
                    .load(App.sStudentPicture)
                    .signature(new ObjectKey(App.sStudentPicture))
                    .thumbnail(0.2f)
                    .placeholder((App.sStudentGender.equalsIgnoreCase("Male")) ? R.mipmap.male_student : R.mipmap.female_student)
                    .dontAnimate()
                    .into(civPicture);
        }

        //Make the soft keyboard to hidden by default when screen is initialized
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /* Function to start a WhatsApp chat */
    public void liveChat(View view)
    {
        //Obtain the WhatsApp number
        SharedPreferences objPreferences = getSharedPreferences("AppInfo", Context.MODE_PRIVATE);
        String sWhatsAppNo = objPreferences.getString("WhatsAppNo","");

        if((sWhatsAppNo!=null)&&(!sWhatsAppNo.equalsIgnoreCase(""))&&(!sWhatsAppNo.equalsIgnoreCase("null")))
        {
            //Check if the WhatsApp app is installed on the device or not
            if(Common.isAppInstalled(this,"com.whatsapp")==null)
            {
                Toast.makeText(getApplicationContext(), "WhatsApp not Installed on this Device", Toast.LENGTH_LONG).show();
            }
            else
            {
                try
                {
                    Intent objIntent = new Intent(Intent.ACTION_VIEW);
                    String sURL = "https://api.whatsapp.com/send?phone="+sWhatsAppNo;
                    objIntent.setData(Uri.parse(sURL));
                    startActivity(objIntent);
                }
                catch(Exception objException)
                {
                    Toast.makeText(getApplicationContext(),"An ERROR occurred while starting the WhatsApp",Toast.LENGTH_LONG).show();
                }
            }

            return;
        }

        Toast.makeText(getApplicationContext(),"WhatsApp Number not available, please re-login.",Toast.LENGTH_LONG).show();
    }

    /* Function to launch the settings window */
    public void settings(View view)
    {
        Intent objIntent = new Intent(this, Settings.class);
        startActivity(objIntent);
    }

    /* Function to launch the contact us window */
    public void contact(View view)
    {
        Intent objIntent = new Intent(this, Contact.class);
        startActivity(objIntent);
    }

    /* Function to launch the about us window */
    public void about(View view)
    {
        Intent objIntent = new Intent(this,About.class);
        startActivity(objIntent);
    }

    /* Function to launch the home window */
    public void home(View view)
    {
        Intent objIntent = new Intent(this,Home.class);
        objIntent.putExtra("Tab",selectedTab);
        startActivity(objIntent);
    }

    /* Function to logout from the application */
    public void logout(View view)
    {
        Toast.makeText(getBaseContext(), "You have been Logged out successfully.", Toast.LENGTH_LONG).show();

        //Remove the Account ID
        SharedPreferences.Editor objEditor = getSharedPreferences("AppInfo", Context.MODE_PRIVATE).edit();
        objEditor.putString("AccountId", "");
        objEditor.commit();

        //Empty the object data
        App.sUsername = "";
        App.sAccountId = "";

        //Start the App activity to login again
        Intent objIntent = new Intent(getApplicationContext(), App.class);

        // Closes the Activities on top of the App activity
        objIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        objIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(objIntent);
        finish();
    }
}
