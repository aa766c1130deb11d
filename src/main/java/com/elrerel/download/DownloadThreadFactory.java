/*
 * Names download threads with a per-factory counter, so they read "DownloadThread 1",
 * "DownloadThread 2" and so on.
 */
package com.elrerel.download;

import java.util.concurrent.ThreadFactory;

/**
 * Maakt de threads voor download managger
 */
public class DownloadThreadFactory implements ThreadFactory {
    private int counter = 0;

    @Override
    public Thread newThread(Runnable r) {
        counter++;
        return new Thread(r, "DownloadThread " + counter);
    }
}
