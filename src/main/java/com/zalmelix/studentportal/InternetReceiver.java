/*
 * On each broadcast it receives, checks whether an active network is available and connected, logs
 * the result, and opens the Offline screen when it is not.
 */
package com.zalmelix.studentportal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

public class InternetReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            boolean bInternetConnected = false;
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            // Each step stops at a null manager or null network info and leaves the flag false, so
            // having no active network counts as offline.
            if (connectivityManager != null)
                if (connectivityManager.getActiveNetworkInfo() != null)
                    if (connectivityManager.getActiveNetworkInfo().isAvailable())
                        if (connectivityManager.getActiveNetworkInfo().isConnected())
                            bInternetConnected = true;

            if (bInternetConnected)
                Log.e("StudentPortal", "Internet Connected");
            else {
                Log.e("StudentPortal", "Internet Disconnected");
                // A receiver's context has no task of its own to start a screen in.
                context.startActivity(new Intent(context, Offline.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        } catch (Exception ex) {}
    }
}
