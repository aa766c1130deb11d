/*
 * Tests CallCollector end to end against the server that TestApp starts on a free port. Each test
 * queues actions, drives the main looper and waits until the Responses listener holds an answer
 * for each action. The tests cover batching of delayed actions, the OAuth refresh accepted and
 * refused, sending after a close and reopen, the no-connection path, and the rules for threshold,
 * removal and delay. The listener and the threshold are set on the CallCollector class itself, so
 * tearDown undoes both before the next test.
 */
package com.elrerel.callCollector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.elrerel.TestApp;
import com.elrerel.defaultClasses.Factory;
import com.elrerel.listeners.CallCollectorListener;
import com.elrerel.listeners.OAuthListener;
import com.elrerel.schooloverdeslinge.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class CallCollectorTest {

	private TestApp app;
	private final Responses responses = new Responses();

	/**
	 * Keeps each action's notification and object as listeners get them.
	 */
	static class Responses implements CallCollectorListener {
		/**
		 * Concurrent maps, because answers are written by whichever thread delivers them while the
		 * test thread polls.
		 */
		final Map<String, String> notifications = new ConcurrentHashMap<>();
		final Map<String, JSONObject> objects = new ConcurrentHashMap<>();
		/**
		 * A count of one, so the first noInternetConnection releases TestApp.await.
		 */
		final CountDownLatch noConnection = new CountDownLatch(1);

		@Override
		public void noInternetConnection() {
			noConnection.countDown();
		}

		@Override
		public void onActionResponse(String key, String notification, Object jsonObject) {
			// The object is stored before the notification, so once awaitAll sees an action's key,
			// its object is already readable.
			objects.put(key, (JSONObject) jsonObject);
			notifications.put(key, notification);
		}

		void awaitAll(String... actions) throws InterruptedException {
			// idleUntil runs the main looper between checks, so answers posted there get
			// delivered.
			TestApp.idleUntil(() -> notifications.keySet().containsAll(List.of(actions)));
		}
	}

	@Before
	public void setUp() throws Exception {
		app = TestApp.start();
		CallCollector.addCallCollectorListener(responses);
	}

	@After
	public void tearDown() throws Exception {
		CallCollector.removeCallCollectorListener(responses);
		// Restores 0 so that sendRules' threshold of 2 does not carry into the next test.
		CallCollector.setExecuteImmediatlyAfterNumberOfActions(0);
		app.stop();
	}

	private static HashMap<String, Object> data(String key, Object value) {
		HashMap<String, Object> data = new HashMap<>();
		data.put(key, value);
		return data;
	}

	@Test
	public void delayedActionsGoOutAsOneBatchAndReachEveryListener() throws Exception {
		Responses second = new Responses();
		CallCollector.addCallCollectorListener(second);
		// Both actions have a delay of 0.5; idling the looper for 600 ms moves its clock past that
		// delay, so the pending send fires.
		CallCollector.addAction("eerste", data("a", "1"), 0.5f);
		CallCollector.addAction("tweede", data("b", "2"), 0.5f);

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		responses.awaitAll("eerste", "tweede");
		second.awaitAll("eerste", "tweede");
		CallCollector.removeCallCollectorListener(second);

		assertEquals("ok", responses.notifications.get("eerste"));
		// One batch: each action's echo holds the data of both.
		assertEquals("2", responses.objects.get("eerste").getString("b"));
		assertEquals("1", second.objects.get("tweede").getString("a"));
	}

	@Test
	public void oAuthCallRefreshesItsTokenAndIsAnswered() throws Exception {
		app.setRefreshToken(TestApp.REFRESH_TOKEN);
		// The true flag makes this an OAuth call. No access token is stored yet, so the handler
		// first sends the refresh action with the stored refresh token.
		CallCollector.addAction("geheim", data("c", "3"), true);

		responses.awaitAll("geheim");
		// The refresh action is answered through the same listeners, which is how the test sees
		// that it succeeded.
		assertEquals("ok", responses.notifications.get("OAUTH_GET_ACCESS_TOKEN_VIA_REFRESH_TOKEN"));
		assertEquals("3", responses.objects.get("geheim").getString("c"));
		assertNotNull(app.activity.getSharedPreferences("Schoolpraat", Context.MODE_PRIVATE).getString("OAUTH_ACCESS_TOKEN", null));
	}

	@Test
	public void oAuthCallStopsWhenTheRefreshIsRefused() throws Exception {
		// This token differs from the one the server was built with, so the refresh is refused and
		// the handler forces a logout.
		app.setRefreshToken("verlopen");
		List<String> events = new CopyOnWriteArrayList<>();
		CountDownLatch stopped = new CountDownLatch(1);
		OAuthListener listener = new OAuthListener() {
			@Override
			public void shouldForceLogout() {
				events.add("logout");
			}

			@Override
			public void shouldStop() {
				events.add("stop");
				stopped.countDown();
			}

			@Override
			public void canProceed() {
				events.add("proceed");
			}
		};
		Factory.getoAuthHandler().addOAuthListener(listener);
		CallCollector.addAction("geheim", data("c", "3"), true);

		TestApp.await(stopped);
		Factory.getoAuthHandler().removeOAuthListener(listener);
		// forceLogout notifies shouldForceLogout and then shouldStop, and canProceed never runs.
		assertEquals(List.of("logout", "stop"), events);
		// The pause gives a wrongly sent OAuth call time to be answered; "geheim" must still have
		// no answer.
		Thread.sleep(200);
		assertFalse(responses.notifications.containsKey("geheim"));
	}

	@Test
	public void delayedAndOAuthCallsGoOutAfterTheAppIsReopened() throws Exception {
		app.setRefreshToken(TestApp.REFRESH_TOKEN);
		CallCollector.addAction("voor", data("a", "1"), 0.5f);
		// The close also waits for the collector's worker thread to end.
		app.close();
		// As a queued upload or download asks for a token after the close.
		assertFalse(Factory.getoAuthHandler().isAccessTokenValid());
		// The send's remaining time is measured on the wall clock.
		Thread.sleep(1000);

		// The refresh started while closed is not taken, so endRefresh clears the refreshing flag
		// and the later OAuth call can start a new refresh. "voor", whose 0.5 delay passed during
		// the close, must go out together with "na".
		app.open();
		CallCollector.addAction("na", data("b", "2"), 0.3f);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		responses.awaitAll("voor", "na");
		CallCollector.addAction("geheim", data("c", "3"), true);
		responses.awaitAll("geheim");
		assertEquals("ok", responses.notifications.get("geheim"));
	}

	@Test
	public void serverDownTellsListenersThereIsNoConnection() throws Exception {
		// The server is stopped before the action, so the send cannot connect.
		app.server.stop();
		CallCollector.addAction("los", data("d", "4"));

		TestApp.await(responses.noConnection);
		// The no-connection toast is posted to the main looper, so it shows only after this idle.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.activity.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sendRules() throws Exception {
		// The threshold sends at once, without waiting for the delay.
		CallCollector.setExecuteImmediatlyAfterNumberOfActions(2);
		// Two actions reach the threshold of 2, so both go out even though each has a delay of 60.
		CallCollector.addAction("drempel1", 60f);
		CallCollector.addAction("drempel2", 60f);
		responses.awaitAll("drempel1", "drempel2");
		// One call parsed on its own, as a download's POST is, may also come without data.
		assertEquals("zonder", CallCollector.parseCall("zonder", null).getAsString("actions"));

		// removeAction drops the oldest entry of the action.
		CallCollector.addAction("lijst", data("n", "oud"), 0.5f);
		CallCollector.addAction("lijst", data("n", "nieuw"), 0.5f);
		CallCollector.removeAction("lijst");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		responses.awaitAll("lijst");
		// If the newer entry had been dropped instead, n would read "oud".
		assertEquals("nieuw", responses.objects.get("lijst").getString("n"));

		// A shorter delay pulls a pending send forward.
		CallCollector.addAction("later", 60f);
		// The 0.5 delay replaces the pending 60, so "later" also goes out within the 600 ms idle.
		CallCollector.addAction("eerder", 0.5f);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		responses.awaitAll("later", "eerder");
		// Neither action carried data, so the batch echo of "later" is empty, unlike the batch in
		// the first test.
		assertTrue(responses.objects.get("later").length() == 0);
	}
}
