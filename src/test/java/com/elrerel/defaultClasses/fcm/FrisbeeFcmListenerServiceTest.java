/*
 * Tests FrisbeeFcmListenerService with the app and test server running. Pushes passed to
 * onMessageReceived must become notifications on the channel that matches their sound, count up a
 * stored notification id and open StartActivity. New push tokens must be stored and swapped at the
 * server. setUp builds the service and registers two listeners: a local broadcast receiver for the
 * push and registration actions, and a call collector listener that keeps only successful answers
 * to action 50c. tearDown removes the collector listener before stopping the app.
 */
package com.elrerel.defaultClasses.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elrerel.TestApp;
import com.elrerel.callCollector.CallCollector;
import com.elrerel.listeners.CallCollectorListener;
import com.elrerel.schooloverdeslinge.R;
import com.elrerel.schooloverdeslinge.StartActivity;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class FrisbeeFcmListenerServiceTest {

	private TestApp app;
	private FrisbeeFcmListenerService service;
	private NotificationManager notificationManager;
	private SharedPreferences preferences;
	/**
	 * Copy-on-write lists, because entries may be added off the test thread while the test reads
	 * them.
	 */
	private final List<String> broadcasts = new CopyOnWriteArrayList<>();
	private final List<JSONObject> answers = new CopyOnWriteArrayList<>();
	private final CallCollectorListener listener = new CallCollectorListener() {
		@Override
		public void noInternetConnection() {
		}

		@Override
		public void onActionResponse(String key, String notification, Object jsonObject) {
			// Only successful 50c answers are kept; the token swap's answer carries deviceidnew,
			// deviceidold and os.
			if (key.equals("50c") && notification.equals("ok")) {
				answers.add((JSONObject) jsonObject);
			}
		}
	};

	@Before
	public void setUp() throws Exception {
		app = TestApp.start();
		service = Robolectric.buildService(FrisbeeFcmListenerService.class).create().get();
		notificationManager = app.activity.getSystemService(NotificationManager.class);
		preferences = app.activity.getSharedPreferences("Schoolpraat", Context.MODE_PRIVATE);
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent.getAction());
			}
		};
		IntentFilter filter = new IntentFilter("PUSH_NOTIFICATION_RECEIVED");
		filter.addAction("PUSH_NOTIFICATION_REGISTRATION_COMPLETE");
		// LocalBroadcastManager keeps one instance per application, so the service's broadcasts
		// reach this receiver.
		LocalBroadcastManager.getInstance(service).registerReceiver(receiver, filter);
		CallCollector.addCallCollectorListener(listener);
	}

	@After
	public void tearDown() throws Exception {
		CallCollector.removeCallCollectorListener(listener);
		app.stop();
	}

	private Notification receive(Map<String, String> data, int id) {
		service.onMessageReceived(new RemoteMessage(data));
		// Local broadcasts and other work the service posts to the main looper run during this
		// idle.
		shadowOf(Looper.getMainLooper()).idle();
		// Returns null when nothing was posted under this id; the id is the one the stored counter
		// should have given.
		return shadowOf(notificationManager).getNotification(id);
	}

	@Test
	public void messagesArePostedAsNotificationsThatOpenTheApp() {
		// With the counter seeded at 12, the first push is posted as 12 and the second as 13, and
		// the stored value then reads 14.
		preferences.edit().putInt("notificationId", 12).commit();
		Notification first = receive(Map.of("message", "Nieuw bericht", "sound", "chat.mp3", "extraData", "{\"chat\":5}", "badge", "3"), 12);
		// Every push shares one pending intent, so its extras are read before the next push.
		Intent intent = shadowOf(first.contentIntent).getSavedIntent();
		assertEquals(StartActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("Nieuw bericht", intent.getStringExtra("KEY_PUSH_MESSAGE"));
		assertEquals("{\"chat\":5}", intent.getStringExtra("KEY_PUSH_DATA"));
		// alertBody is accepted as the text when message is absent.
		Notification second = receive(Map.of("alertBody", "Nog een bericht"), 13);

		assertEquals(app.activity.getString(R.string.app_name), shadowOf(first).getContentTitle());
		assertEquals("Nieuw bericht", shadowOf(first).getContentText());
		assertEquals("Nog een bericht", shadowOf(second).getContentText());
		assertEquals(R.drawable.icon_push, first.getSmallIcon().getResId());
		assertEquals(app.activity.getColor(R.color.pushMeldingKleur), first.color);
		assertEquals(14, preferences.getInt("notificationId", 0));
		// Each posted push sends exactly one PUSH_NOTIFICATION_RECEIVED broadcast.
		assertEquals(List.of("PUSH_NOTIFICATION_RECEIVED", "PUSH_NOTIFICATION_RECEIVED"), broadcasts);
	}

	@Test
	public void soundPicksTheChannelAndAMessageWithoutTextPostsNothing() {
		// With no stored counter, ids start at 0 and go up by one per posted push.
		assertEquals("SCHOOLPRAATOVERDESLINGE_CHAT_fixed", receive(Map.of("message", "a", "sound", "chat.mp3"), 0).getChannelId());
		// Any other raw resource counts as a sound of its own.
		assertEquals("SCHOOLPRAATOVERDESLINGE_fixed", receive(Map.of("message", "b", "sound", "teksten.json"), 1).getChannelId());
		// bel.mp3 is not a raw resource, so it falls to the silent channel, as does a push with no
		// sound.
		assertEquals("SCHOOLPRAATOVERDESLINGE_NO_SOUND_fixed", receive(Map.of("message", "c", "sound", "bel.mp3"), 2).getChannelId());
		assertEquals("SCHOOLPRAATOVERDESLINGE_NO_SOUND_fixed", receive(Map.of("message", "d"), 3).getChannelId());

		// A push without text posts nothing, so four notifications remain, yet its broadcast still
		// counts as the fifth.
		receive(Map.of("sound", "chat.mp3"), 4);
		assertEquals(4, shadowOf(notificationManager).size());
		assertEquals(5, broadcasts.size());
	}

	@Test
	public void newTokenIsSavedAndASwapIsSentToTheServer() throws Exception {
		// The first token has no older token to swap, so it is stored and marked successful
		// without a server call.
		service.onNewToken("token-1");
		assertEquals("token-1", preferences.getString("PUSH_NOTIFICATION_REGISTRATION_ID", null));
		assertTrue(preferences.getBoolean("PUSH_NOTIFICATION_REGISTRATION_SUCCESSFUL", false));

		service.onNewToken("token-2");
		// Waits for the swap's answer, then pauses so that a second, unexpected answer would be
		// caught by the count of one.
		TestApp.idleUntil(() -> !answers.isEmpty());
		Thread.sleep(200);
		assertEquals(1, answers.size());
		assertEquals("token-2", answers.get(0).getString("deviceidnew"));
		assertEquals("token-1", answers.get(0).getString("deviceidold"));
		assertEquals("android", answers.get(0).getString("os"));
		// Each new token sends one PUSH_NOTIFICATION_REGISTRATION_COMPLETE broadcast, also when no
		// swap is sent.
		assertEquals(List.of("PUSH_NOTIFICATION_REGISTRATION_COMPLETE", "PUSH_NOTIFICATION_REGISTRATION_COMPLETE"), broadcasts);
	}

	@Test
	public void tokenUnderTheOldKeyIsSwappedAndTheKeyRemoved() throws Exception {
		// A token under the key pushID is used as the old token.
		preferences.edit().putString("pushID", "oud-token").commit();
		service.onNewToken("token-3");

		TestApp.idleUntil(() -> !answers.isEmpty());
		assertEquals("oud-token", answers.get(0).getString("deviceidold"));
		// After the swap, pushID is removed and the new token is kept under the current key.
		assertFalse(preferences.contains("pushID"));
		assertEquals("token-3", preferences.getString("PUSH_NOTIFICATION_REGISTRATION_ID", null));
	}
}
