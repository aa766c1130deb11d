package com.elrerel;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.elrerel.defaultClasses.DefaultValues;
import com.elrerel.schooloverdeslinge.StartActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import server.CallCollectorServer;

/**
 * Starts the app as its host does, with the stand-in server on a free loopback port, and stops
 * both again after a test.
 */
public class TestApp {

	public static final String REFRESH_TOKEN = "refresh-token-of-the-test";

	public ActivityController<StartActivity> controller;
	public StartActivity activity;
	public CallCollectorServer server;
	public Path serverFolder;

	public static TestApp start() throws IOException {
		TestApp app = new TestApp();
		app.serverFolder = Files.createTempDirectory("server");
		// Port 0 lets the system choose a free port; start returns the port it bound.
		app.server = new CallCollectorServer(0, app.serverFolder, REFRESH_TOKEN);
		// Set before open, so the app already has the test server's address when it starts.
		DefaultValues.BASE_URL_CALL_COLLECTOR = "http://localhost:" + app.server.start() + "/callCollector";
		app.open();
		return app;
	}

	/**
	 * Starts the app's activity, as the host does on a first start and on a reopen.
	 */
	public void open() {
		controller = Robolectric.buildActivity(StartActivity.class).setup();
		activity = controller.get();
	}

	public void stop() throws InterruptedException {
		close();
		server.stop();
	}

	/**
	 * Closes the app and waits until the call collector's worker has ended, so the next start
	 * begins with a new one.
	 */
	public void close() throws InterruptedException {
		// The same order the host uses to close the app, ending in onDestroy and its onAppClose
		// calls.
		controller.pause().stop().destroy();
		// The worker is found by its thread name; each join gives up after 5 seconds.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals("callCollectorRunnable")) {
				thread.join(5000);
			}
		}
	}

	/**
	 * Stores the refresh token that the app's OAuth handler sends, as a login would.
	 */
	public void setRefreshToken(String refreshToken) {
		// commit rather than apply, so the token is stored before the test's next step; the file
		// and key are the ones OAuthHandler reads.
		activity.getSharedPreferences("Schoolpraat", Context.MODE_PRIVATE).edit()
				.putString("OAUTH_REFRESH_TOKEN", refreshToken).commit();
	}

	public static void await(CountDownLatch latch) throws InterruptedException {
		assertTrue("timed out", latch.await(10, TimeUnit.SECONDS));
	}

	/**
	 * Runs the main looper until the condition holds, for work that other threads post to it.
	 */
	public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		// The test fails after 10 seconds; the 10 ms sleep gives other threads time to post.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
			// Runs only what is due on the main looper now.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
