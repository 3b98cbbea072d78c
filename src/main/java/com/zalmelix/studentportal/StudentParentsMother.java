/*
 * Shows one student's mother details inside a fragment and decides whether an edit option is
 * offered. onCreateView reads the Student passed as the "Child" argument and parses its
 * sMotherInfo JSON into the text views. It then sets the edit option's visibility from three
 * inputs: the JSON's RevisionRequest flag, a "MotherRevisionRequest" entry in the "AppInfo"
 * preferences, and the student's status. The edit icon opens StudentParentsEdit with type "M".
 * onActivityResult hides the option when that editor returns a "Y" request for the same type, so
 * it relies on vRoot having been set by onCreateView.
 */
package com.zalmelix.studentportal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalmelix.studentportal.classes.Student;

import org.json.JSONObject;

public class StudentParentsMother extends Fragment
{
    /**
     * Root of the inflated layout, kept so that onActivityResult can reach llEditOption after
     * onCreateView has finished.
     */
    public View vRoot;
    /**
     * Student taken from the fragment arguments, and also the object handed to the editor when the
     * edit icon is tapped.
     */
    public Student objStudent;

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // PROFILE_REVISION_REQUEST is the request code the edit button uses, so only a successful return from that
        // editor is handled here.
        if ((resultCode == Activity.RESULT_OK) && (requestCode == App.PROFILE_REVISION_REQUEST))
        {
            String sRevisionRequest = data.getStringExtra("RevisionRequest");
            String sType = data.getStringExtra("Type");
            // Both extras must match. A "Y" with type "M" hides the option, and any other pair
            // leaves the visibility that onCreateView chose.
            if(sRevisionRequest.equalsIgnoreCase("Y") && sType.equalsIgnoreCase("M"))
                vRoot.findViewById(R.id.llEditOption).setVisibility(View.GONE);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        vRoot = inflater.inflate(R.layout.student_parents_mother, container, false);
        // The fragment expects whoever created it to have put a serializable Student under
        // "Child".
        objStudent = (Student) getArguments().getSerializable("Child");

        try
        {
            // getString throws when a key is missing, and the catch below swallows it. A missing
            // key therefore stops the filling at that field and also skips the visibility
            // decision, so llEditOption keeps its layout default.
            JSONObject joMother = new JSONObject(objStudent.sMotherInfo);
            ((TextView) vRoot.findViewById(R.id.tvName)).setText(joMother.getString("Name"));
            ((TextView) vRoot.findViewById(R.id.tvCnic)).setText(joMother.getString("CnicNo"));
            ((TextView) vRoot.findViewById(R.id.tvMaritalStatus)).setText(joMother.getString("MaritalStatus"));
            ((TextView) vRoot.findViewById(R.id.tvPhone)).setText(joMother.getString("Phone"));
            ((TextView) vRoot.findViewById(R.id.tvMobile)).setText(joMother.getString("Mobile"));
            ((TextView) vRoot.findViewById(R.id.tvEmail)).setText(joMother.getString("Email"));
            ((TextView) vRoot.findViewById(R.id.tvAddress)).setText(joMother.getString("Address"));
            ((TextView) vRoot.findViewById(R.id.tvQualification)).setText(joMother.getString("Qualification"));
            ((TextView) vRoot.findViewById(R.id.tvOccupation)).setText(joMother.getString("Occupation"));
            ((TextView) vRoot.findViewById(R.id.tvCompany)).setText(joMother.getString("Company"));
            ((TextView) vRoot.findViewById(R.id.tvDesignation)).setText(joMother.getString("Designation"));
            ((TextView) vRoot.findViewById(R.id.tvAnnualIncome)).setText(joMother.getString("AnnualIncome"));

            // Defaults to "Y", so a mother record without the flag hides the edit option.
            String sRevisionRequest = "Y";
            if(joMother.has("RevisionRequest"))
                sRevisionRequest = joMother.getString("RevisionRequest");

            SharedPreferences oSharedPreferences = getActivity().getSharedPreferences("AppInfo", Context.MODE_PRIVATE);
            // A stored "Y" overrides the JSON value, and any other stored value is ignored.
            // Preferences can therefore only hide the option, never reveal it. For example, JSON
            // "N" with stored "Y" gives "Y", and the option is hidden.
            if(oSharedPreferences.contains("MotherRevisionRequest") && oSharedPreferences.getString("MotherRevisionRequest", "").equalsIgnoreCase("Y"))
                sRevisionRequest = oSharedPreferences.getString("MotherRevisionRequest", "");

            // Students whose status is "Withdrawan" or "Graduated" (any case) never see the
            // option, whatever the flag says.
            if(sRevisionRequest.equalsIgnoreCase("Y") || objStudent.sStatus.equalsIgnoreCase("Withdrawan") || objStudent.sStatus.equalsIgnoreCase("Graduated"))
                vRoot.findViewById(R.id.llEditOption).setVisibility(View.GONE);
            else
                vRoot.findViewById(R.id.llEditOption).setVisibility(View.VISIBLE);
        } catch (Exception ignored) {  }

        vRoot.findViewById(R.id.ivEdit).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Intent intent = new Intent(getActivity(), StudentParentsEdit.class);
                intent.putExtra("Student", objStudent);
                // Type "M" selects the mother in the shared parents editor, and the same value is
                // checked when the result comes back.
                intent.putExtra("Type", "M");
                startActivityForResult(intent, App.PROFILE_REVISION_REQUEST);
            }
        });

        return vRoot;
    }
}
