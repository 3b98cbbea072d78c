/*
 * Entry screen that initializes Firebase and Crashlytics and registers one connectivity receiver
 * for the application. It sets window flags so the screen turns on and shows over the lock screen.
 * After a three-second delay it opens the next screen and finishes. The target is App by default,
 * but when launched with Title and Message extras and a stored account id it opens a notification,
 * PDF or picture viewer with the notification's details. onDestroy cancels the pending start.
 */
package com.zalmelix.studentportal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class Splash extends Activity {

    // The application context InternetReceiver is registered with.
    private static Context cReceiverContext;

    // Holds the delayed start of the next screen, so onDestroy can drop it.
    private Handler hHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        // initialize firebase
        FirebaseApp.initializeApp(this);


        // initialize crashlytics
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        // Android 7+ delivers CONNECTIVITY_CHANGE only to receivers registered at run time, so the
        // receiver is registered here, once for the application.
        if (cReceiverContext != getApplicationContext()) {
            // The static field survives this activity being recreated in the same process, and the
            // application context is the same object there, so later launches skip registration. A
            // new process starts with null and registers again.
            cReceiverContext = getApplicationContext();
            cReceiverContext.registerReceiver(new InternetReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }

        // Together these flags let the splash wake the device and appear over the keyguard, for
        // example when opened from a notification.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Created on the main thread, so the delayed Runnable also runs on the main thread and may
        // start activities.
        hHandler = new Handler();
        // Fires after 3000 ms, unless onDestroy removes it first.
        hHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Default target, used unless the notification extras and a stored account id
                // below change it.
                Intent intent = new Intent(getApplicationContext(), App.class);

                if(getIntent().getExtras() != null) {
                    if(getIntent().hasExtra("Title") && getIntent().hasExtra("Message")) {
                        // With no stored AccountId, or an empty one, routing is skipped and App
                        // opens without any notification extras.
                        String sAccountId = getSharedPreferences("AppInfo", MODE_PRIVATE).getString("AccountId", "");

                        if(!sAccountId.equalsIgnoreCase("")) {
                            String sUrl = "";
                            // Both the presence check and the null check are needed so that a
                            // missing or null extra becomes "".
                            if(getIntent().hasExtra("Url") && getIntent().getStringExtra("Url") != null) sUrl = getIntent().getStringExtra("Url");

                            String sSection = "";
                            if(getIntent().hasExtra("Section") && getIntent().getStringExtra("Section") != null) sSection = getIntent().getStringExtra("Section");

                            String sAction = "";
                            if(getIntent().hasExtra("Action") && getIntent().getStringExtra("Action") != null) sAction = getIntent().getStringExtra("Action");

                            String sDateTime = "";
                            if(getIntent().hasExtra("DateTime") && getIntent().getStringExtra("DateTime") != null) sDateTime = getIntent().getStringExtra("DateTime");

                            intent = new Intent(getApplicationContext(), FcmNotification.class);

                            // Only a non-empty section other than "Notifications" with a non-empty
                            // Url opens a viewer. For example Section "Results" with a Url ending
                            // in ".PDF" lowercases to ".pdf" and opens PdfViewer; an empty Url
                            // stays on FcmNotification.
                            if(!sSection.equalsIgnoreCase("") && !sSection.equalsIgnoreCase("Notifications") && !sUrl.equalsIgnoreCase("")) {
                                // Each viewer gets the link under the name it reads: "URL" or "Picture".
                                if(sUrl.toLowerCase().endsWith(".pdf")) {
                                    intent = new Intent(getBaseContext(), PdfViewer.class);
                                    intent.putExtra("URL", sUrl);
                                } else {
                                    intent = new Intent(getBaseContext(), PictureViewer.class);
                                    intent.putExtra("Picture", sUrl);
                                }
                            }

                            // Every notification target gets the same extras.
                            intent.putExtra("Title", getIntent().getStringExtra("Title"));
                            intent.putExtra("Message", getIntent().getStringExtra("Message"));

                            intent.putExtra("Section", sSection);
                            intent.putExtra("Action", sAction);
                            intent.putExtra("DateTime", sDateTime);
                        }
                    }
                }

                startActivity(intent);

                // Removes the splash from the back stack so Back from the next screen does not
                // return here.
                finish();
            }
        }, 3000L);
    }

    @Override
    public void onDestroy() {
        // Leaving the splash before the delay ends (Back) opens nothing.
        hHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

}
