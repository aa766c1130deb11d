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
		
		// Waiting views are set without any tag check, so a waiting view that was reused meanwhile
		// still gets this bitmap.
		ArrayList<ImageView> viewList = ImageManager.getImageViewsForFileIdentifier(this.fileIdentifier);
		if (viewList != null) {
			for (ImageView v : viewList) {
				v.setImageBitmap(this.bitmap);
				v.invalidate();
			}
		}
		
		// References are dropped so this runnable holds no bitmap or view once it has run.
		this.bitmap = null;
		this.view = null;
		
	}

}
