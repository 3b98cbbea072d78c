package com.zalmelix.studentportal;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * The "About Us" screen opened from the Dashboard and the drawer: the app's name and version and
 * the school's web site.
 */
public class About extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("About Us");

        ((TextView) findViewById(R.id.tvVersion)).setText("Version: " + BuildConfig.VERSION_NAME);
        ((TextView) findViewById(R.id.tvWebsite)).setText(App.DOMAIN);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The Up arrow acts like Back.
            super.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
