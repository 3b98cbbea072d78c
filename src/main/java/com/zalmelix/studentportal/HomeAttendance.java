/*
 * Shows one month of a student's attendance: totals, a 42-cell calendar grid, and arrows to the
 * previous and next months. Each arrow carries its target month key in its content description.
 * monthListener loads attendance-<key>.json from cache when present, with a silent refetch if the
 * file is over 30 minutes old, and otherwise fetches with a progress box. FetchAttendanceTask
 * posts to attendance.php, caches the whole response and renders it through CachedAttendanceTask,
 * which also sets the arrows' next keys. The floating button opens LeaveApp for the student.
 */
package com.zalmelix.studentportal;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.zalmelix.studentportal.classes.Student;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class HomeAttendance extends Fragment {

    /**
     * Set in onCreateView; monthListener and both tasks use it.
     */
    public Context   cActivity;
    public View      vRoot;
    /**
     * Shared error snackbar; it is indefinite until a server status error switches it to long.
     */
    public Snackbar  objSnackbar;
    public Student   student;
    /**
     * Used by both arrows and by the first load of the current month.
     */
    public View.OnClickListener monthListener;

    /**
     * Built before the view exists; it reads cActivity, which is set in onCreateView, before any
     * click can arrive.
     */
    public HomeAttendance() {
        // Month navigation listener; onCreateView attaches it to both arrows and opens the
        // current month through it
        monthListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String yearMonth = v.getContentDescription().toString();
                // An empty key means no month in that direction, so nothing is loaded.
                if (yearMonth != null && !yearMonth.equalsIgnoreCase("")) {
                    long dCreated = Common.getModifiedTime(cActivity, "attendance-" + yearMonth + ".json");
                    if (dCreated > 0) {
                        // 1800000 ms is 30 minutes. A cached month is shown first, and an older
                        // file also triggers a silent refetch.
                        new CachedAttendanceTask((System.currentTimeMillis() > (dCreated + 1800000)), yearMonth).execute();
                    } else {
                        new FetchAttendanceTask(false, yearMonth).execute();
                    }
                }
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returning the kept view skips re-inflating and reloading the month.
        if (this.vRoot != null) {
            return this.vRoot;
        }

        this.vRoot = inflater.inflate(R.layout.home_attendance, container, false);
        NestedScrollView nsv = this.vRoot.findViewById(R.id.nsvContents);
        // LENGTH_INDEFINITE keeps an error visible until onPause dismisses it.
        this.objSnackbar = Snackbar.make(nsv, "Refreshing ...", Snackbar.LENGTH_INDEFINITE);
        this.cActivity = getContext();
        // The fragment must be created with a "Student" Serializable argument.
        this.student = (Student) getArguments().getSerializable("Student");

        FloatingActionButton fab = this.vRoot.findViewById(R.id.fabLeave);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(cActivity, LeaveApp.class);
                intent.putExtra("Student", student);
                startActivity(intent);
            }
        });

        ImageView ivPrevMonth = this.vRoot.findViewById(R.id.ivPrevMonth);
        ivPrevMonth.setOnClickListener(monthListener);
        this.vRoot.findViewById(R.id.ivNextMonth).setOnClickListener(monthListener);
        // The current month, keyed as the server's PrevMonth / NextMonth are; the load then sets
        // the arrow's real key.
        ivPrevMonth.setContentDescription(new SimpleDateFormat("yyyy-MM", Locale.ENGLISH).format(new Date()));
        // Calling the listener directly starts the current month's load before the view is
        // returned.
        monthListener.onClick(ivPrevMonth);

        return this.vRoot;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if (objSnackbar != null) {
            objSnackbar.dismiss();
        }
    }

    /**
     * Reads a cached month on a worker thread and renders it on the main thread. When bRefresh is
     * set, it then starts a silent fetch for the same month.
     */
    public class CachedAttendanceTask extends AsyncTask<Void, Void, String> {
        public boolean bRefresh;
        public String yearMonth;

        @Override
        public void onPreExecute()
        {
            super.onPreExecute();
        }

        public CachedAttendanceTask(boolean bRefresh, String yearMonth)
        {
            this.bRefresh = bRefresh;
            this.yearMonth = yearMonth;
            // getResources needs the fragment to be attached when the task is created.
            objSnackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorRed));
            ((TextView) objSnackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
        }

        @Override
        public String doInBackground(Void... params) {
            return Common.readFile(cActivity, "attendance-" + yearMonth + ".json");
        }

        @Override
        public void onPostExecute(String sData)
        {
            try {
                if (sData != null && !sData.equalsIgnoreCase("")) {
                    JSONObject jObject = new JSONObject(sData);
                    // Every one of these keys is required. A missing key throws to the error
                    // snackbar, and any views already set keep their new text.
                    String sMonthYear = jObject.getString("MonthYear");
                    String sPrevMonth = jObject.getString("PrevMonth");
                    String sNextMonth = jObject.getString("NextMonth");
                    String sPresents  = jObject.getString("Presents");
                    String sAbsents   = jObject.getString("Absents");
                    String sLeaves    = jObject.getString("Leaves");
                    String sHolidays  = jObject.getString("Holidays");
                    ((TextView) vRoot.findViewById(R.id.tvPresents)).setText(sPresents);
                    ((TextView) vRoot.findViewById(R.id.tvAbsents)).setText(sAbsents);
                    ((TextView) vRoot.findViewById(R.id.tvLeaves)).setText(sLeaves);
                    ((TextView) vRoot.findViewById(R.id.tvHolidays)).setText(sHolidays);
                    ((TextView) vRoot.findViewById(R.id.tvMonthYear)).setText(sMonthYear);
                    // Each arrow is made visible again before the empty check, so an arrow hidden
                    // for one month reappears for a month that has a neighbour in that direction.
                    vRoot.findViewById(R.id.ivPrevMonth).setContentDescription(sPrevMonth);
                    vRoot.findViewById(R.id.ivPrevMonth).setVisibility(View.VISIBLE);
                    if (sPrevMonth.equalsIgnoreCase("")) {
                        vRoot.findViewById(R.id.ivPrevMonth).setVisibility(View.GONE);
                    }
                    vRoot.findViewById(R.id.ivNextMonth).setContentDescription(sNextMonth);
                    vRoot.findViewById(R.id.ivNextMonth).setVisibility(View.VISIBLE);
                    if (sNextMonth.equalsIgnoreCase("")) {
                        vRoot.findViewById(R.id.ivNextMonth).setVisibility(View.GONE);
                    }

                    // 42 cells, six weeks of seven days, the most a month grid needs.
                    int[] iDays = {
                            R.id.tvDay1, R.id.tvDay2, R.id.tvDay3, R.id.tvDay4, R.id.tvDay5,
                            R.id.tvDay6, R.id.tvDay7, R.id.tvDay8, R.id.tvDay9, R.id.tvDay10,
                            R.id.tvDay11, R.id.tvDay12, R.id.tvDay13, R.id.tvDay14, R.id.tvDay15,
                            R.id.tvDay16, R.id.tvDay17, R.id.tvDay18, R.id.tvDay19, R.id.tvDay20,
                            R.id.tvDay21, R.id.tvDay22, R.id.tvDay23, R.id.tvDay24, R.id.tvDay25,
                            R.id.tvDay26, R.id.tvDay27, R.id.tvDay28, R.id.tvDay29, R.id.tvDay30,
                            R.id.tvDay31, R.id.tvDay32, R.id.tvDay33, R.id.tvDay34, R.id.tvDay35,
                            R.id.tvDay36, R.id.tvDay37, R.id.tvDay38, R.id.tvDay39, R.id.tvDay40,
                            R.id.tvDay41, R.id.tvDay42
                    };

                    JSONArray jArray = jObject.getJSONArray("Attendance");
                    // Cells past the end of the Attendance array are left as they were from the
                    // previously shown month.
                    for (int i=0; i<(iDays.length); i++) {
                        if (i < jArray.length()) {
                            String sDay = jArray.getJSONObject(i).getString("Day");
                            String sStatus = jArray.getJSONObject(i).getString("Status");
                            int iImage = R.drawable.attendance_day;
                            // A Day of a single space marks a blank cell; its status is ignored.
                            if (sDay.equalsIgnoreCase(" ")) {
                                iImage = R.drawable.attendance_none;
                            }
                            else if (sStatus.equalsIgnoreCase("P")) {
                                iImage = R.drawable.attendance_present;
                            }
                            else if (sStatus.equalsIgnoreCase("A")) {
                                iImage = R.drawable.attendance_absent;
                            }
                            else if (sStatus.equalsIgnoreCase("L")) {
                                iImage = R.drawable.attendance_leave;
                            }
                            else if (sStatus.equalsIgnoreCase("H")) {
                                iImage = R.drawable.attendance_holiday;
                            }
                            else if ((i + 1) % 7 == 0) {
                                iImage = R.drawable.attendance_weekend;
                            }
                            ((TextView) vRoot.findViewById(iDays[i])).setText(sDay);
                            vRoot.findViewById(iDays[i]).setBackgroundResource(iImage);
                        }
                    }
                }
            }
            catch (Exception e) {
                objSnackbar.setText("An ERROR occurred, please re-try");
                objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                objSnackbar.show();
            }
            // Chained fetch is silent because the cached month is already shown.
            if (bRefresh) {
                new FetchAttendanceTask(true, yearMonth).execute();
            }
        }
    }

    /**
     * Posts the account and year-month to the server. On an OK status, it caches the full response
     * and renders it via CachedAttendanceTask(false). silent suppresses the progress box.
     */
    public class FetchAttendanceTask extends AsyncTask<Void, Void, String> {
        public ProgressBox progressBox = ProgressBox.setup(cActivity);
        public boolean silent;
        public String yearMonth;

        public FetchAttendanceTask(boolean silent, String yearMonth) {
            this.silent = silent;
            this.yearMonth = yearMonth;
            objSnackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorRed));
            ((TextView) objSnackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
        }

        @Override
        public String doInBackground(Void... params) {
            ContentValues data = new ContentValues();
            data.put("AccountId", App.sAccountId);
            data.put("YearMonth", this.yearMonth);
            return API.POST("attendance.php", data);
        }

        @Override
        public void onPostExecute(String result) {
            try {
                JSONObject jObject = new JSONObject(result);
                if (jObject.getString("Status").equalsIgnoreCase("OK")) {
                    // The whole response is cached, Status included, since CachedAttendanceTask
                    // parses the same object.
                    if (Common.writeFile(cActivity, "attendance-" + this.yearMonth + ".json", result)) {
                        new CachedAttendanceTask(false, this.yearMonth).execute();
                    }
                }
                else {
                    objSnackbar.setText("An ERROR occurred, please re-try");
                    objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                    // The duration change stays on the shared snackbar, so every later error also
                    // shows for LENGTH_LONG.
                    objSnackbar.setDuration(Snackbar.LENGTH_LONG);
                    objSnackbar.show();
                }
            }
            catch (Exception e) {
                objSnackbar.setText("An ERROR occurred, please re-try");
                objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                objSnackbar.show();
            }
            // Silent fetches never showed the box, so there is nothing to dismiss.
            if (silent) return;
            if (progressBox != null && progressBox.isShowing()) {
                progressBox.dismiss();
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            if (silent) return;
            progressBox.show();
        }
    }
}
