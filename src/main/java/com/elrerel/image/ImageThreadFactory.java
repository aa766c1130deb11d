package com.elrerel.image;

import java.util.concurrent.ThreadFactory;

/**
 * A ThreadFactory used to create new Threads with a good name.
 */

public class ImageThreadFactory implements ThreadFactory {
	
	private int counter = 0;

	@Override
	public Thread newThread(Runnable r) {
		
		// e.g. ImageThread 1
		this.counter++;
		// The counter is not synchronized; it is only used for thread names.
		return new Thread(r, "ImageThread " + this.counter);
		
	}

}
