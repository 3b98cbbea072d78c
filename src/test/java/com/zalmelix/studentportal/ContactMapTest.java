/*
 * Checks the contact list and the map screen it opens, using the real sign-in flow against a local
 * server. openContact goes from Dashboard's "Contact Us" button to a Contact whose first row is
 * bound, and row reads views from that bound row. Taps are checked through the intents Robolectric
 * records as started. mapOf waits for the map callback by idling the main looper, then checks the
 * markers and camera update that the map has recorded.
 */
package com.zalmelix.studentportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.MarkerOptions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ContactMapTest {

    @Before
    public void setUp() {
        // Each test that signs in needs the server running. contactWithoutSchoolsShowsEmptyMessage
        // opens Contact directly and so never signs in.
        TestSupport.startServer();
    }

    private static Contact openContact() throws Exception {
        Activity dashboard = TestSupport.open(TestSupport.signIn("parent.raza", "raza123"));
        ArrayList<View> found = new ArrayList<>();
        dashboard.getWindow().getDecorView().findViewsWithText(found, "Contact Us", View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        Contact contact = (Contact) TestSupport.open(shadowOf(dashboard).getNextStartedActivity());
        // Waits for all three schools and for row 0 to be laid out. Otherwise row would get a null
        // holder.
        TestSupport.waitFor(() -> contact.objAdapter.getItemCount() == 3 && contact.rvSchools.findViewHolderForAdapterPosition(0) != null);
        return contact;
    }

    private static View row(Contact contact, int position, int id) {
        RecyclerView.ViewHolder holder = contact.rvSchools.findViewHolderForAdapterPosition(position);
        // Only rows that are laid out have a holder, so callers use positions shown on screen.
        return holder.itemView.findViewById(id);
    }

    private static GoogleMap mapOf(Map map) {
        SupportMapFragment fragment = (SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.fMap);
        AtomicReference<GoogleMap> ref = new AtomicReference<>();
        // getMapAsync delivers the map through a posted callback, so nothing is set until the
        // looper runs.
        fragment.getMapAsync(ref::set);
        // Runs the queued main-thread work, so ref holds the map when it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ref.get();
    }

    private static Map openMap(String school, String type, String address, String coordinates) {
        // Builds the same four extras that Contact's address tap sends, so a marker type can be
        // tested without going through Contact.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Map.class)
                .putExtra("School", school).putExtra("Type", type)
                .putExtra("Address", address).putExtra("Coordinates", coordinates);
        // setup() takes the activity through create, start and resume, which starts the map
        // loading.
        return Robolectric.buildActivity(Map.class, intent).setup().get();
    }

    // Issue 13: Contact lists the signed-in account's schools; phone, email, website and address fire their intents.
    @Test
    public void contactListsSchoolsAndFiresTheirIntents() throws Exception {
        // Turns on telephony, which the phone tap checks before dialing.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        Contact contact = openContact();
        assertEquals(3, contact.objAdapter.getItemCount());
        assertEquals("Greenfield Academy", ((TextView) row(contact, 0, R.id.tvName)).getText().toString());
        assertEquals("92-42-35710100", ((TextView) row(contact, 0, R.id.tvPhone)).getText().toString());
        assertEquals("Greenfield Primary School", contact.alSchools.get(1).sName);
        assertEquals("Greenfield Learning Annex", contact.alSchools.get(2).sName);

        row(contact, 0, R.id.tvPhone).performClick();
        Intent dial = shadowOf(contact).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel", dial.getData().getScheme());
        // The displayed "92-42-35710100" is dialed as "+924235710100", with the dashes dropped and
        // a plus sign in front.
        assertEquals("+924235710100", dial.getData().getSchemeSpecificPart());

        row(contact, 0, R.id.tvEmail).performClick();
        Intent chooser = shadowOf(contact).getNextStartedActivity();
        // Email goes through a chooser, so the ACTION_SEND intent is read from the chooser's
        // EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("academy@greenfield.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        row(contact, 0, R.id.tvWebsite).performClick();
        Intent view = shadowOf(contact).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.greenfield.example/academy", view.getDataString());

        row(contact, 0, R.id.tvAddress).performClick();
        Intent map = shadowOf(contact).getNextStartedActivity();
        assertEquals(Map.class.getName(), map.getComponent().getClassName());
        assertEquals("Greenfield Academy", map.getStringExtra("School"));
        assertEquals("LAI", map.getStringExtra("Type"));
        assertEquals("1 College Road, Lahore", map.getStringExtra("Address"));
        // Coordinates travel as one "latitude,longitude" string, which Map parses into the marker
        // position.
        assertEquals("31.5204,74.3587", map.getStringExtra("Coordinates"));
    }

    // Issue 13: a phone without telephony does not dial.
    @Test
    public void phoneDoesNotDialWithoutTelephony() throws Exception {
        // With telephony off, the phone tap must start nothing.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
        Contact contact = openContact();
        row(contact, 0, R.id.tvPhone).performClick();
        assertNull(shadowOf(contact).getNextStartedActivity());
    }

    // Issue 13: without cached schools Contact shows its empty message.
    @Test
    public void contactWithoutSchoolsShowsEmptyMessage() {
        // Opened without signing in, Contact has no cached schools to list.
        Contact contact = Robolectric.buildActivity(Contact.class).setup().get();
        TestSupport.waitFor(() -> contact.rvSchools.findViewHolderForAdapterPosition(0) != null);
        // The single item is the empty-message row. Its whole item view is the TextView.
        assertEquals(1, contact.objAdapter.getItemCount());
        assertEquals("Nothing here yet", ((TextView) contact.rvSchools.findViewHolderForAdapterPosition(0).itemView).getText().toString());
    }

    // Issue 13: Map, opened from Contact's address, shows the school at its coordinates with the LAI marker.
    @Test
    public void mapShowsSchoolAtItsCoordinates() throws Exception {
        Contact contact = openContact();
        row(contact, 0, R.id.tvAddress).performClick();
        // Opens the very intent Contact started, so the extras checked above reach Map unchanged.
        Map map = (Map) TestSupport.open(shadowOf(contact).getNextStartedActivity());
        GoogleMap googleMap = mapOf(map);
        // The action bar title is the school name from the "School" extra.
        assertEquals("Greenfield Academy", map.getSupportActionBar().getTitle().toString());
        assertEquals(1, googleMap.getAddedMarkerOptions().size());
        MarkerOptions marker = googleMap.getAddedMarkerOptions().get(0);
        // A delta of 0 demands exact values, as parsed from "31.5204,74.3587".
        assertEquals(31.5204, marker.getPosition().latitude, 0);
        assertEquals(74.3587, marker.getPosition().longitude, 0);
        assertEquals("Greenfield Academy", marker.getTitle());
        assertEquals("1 College Road, Lahore", marker.getSnippet());
        assertEquals(R.mipmap.lai, marker.getIcon().getResourceId());
        // The camera centres on the marker at zoom 15.
        assertEquals(marker.getPosition(), googleMap.getLastCameraUpdate().getTarget());
        assertEquals(15f, googleMap.getLastCameraUpdate().getZoom(), 0f);
    }

    // Issue 13: the marker follows the school type: LPS, and anything else the LA marker.
    @Test
    public void mapMarkerFollowsSchoolType() {
        // Type "LPS" gets the lps icon.
        GoogleMap primary = mapOf(openMap("Greenfield Primary School", "LPS", "8 Model Town, Lahore", "31.4835,74.3255"));
        assertEquals(R.mipmap.lps, primary.getAddedMarkerOptions().get(0).getIcon().getResourceId());
        // Type "LA" gets the la icon. In mapShowsSchoolAtItsCoordinates, "LAI" gets lai.
        GoogleMap annex = mapOf(openMap("Greenfield Learning Annex", "LA", "20 Johar Town, Lahore", "31.4697,74.2728"));
        assertEquals(R.mipmap.la, annex.getAddedMarkerOptions().get(0).getIcon().getResourceId());
    }
}
