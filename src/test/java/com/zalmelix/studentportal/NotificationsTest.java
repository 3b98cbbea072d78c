/*
 * These tests push messages through FcmNotificationService and check the screens they lead to.
 * deliver starts the service, gives it a RemoteMessage and returns the intent stored in the last
 * posted notification's content intent, which is what a tap would start. splash starts Splash with
 * given extras, advances the main looper by 3 seconds and returns the activity Splash started.
 * Together they check how Section and Url pick a screen, what is kept in the AppInfo preferences
 * while signed in, how FcmNotification shows and dismisses, how Splash routes, and how the
 * connectivity receiver opens Offline.
 */
package com.zalmelix.studentportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    private Application app;
    /**
     * Picture file URL on the test server's port, which is read from the school.port system
     * property with the default shown.
     */
    private String picture;

    @Before
    public void setUp() {
        TestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
        // App's static account fields outlive a single test, so they are cleared here and each
        // test starts signed out unless it signs in.
        App.sAccountId = "";
        App.sUsername = "";
        picture = "http://127.0.0.1:" + Integer.getInteger("school.port", 18765) + "/files/notice.png";
    }

    /**
     * The gcm.n.* keys are where RemoteMessage reads its notification title and body from, and
     * gcm.n.e set to "1" marks the message as having a notification part. Section, Url and
     * DateTime become entries of its data map.
     */
    private static RemoteMessage message(String title, String body, String section, String url) {
        Bundle bundle = new Bundle();
        bundle.putString("from", "x@fcm.googleapis.com");
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.title", title);
        bundle.putString("gcm.n.body", body);
        bundle.putString("Section", section);
        bundle.putString("Url", url);
        bundle.putString("DateTime", "2026-12-07 09:30:00");
        return new RemoteMessage(bundle);
    }

    private Intent deliver(RemoteMessage message) {
        // Creates and starts the service, then hands it the message directly, as Firebase would on
        // delivery.
        Robolectric.setupService(FcmNotificationService.class).onMessageReceived(message);
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Takes the newest notification; if none was posted, get(-1) throws.
        Notification last = posted.get(posted.size() - 1);
        assertEquals("eSchool", last.getChannelId());
        // getSavedIntent gives the intent wrapped by the PendingIntent, that is, what tapping the
        // notification starts.
        return shadowOf(last.contentIntent).getSavedIntent();
    }

    /**
     * Sets the class on the caller's intent itself, then starts Splash with it.
     */
    private Intent splash(Intent extras) {
        Splash splash = Robolectric.buildActivity(Splash.class, extras.setClass(app, Splash.class)).setup().get();
        // Advances the main looper clock by 3 seconds so that Splash's delayed start of the next
        // screen runs.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        return shadowOf(splash).getNextStartedActivity();
    }

    /**
     * Clicks the first view whose text contains "Dismiss"; it throws if there is none.
     */
    private static void dismiss(Activity screen) {
        ArrayList<View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, "Dismiss", View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    /**
     * The AppInfo preferences hold the stored NotificationTitle and NotificationMessage, and the
     * AccountId that a test writes.
     */
    private SharedPreferences prefs() {
        return app.getSharedPreferences("AppInfo", Context.MODE_PRIVATE);
    }

    // Issue 14: a "Notifications" message for a signed-in parent is posted, stored, and its tap opens FcmNotification.
    @Test
    public void messagePostsNotificationThatOpensFcmNotification() {
        // Signs in first, because the notification is stored only for a signed-in parent.
        TestSupport.signIn("parent.raza", "raza123");
        Intent tap = deliver(message("Fee reminder", "Fees are due on <b>10 December</b>.", "Notifications", ""));
        assertEquals(FcmNotification.class.getName(), tap.getComponent().getClassName());
        assertEquals("Fee reminder", tap.getStringExtra("Title"));
        assertEquals("Fees are due on <b>10 December</b>.", tap.getStringExtra("Message"));
        assertEquals("Notifications", tap.getStringExtra("Section"));
        assertEquals("2026-12-07 09:30:00", tap.getStringExtra("DateTime"));
        assertEquals("Fee reminder", prefs().getString("NotificationTitle", ""));
        assertEquals("Fees are due on <b>10 December</b>.", prefs().getString("NotificationMessage", ""));
    }

    // Issue 14: the tap opens the viewer the Url names for other sections; nothing is stored when signed out.
    @Test
    public void messageRoutesByUrlAndStoresOnlyWhenSignedIn() {
        // This test never signs in, so nothing is stored. The upper-case .PDF ending still routes
        // to PdfViewer with the URL passed on.
        Intent pdf = deliver(message("Circular", "Read it", "Notices", "http://x/files/CIRCULAR.PDF"));
        assertEquals(PdfViewer.class.getName(), pdf.getComponent().getClassName());
        assertEquals("http://x/files/CIRCULAR.PDF", pdf.getStringExtra("URL"));
        // A picture Url does not change the screen when Section is Notifications or empty:
        // FcmNotification opens in both cases.
        Intent notification = deliver(message("Note", "Hello", "Notifications", picture));
        assertEquals(FcmNotification.class.getName(), notification.getComponent().getClassName());
        Intent noSection = deliver(message("Note", "Hello", "", picture));
        assertEquals(FcmNotification.class.getName(), noSection.getComponent().getClassName());
        assertEquals("", prefs().getString("NotificationTitle", ""));
    }

    // Issue 14: FcmNotification shows the stored notification; Dismiss clears it and opens Home.
    @Test
    public void fcmNotificationShowsStoredNotificationAndDismisses() throws Exception {
        TestSupport.signIn("parent.raza", "raza123");
        deliver(message("Fee reminder", "Fees are due on 10 December.", "Notifications", ""));
        Activity screen = TestSupport.open(new Intent(app, FcmNotification.class));
        assertEquals("Fee reminder", ((TextView) screen.findViewById(R.id.tvTitle)).getText().toString());
        // The WebView's load data is Base64 text, so it is decoded before its HTML is searched for
        // the message.
        String html = new String(Base64.decode(shadowOf((WebView) screen.findViewById(R.id.wvMessage)).getLastLoadData().data, Base64.DEFAULT));
        assertTrue(html.contains("Fees are due on 10 December."));

        dismiss(screen);
        // The default "x" tells a value cleared to "" apart from a missing key.
        assertEquals("", prefs().getString("NotificationTitle", "x"));
        assertEquals("", prefs().getString("NotificationMessage", "x"));
        assertEquals(Home.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    // Issue 14: FcmNotification opened by a tap dismisses to Home on the tap's Section; with nothing to show it closes.
    @Test
    public void fcmNotificationDismissesToSectionOrCloses() throws Exception {
        // This test is signed out, so FcmNotification shows the tap's extras rather than stored
        // values.
        Activity screen = TestSupport.open(deliver(message("Holiday", "School is closed on Friday.", "Notices", "")));
        assertEquals("Holiday", ((TextView) screen.findViewById(R.id.tvTitle)).getText().toString());
        dismiss(screen);
        Intent home = shadowOf(screen).getNextStartedActivity();
        assertEquals("Notices", home.getStringExtra("Section"));
        // -1 as the default makes sure Tab was really sent as 0 and not just missing.
        assertEquals(0, home.getIntExtra("Tab", -1));
        // Opened a second time with no extras and nothing stored, the screen finishes at once.
        assertTrue(TestSupport.open(new Intent(app, FcmNotification.class)).isFinishing());
    }

    // Issue 14: Splash started with notification extras for a signed-in parent opens FcmNotification with them.
    @Test
    public void splashRoutesNotificationExtras() {
        TestSupport.signIn("parent.raza", "raza123");
        Intent next = splash(new Intent().putExtra("Title", "Fee reminder").putExtra("Message", "Fees are due.")
                .putExtra("Section", "Notifications").putExtra("DateTime", "2026-12-07 09:30:00"));
        assertEquals(FcmNotification.class.getName(), next.getComponent().getClassName());
        assertEquals("Fee reminder", next.getStringExtra("Title"));
        assertEquals("Fees are due.", next.getStringExtra("Message"));
        assertEquals("Notifications", next.getStringExtra("Section"));
        assertEquals("2026-12-07 09:30:00", next.getStringExtra("DateTime"));
    }

    // Issue 14: Splash opens App when signed out or without both Title and Message, and PdfViewer for a PDF link.
    // Issue 26: a splash left by Back opens nothing.
    @Test
    public void splashRoutingBranches() {
        Intent signedOut = splash(new Intent().putExtra("Title", "T").putExtra("Message", "M"));
        assertEquals(App.class.getName(), signedOut.getComponent().getClassName());
        // Writes AccountId straight into the preferences, so Splash treats the following cases as
        // signed in.
        prefs().edit().putString("AccountId", "1001").commit();
        Intent noMessage = splash(new Intent().putExtra("Title", "T"));
        assertEquals(App.class.getName(), noMessage.getComponent().getClassName());
        Intent pdf = splash(new Intent().putExtra("Title", "T").putExtra("Message", "M")
                .putExtra("Section", "Exams").putExtra("Url", "http://x/files/report.pdf"));
        assertEquals(PdfViewer.class.getName(), pdf.getComponent().getClassName());
        assertEquals("http://x/files/report.pdf", pdf.getStringExtra("URL"));
        assertEquals("Exams", pdf.getStringExtra("Section"));
        // Back before the 3 seconds end opens nothing.
        ActivityController<Splash> left = Robolectric.buildActivity(Splash.class, new Intent(app, Splash.class)).setup();
        // Back is pressed and the activity destroyed before the 3 seconds pass; idling afterwards
        // must start nothing.
        left.get().onBackPressed();
        left.pause().stop().destroy();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertNull(shadowOf(left.get()).getNextStartedActivity());
    }

    // Issue 7: a Notices picture opens PictureViewer on that picture from the notification and from Splash; Up opens Home on Notices.
    @Test
    public void noticePictureOpensPictureViewerAndUpGoesToNotices() throws Exception {
        TestSupport.signIn("parent.raza", "raza123");
        Intent tap = deliver(message("Sports day", "See the picture", "Notices", picture));
        assertEquals(PictureViewer.class.getName(), tap.getComponent().getClassName());
        assertEquals(picture, tap.getStringExtra("Picture"));
        Intent fromSplash = splash(new Intent().putExtra("Title", "Sports day").putExtra("Message", "See the picture")
                .putExtra("Section", "Notices").putExtra("Url", picture));
        assertEquals(PictureViewer.class.getName(), fromSplash.getComponent().getClassName());
        assertEquals(picture, fromSplash.getStringExtra("Picture"));

        PictureViewer viewer = (PictureViewer) TestSupport.open(tap);
        viewer.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Intent home = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Home.class.getName(), home.getComponent().getClassName());
        assertEquals("Notices", home.getStringExtra("Section"));
    }

    // Issue 18: Splash registers InternetReceiver once at run time; a lost connection opens Offline
    // with its message and is logged, a connection opens nothing.
    @Test
    public void lostConnectionOpensOffline() throws Exception {
        // Splash runs twice, but the receiver must be registered once: the log checked below holds
        // one line per broadcast.
        splash(new Intent());
        splash(new Intent());
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The default shadow reports an active network, so this broadcast is logged as connected
        // and starts nothing.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(app).getNextStartedActivity());
        // A null active network stands for a lost connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        Intent offline = shadowOf(app).getNextStartedActivity();
        assertEquals(Offline.class.getName(), offline.getComponent().getClassName());
        // The receiver starts Offline from a non-activity context, which Android requires to carry
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((offline.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Exactly one screen was started for the lost connection.
        assertNull(shadowOf(app).getNextStartedActivity());
        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("StudentPortal")) logged.add(item.msg);
        assertEquals(List.of("Internet Connected", "Internet Disconnected"), logged);
        ArrayList<View> found = new ArrayList<>();
        TestSupport.open(offline).getWindow().getDecorView().findViewsWithText(found, "No internet connection", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
    }
}
