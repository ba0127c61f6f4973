/*
 * Turns incoming push data messages into stored login records and system notifications. Nothing
 * happens unless the database holds a current credential with a non-empty user name. A payload
 * carrying only "showmsg" becomes a plain titled notification. A "message" payload is parsed as
 * JSON and routed by its "extraSecurity" value to the update screen, to the extra-security screen,
 * or, when the key is absent, to a saved log entry plus the notify screen. showNotification is the
 * single place that picks the target activity, builds the notification with sound or vibration
 * from the "vibrate" preference, and posts it.
 */
package com.galsavo.authshield.services;

import model.AccountItem;
import model.LogEntry;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import app.renmevel.AppConfig;
import app.renmevel.AppUtils;
import app.renmevel.Logger;

import auth.store.AuthDatabaseHelper;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.galsavo.authshield.activity.ExtraLayerSecurity;
import com.galsavo.authshield.activity.NotifyScreen;
import com.galsavo.authshield.activity.UpdateMail;
import com.ril.rilpass.R;

import java.text.ParseException;

import org.json.JSONObject;

import push.InstanceIdService;

public class MyFirebase extends InstanceIdService {

	/**
	 * Type codes passed to showNotification; each one selects the activity and extras of the
	 * tapped notification.
	 */
	int typeUpdateMail = 1;
	int typeExtraSecurity = 2;
	int typeNotifyScreen = 3;
	int typeShowMessage = 4;

	String defaultTitle = "IRM Logon Notification";
	String defaultText = "Your notification from the service";
	String defaultDetail = "Please check for further detail.";
	String channelId = "my_channel_01";

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {

		Log.e("MyFMService", "FCM Message Id: " + remoteMessage.getMessageId());
		Log.e("MyFMService",
				"FCM Notification Message: " + remoteMessage.getNotification());
		Log.e("MyFMService", "FCM Data Message: " + remoteMessage.getData());
		String message;
		try {
			// Pushes are dropped while no signed-in account is stored.
			AccountItem item = AuthDatabaseHelper.getInstance(this)
					.getCurrentCredential();
			if (item == null)
				return;
			if (item.getUsrName() == null)
				return;
			if (item.getUsrName().isEmpty())
				return;
			// Without a "message" key the method returns here, whether or not a "showmsg" payload
			// was shown.
			if (!remoteMessage.getData().containsKey("message")) {
				if (remoteMessage.getData().containsKey("showmsg")) {
					String showMessage = remoteMessage.getData().get(
							"showmsg");
					showNotification(new JSONObject(showMessage),
							typeShowMessage);
				}
				return;

			}
			message = remoteMessage.getData().get(
					"message");
			if (message == null)
				return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		try {
			Log.e("push_notification", message);
			Logger.logInfo("MyFMService", "onHandleIntent",
					message);
			JSONObject json = new JSONObject(message);
			// A string value is compared case-insensitively: "deny" opens the update screen,
			// "true" goes to the extra-security check, and any other string is dropped. A Boolean
			// true also goes to the check. false and values of other types do nothing.
			if (json.has("extraSecurity")) {

				if (json.get("extraSecurity") instanceof String) {

					if (json.getString("extraSecurity").equalsIgnoreCase(
							"deny")) {
						showUpdateMail(json);
					} else if (json.getString("extraSecurity").equalsIgnoreCase(
							"true")) {
						handleExtraSecurity(json);
					} else {
						return;
					}
				} else {
					if (json.get("extraSecurity") instanceof Boolean) {
						if (json.getBoolean("extraSecurity")) {
							handleExtraSecurity(json);
						} else {
							return;
						}

					}
				}
			} else {
				// The log entry is written before the notification, so a tap on it can already
				// find the record.
				storeLoginLog(json);
				showNotifyScreen(json);
			}
		} catch (Exception e) {
			Log.e("push_notification", "message not handled", e);
		}
	}

	private void storeLoginLog(JSONObject json) {
		try {
			// Every key up to "country" is required, because getString throws on an absent key;
			// one missing key skips the whole entry through the outer catch.
			String username = (json.getString("User") != null) ? (json
					.getString("User").trim()) : (""); //$NON-NLS-1$ //$NON-NLS-2$
			String ip = (json.getString("IP") != null) ? (json.getString("IP")
					.trim()) : ("");
			String lastLoginTime = (json.getString("Date") != null) ? (json
					.getString("Date").trim()) : ("");
			String appname = (json.getString("AppName") != null) ? (json
					.getString("AppName").trim()) : ("");
			String org = (json.getString("Organization") != null) ? (json
					.getString("Organization").trim()) : ("");
			String ranKey = (json.getString("Key") != null) ? (json
					.getString("Key").trim()) : ("");
			String appid = (json.getString("appId") != null) ? (json
					.getString("appId").trim()) : ("");
			String location="";
			String city = (!((json.getString("city") != null) && (!json.getString(
					"city").isEmpty()))) ? ("") : (json.getString("city")
					.trim());
			String country = (!((json.getString("country") != null) && (!json
					.getString("country").isEmpty()))) ? ("") : (json
					.getString("country").trim());
			// Builds the same city/country string as the update screen: "Paris" and "" give
			// "Paris", while "" and "" give "".
			if (!city.isEmpty()) {
				if (!country.isEmpty()) {
					location = city + "," + country;
				} else {
					location = city;
				}
			} else {
				if (!country.isEmpty()) {
					location = country;
				} else {
					location = "";
				}
			}
			String pushQuery="";
			// PushQuery is optional; its own catch leaves it empty without losing the entry.
			try{
				if(json.getString("PushQuery")!=null)
					pushQuery = json.getString("PushQuery");
			}catch (Exception e){}
			LogEntry item = new LogEntry();
			item.setUserName(username);
			item.setApplicationName(appname);
			item.setOrganization(org);
			item.setDateTime(lastLoginTime);
			item.setRanKey(ranKey);
			item.setAppId(appid);
			item.setLocation(location);
			// -1 marks the entry as having no recorded result yet.
			item.setResult(-1);
			item.setIpAddress(ip);
			item.setPushQuery(pushQuery);

			try {
				// The key "Lastlogin" only selects the parser; its value is not read. If parsing
				// fails, the unformatted date string is stored as the format date.
				if (json.has("Lastlogin")) {

					lastLoginTime = AppUtils.getInstance().parseHttpDate(
							lastLoginTime);
				} else {

					lastLoginTime = AppUtils.getInstance().convertMonthDate(
							lastLoginTime);
				}

			} catch (ParseException e) {
				if (AppConfig.debug) {
					e.printStackTrace();
				}
			}
			item.setFormatDate(lastLoginTime);
			AuthDatabaseHelper.getInstance(this).insertLog(item);
		} catch (Exception e) {
			if (AppConfig.debug) {
				e.printStackTrace();
			}
		}
	}

	private void handleExtraSecurity(final JSONObject json) {

		// The extra-security notification appears only on an active Wi-Fi connection. Another
		// connected network type gets a toast, and no connection gets nothing.
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		if (activeNetwork != null && activeNetwork.isConnected()) {
			if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
				showExtraSecurity(json);
			} else {
				// Messages arrive on a worker thread, and a toast needs the main thread.
				new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(this, "You are moved to a secure location",
						Toast.LENGTH_SHORT).show());
			}
		}

	}

	private void showUpdateMail(JSONObject json) {
		showNotification(json, typeUpdateMail);
	}

	private void showExtraSecurity(JSONObject json) {

		showNotification(json, typeExtraSecurity);


	}

	/**
	 * Builds and posts the notification for the given message type.
	 */

	@TargetApi(Build.VERSION_CODES.O)
	public void showNotification(JSONObject json, int type) {
		Intent resultIntent;
		String title = "";
		String text = "";
		// Only this type saves the payload through AppUtils before building the intent.
		if (type == typeNotifyScreen) {
			AppUtils.saveNotification(this, json);
			resultIntent = new Intent(this, NotifyScreen.class);
			resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			resultIntent.putExtra("Notification_Details", json.toString());
			resultIntent.putExtra("from", getString(R.string.notificationservice));

		} else if (type == typeExtraSecurity) {
			resultIntent = new Intent(this, ExtraLayerSecurity.class);
			resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			resultIntent.putExtra("Notification_Details", json.toString());
		} else if (type == typeUpdateMail) {
			resultIntent = new Intent(this, UpdateMail.class);
			resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			resultIntent.putExtra("Notification_Details", json.toString());
			resultIntent.putExtra("from", getString(R.string.notificationservice));
		}else if(type==typeShowMessage){
			// This intent carries the payload under "showmsg" instead of "Notification_Details"
			// and has no "from" extra.
			resultIntent=new Intent(this, NotifyScreen.class);
			resultIntent.putExtra("showmsg",json.toString());
			resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		}
		else {
			// Any other type value gets the notify-screen intent with its extras, but the payload
			// is not saved.
			resultIntent = new Intent(this, NotifyScreen.class);

			resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			resultIntent.putExtra("Notification_Details", json.toString());
			resultIntent.putExtra("from", getString(R.string.notificationservice));

		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
		builder.setSmallIcon(R.drawable.ic_about);
		int notificationColor = Color.parseColor("#1376B5");
		builder.setColor(notificationColor);
		builder.setLargeIcon(
				BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher));

		// Only "showmsg" notifications show payload text, and a missing title or body becomes an
		// empty string. All other types show the fixed default title and detail.
		if (type == typeShowMessage) {
			try {
				title = json.has("title") ? json.getString("title") : "";
				text = json.has("body") ? json.getString("body") : "";
				builder.setContentTitle(title);
				NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle(builder);
				bigTextStyle.bigText(text);
				builder.setContentText(text);
				builder.setTicker(title);

			} catch (Exception e) {
				if (AppConfig.debug) {
					e.printStackTrace();
				}
			}
		}else{
			builder.setContentTitle(defaultTitle);
			builder.setContentText(defaultDetail);
			builder.setTicker(defaultTitle);
		}

		builder.setWhen(System.currentTimeMillis());
		// The request code comes from the low 32 bits of the current time, so separate
		// notifications get separate PendingIntents. Otherwise FLAG_UPDATE_CURRENT would overwrite
		// the extras of an earlier one.
		builder.setContentIntent(PendingIntent.getActivity(this,
				(int) System.currentTimeMillis(), resultIntent,
				PendingIntent.FLAG_UPDATE_CURRENT));

		builder.setAutoCancel(true);

		SharedPreferences logindetails = getSharedPreferences("My_Pref", 0);
		boolean isVibrate;

		// With the preference unset (false), the notification plays a sound: the default tone for
		// "showmsg" and the bundled sound for other types. When it is true, the device vibrates
		// for 3000 ms right away instead.
		isVibrate = logindetails.getBoolean("vibrate", false);
		if (!isVibrate) {
			builder.setSound(type==typeShowMessage?RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION):Uri.parse("android.resource://"
					+ this.getPackageName() + "/" + R.raw.notification_sound));
		} else {
			((Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE))
					.vibrate(3000);
		}

		NotificationManager notificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// From Android O the channel controls sound and vibration. Once a channel with this id
		// exists, Android lets a later create call change only its name and description.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			builder.setChannelId(channelId);
			NotificationChannel channel = new NotificationChannel(channelId, defaultTitle, NotificationManager.IMPORTANCE_DEFAULT);

			if (!isVibrate) {
				AudioAttributes att;
				if(type==typeShowMessage){
					att = new AudioAttributes.Builder()
							.build();
					channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), att);
				}else{
					att = new AudioAttributes.Builder()
							.build();
					channel.setSound(Uri.parse("android.resource://"+ this.getPackageName() + "/" + R.raw.notification_sound), att);

				}

			} else {
				Vibrator v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
				// The platform reads the pattern as wait 1000 ms, vibrate 1000 ms, wait 1000 ms.
				long[] pattern = {1000, 1000, 1000};
				channel.setVibrationPattern(pattern);
				channel.setSound(null, null);
			}
			notificationManager.createNotificationChannel(channel);
		}
		// The fixed id 1 makes each new notification replace the one currently shown.
		notificationManager.notify(1, builder.build());
	}

	public void showNotifyScreen(JSONObject json) {
		showNotification(json, typeNotifyScreen);

	}

}
