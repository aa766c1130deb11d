/*
 * Names each upload worker thread "UploadThread N", with N counting from 1 for each factory.
 */
package com.elrerel.upload;

import java.util.concurrent.ThreadFactory;

public class UploadThreadFactory implements ThreadFactory {

	private int counter = 0;

	public Thread newThread(Runnable r) {
		counter++;
		return new Thread(r, "UploadThread " + counter);
	}
}
