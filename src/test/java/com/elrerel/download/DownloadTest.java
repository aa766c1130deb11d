/*
 * Robolectric tests that run DownloadHandler against the test app's server and check four things:
 * the listener events, the queue's handling of repeated and unnamed downloads, and that failed
 * downloads leave no file. Downloads are made either from a URL or from a named server action,
 * with or without OAuth. Every test starts a fresh TestApp in setUp and stops it in tearDown, and
 * bron.txt is written into the server folder before each test. Each Events listener registers
 * itself with the static DownloadHandler when it is built, and it records events until it is
 * removed.
 */
package com.elrerel.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elrerel.TestApp;
import com.elrerel.defaultClasses.DefaultValues;
import com.elrerel.listeners.DownloadListener;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	private TestApp app;
	/**
	 * Content the server copy is given in setUp; each downloaded file is compared with it byte for
	 * byte.
	 */
	private final byte[] bytes = "de inhoud van het bestand".getBytes(StandardCharsets.UTF_8);

	/**
	 * Writes down each event; handles a finished download when told to.
	 */
	static class Events implements DownloadListener {
		/**
		 * A copy-on-write list because it is written by the listener callbacks and read by the
		 * test thread once the latch releases.
		 */
		final List<String> events = new CopyOnWriteArrayList<>();
		/**
		 * Counted down by whichever end event comes first, downloaded or already handled; the
		 * tests wait on it before asserting.
		 */
		final CountDownLatch done = new CountDownLatch(1);
		/**
		 * Returned from fileDownloaded; the first test expects a listener registered after one
		 * that returns true to get fileDownloadedButAlreadyHandled instead.
		 */
		final boolean handles;

		Events(boolean handles) {
			this.handles = handles;
			DownloadHandler.addDownloadListener(this);
		}

		@Override
		public void fileRegisterdToBeDownloaded(Download download) {
			events.add("registered");
		}

		@Override
		public boolean fileDownloaded(Download download) {
			events.add("downloaded " + download.isGelukt());
			done.countDown();
			return handles;
		}

		@Override
		public void fileDownloadedButAlreadyHandled(Download download) {
			events.add("already handled " + download.isGelukt());
			done.countDown();
		}

		@Override
		public void downloadProgress(Download download, int bytesRead) {
			// Collapses a run of progress callbacks into one entry, so the expected list does not
			// depend on how many chunks the transfer took; it reads the last entry, so it relies
			// on registered having been recorded first.
			if (!events.get(events.size() - 1).equals("progress")) {
				events.add("progress");
			}
		}
	}

	@Before
	public void setUp() throws Exception {
		app = TestApp.start();
		// Placed where both the URL ending in bron.txt and an action with downloadBestand set to
		// bron.txt find it.
		Files.write(app.serverFolder.resolve("bron.txt"), bytes);
	}

	@After
	public void tearDown() throws Exception {
		app.stop();
	}

	/**
	 * Action parameters naming the server file to fetch.
	 */
	private static HashMap<String, Object> bestand(String naam) {
		HashMap<String, Object> data = new HashMap<>();
		data.put("downloadBestand", naam);
		return data;
	}

	/**
	 * Runs one download to its end and gives the last event a new listener heard of it.
	 */
	private static String lastEvent(Download download) throws InterruptedException {
		Events events = new Events(true);
		DownloadHandler.downloadFile(download);
		TestApp.await(events.done);
		// Removed before returning, so it does not record the next download made in the same test.
		DownloadHandler.removeDownloadListener(events);
		// The latch opens on the first end event, so the last entry is that end event.
		return events.events.get(events.events.size() - 1);
	}

	@Test
	public void urlDownloadLandsInTheAppsFilesAndTellsTheListenersInOrder() throws Exception {
		Events first = new Events(true);
		Events second = new Events(false);
		// Reuses the call collector base URL with bron.txt put in place of callCollector, so the
		// URL points at the same server's copy.
		String url = DefaultValues.BASE_URL_CALL_COLLECTOR.replace("callCollector", "bron.txt");
		Download download = new Download("kopie.txt", "test", url);
		DownloadHandler.downloadFile(download);

		// Only the second listener's latch is awaited; the assertion on the first list relies on
		// the first listener having been told before the second.
		TestApp.await(second.done);
		assertEquals(List.of("registered", "progress", "downloaded true"), first.events);
		assertEquals(List.of("registered", "progress", "already handled true"), second.events);
		// getFileNameAndDirectory gives the full path of the saved file.
		assertArrayEquals(bytes, Files.readAllBytes(new File(download.getFileNameAndDirectory()).toPath()));
	}

	@Test
	public void actionDownloadWithOAuthLandsInTheAppsFiles() throws Exception {
		// A refresh token the server accepts, so the OAuth download made with the last constructor
		// argument true can proceed.
		app.setRefreshToken(TestApp.REFRESH_TOKEN);
		Events events = new Events(true);
		Download download = new Download("actie.txt", "test", "haalBestand", bestand("bron.txt"), "actie-1", null, true);
		DownloadHandler.downloadFile(download);

		TestApp.await(events.done);
		assertEquals(List.of("registered", "progress", "downloaded true"), events.events);
		// Action downloads land in the activity's files directory under the given name.
		assertArrayEquals(bytes, Files.readAllBytes(app.activity.getFileStreamPath("actie.txt").toPath()));
	}

	@Test
	public void queueRules() throws Exception {
		// A second download of a queued URL is dropped.
		Events events = new Events(true);
		// Both downloads below use this same URL, so the second is dropped while the first is
		// queued: only one registered event, and twee.txt is never written.
		String url = DefaultValues.BASE_URL_CALL_COLLECTOR.replace("callCollector", "bron.txt");
		DownloadHandler.downloadFile(new Download("een.txt", "test", url));
		DownloadHandler.downloadFile(new Download("twee.txt", "test", url));

		TestApp.await(events.done);
		assertEquals(1, events.events.stream().filter("registered"::equals).count());
		assertFalse(app.activity.getFileStreamPath("twee.txt").exists());

		// A download without identifier does not block the queue for the next ones.
		Events without = new Events(true);
		// The identifier is null here; the download after it must still finish, which shows the
		// queue is not left waiting on this one.
		DownloadHandler.downloadFile(new Download("zonder.txt", "test", "haalBestand", bestand("bron.txt"), null, null));
		TestApp.await(without.done);
		Events after = new Events(true);
		DownloadHandler.downloadFile(new Download("daarna.txt", "test", url));
		TestApp.await(after.done);
		assertTrue(app.activity.getFileStreamPath("daarna.txt").exists());
	}

	@Test
	public void failedActionDownloadsLeaveNoFile() throws Exception {
		// A missing file on the server.
		assertEquals("downloaded false", lastEvent(new Download("weg.txt", "test", "haalBestand", bestand("bestaat-niet.txt"), "weg", null)));
		// A failed download leaves no partial file behind.
		assertFalse(app.activity.getFileStreamPath("weg.txt").exists());

		// An OAuth download whose token refresh is refused.
		app.setRefreshToken("verlopen");
		assertEquals("downloaded false", lastEvent(new Download("geweigerd.txt", "test", "haalBestand", bestand("bron.txt"), "geweigerd", null, true)));

		// A reply whose checksum does not belong to its data, then an empty reply.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// The local server on a free loopback port (port 0) answers any path with reply[0]. It is
		// held in a one-element array so the handler reads whatever the test puts there later. The
		// first reply reports ok for haalBestand, with Base64 data and a checksum that does not
		// match it.
		String[] reply = {"{\"notificationsOrErrors\":{\"haalBestand\":\"ok\"},\"haalBestand\":{\"data\":\""
				+ Base64.getEncoder().encodeToString(bytes) + "\",\"checksum\":\"0000000000000000000000000000000000000000\",\"extension\":\"txt\",\"epoch\":1}}"};
		// The request body is read fully before the answer is sent.
		server.createContext("/", exchange -> {
			exchange.getRequestBody().readAllBytes();
			// A length of -1 tells HttpServer that no body follows, which is used for the empty
			// reply; the length in chars equals the byte count only because the reply is ASCII.
			exchange.sendResponseHeaders(200, reply[0].isEmpty() ? -1 : reply[0].length());
			exchange.getResponseBody().write(reply[0].getBytes(StandardCharsets.UTF_8));
			exchange.close();
		});
		server.start();
		// Overwrites the shared static base URL so the following action calls go to this server.
		DefaultValues.BASE_URL_CALL_COLLECTOR = "http://localhost:" + server.getAddress().getPort() + "/";
		assertEquals("downloaded false", lastEvent(new Download("fout.txt", "test", "haalBestand", bestand("bron.txt"), "fout", null)));
		assertFalse(app.activity.getFileStreamPath("fout.txt").exists());

		// Swaps in an empty reply for the next call; the download must still end as failed.
		reply[0] = "";
		assertEquals("downloaded false", lastEvent(new Download("leeg.txt", "test", "haalBestand", bestand("bron.txt"), "leeg", null)));
		server.stop(0);
	}
}
