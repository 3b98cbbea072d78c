/*
 * Robolectric tests that drive the sign-in screen (App), Dashboard, About and Settings through
 * their views. They check what the user would see: snackbar and toast text, the intents started,
 * and what is stored in the APP_INFO preferences and the cached JSON files. Tests that need a
 * signed-in screen use TestSupport.signIn and TestSupport.open. Asynchronous work is awaited with
 * TestSupport.waitFor on a view state, such as a button becoming enabled again or a progress bar
 * being hidden. The static helpers snackbar, typeIn, dashboard and fill are shared by the tests.
 */
package com.zalmelix.studentportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Runs before each test, so the server is started before every test; newerVersionBlinksRed
     * starts it a second time with its own data file.
     */
    @Before
    public void server() {
        TestSupport.startServer();
    }

    /**
     * Returns the text of the snackbar now shown, or null when there is none. The main looper is
     * idled first so that posted work, such as showing the snackbar, has run before the view is
     * looked up by the Material snackbar_text id.
     */
    static String snackbar(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        TextView tv = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        return tv == null ? null : tv.getText().toString();
    }

    /**
     * Builds a new sign-in activity, types both fields and taps Login, then returns the activity
     * so the caller can inspect its snackbar and button. It does not wait for any reply.
     */
    static App typeIn(String username, String password) {
        App app = Robolectric.buildActivity(App.class).setup().get();
        ((EditText) app.findViewById(R.id.etUsername)).setText(username);
        ((EditText) app.findViewById(R.id.etPassword)).setText(password);
        app.findViewById(R.id.btnLogin).performClick();
        return app;
    }

    /**
     * TestSupport.signIn answers the next intent, which is null when sign-in fails
     * (settingsChangesPassword relies on this). The cast holds only when that intent opens
     * Dashboard.
     */
    static Dashboard dashboard(String username, String password) throws Exception {
        return (Dashboard) TestSupport.open(TestSupport.signIn(username, password));
    }

    // Sign-in: too short a username (trimmed) or password is refused before anything is sent.
    @Test
    public void signInRefusesShortInput() {
        // The username trims to three characters, so the username check fails before the password
        // is looked at.
        App app = typeIn("  abc  ", "raza123");
        assertEquals("Please enter a valid Username", snackbar(app));
        // Login stays enabled because nothing was sent. A request in flight leaves it disabled,
        // which the waitFor in the next test depends on.
        assertTrue(app.findViewById(R.id.btnLogin).isEnabled());
        app = typeIn("parent.raza", "ab");
        assertEquals("Please enter a valid Password", snackbar(app));
        assertTrue(app.findViewById(R.id.btnLogin).isEnabled());
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    // Sign-in: a wrong password shows the server's Message and stays on the screen.
    @Test
    public void wrongPasswordShowsServerMessage() {
        App app = typeIn("parent.raza", "wrong1");
        // Sign-in runs asynchronously, so waiting until Login is enabled again means the server's
        // reply has been handled.
        TestSupport.waitFor(() -> app.findViewById(R.id.btnLogin).isEnabled());
        assertEquals("Invalid Username or Password", snackbar(app));
        assertNull(shadowOf(app).getNextStartedActivity());
        // An empty AccountId shows the failed sign-in stored no account.
        assertEquals("", app.getSharedPreferences(App.APP_INFO, 0).getString("AccountId", ""));
    }

    // Sign-in: success stores the account and the cached lists, and opens Dashboard.
    @Test
    public void signInStoresAccountAndOpensDashboard() throws Exception {
        Intent next = TestSupport.signIn("parent.raza", "raza123");
        assertEquals(Dashboard.class.getName(), next.getComponent().getClassName());
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = context.getSharedPreferences(App.APP_INFO, 0);
        assertEquals("1001", prefs.getString("AccountId", ""));
        assertEquals("parent.raza", prefs.getString("Username", ""));
        // Common.readFile gives "" for a missing file, so a list that was never written makes the
        // JSONArray constructor throw rather than pass.
        JSONArray students = new JSONArray(Common.readFile(context, "students.json"));
        assertEquals("Ali Raza", students.getJSONObject(0).getString("Name"));
        assertEquals("Sara Raza", students.getJSONObject(1).getString("Name"));
        assertEquals(3, new JSONArray(Common.readFile(context, "schools.json")).length());
        assertEquals("Admissions Policy", new JSONArray(Common.readFile(context, "policies.json")).getJSONObject(0).getString("Title"));
    }

    // A saved account skips the sign-in screen.
    @Test
    public void savedAccountSkipsSignIn() {
        // commit writes synchronously, so the values are in place before the activity is built and
        // reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences(App.APP_INFO, 0).edit()
                .putString("AccountId", "2001").putString("Username", "parent.khan").commit();
        App app = Robolectric.buildActivity(App.class).setup().get();
        // With an AccountId present, the sign-in screen finishes itself at once and starts
        // Dashboard.
        assertTrue(app.isFinishing());
        assertEquals(Dashboard.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    // Version check: the version is shown plainly while the server's Code is not newer; the label opens the store.
    @Test
    public void versionShownAndStoreOpens() {
        App app = Robolectric.buildActivity(App.class).setup().get();
        TextView tvVersion = app.findViewById(R.id.tvVersion);
        // The version label depends on the server's reply; pbVersion turning GONE marks that the
        // check has finished.
        TestSupport.waitFor(() -> app.findViewById(R.id.pbVersion).getVisibility() == View.GONE);
        assertEquals("Version: 2.0.27.01.2022", tvVersion.getText().toString());
        // No animation means the label is not blinking, because the server's Code is not newer.
        assertNull(tvVersion.getAnimation());
        tvVersion.performClick();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store link is built from the application id, so it follows any change to that id.
        assertEquals("market://details?id=" + BuildConfig.APPLICATION_ID, store.getDataString());
    }

    // Version check: a newer Code on the server makes the label blink red.
    @Test
    public void newerVersionBlinksRed() throws Exception {
        // Copies the server's data file into a temporary folder with Code raised from 22 to 23,
        // then restarts the server with school.data pointing at the copy. The replace needs that
        // exact text with its spacing; if the text differs, the copy is unchanged and the test
        // fails.
        Path dir = Files.createTempDirectory("school");
        Path data = dir.resolve("school.json");
        String json = new String(Files.readAllBytes(Paths.get("stubs/server/data/school.json")), StandardCharsets.UTF_8);
        Files.write(data, json.replace("\"Code\": \"22\"", "\"Code\": \"23\"").getBytes(StandardCharsets.UTF_8));
        System.setProperty("school.data", data.toString());
        try {
            TestSupport.startServer();
        } finally {
            // Cleared in finally so that later servers read the normal data even when startServer
            // throws.
            System.clearProperty("school.data");
        }
        App app = Robolectric.buildActivity(App.class).setup().get();
        TextView tvVersion = app.findViewById(R.id.tvVersion);
        TestSupport.waitFor(() -> app.findViewById(R.id.pbVersion).getVisibility() == View.GONE);
        // Red text together with a running animation is how a newer version is flagged.
        assertEquals(Color.parseColor("#d60000"), tvVersion.getCurrentTextColor());
        assertNotNull(tvVersion.getAnimation());
    }

    // Dashboard: the student's name and photo; Home, Settings and Contact open from their buttons.
    @Test
    public void dashboardShowsStudentAndOpensScreens() throws Exception {
        Dashboard dashboard = dashboard("parent.raza", "raza123");
        assertEquals("Ali Raza", ((TextView) dashboard.findViewById(R.id.tvStudentName)).getText().toString());
        ImageView civ = dashboard.findViewById(R.id.civPicture);
        // The photo arrives asynchronously, so the test waits until the view holds a bitmap wider
        // than 48 pixels.
        TestSupport.waitFor(() -> civ.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) civ.getDrawable()).getBitmap().getWidth() > 48);
        // Parallel arrays: the button at each index must start the screen at the same index.
        int[] buttons = {R.id.btnHome, R.id.btnSettings, R.id.btnContact};
        Class<?>[] screens = {Home.class, Settings.class, Contact.class};
        for (int i = 0; i < buttons.length; i++) {
            dashboard.findViewById(buttons[i]).performClick();
            // getNextStartedActivity consumes the intent, so each click is checked against its own
            // start.
            assertEquals(screens[i].getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
        }
    }

    // About: opened from the Dashboard, it shows the app's version and the school's site.
    @Test
    public void aboutFromDashboard() throws Exception {
        Dashboard dashboard = dashboard("parent.khan", "khan123");
        dashboard.findViewById(R.id.btnAbout).performClick();
        // open turns the started intent into a running activity whose views can be read.
        Activity about = TestSupport.open(shadowOf(dashboard).getNextStartedActivity());
        assertEquals("Version: 2.0.27.01.2022", ((TextView) about.findViewById(R.id.tvVersion)).getText().toString());
        assertEquals(App.DOMAIN, ((TextView) about.findViewById(R.id.tvWebsite)).getText().toString());
    }

    // Dashboard Live Chat: WhatsApp's chat with the stored number, else the matching toast.
    @Test
    public void liveChatOpensWhatsApp() throws Exception {
        Dashboard dashboard = dashboard("parent.raza", "raza123");
        View chat = dashboard.findViewById(R.id.btnLiveChat);
        // Without WhatsApp installed, the click only shows a toast and starts nothing.
        chat.performClick();
        assertEquals("WhatsApp not Installed on this Device", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(dashboard).getNextStartedActivity());
        // Registering a package named com.whatsapp with the shadow package manager is enough for
        // the installed check in this test to pass.
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        shadowOf(dashboard.getPackageManager()).installPackage(whatsApp);
        chat.performClick();
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The phone number comes from the WhatsAppNo preference stored at sign-in.
        assertEquals("https://api.whatsapp.com/send?phone=923001112233", intent.getDataString());
        // Once the stored number is empty, it counts as missing even though WhatsApp is installed.
        dashboard.getSharedPreferences(App.APP_INFO, 0).edit().putString("WhatsAppNo", "").commit();
        chat.performClick();
        assertEquals("WhatsApp Number not available, please re-login.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(dashboard).getNextStartedActivity());
    }

    // Dashboard Logout: back to sign-in with the AccountId cleared.
    @Test
    public void dashboardLogoutReturnsToSignIn() throws Exception {
        Dashboard dashboard = dashboard("parent.raza", "raza123");
        // Logout starts the sign-in screen and finishes Dashboard.
        dashboard.findViewById(R.id.btnLogout).performClick();
        assertEquals(App.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
        assertTrue(dashboard.isFinishing());
        // The default "x" makes this fail if the key were removed instead of set to "", so logout
        // must leave an empty AccountId.
        assertEquals("", dashboard.getSharedPreferences(App.APP_INFO, 0).getString("AccountId", "x"));
        App app = Robolectric.buildActivity(App.class).setup().get();
        assertFalse(app.isFinishing());
        // The Username survives logout and is prefilled, and with no AccountId the new sign-in
        // screen no longer skips ahead to Dashboard.
        assertEquals("parent.raza", ((EditText) app.findViewById(R.id.etUsername)).getText().toString());
    }

    /**
     * Types the current, new and confirmation passwords into Settings and taps Save, without
     * waiting for any reply.
     */
    static void fill(Activity screen, String current, String next, String confirm) {
        ((EditText) screen.findViewById(R.id.etCurrentPassword)).setText(current);
        ((EditText) screen.findViewById(R.id.etNewPassword)).setText(next);
        ((EditText) screen.findViewById(R.id.etConfirmPassword)).setText(confirm);
        screen.findViewById(R.id.btnSave).performClick();
    }

    // Settings: the password changes; the stand-in then takes only the new one.
    @Test
    public void settingsChangesPassword() throws Exception {
        Dashboard dashboard = dashboard("parent.raza", "raza123");
        dashboard.findViewById(R.id.btnSettings).performClick();
        Activity settings = TestSupport.open(shadowOf(dashboard).getNextStartedActivity());
        fill(settings, "raza123", "fresh456", "fresh456");
        // A successful change finishes Settings and shows the success toast.
        TestSupport.waitFor(settings::isFinishing);
        assertEquals("Your Account Password has been Updated successfully", ShadowToast.getTextOfLatestToast());
        dashboard.findViewById(R.id.btnLogout).performClick();
        assertEquals(App.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
        // After the change, the old password no longer signs in (signIn gives null) and the new
        // one opens Dashboard.
        assertNull(TestSupport.signIn("parent.raza", "raza123"));
        assertEquals(Dashboard.class.getName(), TestSupport.signIn("parent.raza", "fresh456").getComponent().getClassName());
    }

    // Settings: a wrong current password shows the server's Message; local checks refuse a reused or unconfirmed password
    // (issue 26: a confirmation differing only in case is unconfirmed).
    @Test
    public void settingsRefusesBadPasswords() throws Exception {
        Dashboard dashboard = dashboard("parent.raza", "raza123");
        dashboard.findViewById(R.id.btnSettings).performClick();
        // The same intent is reopened for each case, so every check starts on a fresh Settings
        // screen.
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        Activity settings = TestSupport.open(intent);
        fill(settings, "raza999", "fresh456", "fresh456");
        // The current-password check runs asynchronously; Save becoming enabled again marks the
        // reply as handled.
        TestSupport.waitFor(() -> settings.findViewById(R.id.btnSave).isEnabled());
        assertEquals("Current Password is not correct", snackbar(settings));
        assertFalse(settings.isFinishing());
        Activity reused = TestSupport.open(intent);
        // The new password differs from the current one only in case and is still refused, so that
        // comparison ignores case, unlike the confirmation check below.
        fill(reused, "raza123", "RAZA123", "RAZA123");
        assertEquals("New Password cannot be same as of Current Password", snackbar(reused));
        Activity unconfirmed = TestSupport.open(intent);
        fill(unconfirmed, "raza123", "fresh456", "fresh457");
        assertEquals("Please re-type your Password to confirm", snackbar(unconfirmed));
        // The local checks refuse without sending anything, leaving Save enabled.
        assertTrue(unconfirmed.findViewById(R.id.btnSave).isEnabled());
        Activity otherCase = TestSupport.open(intent);
        // A confirmation that differs only in case is refused, so the confirmation is compared
        // case-sensitively.
        fill(otherCase, "raza123", "fresh456", "FRESH456");
        assertEquals("Please re-type your Password to confirm", snackbar(otherCase));
    }
}
