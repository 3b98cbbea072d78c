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
 * Posts every incoming FCM message as a system notification, optionally stores its text, and
 * announces it to in-process receivers.
 */
public class FcmNotificationService extends FirebaseMessagingService {
	
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {

		SharedPreferences.Editor edtrApp = getSharedPreferences(App.APP_INFO, Context.MODE_PRIVATE).edit();

		// Notification channels exist only from API 26. Creating one with an existing id every
		// time is allowed, but it does not change the importance or vibration of a channel the
		// system already holds.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

			NotificationChannel notificationChannel = new NotificationChannel("eSchool", "eSchoolChannel", NotificationManager.IMPORTANCE_HIGH);
			notificationChannel.setDescription("eSchool Notifications");
			notificationChannel.enableLights(true);
			notificationChannel.setLightColor(Color.BLUE);
			notificationChannel.enableVibration(true);
			// Durations in milliseconds alternating off and on, starting with a 100 ms delay
			// before the first buzz.
			notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
			notificationChannel.setShowBadge(true);
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		// Missing titles and bodies become "" so that the Html, equality and extra calls below
		// never get null.
		String NotificationTitle = "";
		String NotificationMessage = "";
		if (remoteMessage.getNotification() != null) {
			NotificationTitle = remoteMessage.getNotification().getTitle();
			if (NotificationTitle == null) { NotificationTitle = ""; }
			NotificationMessage = remoteMessage.getNotification().getBody();
			if (NotificationMessage == null) { NotificationMessage = ""; }
		}

		String Url = "";
		String Action = "";
		String Section = "";
		String DateTime = "";

		// Absent or null data values stay "", so the equalsIgnoreCase checks below cannot throw.
		if (remoteMessage.getData().size() > 0) {
			if (remoteMessage.getData().containsKey("Url")) { if (remoteMessage.getData().get("Url") != null) { Url = remoteMessage.getData().get("Url"); } }
			if (remoteMessage.getData().containsKey("Action")) { if (remoteMessage.getData().get("Action") != null) { Action = remoteMessage.getData().get("Action"); } }
			if (remoteMessage.getData().containsKey("Section")) { if (remoteMessage.getData().get("Section") != null) { Section = remoteMessage.getData().get("Section"); } }
			if (remoteMessage.getData().containsKey("DateTime")) { if (remoteMessage.getData().get("DateTime") != null) { DateTime = remoteMessage.getData().get("DateTime"); } }
		}

		// The text is stored only when an account id is set and Section is "Notifications" in any
		// case. commit writes synchronously before the notification is posted.
		if (!App.sAccountId.equalsIgnoreCase("")) {
			if (Section.equalsIgnoreCase("Notifications")) {
				edtrApp.putString("NotificationTitle", NotificationTitle);
				edtrApp.putString("NotificationMessage", NotificationMessage);
				edtrApp.commit();
			}
		}

		// The channel id given here is replaced by setChannelId("eSchool") below, which matches
		// the channel created above.
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, getResources().getString(R.string.app_name))
				.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
				.setPriority(NotificationCompat.PRIORITY_MAX)
				.setCategory(NotificationCompat.CATEGORY_MESSAGE)
				.setChannelId("eSchool")
				.setAutoCancel(true)
				.setSmallIcon(R.mipmap.ic_launcher)
				.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
				.setContentTitle(Html.fromHtml(NotificationTitle))
				.setTicker(Html.fromHtml(NotificationTitle))
				.setContentText(Html.fromHtml(NotificationMessage))
				.setSubText("https://www.school.example/")
				.setNumber(1)
				.setDefaults(NotificationCompat.DEFAULT_ALL)
				.setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(Html.fromHtml(NotificationMessage)));

			Intent notificationIntent = new Intent(getBaseContext(), FcmNotification.class);
			// A viewer opens only for a non-empty Section other than "Notifications" with a
			// non-empty Url. A ".pdf" suffix in any case picks PdfViewer and anything else picks
			// PictureViewer. All other messages open FcmNotification without a URL extra.
			if (!Section.equalsIgnoreCase("") && !Section.equalsIgnoreCase("Notifications") && !Url.equalsIgnoreCase("")) {
				if (Url.toLowerCase().endsWith(".pdf")) {
					notificationIntent = new Intent(getBaseContext(), PdfViewer.class);
					notificationIntent.putExtra("URL", Url);
				} else {
					notificationIntent = new Intent(getBaseContext(), PictureViewer.class);
					notificationIntent.putExtra("Picture", Url);
				}
			}
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			notificationIntent.putExtra("Title", NotificationTitle);
			notificationIntent.putExtra("Message", NotificationMessage);
			notificationIntent.putExtra("DateTime", DateTime);
			notificationIntent.putExtra("Section", Section);
			notificationIntent.putExtra("Action", Action);

		// Each message gets a fresh id, so notifications never replace one another.
		int NotificationID = App.aiNotification.incrementAndGet();

			// Using the id as request code keeps each PendingIntent separate. Otherwise
			// FLAG_UPDATE_CURRENT would overwrite the extras of earlier notifications.
			PendingIntent contentIntent = PendingIntent.getActivity(this, NotificationID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			notificationBuilder.setContentIntent(contentIntent);

		PowerManager.WakeLock wakeLock = ((PowerManager) this.getSystemService(Context.POWER_SERVICE))
				.newWakeLock(
						PowerManager.FULL_WAKE_LOCK
								| PowerManager.ACQUIRE_CAUSES_WAKEUP,
						getApplicationContext().getPackageName() + ":StudentPortal");

		// The timeout releases the lock after 15 s, since it is never released explicitly.
		wakeLock.acquire(15000);

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(NotificationID, notificationBuilder.build());

		// Failures are swallowed because the notification is already posted.
		try {
			Intent localIntent = new Intent("NEW_NOTIFICATION");
			LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
		} catch (Exception ignored) { }
	}
}
