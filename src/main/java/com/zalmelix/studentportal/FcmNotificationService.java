/*
 * Turns each incoming Firebase Cloud Messaging message into a system notification and tells the
 * rest of the app that one arrived. The notification payload supplies the title and body. The data
 * map supplies Url, Action, Section and DateTime, which choose the screen a tap opens and travel
 * to it as extras. When an account is set, messages for the Notifications section are also saved
 * to the AppInfo preferences. A shared counter on App gives every posted notification its own id
 * and pending-intent request code.
 */
package com.zalmelix.studentportal;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.PowerManager;
import android.text.Html;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Holds no fields of its own; each message is handled in one call, and only the preferences and
 * the App counter outlive it.
 */
public class FcmNotificationService extends FirebaseMessagingService {
	
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {

		// The editor is committed only in the Notifications branch below; in every other case it
		// is dropped unused.
		SharedPreferences.Editor edtrApp = getSharedPreferences("AppInfo", Context.MODE_PRIVATE).edit();

		// Notification channels exist only on Android 8.0 (API 26) and later. This block runs on
		// every message, so the "eSchool" id here must stay equal to the one passed to
		// setChannelId below.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

			NotificationChannel notificationChannel = new NotificationChannel("eSchool", "eSchoolChannel", NotificationManager.IMPORTANCE_HIGH);
			notificationChannel.setDescription("eSchool Notifications");
			notificationChannel.enableLights(true);
			notificationChannel.setLightColor(Color.BLUE);
			notificationChannel.enableVibration(true);
			// Android reads the pattern as alternating off and on durations in milliseconds, so
			// the phone waits 100 ms, vibrates 200 ms, pauses 300 ms, and so on.
			notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
			notificationChannel.setShowBadge(true);
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		// Both strings start empty, and a null title or body is replaced with "", so Html.fromHtml
		// and the extras below never receive null. A data-only message therefore posts a
		// notification with empty text.
		String sNotificationTitle = "";
		String sNotificationMessage = "";
		if (remoteMessage.getNotification() != null) {
			sNotificationTitle = remoteMessage.getNotification().getTitle();
			if (sNotificationTitle == null) { sNotificationTitle = ""; }
			sNotificationMessage = remoteMessage.getNotification().getBody();
			if (sNotificationMessage == null) { sNotificationMessage = ""; }
		}

		String sUrl = "";
		String sAction = "";
		String sSection = "";
		String sDateTime = "";

		// A key that is missing or mapped to null leaves its field as "", so the equalsIgnoreCase
		// checks further down need no null test.
		if (remoteMessage.getData().size() > 0) {
			if (remoteMessage.getData().containsKey("Url")) { if (remoteMessage.getData().get("Url") != null) { sUrl = remoteMessage.getData().get("Url"); } }
			if (remoteMessage.getData().containsKey("Action")) { if (remoteMessage.getData().get("Action") != null) { sAction = remoteMessage.getData().get("Action"); } }
			if (remoteMessage.getData().containsKey("Section")) { if (remoteMessage.getData().get("Section") != null) { sSection = remoteMessage.getData().get("Section"); } }
			if (remoteMessage.getData().containsKey("DateTime")) { if (remoteMessage.getData().get("DateTime") != null) { sDateTime = remoteMessage.getData().get("DateTime"); } }
		}

		// The latest Notifications-section title and message are kept only while an account id is
		// set. commit writes synchronously, before the notification is posted.
		if (!App.sAccountId.equalsIgnoreCase("")) {
			if (sSection.equalsIgnoreCase("Notifications")) {
				edtrApp.putString("NotificationTitle", sNotificationTitle);
				edtrApp.putString("NotificationMessage", sNotificationMessage);
				edtrApp.commit();
			}
		}

		// The channel id given to the constructor (the app_name string) is overridden by
		// setChannelId("eSchool"), so on API 26+ the notification goes to the channel created
		// above.
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, getResources().getString(R.string.app_name))
				.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
				.setPriority(NotificationCompat.PRIORITY_MAX)
				.setCategory(NotificationCompat.CATEGORY_MESSAGE)
				.setChannelId("eSchool")
				.setAutoCancel(true)
				.setSmallIcon(R.mipmap.ic_launcher)
				.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
				.setContentTitle(Html.fromHtml(sNotificationTitle))
				.setTicker(Html.fromHtml(sNotificationTitle))
				.setContentText(Html.fromHtml(sNotificationMessage))
				.setSubText("https://www.school.example/")
				.setNumber(1)
				.setDefaults(NotificationCompat.DEFAULT_ALL)
				.setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(Html.fromHtml(sNotificationMessage)));

			// FcmNotification is the default target. It is replaced only when Section is non-empty
			// and not "Notifications" and Url is non-empty.
			Intent notificationIntent = new Intent(getBaseContext(), FcmNotification.class);
			if (!sSection.equalsIgnoreCase("") && !sSection.equalsIgnoreCase("Notifications") && !sUrl.equalsIgnoreCase("")) {
				// The check lowercases the URL first, so ".../Timetable.PDF" opens PdfViewer with
				// the link under "URL". Any other link, such as ".../photo.jpg", goes to
				// PictureViewer under "Picture".
				if (sUrl.toLowerCase().endsWith(".pdf")) {
					notificationIntent = new Intent(getBaseContext(), PdfViewer.class);
					notificationIntent.putExtra("URL", sUrl);
				} else {
					notificationIntent = new Intent(getBaseContext(), PictureViewer.class);
					notificationIntent.putExtra("Picture", sUrl);
				}
			}
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			// With CLEAR_TOP, if the target activity is already in the task, the activities above
			// it are closed instead of stacking a new copy.
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Whichever target was chosen, it receives the same five string extras, none of them
			// null.
			notificationIntent.putExtra("Title", sNotificationTitle);
			notificationIntent.putExtra("Message", sNotificationMessage);
			notificationIntent.putExtra("DateTime", sDateTime);
			notificationIntent.putExtra("Section", sSection);
			notificationIntent.putExtra("Action", sAction);

		// The one incremented value serves as both the request code and the notification id. With
		// FLAG_UPDATE_CURRENT, a reused request code would overwrite the extras of an earlier
		// notification that is still showing, and a reused id would replace that notification.
		int iNotificationId = App.aiNotification.incrementAndGet();

			PendingIntent contentIntent = PendingIntent.getActivity(this, iNotificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			notificationBuilder.setContentIntent(contentIntent);

		// ACQUIRE_CAUSES_WAKEUP makes acquiring this lock turn the screen on as the notification
		// arrives. The tag joins the package name with a fixed suffix.
		PowerManager.WakeLock wakeLock = ((PowerManager) this.getSystemService(Context.POWER_SERVICE))
				.newWakeLock(
						PowerManager.FULL_WAKE_LOCK
								| PowerManager.ACQUIRE_CAUSES_WAKEUP,
						getApplicationContext().getPackageName() + ":StudentPortal");

		// A timed acquire releases itself after 15 000 ms, so no release() call follows.
		wakeLock.acquire(15000);

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(iNotificationId, notificationBuilder.build());

		// The broadcast carries no extras, so receivers must reread any state they need. A failure
		// to send is swallowed so that the already posted notification stands.
		try {
			Intent localIntent = new Intent("NEW_NOTIFICATION");
			LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
		} catch (Exception ignored) { }
	}
}
