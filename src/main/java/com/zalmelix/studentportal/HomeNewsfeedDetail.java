/*
 * Shows one post passed in the intent: its title, details and formatted date, its main picture,
 * and every Photo or Album attachment other than that picture. Tapping any picture opens
 * PictureViewer with that picture's URL. It also tags crash reports with the current account and,
 * while in the foreground, passes completed download ids to Common.downloadCompleted.
 */
package com.zalmelix.studentportal;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zalmelix.studentportal.classes.FbPost;

import org.json.JSONArray;

public class HomeNewsfeedDetail extends AppCompatActivity {

    /**
     * Registered in onResume and unregistered in onPause, so it only hears about finished
     * downloads while the screen is in the foreground; a broadcast with no id passes -1.
     */
    public BroadcastReceiver brFileDownloaded = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            long lReference = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            Common.downloadCompleted(HomeNewsfeedDetail.this, getApplicationContext(), lReference, true);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.home_newsfeed_detail);

        // Turns on crash collection and labels the reports with the account id and username held
        // in App.
        final FirebaseCrashlytics objCrashlytics = FirebaseCrashlytics.getInstance();
        objCrashlytics.setCrashlyticsCollectionEnabled(true);
        objCrashlytics.setUserId(App.sAccountId);
        objCrashlytics.setCustomKey("Username", App.sUsername);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("Newsfeed");

        // The intent must carry an FbPost under "FbPost"; without one, the next line fails on
        // null.
        final FbPost objPost = (FbPost)getIntent().getSerializableExtra("FbPost");

        ((TextView)findViewById(R.id.tvTitle)).setText(objPost.sTitle);
        ((TextView)findViewById(R.id.tvDetails)).setText(objPost.sDetails);
        ((TextView)findViewById(R.id.tvDateTime)).setText(Common.getFormattedDate(objPost.sDateTime));

        try {

            LinearLayout llAttachments = findViewById(R.id.llAttachments);
            LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            LinearLayout llPicture;
            ImageView ivPicture;

            // The post's main picture goes first, above any attachment pictures.
            if (!objPost.sPicture.equalsIgnoreCase("")) {

                llPicture = (LinearLayout) layoutInflater.inflate(R.layout.global_picture_single, null);
                llAttachments.addView(llPicture);

                ivPicture = llPicture.findViewById(R.id.ivPicture);
                GlideApp.with(this).load(objPost.sPicture).signature(new ObjectKey(objPost.sPicture))
                        .thumbnail(0.2f).placeholder(R.mipmap.placeholder).transition(DrawableTransitionOptions.withCrossFade()).into(ivPicture);

                // The URL is kept in the content description so the one shared listener knows
                // which picture to open.
                ivPicture.setContentDescription(objPost.sPicture);
                ivPicture.setOnClickListener(pictureClickListener);
            }

            // sAttachments must be a JSON array of objects with Type and Image keys; a parse
            // failure or a missing key stops any further pictures from being added.
            JSONArray objAttachments = new JSONArray(objPost.sAttachments);
            for (int i = 0; i < objAttachments.length(); i++) {

                // Only Photo and Album attachments are shown, matched case-insensitively; other
                // types are ignored.
                if (objAttachments.getJSONObject(i).getString("Type").equalsIgnoreCase("Photo") ||
                        objAttachments.getJSONObject(i).getString("Type").equalsIgnoreCase("Album")) {

                    // An attachment whose Image equals the main picture is skipped so that the
                    // same picture does not appear twice.
                    if (objPost.sPicture.equalsIgnoreCase(objAttachments.getJSONObject(i).getString("Image"))) {
                        continue;
                    }

                    llPicture = (LinearLayout) layoutInflater.inflate(R.layout.global_picture_single, null);
                    llAttachments.addView(llPicture);

                    ivPicture = llPicture.findViewById(R.id.ivPicture);
                    GlideApp.with(this).load(objAttachments.getJSONObject(i).getString("Image")).signature(new ObjectKey(objAttachments.getJSONObject(i).getString("Image")))
                            .thumbnail(0.2f).placeholder(R.mipmap.placeholder).transition(DrawableTransitionOptions.withCrossFade()).into(ivPicture);

                    ivPicture.setContentDescription(objAttachments.getJSONObject(i).getString("Image"));
                    ivPicture.setOnClickListener(pictureClickListener);
                }
            }
        } catch (Exception e) {
            //Pictures and attachments are optional; stop adding them on failure.
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == android.R.id.home) {

            // The toolbar's up arrow acts like the back button instead of opening a parent screen.
            super.onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public View.OnClickListener pictureClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(HomeNewsfeedDetail.this, PictureViewer.class);
            intent.putExtra("Picture", v.getContentDescription().toString());
            startActivity(intent);
        }
    };

    @Override
    public void onPause() {

        super.onPause();

        try {
            unregisterReceiver(brFileDownloaded);
        } catch (Exception e) {
            //The receiver may not be registered.
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        // Paired with the unregister in onPause, so the receiver is registered only once per
        // visible period.
        registerReceiver(brFileDownloaded, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }
}
