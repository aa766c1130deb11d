package com.elrerel.image;

import android.graphics.Bitmap;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * This class sets the bitmap on the view and on the views waiting for the
 * same file, and releases its references afterwards.
 */

public class ImageViewSetterRunnable implements Runnable {
	
	private Bitmap bitmap;
	private ImageView view;
	private String filePath;
	private String fileIdentifier;

	public ImageViewSetterRunnable(Bitmap bitmap, ImageView view, String filePath, String fileIdentifier) {
		this.bitmap = bitmap;
		this.view = view;
		this.filePath = filePath;
		this.fileIdentifier = fileIdentifier;
	}
	
	/*========================================================================*\
	|* Runnable Implementation
	\*========================================================================*/

	@Override
	public void run() {
		
		// Set bitmap.
		if (this.view != null && this.view.getTag() != null && this.view.getTag().equals(this.filePath)) {
			this.view.setImageBitmap(this.bitmap);
			this.view.invalidate();
		}
		
		// Waiting views are checked by tag as well, so a waiting view that was reused meanwhile
		// for another file keeps its own image.
		ArrayList<ImageView> viewList = ImageManager.getImageViewsForFileIdentifier(this.fileIdentifier);
		if (viewList != null) {
			for (ImageView v : viewList) {
				if (this.filePath.equals(v.getTag())) {
					v.setImageBitmap(this.bitmap);
					v.invalidate();
				}
			}
		}
		
		// References are dropped so this runnable holds no bitmap or view once it has run.
		this.bitmap = null;
		this.view = null;
		
	}

}
