/*
 * Static queue and event hub for uploads. uploadFile lazily subscribes to OAuth events and creates
 * a one-thread pool. It rejects an upload whose identifier is already queued; otherwise it adds
 * the upload, announces it and submits an UploadRunnable, so uploads run one after another.
 * Workers report progress, total size and final status through the broadcast methods, and the
 * final status also removes the upload from the queue. Both lists are guarded by their own lock
 * objects. onAppClose releases everything so the next uploadFile starts afresh.
 */
package com.elrerel.upload;

import com.elrerel.defaultClasses.Factory;
import com.elrerel.listeners.OAuthListener;
import com.elrerel.listeners.UploadListener;
import com.elrerel.oAuth.OAuthHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UploadHandler {

	/**
	 * Every access here holds listenersLockObject, and listener callbacks run while that lock is
	 * held.
	 */
	private static List<UploadListener> listeners = Collections.synchronizedList(new ArrayList<UploadListener>());
	private static List<Upload> uploads = Collections.synchronizedList(new ArrayList<Upload>());
	private static ExecutorService threadPool;
	private static OAuthHandler oAuthHandler;
	/**
	 * A single worker thread, so queued uploads run strictly in submission order.
	 */
	private static final int maxAllowedActiveThreads = 1;
	private static final Object uploadsLockObject = new Object();
	private static final Object listenersLockObject = new Object();

	/**
	 * shouldStop only empties the queue used for duplicate checks; runnables already submitted to
	 * the pool still run.
	 */
	private static OAuthListener oAuthListener = new OAuthListener() {

		@Override
		public void shouldStop() {
			synchronized (uploadsLockObject) {
				uploads.clear();
			}
		}

		@Override
		public void shouldForceLogout() {
		}

		@Override
		public void canProceed() {
		}
	};

	public static void addUploadListener(UploadListener listener) {
		synchronized (listenersLockObject) {
			listeners.add(listener);
		}
	}

	public static void broadcastUploadListenerProgress(Upload upload, int alreadyUploadedChange) {
		synchronized (listenersLockObject) {
			for (UploadListener listener : listeners) {
				listener.uploadProgress(upload, alreadyUploadedChange);
			}
		}
	}

	/**
	 * After notifying listeners it clears the owner reference and dequeues the upload, so the same
	 * identifier can be queued again.
	 */
	public static void broadcastUploadListenerStatus(Upload upload) {
		synchronized (listenersLockObject) {
			for (UploadListener listener : listeners) {
				if (upload.isSuccessful()) {
					listener.uploadSuccesful(upload);
				} else {
					listener.uploadFailure(upload, upload.getRemainingUploadSize());
				}
			}
		}
		upload.setInstance(null);
		removeUploadWithIdentifier(upload.getIdentifier());
	}

	public static void broadcastUploadListenerTotalUploadSize(Upload upload, int totalUploadSize) {
		synchronized (listenersLockObject) {
			for (UploadListener listener : listeners) {
				listener.uploadAboutToBegin(upload, totalUploadSize);
			}
		}
	}

	/**
	 * Returns false for a null upload or a null identifier; when called from uploadFile the
	 * uploads lock is simply re-entered.
	 */
	public static boolean isUploadInQueueWithUploadIdentifier(Upload upload) {
		boolean response = false;
		if (upload != null && upload.getIdentifier() != null) {
			synchronized (uploadsLockObject) {
				for (Upload currentUpload : uploads) {
					// Queued uploads without identifier never match.
					if (upload.getIdentifier().equals(currentUpload.getIdentifier())) {
						response = true;
						break;
					}
				}
			}
		}
		return response;
	}

	public static void uploadFile(Upload upload) {
		if (upload != null) {
			// Runs on the first call and again on the first call after onAppClose has reset the
			// pool.
			if (threadPool == null) {
				setOAuth();
				threadPool = Executors.newFixedThreadPool(maxAllowedActiveThreads, new UploadThreadFactory());
			}
			synchronized (uploadsLockObject) {
				// A duplicate is dropped without any listener event, and only its owner reference
				// is cleared.
				if (isUploadInQueueWithUploadIdentifier(upload) == false) {
					uploads.add(upload);
					broadcastUploadRegisterListenerEvent(upload);
					threadPool.submit(new UploadRunnable(upload));
				} else {
					upload.setInstance(null);
				}
			}
		}
	}

	/**
	 * shutdown lets already submitted uploads finish; nulling the handler and pool makes the next
	 * uploadFile rebuild both.
	 */
	public static void onAppClose() {
		if (oAuthHandler != null) {
			oAuthHandler.removeOAuthListener(oAuthListener);
			oAuthHandler = null;
		}
		if (threadPool != null) {
			threadPool.shutdown();
			threadPool = null;
		}
		if (listeners != null) {
			synchronized (listenersLockObject) {
				listeners.clear();
			}
		}
		if (uploads != null) {
			synchronized (uploadsLockObject) {
				uploads.clear();
			}
		}
	}

	public static void removeUploadListener(UploadListener listener) {
		synchronized (listenersLockObject) {
			listeners.remove(listener);
		}
	}

	/**
	 * Removes only the first match; Objects.equals lets a null identifier match a queued null.
	 * Breaking right after remove avoids continuing the iteration over the changed list.
	 */
	public static void removeUploadWithIdentifier(Object identifier) {
		synchronized (uploadsLockObject) {
			for (Upload currentUpload : uploads) {
				if (Objects.equals(currentUpload.getIdentifier(), identifier)) {
					uploads.remove(currentUpload);
					break;
				}
			}
		}
	}

	private static void broadcastUploadRegisterListenerEvent(Upload upload) {
		synchronized (listenersLockObject) {
			for (UploadListener listener : listeners) {
				listener.fileRegisterdToBeUploaded(upload);
			}
		}
	}

	/**
	 * Synchronized on the class so the OAuth listener is registered once even if two threads get
	 * here together.
	 */
	private static synchronized void setOAuth() {
		if (oAuthHandler == null) {
			oAuthHandler = Factory.getoAuthHandler();
			oAuthHandler.addOAuthListener(oAuthListener);
		}
	}
}
