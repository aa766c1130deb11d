package com.elrerel.image;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.elrerel.defaultClasses.BaseModel;

/**
 * Handles getting and scaling an image async from the current thread.
 */

public class ImageRunnable implements Runnable {
	
	private boolean keepAspectRatio;
	private boolean storeInCache;
	private boolean encrypted;
	
	private int reqWidth;
	private int reqHeight;
	
	private String filePath;
	
	private ImageView view;

	/**
	 * Construct a new ImageRunnable object.
	 * 
	 * @param filePath
	 *            the path to the file
	 * @param reqWidth
	 *            the requested width
	 * @param reqHeight
	 *            the requested height
	 * @param keepAspectRatio
	 *            maintain aspect ratio or not
	 * @param storeInCache
	 *            store the bitmap in the cache or not
	 * @param view
	 *            the view to set the bitmap on
	 * @param encrypted
	 * 			  Is the file encrypted or not.
	 */
	public ImageRunnable(String filePath, int reqWidth, int reqHeight, boolean keepAspectRatio, boolean storeInCache, ImageView view, boolean encrypted) {
		this.filePath = filePath;
		this.reqWidth = reqWidth;
		this.reqHeight = reqHeight;
		this.keepAspectRatio = keepAspectRatio;
		this.storeInCache = storeInCache;
		this.view = view;
		this.encrypted = encrypted;
	}
	
	/*========================================================================*\
	|* Runnable Implementation
	\*========================================================================*/

	@Override
	public void run() {
		
		String fileIdentifier = this.filePath + this.reqWidth + this.reqHeight;
		
		// Check if the view is still valid.
		if (this.view != null && this.view.getTag() != null && this.view.getTag().equals(this.filePath)) {
			
			Bitmap bitmap = ImageManager.fetchBitmapScaled(this.filePath, this.reqWidth, this.reqHeight, this.keepAspectRatio, this.storeInCache, this.encrypted);
			
			// The status limit of 4 keeps results from being posted to an activity in a later
			// state; the meaning of each value is set elsewhere.
			if (this.view != null && this.view.getTag() != null && this.view.getTag().equals(this.filePath) && BaseModel.getActivity() != null && BaseModel.getActivity().getActivityStatus() <= 4) {
				
				// Set bitmap.
				Runnable setter = new ImageViewSetterRunnable(bitmap, this.view, this.filePath, fileIdentifier);
				BaseModel.getActivity().runOnUiThread(setter);
				
			}
			
		}
		
		System.gc();
		
		// Remove the file identifier from the filesAlreadyInQueue.
		ImageManager.getFilesAlreadyInQueue().remove(fileIdentifier);
		
		// Lastly, return the fields to the memory.
		this.filePath = null;
		this.view = null;
		
	}

}
