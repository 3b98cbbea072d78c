package com.zalmelix.studentportal;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

import schoolserver.SchoolServer;

/** Shared steps of the tests: the stand-in server, waiting on the app's tasks, signing in. */
public class TestSupport {

    static SchoolServer server;

    /**
     * Starts a fresh stand-in school server (its data as the file holds it) at the port the
     * build sets. Tests call it first, so what one test changes on the server never reaches another.
     */
    public static synchronized void startServer() {
        if (server != null) server.stop();
        server = SchoolServer.start(Integer.getInteger("school.port", 18765));
    }

    /** Runs the main looper until the condition holds, while the app's AsyncTasks work. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Signs in through App's own screen and returns the intent it started (Dashboard on success). */
    public static Intent signIn(String username, String password) {
        ActivityController<App> controller = Robolectric.buildActivity(App.class).setup();
        App app = controller.get();
        ((EditText) app.findViewById(R.id.etUsername)).setText(username);
        ((EditText) app.findViewById(R.id.etPassword)).setText(password);
        app.findViewById(R.id.btnLogin).performClick();
        waitFor(() -> app.isFinishing() || app.findViewById(R.id.btnLogin).isEnabled());
        return shadowOf(app).getNextStartedActivity();
    }

    /** Starts the activity an intent names, as Android would, and returns it. */
    public static Activity open(Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
