/*
 * Keeps one static, process-wide download queue served by a pool of four threads. On first use,
 * downloadFile starts the pool and the OAuth subscription. It skips requests whose identifier is
 * already pending, tells the listeners about each new entry and submits a DownloadRunnable, and
 * downloadCompleted later drops the entry. The listener list and the queue are synchronized lists,
 * and every iteration or change is also wrapped in its own lock object so iterating never overlaps
 * a change. onAppClose tears everything down, after which the next downloadFile starts afresh.
 */
package com.elrerel.download;

import com.elrerel.defaultClasses.Factory;
import com.elrerel.listeners.DownloadListener;
import com.elrerel.listeners.OAuthListener;
import com.elrerel.oAuth.OAuthHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Handles the queue of downloads.
 */
@SuppressWarnings("CanBeFinal")
public class DownloadHandler {

    private static List<DownloadListener> listeners = Collections.synchronizedList(new ArrayList<DownloadListener>());
    private static List<Download> downloads = Collections.synchronizedList(new ArrayList<Download>());
    private static OAuthHandler oAuthHandler;
    private static ExecutorService threadPool;
    private static final Object downloadsLockObject = new Object();
    private static final Object listenersLockObject = new Object();

    /**
     * Gets the OAuth handler and adds the listener to it.
     */
    private static synchronized void setOAuth() {
        if (oAuthHandler == null) {
            oAuthHandler = Factory.getoAuthHandler();
            // Subscribed once; the listener reacts only to shouldStop, by emptying the queue.
            oAuthHandler.addOAuthListener(oAuthListener);
        }
    }

    /**
     * Add a listener for the downloads.
     * @param downloadListener The listener.
     */
    public static void addDownloadListener(DownloadListener downloadListener) {
        synchronized (listenersLockObject) {
            listeners.add(downloadListener);
        }
    }

    public static void broadcastDownloadListenerProgress(Download download, int bytesRead) {
        synchronized (listenersLockObject) {
            for (DownloadListener downloadListener : listeners) {
                downloadListener.downloadProgress(download, bytesRead);
            }
        }
    }

    public static void broadcastDownloadedListenerEvent(Download download) {
        synchronized (listenersLockObject) {
            // The first listener whose fileDownloaded returns true claims the file, and every
            // later listener, in registration order, gets fileDownloadedButAlreadyHandled instead.
            // With listeners A, B and C where B returns true, C is told it was already handled.
            boolean handeled = false;
            for (DownloadListener downloadListener : listeners) {
                if (!handeled) {
                    handeled = downloadListener.fileDownloaded(download);
                } else {
                    downloadListener.fileDownloadedButAlreadyHandled(download);
                }
            }
        }
        // Once all listeners have been told, the download drops its listener reference.
        download.setInstance(null);
    }

    public static synchronized void downloadFile(Download download) {
        // A null pool marks first use, so OAuth setup and pool creation happen together, including
        // again after onAppClose has nulled the pool.
        if (threadPool == null) {
            setOAuth();
            threadPool = Executors.newFixedThreadPool(4, new DownloadThreadFactory());
        }
        synchronized (downloadsLockObject) {
            if (downloads != null && download != null) {
                // A request whose identifier matches a pending, not yet successful entry is not
                // queued; its listener reference is dropped and no listener hears of it.
                if (!isDownloadInQueueWithDownloadIdentifier(download)) {
                    downloads.add(download);
                    broadcastDownloadRegisterListenerEvent(download);
                    threadPool.submit(new DownloadRunnable(download));
                } else {
                    download.setInstance(null);
                }
            }
        }
    }

    private static void broadcastDownloadRegisterListenerEvent(Download download) {
        synchronized (listenersLockObject) {
            for (DownloadListener downloadListener : listeners) {
                downloadListener.fileRegisterdToBeDownloaded(download);
            }
        }
    }

    private static OAuthListener oAuthListener = new OAuthListener() {
        @Override
        public void shouldForceLogout() {
            // not needed
        }

        @Override
        public void shouldStop() {
            synchronized (downloadsLockObject) {
                // Only the queue list is emptied; tasks already submitted to the pool keep
                // running.
                downloads.clear();
            }
        }

        @Override
        public void canProceed() {

        }
    };

    public static void downloadCompleted(Download download) {
        synchronized (downloadsLockObject) {
            if (downloads != null) {
                // Removal goes through Download.equals, so it drops the first entry with an equal
                // identifier.
                downloads.remove(download);
            }
        }
    }

    public static boolean isDownloadInQueueWithDownloadIdentifier(Download download) {
        // A non-null identifier must be a String here because it is cast before the lookup; a null
        // identifier never counts as queued.
        return download != null && download.getIdentifier() != null && isDownloadInQueueWithDownloadIdentifier((String)download.getIdentifier());
    }

    public static boolean isDownloadInQueueWithDownloadIdentifier(String url) {
        /*
        returns true when there is already a download in the queue with this identifier that has not succeeded yet
         */
        if (url == null || url.isEmpty()) {
            return false;
        }
        boolean found = false;
        synchronized (downloadsLockObject) {
            for (Download d : downloads) {
                // Entries with this identifier that already succeeded are passed over.
                if (url.equals(d.getIdentifier()) && !d.isGelukt()) {
                    // The url is not allowed to be a url which is in the download queue and not already downloaded
                    found = true;
                    break;
                }
            }
        }
        return found;
    }

    public static synchronized void onAppClose() {
        if (oAuthHandler != null) {
            oAuthHandler.removeOAuthListener(oAuthListener);
            oAuthHandler = null;
        }
        if (threadPool != null) {
            // shutdown refuses new submissions but lets already submitted downloads finish.
            threadPool.shutdown();
            threadPool = null;
        }
        synchronized (listenersLockObject) {
            if (listeners != null) {
                listeners.clear();
            }
        }
        synchronized (downloadsLockObject) {
            if (downloads != null) {
                downloads.clear();
            }
        }
    }

    public static void removeDownloadListener(DownloadListener listener) {
        synchronized (listenersLockObject) {
            if (listeners != null) {
                listeners.remove(listener);
            }
        }
    }
}
