package com.zalmelix.studentportal;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zalmelix.studentportal.classes.School;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;

public class Contact extends AppCompatActivity
{
    public RecyclerView rvSchools;  //Recycle view list object

    public LinearLayoutManager llManager;
    public ArrayList<School> alSchools;
    public SchoolsAdapter objAdapter;
    public Snackbar objSnackbar;

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setContentView(R.layout.contact);

        //Initialize the Crashlytics
        FirebaseCrashlytics instance = FirebaseCrashlytics.getInstance();
        instance.setCrashlyticsCollectionEnabled(true);
        instance.setUserId(App.sAccountId);
        instance.setCustomKey("Username",App.sUsername);

        //Display the Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("Contact Us");

        // Obtain a reference to the RecyclerView
        rvSchools = findViewById(R.id.rvSchools);

        //Define the Snackbar object
        LinearLayout llSnackbar = findViewById(R.id.llContents);
        objSnackbar = Snackbar.make(llSnackbar,"Refreshing ...",Snackbar.LENGTH_INDEFINITE);

        // Initialize the list and the adapter
        alSchools = new ArrayList<School>();
        objAdapter = new SchoolsAdapter(alSchools);

        //Define options for the Recycle view
        rvSchools.setHasFixedSize(false);
        rvSchools.setAdapter(objAdapter);

        //Set linear manager on the Recycle view to display the list in default order
        llManager = new LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false);
        llManager.setReverseLayout(false);
        llManager.scrollToPosition(0);

        //Set the linear manager on the Recycle view
        rvSchools.setLayoutManager(llManager);

        LoadSchoolsTask objLoadSchoolsTask = new LoadSchoolsTask();
        objLoadSchoolsTask.execute();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if(objSnackbar!=null)
        {
            objSnackbar.dismiss();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        switch(menuItem.getItemId())
        {
            case android.R.id.home:
                super.onBackPressed();
                return(true);
            default:
                return(super.onOptionsItemSelected(menuItem));
        }
    }

    public class LoadSchoolsTask extends AsyncTask<Void,Void,String>  //<AsyncTask<For Parameter Types,For Progress/Intermediate Results,For Return Types>
    {
        public ProgressBox progressBox = ProgressBox.setup(Contact.this);

        @Override
        public void onPreExecute()
        {
            super.onPreExecute();
            progressBox.show();
        }

        @Override
        public String doInBackground(Void... voids)
        {
            return(Common.readFile(Contact.this,"schools.json"));
        }

        @Override
        public void onPostExecute(String response)
        {
            try
            {
                if((response!=null)&&(!response.equalsIgnoreCase("")))
                {
                    //Parse the cached schools data
                    JSONArray jsonArray = new JSONArray(response);

                    for(int i=0; i<jsonArray.length(); i++)
                    {
                        int iSchool = jsonArray.getJSONObject(i).getInt("School");
                        String sName = jsonArray.getJSONObject(i).getString("Name");
                        String sType = jsonArray.getJSONObject(i).getString("Type");
                        String sPhone = jsonArray.getJSONObject(i).getString("Phone");
                        String sEmail = jsonArray.getJSONObject(i).getString("Email");
                        String sWebsite = jsonArray.getJSONObject(i).getString("Website");
                        String sAddress = jsonArray.getJSONObject(i).getString("Address");
                        String sCoordinates = jsonArray.getJSONObject(i).getString("Coordinates");

                        //Define the object
                        School objSchool = new School(iSchool,sName,sType,sPhone,sEmail,sWebsite,sAddress,sCoordinates);

                        //Check if the record does not exist in the List then add to the list & display
                        if(!objAdapter.exists(objSchool))
                        {
                            //Check if the Adapter contains one item already, and its a Empty Message then remove it before adding new record
                            if((objAdapter.getItemCount()==1)&&(alSchools.get(0).iSchool==0))
                            {
                                objAdapter.remove(0);
                            }

                            // Add the current record to the top of list by default
                            objAdapter.add(objSchool);
                        }
                        else
                        {
                            objAdapter.update(objSchool);
                        }
                    }

                    //Sort the list, then reverse its order
                    Collections.sort(alSchools);
                    Collections.reverse(alSchools);

                    //Scroll to the top of the list
                    rvSchools.scrollToPosition(0);
                }
            }
            catch(Exception objException)
            {
                objSnackbar.setText("An ERROR occurred, please re-try");
                objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                objSnackbar.show();
            }

            //Check if the Adapter is empty then show empty message
            if(objAdapter.getItemCount()==0)
            {
                // Add to the top of list
                objAdapter.add(new School());
            }

            //Dismiss the default progress box
            if(progressBox!=null && progressBox.isShowing())
            {
                progressBox.dismiss();
            }
        }
    }

    /* Create a SchoolsAdapter that will display the schools contact details */
    public class SchoolsAdapter extends RecyclerView.Adapter<SchoolsAdapter.ViewHolder>
    {
        public List<School> schools;
        public SchoolsAdapter(List<School> schools) {
            this.schools = schools;
        }

        /* Add a school object to the top of the adapter */
        public void add(School objSchool) {
            schools.add(0, objSchool);
            notifyItemInserted(0);
        }

        /* Add a school object at the given position */
        public void add(int pintPosition,final School objSchool) {
            schools.add(pintPosition,objSchool);
            notifyItemInserted(pintPosition);
        }

        /* Check if the School object exists in the Adapter object */
        public boolean exists(School objSchool)
        {
           boolean blnExists = false;

           for(int i=0; i<schools.size(); i++)
           {
                if(schools.get(i).iSchool==objSchool.iSchool)
                {
                    blnExists = true;
                    break;
                }
           }

           return(blnExists);
        }

        /* Remove a record */
        public void remove(School objSchool) {
            int pintPosition = schools.indexOf(objSchool);
            schools.remove(pintPosition);
            notifyItemRemoved(pintPosition);
        }

        /* Remove a record from position */
        public void remove(int pintPosition)
        {
            schools.remove(pintPosition);
            notifyItemRemoved(pintPosition);
        }

        /* Updates the existing record in the adapter with the currently given record data */
        public void update(School objSchool)
        {
            int pintPosition = 0;

            for(int i=0; i<schools.size(); i++)
            {
                if(schools.get(i).iSchool==objSchool.iSchool)
                {
                    pintPosition = i;

                    //Update the records info
                    schools.get(i).sName = objSchool.sName;
                    schools.get(i).sType = objSchool.sType;
                    schools.get(i).sPhone = objSchool.sPhone;
                    schools.get(i).sEmail = objSchool.sEmail;
                    schools.get(i).sWebsite = objSchool.sWebsite;
                    schools.get(i).sAddress = objSchool.sAddress;
                    schools.get(i).sCoordinates = objSchool.sCoordinates;

                    //break the loop now
                    break;
                }
            }

            //Notify the changes to be save to the adapter and reflect on the list
            notifyItemChanged(pintPosition);
        }

        public class ViewHolder extends RecyclerView.ViewHolder
        {
            public TextView tvName, tvPhone, tvEmail, tvWebsite, tvAddress;

            public ViewHolder(View itemview)
            {
                super(itemview);

                tvName = itemview.findViewById(R.id.tvName);
                tvPhone = itemview.findViewById(R.id.tvPhone);
                tvEmail = itemview.findViewById(R.id.tvEmail);
                tvWebsite = itemview.findViewById(R.id.tvWebsite);
                tvAddress = itemview.findViewById(R.id.tvAddress);
            }
        }

        @Override
        public int getItemViewType(int position)
        {
            return(position);
        }

        @Override
        public long getItemId(int position)
        {
            return(position);
        }

        @Override
        public int getItemCount()
        {
           return(schools.size());
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.contact_schools_item,parent,false);

            //Check if the Adapter is empty then show empty message
            if((alSchools.size()==1)&&(alSchools.get(0).iSchool==0))
            {
                view = inflater.inflate(R.layout.contact_schools_empty,parent,false);
            }

            return(new ViewHolder(view));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position)
        {
            //Get the School model object
            School objSchool = schools.get(position);

            if(objSchool.iSchool==0)
            {
                return;
            }

            //Bind the values to views
            holder.tvName.setText(objSchool.sName);
            holder.tvPhone.setText(objSchool.sPhone);
            holder.tvEmail.setText(objSchool.sEmail);
            holder.tvWebsite.setText(objSchool.sWebsite);
            holder.tvAddress.setText(objSchool.sAddress);

            //Assign the school object on the TextViews to perform actions
            holder.tvPhone.setTag(objSchool);
            holder.tvEmail.setTag(objSchool);
            holder.tvWebsite.setTag(objSchool);
            holder.tvAddress.setTag(objSchool);

            holder.tvPhone.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    School objSchool = (School) view.getTag();

                    //Check if the mobile phone/telephony is available then perform the operation
                    TelephonyManager telephonymanager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    if ((telephonymanager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) && (getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)))
                    {
                        try
                        {
                            Intent objIntent = new Intent(Intent.ACTION_DIAL);
                            objIntent.setData(Uri.parse("tel:+" + objSchool.sPhone.replaceAll("-", "")));
                            startActivity(objIntent);
                        }
                        catch (Exception objException)
                        {
                        }
                    }
                }
            });

            holder.tvEmail.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    School objSchool = (School) view.getTag();

                    //Create the implicit intent for Send Message app by defining the Mime type and extra params
                    Intent objIntent = new Intent(Intent.ACTION_SEND);
                    objIntent.setType("plain/text");

                    //Add parameters
                    objIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{objSchool.sEmail});
                    objIntent.putExtra(Intent.EXTRA_SUBJECT, "Student Portal App");
                    objIntent.putExtra(Intent.EXTRA_TEXT, "");

                    //Start the send email
                    startActivity(Intent.createChooser(objIntent, "Send Feedback Email"));
                }
            });

            holder.tvWebsite.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    School objSchool = (School) view.getTag();

                    try
                    {
                        //Create the implicit intent for View app by defining the action and extra params
                        Intent objIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://" + objSchool.sWebsite));
                        startActivity(objIntent);
                    }
                    catch (Exception objException)
                    {
                    }
                }
            });

            holder.tvAddress.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    School objSchool = (School) view.getTag();

                    Intent objIntent = new Intent(Contact.this,Map.class);
                    objIntent.putExtra("School",objSchool.sName);
                    objIntent.putExtra("Type",objSchool.sType);
                    objIntent.putExtra("Address",objSchool.sAddress);
                    objIntent.putExtra("Coordinates",objSchool.sCoordinates);
                    startActivity(objIntent);
                }
            });
        }
    }
}
