/*
 * Shows a student's father details from the JSON in the Student passed as the "Child" argument,
 * and decides whether to offer the edit option. The edit icon opens StudentParentsEdit with type
 * "F"; onActivityResult hides the option once that screen reports a submitted request. A pending
 * request is read from the RevisionRequest key in the father data, which defaults to "Y" when
 * absent, or from the FatherRevisionRequest preference written by the edit screen.
 */
package com.zalmelix.studentportal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalmelix.studentportal.classes.Student;

import org.json.JSONObject;

public class StudentParentsFather extends Fragment {
    public View vRoot;
    public Student objStudent;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // PROFILE_REVISION_REQUEST must match the request code passed to startActivityForResult below.
        if(resultCode == Activity.RESULT_OK && requestCode == App.PROFILE_REVISION_REQUEST)
        {
            String sRevisionRequest = intent.getStringExtra("RevisionRequest");
            String sType = intent.getStringExtra("Type");
            Log.e("StudentPortal", sType + " :::: " + sRevisionRequest);
            // Only a father request hides the option here; a result for the mother leaves this
            // view unchanged.
            if(sRevisionRequest.equalsIgnoreCase("Y") && sType.equalsIgnoreCase("F"))
            {
                vRoot.findViewById(R.id.llEditOption).setVisibility(View.GONE);
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        vRoot = inflater.inflate(R.layout.student_parents_father, container, false);

        objStudent = (Student)getArguments().getSerializable("Child");

        try
        {
            // Bad JSON or a missing key jumps to the empty catch. Any fields not yet set stay
            // blank, and the edit option keeps its layout visibility.
            JSONObject joFatherInfo = new JSONObject(objStudent.sFatherInfo);
            ((TextView)vRoot.findViewById(R.id.tvName)).setText(joFatherInfo.getString("Name"));
            ((TextView)vRoot.findViewById(R.id.tvCnic)).setText(joFatherInfo.getString("CnicNo"));
            ((TextView)vRoot.findViewById(R.id.tvMaritalStatus)).setText(joFatherInfo.getString("MaritalStatus"));
            ((TextView)vRoot.findViewById(R.id.tvPhone)).setText(joFatherInfo.getString("Phone"));
            ((TextView)vRoot.findViewById(R.id.tvMobile)).setText(joFatherInfo.getString("Mobile"));
            ((TextView)vRoot.findViewById(R.id.tvEmail)).setText(joFatherInfo.getString("Email"));
            ((TextView)vRoot.findViewById(R.id.tvAddress)).setText(joFatherInfo.getString("Address"));
            ((TextView)vRoot.findViewById(R.id.tvQualification)).setText(joFatherInfo.getString("Qualification"));
            ((TextView)vRoot.findViewById(R.id.tvOccupation)).setText(joFatherInfo.getString("Occupation"));
            ((TextView)vRoot.findViewById(R.id.tvCompany)).setText(joFatherInfo.getString("Company"));
            ((TextView)vRoot.findViewById(R.id.tvDesignation)).setText(joFatherInfo.getString("Designation"));
            ((TextView)vRoot.findViewById(R.id.tvAnnualIncome)).setText(joFatherInfo.getString("AnnualIncome"));

            // Defaults to "Y", so the option stays hidden unless the father data explicitly
            // carries a value other than "Y".
            String sRevisionRequest = "Y";
            if(joFatherInfo.has("RevisionRequest"))
                sRevisionRequest = joFatherInfo.getString("RevisionRequest");

            // The preference can only turn a request on: it replaces the JSON value when it is "Y"
            // and is ignored otherwise.
            SharedPreferences prefs = getActivity().getSharedPreferences("AppInfo", Context.MODE_PRIVATE);
            if(prefs.contains("FatherRevisionRequest") && prefs.getString("FatherRevisionRequest", "").equalsIgnoreCase("Y"))
                sRevisionRequest = prefs.getString("FatherRevisionRequest", "");

            // The two listed statuses also hide the option. For example, RevisionRequest "N" with
            // any other status shows it.
            if(sRevisionRequest.equalsIgnoreCase("Y") || objStudent.sStatus.equalsIgnoreCase("Withdrawan") || objStudent.sStatus.equalsIgnoreCase("Graduated"))
                vRoot.findViewById(R.id.llEditOption).setVisibility(View.GONE);
            else
                vRoot.findViewById(R.id.llEditOption).setVisibility(View.VISIBLE);
        }
        catch (Exception e)
        {
        }

        vRoot.findViewById(R.id.ivEdit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {

                Intent i = new Intent(getActivity(), StudentParentsEdit.class);
                i.putExtra("Student", objStudent);
                i.putExtra("Type", "F");

                // The request code ties the reply to the check in onActivityResult.
                startActivityForResult(i, App.PROFILE_REVISION_REQUEST);
            }
        });

        return vRoot;
    }

}
