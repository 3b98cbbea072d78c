package com.zalmelix.studentportal;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * This Activity Class just simply displays a Map on the screen of the School location.
 */
public class Map extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * These are overwritten in onCreate by getStringExtra, which returns null for any extra the
     * Intent lacks, so the "" defaults do not survive.
     */
    public String sSchool = "", sType = "", sAddress = "", sCoordinates = "";

    /**
     * In the default onCreate function of the class the buttons, images, lists, etc. on the
     * different sections are wired up (mapped) to the class variables
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map);

        sSchool = getIntent().getStringExtra("School");
        sType = getIntent().getStringExtra("Type");
        sAddress = getIntent().getStringExtra("Address");
        // Coordinates must be "latitude,longitude" text, for example "51.5,-0.12"; onMapReady
        // splits it on the comma.
        sCoordinates = getIntent().getStringExtra("Coordinates");

        FirebaseCrashlytics mCrashlytics = FirebaseCrashlytics.getInstance();
        mCrashlytics.setCrashlyticsCollectionEnabled(true);
        mCrashlytics.setUserId(App.sAccountId);
        mCrashlytics.setCustomKey("Username", App.sUsername);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar() only returns this toolbar after setSupportActionBar above, so
        // these calls must come after it.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(sSchool);

        SupportMapFragment fMap = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.fMap);
        // onMapReady runs later on the main thread, so the extras read above are already in the
        // fields by then.
        fMap.getMapAsync(this);
    }

    /**
     * This is fired off automatically by the map once it is ready to be used,
     * here we pin the School Details on to the Map
     *
     * @param googleMap
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {

        // "51.5,-0.12" gives {"51.5", "-0.12"}. Index 0 is latitude and index 1 is longitude; text
        // that is not a number makes Double.parseDouble throw.
        String[] sCoords = sCoordinates.split(",");
        double dLatitude = Double.parseDouble(sCoords[0]);
        double dLongitude = Double.parseDouble(sCoords[1]);

        LatLng latLng = new LatLng(dLatitude, dLongitude);
        MarkerOptions markerOptions = new MarkerOptions();

        markerOptions.position(latLng);
        markerOptions.title(sSchool);
        markerOptions.snippet(sAddress);
        if (sType.equalsIgnoreCase("LAI")) {
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.mipmap.lai));
        } else if (sType.equalsIgnoreCase("LPS")) {
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.mipmap.lps));
        } else {
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.mipmap.la));
        }
        googleMap.addMarker(markerOptions);
        // Zoom 15 shows a few streets around the marker.
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
        googleMap.getUiSettings().setZoomControlsEnabled(false);
        googleMap.getUiSettings().setZoomGesturesEnabled(true);
        googleMap.getUiSettings().setRotateGesturesEnabled(true);
        googleMap.getUiSettings().setAllGesturesEnabled(true);
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        googleMap.getUiSettings().setMyLocationButtonEnabled(true);
        googleMap.getUiSettings().setCompassEnabled(true);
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
        // Respond to the action bar's Up/Home button
        if (id == android.R.id.home) {
            // Up acts like the back key and returns to whichever screen opened the map.
            super.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * This function finds the Map Fragment and removes it from the Fragment Manager when the Activity gets 'paused'
     */
    @Override
    public void onPause() {
        super.onPause();
        SupportMapFragment fMap = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.fMap);
        // After one pause has removed the fragment, later lookups return null, so this check stops
        // a second removal.
        if (fMap != null) {
            getSupportFragmentManager().beginTransaction().remove(fMap).commit();
        }
    }
}
