/*
 * Shows a push notification's title and HTML message. The fields come from the launching intent;
 * when both title and message are empty, the title and message cached in the "AppInfo" preferences
 * are used instead, and the activity closes if both are still empty. The message is wrapped in an
 * HTML page and shown in a WebView, with a progress box shown until the page finishes or fails,
 * and any link tapped inside it opens outside the app. dismiss() clears the cached fields, then
 * either opens Home with section and tab extras, when this activity is the task root, or goes
 * back.
 */
package com.zalmelix.studentportal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Base64;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class FcmNotification extends Activity
{
    /**
     * Each field is forced to a non-null string in onCreate, so the equalsIgnoreCase checks here
     * and in dismiss() cannot throw; sSection is read again in dismiss().
     */
    public String sTitle, sMessage, sPicture, sAction, sSection, sDateTime;

    /**
     * Created only after the page load has been started, and dismissed by the WebViewClient on
     * either page finish or error.
     */
    public ProgressBox progressBox;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fcm_notification);

        //Obtain the application parameters
        SharedPreferences objPreferences = getSharedPreferences("AppInfo", Context.MODE_PRIVATE);
        // Restores the user from preferences only when the shared static account id is empty, so
        // the Crashlytics calls below still get a user id and username.
        if (App.sAccountId.equalsIgnoreCase("")) {
            App.sUsername = objPreferences.getString("Username", "");
            App.sAccountId = objPreferences.getString("AccountId", "");
        }

        //Initialize the Crashlytics
        FirebaseCrashlytics objCrashlytics = FirebaseCrashlytics.getInstance();
        objCrashlytics.setCrashlyticsCollectionEnabled(true);
        objCrashlytics.setUserId(App.sAccountId);
        objCrashlytics.setCustomKey("Username", App.sUsername);

        Intent objIntent = getIntent();
        sTitle = objIntent.getStringExtra("Title");
        sMessage = objIntent.getStringExtra("Message");
        sPicture = objIntent.getStringExtra("Picture");
        sAction = objIntent.getStringExtra("Action");
        sSection = objIntent.getStringExtra("Section");
        sDateTime = objIntent.getStringExtra("DateTime");

        // Missing extras become "", so a notification sent without, say, a Section still reaches
        // dismiss() as an empty section rather than null.
        if(sTitle==null) { sTitle = ""; }
        if(sMessage==null) { sMessage = ""; }
        if(sPicture==null) { sPicture = ""; }
        if(sAction==null) { sAction = ""; }
        if(sSection==null) { sSection = ""; }
        if(sDateTime==null) { sDateTime = ""; }

        // The cache is used only when both extras are empty. A title of "Exam" with no message
        // keeps the intent values and leaves the cached message unused.
        if(sTitle.equalsIgnoreCase("")&&sMessage.equalsIgnoreCase("")) {
            //Load the cached notification fields
            sTitle = objPreferences.getString("NotificationTitle", "");
            sMessage = objPreferences.getString("NotificationMessage", "");
        }

        //Display the Notification title on TextView
        TextView tvTitle = findViewById(R.id.tvTitle);
        // Html.fromHtml interprets markup in the title. The title is set before the emptiness
        // check, so it is already on screen if the window then closes.
        tvTitle.setText(Html.fromHtml(sTitle));

        //Close the window if no information is available to be displayed
        if(sTitle.equalsIgnoreCase("")&&sMessage.equalsIgnoreCase(""))
        {
            // The return stops the WebView setup from running on an activity that is already
            // finishing.
            finish();
            return;
        }

        final WebView webView = findViewById(R.id.wvMessage);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        // No-cache mode, together with clearCache and clearHistory below, makes the linked
        // stylesheet load from the network on every display.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE); // Load online by default
        webSettings.setBuiltInZoomControls(false);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setDomStorageEnabled(true);

        webView.clearCache(true);
        webView.clearHistory();

        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setInitialScale(100);
        webView.setBackgroundColor(getResources().getColor(R.color.blocksBg));

        //Build the html document wrapping the notification message
        String sHtml = "<!DOCTYPE html>"+
            "<html lang=\"en\">"+
            "<head>"+
            "  <title>Notification</title>"+
            "  <meta charset=\"UTF-8\" />"+
            "  <meta name=\"viewport\" content=\"width=device-width, initial-scale=1, maximum-scale=3, user-scalable=yes\" />"+
            "  <base href=\"https://www.portal.example/\" />"+
            "  <link type=\"text/css\" rel=\"stylesheet\" href=\"https://database.portal.example/api/studentportal/css/default.css\" />"+
            "</head>"+
            "<body bgcolor=\"#fcf1d2\">"+
            "  <div style=\"padding:10px 5px 10px 5px;\">"+sMessage+"</div>"+
            "</body>"+
            "</html>";

        try
        {
            // The message is inserted into the body without escaping. Base64 encoding lets
            // loadData take the markup without percent-encoding it, and if UTF-8 encoding throws,
            // the raw string is loaded instead.
            String base64 = Base64.encodeToString(sHtml.getBytes("UTF-8"), Base64.DEFAULT);
            webView.loadData(base64, "text/html; charset=utf-8", "base64");
        }
        catch(Exception objException)
        {
            webView.loadData(sHtml, "text/html", "UTF-8");
        }

        //Initialize the progress box and display it
        progressBox = ProgressBox.setup(this);
        progressBox.show();
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view,url);

                //Hide the progress box after page is fully downloaded
                if(progressBox!=null&&progressBox.isShowing())
                {
                    progressBox.dismiss();
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                super.onPageStarted(view,url,favicon);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                // Any load error closes the notification window after a toast, so the user never
                // sees a half-rendered message.
                super.onReceivedError(view,errorCode,description,failingUrl);

                //Hide the progress box if shown
                if(progressBox!=null&&progressBox.isShowing())
                {
                    progressBox.dismiss();
                }

                //Display the error and finish the activity
                Toast.makeText(getBaseContext(),"An ERROR occurred while loading the Notification.\n\nPlease re-try.",Toast.LENGTH_LONG).show();
                finish();
            }

            // Returns true for every URL, so the WebView never navigates away from the message. If
            // no app can handle the link, the exception is ignored and nothing happens.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                //Open the link in the browser rather in the web view
                try
                {
                    Intent objIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(objIntent);
                }
                catch(Exception objException)
                {
                }

                //Return true to stop loading the url in the current web view
                return(true);
            }
        });
    }

    /**
     * Clearing the cached title and message means a later launch with no extras finishes at once
     * instead of showing this notification again.
     */
    public void dismiss(View view)
    {
        //Remove the cached notification fields
        SharedPreferences.Editor objEditor = getSharedPreferences("AppInfo", Context.MODE_PRIVATE).edit();
        objEditor.putString("NotificationTitle","");
        objEditor.putString("NotificationMessage","");
        objEditor.commit();

        //Check if this is the root activity then open the Home activity instead of going back
        if(isTaskRoot())
        {
            //Open the home activity while going back from this activity
            Intent objIntent = new Intent(getApplicationContext(),Home.class);

            //Check the section name and allow the user to navigate to the respective page
            if(sSection.equalsIgnoreCase("Overview"))
            {
                // "Overview" sends only Tab 0; "Notices" or "Notifications" send both the section
                // and Tab 0; any other value, including "", sends only the Section extra. For
                // example, sSection "" gives Section "" and no Tab.
                objIntent.putExtra("Tab",0);
            }
            else if(sSection.equalsIgnoreCase("Notices")||sSection.equalsIgnoreCase("Notifications"))
            {
                objIntent.putExtra("Section",sSection);
                objIntent.putExtra("Tab",0);
            }
            else
            {
                objIntent.putExtra("Section",sSection);
            }

            startActivity(objIntent);
        }
        else
        {
            //Go back on the activity stack
            onBackPressed();
        }

        //Finish the activity
        finish();
    }
}
