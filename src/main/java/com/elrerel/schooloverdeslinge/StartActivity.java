/*
 * On create it registers itself with BaseModel, tells the call collector the app is active and, on
 * Android 8 and later, creates the push notification channels. On destroy it tells the call
 * collector and the download, upload and image managers that the app closes, before the base class
 * records status 6.
 */
package com.elrerel.schooloverdeslinge;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.elrerel.callCollector.CallCollector;
import com.elrerel.defaultClasses.BaseActivity;
import com.elrerel.defaultClasses.BaseModel;
import com.elrerel.download.DownloadHandler;
import com.elrerel.image.ImageManager;
import com.elrerel.upload.UploadHandler;

/**
 * The start of the app; overlays attach to its window's content.
 */
public class StartActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must come before anything that reads BaseModel's context, as the collector and its
		// listeners do through BaseModel.
		BaseModel.setActivity(this);
		CallCollector.onAppActive();
		// NotificationChannel exists only from API 26, Build.VERSION_CODES.O.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			createNotificationChannels();
		}
	}

	@Override
	protected void onDestroy() {
		// These close calls run before super.onDestroy, so they still see the activity as not
		// destroyed.
		CallCollector.onAppClose();
		DownloadHandler.onAppClose();
		UploadHandler.onAppClose();
		ImageManager.onAppClose();
		super.onDestroy();
	}

	/**
	 * The channels that FrisbeeFcmListenerService picks by the sound of a push: the chat sound,
	 * the default sound, or none.
	 */
	private void createNotificationChannels() {
		NotificationManager notificationManager = getSystemService(NotificationManager.class);
		AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build();

		// These ids are the ones the push tests expect on posted notifications. Android keeps a
		// channel's sound once created, so a different sound needs a new id.
		NotificationChannel chat = new NotificationChannel("SCHOOLPRAATOVERDESLINGE_CHAT_fixed", "Chat", NotificationManager.IMPORTANCE_HIGH);
		chat.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.chat), audioAttributes);

		NotificationChannel geluid = new NotificationChannel("SCHOOLPRAATOVERDESLINGE_fixed", "Meldingen", NotificationManager.IMPORTANCE_HIGH);
		geluid.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), audioAttributes);

		NotificationChannel stil = new NotificationChannel("SCHOOLPRAATOVERDESLINGE_NO_SOUND_fixed", "Stille meldingen", NotificationManager.IMPORTANCE_DEFAULT);
		// A null sound makes the channel silent; IMPORTANCE_DEFAULT still shows its notifications.
		stil.setSound(null, null);

		// Creating a channel whose id already exists leaves its sound as it was, so repeating this
		// on each create changes nothing.
		notificationManager.createNotificationChannel(chat);
		notificationManager.createNotificationChannel(geluid);
		notificationManager.createNotificationChannel(stil);
	}
}
