/*
 * These tests cover the student profile and parents screens and their editors against the test
 * server. openHome signs in, opens Home from Dashboard and waits for its student; pick opens a
 * screen from Home's menu. requests reads the edit requests the server stored for a student, by
 * reflecting into the server's private data field. Each edit test fills the form, presses submit,
 * waits for the editor to finish, checks the stored request's fields, then passes the editor's
 * result back to the screen that opened it and checks that its edit option hides. Several tests
 * queue AsyncTasks or recreate the editor to check that missing extras and a turned device are
 * handled.
 */
package com.zalmelix.studentportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {

    @Before
    public void setUp() {
        TestSupport.startServer();
    }

    /**
     * Clicks every Button whose text contains "Home"; the instanceof check skips labels with that
     * text. It then waits until Home has its student, which the profile and parents screens are
     * given.
     */
    private static Home openHome(String user, String pass) throws Exception {
        Activity dashboard = TestSupport.open(TestSupport.signIn(user, pass));
        ArrayList<View> buttons = new ArrayList<>();
        dashboard.getWindow().getDecorView().findViewsWithText(buttons, "Home", View.FIND_VIEWS_WITH_TEXT);
        for (View b : buttons) if (b instanceof Button) b.performClick();
        Home home = (Home) TestSupport.open(shadowOf(dashboard).getNextStartedActivity());
        TestSupport.waitFor(() -> home.student != null);
        return home;
    }

    /**
     * clickMenuItem sends the item through Home's options-menu handling; the screen that handling
     * started is then opened.
     */
    private static Activity pick(Home home, int item) throws Exception {
        shadowOf(home).clickMenuItem(item);
        return TestSupport.open(shadowOf(home).getNextStartedActivity());
    }

    /**
     * The server's private data field holds accounts, each with a Students array. The search
     * matches on the student's AccountId and returns that student's Requests, or an empty array
     * when none are stored. It throws AssertionError when no student matches.
     */
    private static JSONArray requests(String accountId) throws Exception {
        Field field = TestSupport.server.getClass().getDeclaredField("data");
        field.setAccessible(true);
        JSONArray accounts = ((JSONObject) field.get(TestSupport.server)).getJSONArray("accounts");
        for (int a = 0; a < accounts.length(); a++)
            for (int i = 0; i < accounts.getJSONObject(a).getJSONArray("Students").length(); i++) {
                JSONObject s = accounts.getJSONObject(a).getJSONArray("Students").getJSONObject(i);
                if (s.getString("AccountId").equals(accountId)) return s.has("Requests") ? s.getJSONArray("Requests") : new JSONArray();
            }
        throw new AssertionError("no student " + accountId);
    }

    private static View tabView(StudentParents parents, int position) {
        // Returns the root view of the parents fragment at that pager position, taken from the
        // adapter's fragment list.
        return ((StudentParents.TabPagerAdapter) parents.viewPager.getAdapter()).fragments.get(position).getView();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    // Profile: the student's data and status colour; edit fills the form, refuses a bad mobile, sends it, and hides edit.
    // Issue 26: without a Student the editor closes before loading; turning the device during the load loses nothing.
    @Test
    public void profileIsEditedAndSent() throws Exception {
        // The profile is opened for the parent.raza account, whose requests are stored under
        // AccountId 1001.
        StudentProfile profile = (StudentProfile) pick(openHome("parent.raza", "raza123"), R.id.iProfile);
        assertEquals("Ali Raza", text(profile, R.id.tvStudentName));
        assertEquals("# 5A-07", text(profile, R.id.tvStudentRegNo));
        assertEquals("03001234567", text(profile, R.id.tvMobile));
        // Checks the background colour as an opaque ARGB int read from the ColorDrawable.
        assertEquals(0xffe96800, ((ColorDrawable) profile.findViewById(R.id.llBackground).getBackground()).getColor());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.llEditOption).getVisibility());

        profile.findViewById(R.id.ivEdit).performClick();
        // The profile starts the editor for a result; the intent is kept both to start the editor
        // and to hand the result back at the end.
        Intent editIntent = shadowOf(profile).getNextStartedActivityForResult().intent;
        List<Runnable> loads = new ArrayList<>();
        // AsyncTasks are now queued in loads instead of running, so the test decides when the
        // profile load ends.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        Intent noStudent = new Intent(editIntent);
        noStudent.removeExtra("Student");
        // Without the Student extra the editor finishes, and loads staying empty shows it closed
        // before starting any load.
        assertTrue(TestSupport.open(noStudent).isFinishing());
        assertTrue(loads.isEmpty());
        // The device turns while the profile still loads; the form then fills from the server.
        ActivityController<StudentProfileEdit> controller = Robolectric.buildActivity(StudentProfileEdit.class, editIntent).setup();
        // The activity is recreated, as on a device turn, while its load is still queued.
        controller.recreate();
        ShadowPausedAsyncTask.overrideExecutor(null);
        // The normal executor is restored and the queued loads run on the thread pool; the
        // recreated editor must receive their data.
        loads.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        StudentProfileEdit edit = controller.get();
        // The submit button becomes enabled once the form has filled, so the checks below wait for
        // it.
        TestSupport.waitFor(() -> edit.findViewById(R.id.btnSubmit).isEnabled());
        assertEquals("03001234567", text(edit, R.id.etMobile));
        assertEquals("B+", ((Spinner) edit.findViewById(R.id.spnrBloodGroup)).getSelectedItem().toString());
        assertEquals("Islam", ((Spinner) edit.findViewById(R.id.spnrReligion)).getSelectedItem().toString());
        assertEquals("Grandparent", ((Spinner) edit.findViewById(R.id.spnrEmergencyRelation2)).getSelectedItem().toString());
        LinearLayout immunizations = edit.findViewById(R.id.llImmunizations);
        assertEquals(5, immunizations.getChildCount());
        // Checkbox rows are checked by their position in the layout, which follows the server's
        // option order.
        assertTrue(((CheckBox) immunizations.getChildAt(2).findViewById(R.id.cbOption)).isChecked());
        assertFalse(((CheckBox) immunizations.getChildAt(3).findViewById(R.id.cbOption)).isChecked());
        LinearLayout illness = edit.findViewById(R.id.llIllness);
        assertTrue(((CheckBox) illness.getChildAt(2).findViewById(R.id.cbOption)).isChecked());

        ((EditText) edit.findViewById(R.id.etMobile)).setText("0412345678");
        edit.findViewById(R.id.btnSubmit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Please enter a valid Mobile Number", text(edit, R.id.snackbar_text));
        assertTrue(edit.findViewById(R.id.btnSubmit).isEnabled());

        ((EditText) edit.findViewById(R.id.etMobile)).setText("03009998887");
        ((CheckBox) illness.getChildAt(0).findViewById(R.id.cbOption)).setChecked(true);
        edit.findViewById(R.id.btnSubmit).performClick();
        TestSupport.waitFor(edit::isFinishing);
        JSONObject sent = requests("1001").getJSONObject(0);
        assertEquals("03009998887", sent.getString("Mobile"));
        assertEquals("Asthma,Allergy", sent.getString("Illness"));
        assertEquals("BCG,Polio,Measles", sent.getString("Immunization"));
        // The religion is sent as "1" rather than the name shown in the spinner.
        assertEquals("1", sent.getString("Religion"));
        // No photo was taken, so the request carries no PictureName.
        assertFalse(sent.has("PictureName"));

        // Hands the editor's result code and intent back to the profile as Android would; the edit
        // option must then be GONE.
        shadowOf(profile).receiveResult(editIntent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        assertEquals(View.GONE, profile.findViewById(R.id.llEditOption).getVisibility());
    }

    // A camera photo is turned upright, resized and sent with the profile as PictureName and PictureData.
    // Issue 26: a pick with no cursor is refused with a message; the photo survives turning the device.
    @Test
    public void cameraPhotoIsSentUprightAndResized() throws Exception {
        StudentProfile profile = (StudentProfile) pick(openHome("parent.raza", "raza123"), R.id.iProfile);
        profile.findViewById(R.id.ivEdit).performClick();
        // A controller is kept so that this editor can be recreated later in the test.
        ActivityController<StudentProfileEdit> controller = Robolectric.buildActivity(StudentProfileEdit.class, shadowOf(profile).getNextStartedActivity()).setup();
        StudentProfileEdit edit = controller.get();
        TestSupport.waitFor(() -> edit.findViewById(R.id.btnSubmit).isEnabled());
        // A picker whose provider gives no cursor for its clip data is refused with a message.
        edit.findViewById(R.id.ivTakePic).performClick();
        // Item 1 of the picture dialog starts a picker for a result.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent picker = new Intent();
        // The clip data points at a content URI whose provider gives no cursor, which the editor
        // must refuse.
        picker.setClipData(ClipData.newRawUri("", Uri.parse("content://com.example.photos/7")));
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivityForResult().intent, Activity.RESULT_OK, picker);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("An ERROR occurred, please re-try", text(edit, R.id.snackbar_text));
        // The take-picture icon stays visible because no photo was accepted.
        assertEquals(View.VISIBLE, edit.findViewById(R.id.ivTakePic).getVisibility());
        // With the camera permission granted, item 0 starts the capture at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        edit.findViewById(R.id.ivTakePic).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult capture = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The capture's output URI names the file the editor expects, here taken as a file of the
        // same name in App.APP_DIR.
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File photo = new File(App.APP_DIR, output.getLastPathSegment());
        // The test stands in for the camera by writing a 2400 by 1200 JPEG into that file and
        // tagging it as rotated 90 degrees.
        ImageIO.write(new BufferedImage(2400, 1200, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        ExifInterface exif = new ExifInterface(photo.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // The capture result carries no data intent, because the photo is read from the output
        // file.
        shadowOf(edit).receiveResult(capture.intent, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, edit.findViewById(R.id.ivDelete).getVisibility());

        // The device turns before the profile is sent: the photo stays shown and is sent.
        StudentProfileEdit turned = controller.recreate().get();
        TestSupport.waitFor(() -> turned.findViewById(R.id.btnSubmit).isEnabled());
        assertEquals(View.VISIBLE, turned.findViewById(R.id.ivDelete).getVisibility());
        turned.findViewById(R.id.btnSubmit).performClick();
        TestSupport.waitFor(turned::isFinishing);
        JSONObject sent = requests("1001").getJSONObject(0);
        assertEquals(photo.getName(), sent.getString("PictureName"));
        // PictureData is standard Base64 text of the image, decoded here with java.util.Base64.
        BufferedImage picture = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(sent.getString("PictureData"))));
        // Turned upright, the 2400 by 1200 photo is 1200 wide and 2400 high; it arrives as 600 by
        // 1200, still half as wide as it is high.
        assertEquals(600, picture.getWidth());
        assertEquals(1200, picture.getHeight());
    }

    // Issue 9: both emergency contacts show on the profile, and the tax payer chosen is sent as its id.
    @Test
    public void emergencyContactsShowAndTaxPayerIsSentById() throws Exception {
        StudentProfile profile = (StudentProfile) pick(openHome("parent.raza", "raza123"), R.id.iProfile);
        assertEquals("Tariq Raza", text(profile, R.id.tvEmergencyName));
        assertEquals("Amna Bibi", text(profile, R.id.tvEmergencyName2));
        profile.findViewById(R.id.ivEdit).performClick();
        StudentProfileEdit edit = (StudentProfileEdit) TestSupport.open(shadowOf(profile).getNextStartedActivity());
        TestSupport.waitFor(() -> edit.findViewById(R.id.btnSubmit).isEnabled());
        Spinner taxPayer = edit.findViewById(R.id.spnrTaxPayer);
        assertEquals("Father", taxPayer.getSelectedItem().toString());
        // Choosing the spinner item at position 3 must send TaxPayer as "3".
        taxPayer.setSelection(3);
        edit.findViewById(R.id.btnSubmit).performClick();
        TestSupport.waitFor(edit::isFinishing);
        assertEquals("3", requests("1001").getJSONObject(0).getString("TaxPayer"));
    }

    // Parents: the Father and Mother tabs show FatherInfo and MotherInfo; each tab's edit fills and sends its form and hides that tab's edit.
    // Issue 26: without its Type or Student the editor closes before loading.
    @Test
    public void parentsTabsAreEditedAndSent() throws Exception {
        // The parents tests use the parent.khan account, whose requests are stored under AccountId
        // 2001.
        Home home = openHome("parent.khan", "khan123");
        StudentParents parents = (StudentParents) pick(home, R.id.iParents);
        // The full intent is built by hand with both extras, so that each one can be removed in
        // turn below.
        Intent full = new Intent(parents, StudentParentsEdit.class).putExtra("Student", home.student).putExtra("Type", "F");
        List<Runnable> loads = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        // Removing either the Type or the Student extra must make the editor finish; loads staying
        // empty shows that no load started.
        for (String extra : new String[] {"Type", "Student"}) {
            Intent broken = new Intent(full);
            broken.removeExtra(extra);
            assertTrue(TestSupport.open(broken).isFinishing());
        }
        assertTrue(loads.isEmpty());
        ShadowPausedAsyncTask.overrideExecutor(null);
        // Each row gives the type code, the tab title, the name, the occupation shown, the
        // occupation id sent, and the Type sent.
        String[][] tabs = {{"F", "Father Profile", "Bilal Khan", "Engineer", "2", "Father"},
                {"M", "Mother Profile", "Nadia Khan", "Homemaker", "5", "Mother"}};
        for (int i = 0; i < tabs.length; i++) {
            View tab = tabView(parents, i);
            assertEquals(tabs[i][1], ((TextView) parents.tabLayout.getTabAt(i).getCustomView().findViewById(R.id.tvTitle)).getText().toString());
            assertEquals(tabs[i][2], ((TextView) tab.findViewById(R.id.tvName)).getText().toString());
            assertEquals(View.VISIBLE, tab.findViewById(R.id.llEditOption).getVisibility());
            tab.findViewById(R.id.ivEdit).performClick();
            Intent editIntent = shadowOf(parents).getNextStartedActivity();
            assertEquals(tabs[i][0], editIntent.getStringExtra("Type"));
            StudentParentsEdit edit = (StudentParentsEdit) TestSupport.open(editIntent);
            TestSupport.waitFor(() -> edit.findViewById(R.id.btnSubmit).isEnabled());
            assertEquals(tabs[i][2], text(edit, R.id.etName));
            assertEquals(tabs[i][3], ((Spinner) edit.findViewById(R.id.spnrOccupation)).getSelectedItem().toString());
            ((EditText) edit.findViewById(R.id.etCompany)).setText("Indus Works Ltd");
            edit.findViewById(R.id.btnSubmit).performClick();
            TestSupport.waitFor(edit::isFinishing);
            // Each submit adds one request, so the i-th tab's request sits at index i.
            JSONObject sent = requests("2001").getJSONObject(i);
            assertEquals(tabs[i][5], sent.getString("Type"));
            assertEquals("Indus Works Ltd", sent.getString("Company"));
            assertEquals(tabs[i][4], sent.getString("Occupation"));
            shadowOf(parents).receiveResult(editIntent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
            assertEquals(View.GONE, tab.findViewById(R.id.llEditOption).getVisibility());
            // After the father's edit, the mother's tab still offers editing; after the mother's
            // edit, both tabs hide it.
            assertEquals(i == 0 ? View.VISIBLE : View.GONE, tabView(parents, 1).findViewById(R.id.llEditOption).getVisibility());
        }
    }

    // A pending revision keeps the edit icons hidden when Profile and Parents are opened again, each by its own request.
    @Test
    public void pendingRevisionKeepsEditHidden() throws Exception {
        Home home = openHome("parent.raza", "raza123");
        StudentProfile profile = (StudentProfile) pick(home, R.id.iProfile);
        profile.findViewById(R.id.ivEdit).performClick();
        StudentProfileEdit edit = (StudentProfileEdit) TestSupport.open(shadowOf(profile).getNextStartedActivity());
        TestSupport.waitFor(() -> edit.findViewById(R.id.btnSubmit).isEnabled());
        edit.findViewById(R.id.btnSubmit).performClick();
        TestSupport.waitFor(edit::isFinishing);
        StudentParents parents = (StudentParents) pick(home, R.id.iParents);
        tabView(parents, 0).findViewById(R.id.ivEdit).performClick();
        StudentParentsEdit father = (StudentParentsEdit) TestSupport.open(shadowOf(parents).getNextStartedActivity());
        TestSupport.waitFor(() -> father.findViewById(R.id.btnSubmit).isEnabled());
        father.findViewById(R.id.btnSubmit).performClick();
        TestSupport.waitFor(father::isFinishing);

        // Reopening the profile must still hide its edit option while its request is pending.
        assertEquals(View.GONE, pick(home, R.id.iProfile).findViewById(R.id.llEditOption).getVisibility());
        StudentParents again = (StudentParents) pick(home, R.id.iParents);
        // Only the father's request is pending, so only the father's tab hides its edit option and
        // the mother's keeps it.
        assertEquals(View.GONE, tabView(again, 0).findViewById(R.id.llEditOption).getVisibility());
        assertEquals(View.VISIBLE, tabView(again, 1).findViewById(R.id.llEditOption).getVisibility());
    }

    // The father's mobile number is required; the mother's may be left empty.
    @Test
    public void onlyTheFathersMobileIsRequired() throws Exception {
        StudentParents parents = (StudentParents) pick(openHome("parent.khan", "khan123"), R.id.iParents);
        for (int i = 0; i < 2; i++) {
            tabView(parents, i).findViewById(R.id.ivEdit).performClick();
            StudentParentsEdit edit = (StudentParentsEdit) TestSupport.open(shadowOf(parents).getNextStartedActivity());
            TestSupport.waitFor(() -> edit.findViewById(R.id.btnSubmit).isEnabled());
            ((EditText) edit.findViewById(R.id.etMobile)).setText("");
            edit.findViewById(R.id.btnSubmit).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // i of 0 is the father's tab, where an empty mobile is refused; i of 1 is the mother's
            // tab, where it is sent.
            if (i == 0) {
                assertEquals("Please enter a valid Mobile Number", text(edit, R.id.snackbar_text));
                assertTrue(edit.findViewById(R.id.btnSubmit).isEnabled());
            } else {
                TestSupport.waitFor(edit::isFinishing);
                // The father's refused form never reached the server, so the mother's request is
                // the first one stored.
                assertEquals("", requests("2001").getJSONObject(0).getString("Mobile"));
            }
        }
        // Only one request was stored, showing that the father's refused form was never sent.
        assertEquals(1, requests("2001").length());
    }

    // The server's refusal of a save keeps the editor open with its message; a refused load closes the editor with it.
    @Test
    public void serverRefusalsAreShown() throws Exception {
        StudentProfile profile = (StudentProfile) pick(openHome("parent.khan", "khan123"), R.id.iProfile);
        profile.findViewById(R.id.ivEdit).performClick();
        Intent editIntent = shadowOf(profile).getNextStartedActivity();
        StudentProfileEdit edit = (StudentProfileEdit) TestSupport.open(editIntent);
        TestSupport.waitFor(() -> edit.findViewById(R.id.btnSubmit).isEnabled());
        ContentValues logout = new ContentValues();
        logout.put("AccountId", "2001");
        // Logging the account out on the server makes the next save and the next load be refused.
        API.POST("logout.php", logout);
        edit.findViewById(R.id.btnSubmit).performClick();
        // Submit becomes enabled again once the refused save has ended.
        TestSupport.waitFor(() -> edit.findViewById(R.id.btnSubmit).isEnabled());
        assertEquals("You have been logged out, please login again", text(edit, R.id.snackbar_text));
        assertFalse(edit.isFinishing());

        // Opening the editor again starts a load that the server refuses; the editor closes and
        // shows the message as a toast.
        StudentProfileEdit again = (StudentProfileEdit) TestSupport.open(editIntent);
        TestSupport.waitFor(again::isFinishing);
        assertEquals("You have been logged out, please login again", ShadowToast.getTextOfLatestToast());
    }
}
