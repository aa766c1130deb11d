/*
 * Checks what TestApp.start leaves behind once the activity runs. BaseModel holds that same
 * activity, the activity reports status 3, and the three fixed notification channels exist. The
 * call collector also answers a start action: the answer arrives through a CallCollectorListener
 * that opens a latch, and the test waits on that latch.
 */
package com.elrerel.schooloverdeslinge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.NotificationManager;

import com.elrerel.TestApp;
import com.elrerel.callCollector.CallCollector;
import com.elrerel.defaultClasses.BaseModel;
import com.elrerel.listeners.CallCollectorListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

	private TestApp app;

	@Before
	public void setUp() throws Exception {
		app = TestApp.start();
	}

	@After
	public void tearDown() throws Exception {
		app.stop();
	}

	@Test
	public void startHoldsTheActivityMakesTheChannelsAndAcceptsActions() throws Exception {
		assertSame(app.activity, BaseModel.getActivity());
		assertEquals(3, app.activity.getActivityStatus());

		NotificationManager notificationManager = app.activity.getSystemService(NotificationManager.class);
		assertNotNull(notificationManager.getNotificationChannel("SCHOOLPRAATOVERDESLINGE_CHAT_fixed"));
		assertNotNull(notificationManager.getNotificationChannel("SCHOOLPRAATOVERDESLINGE_fixed"));
		assertNotNull(notificationManager.getNotificationChannel("SCHOOLPRAATOVERDESLINGE_NO_SOUND_fixed"));

		CountDownLatch answered = new CountDownLatch(1);
		CallCollectorListener listener = new CallCollectorListener() {
			@Override
			public void noInternetConnection() {
			}

			@Override
			public void onActionResponse(String key, String notification, Object jsonObject) {
				// Only the key is checked, so any notification for start counts as the answer.
				if (key.equals("start")) {
					answered.countDown();
				}
			}
		};
		CallCollector.addCallCollectorListener(listener);
		// An empty parameter map is enough for the start action.
		CallCollector.addAction("start", new HashMap<String, Object>());
		TestApp.await(answered);
		// Removed after the wait, so the listener does not hear later actions.
		CallCollector.removeCallCollectorListener(listener);
	}
}
