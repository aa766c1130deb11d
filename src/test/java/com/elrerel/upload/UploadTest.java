/*
 * Robolectric tests that send a file with UploadHandler to the test app's server. They check the
 * listener events, the copy stored on the server, the queue's handling of repeated and unnamed
 * uploads, and the failure cases. setUp writes bijlage.txt into the app's files directory for each
 * test. Events listeners register themselves when built and open their latch on success or
 * failure. The server's answer to the action, which names the stored file, arrives separately
 * through a CallCollectorListener.
 */
package com.elrerel.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.elrerel.TestApp;
import com.elrerel.callCollector.CallCollector;
import com.elrerel.listeners.CallCollectorListener;
import com.elrerel.listeners.UploadListener;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {

	private TestApp app;
	private File file;
	/**
	 * Content written to the upload file; the server's copy must match it byte for byte.
	 */
	private final byte[] bytes = "een bestand om te versturen".getBytes(StandardCharsets.UTF_8);

	/**
	 * Writes down each event, until the upload succeeded or failed.
	 */
	static class Events implements UploadListener {
		/**
		 * A copy-on-write list because it is written by the upload callbacks and read by the test
		 * thread after the latch opens.
		 */
		final List<String> events = new CopyOnWriteArrayList<>();
		final CountDownLatch done = new CountDownLatch(1);

		Events() {
			UploadHandler.addUploadListener(this);
		}

		@Override
		public void fileRegisterdToBeUploaded(Upload upload) {
			events.add("registered");
		}

		@Override
		public void uploadAboutToBegin(Upload upload, int aantalBytes) {
			events.add("about to begin");
		}

		@Override
		public void uploadSuccesful(Upload upload) {
			events.add("successful");
			done.countDown();
		}

		@Override
		public void uploadFailure(Upload upload, float remainingUploadSize) {
			events.add("failure");
			done.countDown();
		}

		@Override
		public void uploadProgress(Upload upload, int alreadyUploadedChange) {
			// Collapses a run of progress callbacks into one entry; it reads the last entry, so it
			// relies on earlier events having been recorded.
			if (!events.get(events.size() - 1).equals("progress")) {
				events.add("progress");
			}
		}
	}

	@Before
	public void setUp() throws Exception {
		app = TestApp.start();
		file = new File(app.activity.getFilesDir(), "bijlage.txt");
		Files.write(file.toPath(), bytes);
	}

	@After
	public void tearDown() throws Exception {
		app.stop();
	}

	/**
	 * A new map for every upload, so no two calls share parameters.
	 */
	private static HashMap<String, Object> data() {
		HashMap<String, Object> data = new HashMap<>();
		data.put("groep", "7");
		return data;
	}

	@Test
	public void uploadedFileStandsOnTheServerAndListenersAreTold() throws Exception {
		Events events = new Events();
		CountDownLatch answered = new CountDownLatch(1);
		JSONObject[] answer = new JSONObject[1];
		CallCollectorListener listener = new CallCollectorListener() {
			@Override
			public void noInternetConnection() {
			}

			@Override
			public void onActionResponse(String key, String notification, Object jsonObject) {
				// Only the ok answer for verstuurBestand is kept; its JSON gives the stored file's
				// name under bestand.
				if (key.equals("verstuurBestand") && notification.equals("ok")) {
					answer[0] = (JSONObject) jsonObject;
					answered.countDown();
				}
			}
		};
		CallCollector.addCallCollectorListener(listener);
		UploadHandler.uploadFile(new Upload(file, "bijlage", "verstuurBestand", data(), "upload-1", null));

		// The listener's end event and the action's answer are reported separately, and the test
		// needs both before asserting.
		TestApp.await(events.done);
		TestApp.await(answered);
		CallCollector.removeCallCollectorListener(listener);
		// Progress callbacks are collapsed into one entry, so the list is the same however many
		// chunks were sent.
		assertEquals(List.of("registered", "about to begin", "progress", "successful"), events.events);
		assertArrayEquals(bytes, Files.readAllBytes(app.serverFolder.resolve(answer[0].getString("bestand"))));
	}

	@Test
	public void failedSetupIsReportedWithoutACall() throws Exception {
		Events emptyAction = new Events();
		// An empty action fails without a request: only registered, then failure.
		UploadHandler.uploadFile(new Upload(file, "bijlage", "", data(), "leeg", null));
		TestApp.await(emptyAction.done);
		UploadHandler.removeUploadListener(emptyAction);

		Events missingFile = new Events();
		// A path with no file behind it is also reported as a failure.
		UploadHandler.uploadFile(new Upload(file.getPath() + ".weg", "bijlage", "verstuurBestand", data(), "weg", null));
		TestApp.await(missingFile.done);

		assertEquals(List.of("registered", "failure"), emptyAction.events);
		assertEquals(List.of("registered", "failure"), missingFile.events);
		// The server folder is still empty, so neither upload reached the server.
		assertEquals(0, Files.list(app.serverFolder).count());
	}

	@Test
	public void queueRules() throws Exception {
		// A second upload with the same identifier is dropped.
		Events events = new Events();
		// The same identifier as the line above, so the second upload must never register.
		UploadHandler.uploadFile(new Upload(file, "bijlage", "verstuurBestand", data(), "dubbel", null));
		UploadHandler.uploadFile(new Upload(file, "bijlage", "verstuurBestand", data(), "dubbel", null));

		TestApp.await(events.done);
		// Gives a second upload time to register or write a file if it had not been dropped, so
		// the counts below can show that it was.
		Thread.sleep(200);
		assertEquals(1, events.events.stream().filter("registered"::equals).count());
		assertEquals(1, Files.list(app.serverFolder).count());
		UploadHandler.removeUploadListener(events);

		// An upload without identifier does not block the queue for the next ones.
		Events without = new Events();
		// No identifier here; the upload after it must still succeed, which shows the queue is not
		// left waiting on this one.
		UploadHandler.uploadFile(new Upload(file, "bijlage", "verstuurBestand", data(), null, null));
		TestApp.await(without.done);
		UploadHandler.removeUploadListener(without);
		Events after = new Events();
		UploadHandler.uploadFile(new Upload(file, "bijlage", "verstuurBestand", data(), "daarna", null));
		TestApp.await(after.done);
		assertEquals("successful", after.events.get(after.events.size() - 1));
	}

	@Test
	public void refusedTokenAndServerDownAreFailures() throws Exception {
		// verlopen is not the accepted refresh token, so the OAuth upload, made with the last
		// argument true, ends in failure.
		app.setRefreshToken("verlopen");
		Events refused = new Events();
		UploadHandler.uploadFile(new Upload(file, "bijlage", "verstuurBestand", data(), "geweigerd", null, true));
		TestApp.await(refused.done);
		UploadHandler.removeUploadListener(refused);
		assertEquals("failure", refused.events.get(refused.events.size() - 1));

		// With the server stopped, the plain upload cannot complete and is reported as a failure.
		app.server.stop();
		Events events = new Events();
		UploadHandler.uploadFile(new Upload(file, "bijlage", "verstuurBestand", data(), "offline", null));

		TestApp.await(events.done);
		assertEquals("failure", events.events.get(events.events.size() - 1));
	}
}
