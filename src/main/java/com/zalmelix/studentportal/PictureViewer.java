package com.zalmelix.studentportal;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;

/**
 * This shows the image from the "Picture" extra in a zoomable view, with a Download button and the
 * same Up routing as PdfViewer.
 */
public class PictureViewer extends AppCompatActivity {

    public String sPicture, sSection;
    public ProgressBox pbWorking;

    /**
     * In the default onCreate function of the class the buttons, images, lists, etc. on the
     * different sections are wired up (mapped) to the class variables
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.picture_viewer);

        FirebaseCrashlytics mCrashlytics = FirebaseCrashlytics.getInstance();
        mCrashlytics.setCrashlyticsCollectionEnabled(true);
        mCrashlytics.setUserId(App.sAccountId);
        mCrashlytics.setCustomKey("Username", App.sUsername);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        if (getIntent().hasExtra("Title")) {
            getSupportActionBar().setTitle(getIntent().getStringExtra("Title"));
        }

        pbWorking = ProgressBox.setup(PictureViewer.this);
        // The box is shown before the request starts and is dismissed by whichever listener
        // callback fires.
        pbWorking.show();

        sPicture = getIntent().getStringExtra("Picture");
        sSection = getIntent().getStringExtra("Section");

        // GlideApp is generated from MyAppGlideModule, and the placeholder is shown until the
        // image arrives.
        GlideApp.with(this)
                .load(sPicture)
                .placeholder(R.mipmap.placeholder)
                .transition(DrawableTransitionOptions.withCrossFade())
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        if (pbWorking != null && pbWorking.isShowing()) {
                            pbWorking.dismiss();
                        }
                        // Returning false lets Glide go on with its usual failure handling for the
                        // target.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        if (pbWorking != null && pbWorking.isShowing()) {
                            pbWorking.dismiss();
                        }
                        // Returning false lets Glide put the image into the view itself.
                        return false;
                    }
                })
                .into((TouchImageView) findViewById(R.id.ivPicture));
    }

    /**
     * This function will add the Download Button to the Action Bar for Downloading the current Image
     * to the phone which is being view.
     *
     * @param menu
     * @return
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.download, menu);
        return true;
    }

    /**
     * When the User clicks the Back Button on the toolbar it will call this onOptionsItemSelected function
     * and it handles the behaviour and what action it should execute.
     *
     * @param item
     * @return
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.iDownload) {
            // The file name is worked out the same way as in PdfViewer, so existing copies are
            // found at the same Downloads path.
            String sFileName = Common.getUrlFileName(sPicture);
            File downloadedFile = new File(Common.getDownloadsDir(), sFileName);
            if (downloadedFile.exists()) {
                Toast.makeText(this, "This Picture is already Downloaded on the Phone", Toast.LENGTH_LONG).show();
            } else {
                Common.addToDownloads(getApplicationContext(), sPicture);
            }
        } else if (id == android.R.id.home) {
            // Overview goes to Home tab 0, and any other name, Notices too, is passed on as
            // "Section". A null or empty section, or "Notifications", uses a normal back.
            if (sSection != null && !sSection.equalsIgnoreCase("") && !sSection.equalsIgnoreCase("Notifications")) {
                Intent i = new Intent(getApplicationContext(), Home.class);
                if (sSection.equalsIgnoreCase("Overview")) {
                    i.putExtra("Tab", 0);
                } else {
                    i.putExtra("Section", sSection);
                }
                startActivity(i);
            } else {
                super.onBackPressed();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * This is a Broadcast Receiver which is looking out for when a download has completed on the
     * phone. When it finds this information it will call the
     * downloadCompleted function in the Common Class which will process the details of what was downloaded.
     */
    public BroadcastReceiver brFileDownloaded = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            //Getting the Download ID of the completed file
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            //Passing the ID of the downloaded file to the downloadCompleted function
            //which does the processing and tells the User that the Download is completed
            Common.downloadCompleted(PictureViewer.this, getApplicationContext(), downloadId);
        }
    };

    /**
     * This function makes sure that the BroadCast Receiver is removed from the Activity
     * when the Activity is in the background.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException, and
            // that is ignored here.
            unregisterReceiver(brFileDownloaded);
        } catch (Exception ex) {
        }
    }

    /**
     * This function is put into action when the Activity Class is brought back into
     * full focus from the background and it just makes sure that the BroadCast Receiver
     * is connected again
     */
    @Override
    public void onResume() {
        super.onResume();
        // This pairs with onPause, so completion broadcasts are only handled while this screen is
        // in front.
        registerReceiver(brFileDownloaded, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }
}
