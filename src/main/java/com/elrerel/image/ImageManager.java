package com.elrerel.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.util.Base64;
import android.widget.ImageView;

import com.elrerel.callCollector.Encryptor;
import com.elrerel.defaultClasses.BaseModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * This class handles image loading, scaling and rotating for image views, and
 * also handles image caching.
 */

public class ImageManager {

	// Max amount of memory used for loading images, app will also use memory
	// from other places like class loading, so don't set this to the maximum
	// given amount.
	private static final float MAX_PERCENTAGE_MEMORY_TO_USE = .5f;
	
	// Max percentage of memory that may be used by the cached decrypted
	// image data.
	private static final float MAX_PERCENTAGE_MEMORY_TO_USE_DECRYPTED = .3f;
	
	// The synchronization lock.
	private static final Object lockObject = new Object();
	
	// Cached bitmaps.
	private static HashMap<String, Bitmap> bitmaps;
	
	// Cached drawables.
	private static HashMap<String, Drawable> drawables;
	
	// Gives access to system info and properties, and allocated memory (RAM).
	private static Runtime runtime;
	
	// The threadpool for loading and scaling bitmaps.
	private static ExecutorService threadPool;
	
	// List of files already submitted for loading and scaling.
	private static List<String> filesAlreadyInQueue;
	
	// Cached decrypted image data of encrypted files, so an encrypted file
	// doesn't have to be read from disk and decrypted again when another
	// bitmap of it is requested.
	private static HashMap<String, byte[]> imageData;
	
	
	// List of ImageView's for a certain filepath if an ImageView is waiting
	// to get his image, and the task is already started, then is not submitted
	// a second time, but the View is added to a list, so it can get his
	// image too.
	private static Map<String, ArrayList<ImageView>> imageViewsInQeueuForFile;
	
	// Max pbuffer width of the device, used to calculate max size of the bitmap.
	private static int maxBitmapSize;
	
	static {
		// Calculate max bitmap size that can be used.
		ImageManager.setMaxBitmapSize();
		
		// Initialization of the ArrayList and HashMap objects.
		ImageManager.bitmaps = new HashMap<String, Bitmap>();
		ImageManager.drawables = new HashMap<String, Drawable>();
		ImageManager.imageData = new HashMap<String, byte[]>();
		// The four maps and the queue list are created once and never replaced, so code elsewhere
		// may hold on to them; clearMemoryCache empties them rather than reassigning.
		ImageManager.runtime = Runtime.getRuntime();
		ImageManager.filesAlreadyInQueue = Collections.synchronizedList(new ArrayList<String>());
		// Only the queue list and the view map are synchronized, because worker threads touch
		// them; the three cache maps are plain HashMaps, changed only in synchronized methods.
		ImageManager.imageViewsInQeueuForFile = Collections.synchronizedMap(new HashMap<String, ArrayList<ImageView>>());
	}
	
	/*========================================================================*\
	|* Public Methods
	\*========================================================================*/

	/**
	 * Add a bitmap to the cache with the given key
	 * 
	 * @param key
	 *            is a string that uniquely identifies a bitmap
	 * @param bitmap
	 *            the bitmap you want to cache
	 */
	public static synchronized void addBitmap(String key, Bitmap bitmap) {
		// Eviction runs before the put, so the new entry is never evicted by its own insertion,
		// and memory may stay above the limit until the next add.
		ImageManager.checkIfMemoryIsBelowLimit();
		ImageManager.bitmaps.put(key, bitmap);
	}

	/**
	 * Add a drawable to the cache with the given id
	 * 
	 * @param id
	 * @param drawable
	 */
	public static void addDrawable(int id, final Drawable drawable) {
		ImageManager.addDrawable(String.valueOf(id), drawable);

	}

	/**
	 * Add a drawable to the cache with the given key
	 * 
	 * @param key
	 * @param drawable
	 */
	public static synchronized void addDrawable(String key, final Drawable drawable) {
		ImageManager.checkIfMemoryIsBelowLimit();
		ImageManager.drawables.put(key, drawable);
	}

	/**
	 * Add image data in byte[] format to the cache with the given key
	 * 
	 * @param key
	 *            is a string that uniquely identifies this byte array.
	 * @param data
	 *            the byte array you want to cache
	 */
	public static synchronized void addImageData(String key, byte[] data) {
		ImageManager.checkIfMemoryIsBelowLimit();
		ImageManager.imageData.put(key, data);
	}

	/**
	 * This function calculates the Sample Size needed to create the
	 * requestedWidth and requestedHeight
	 * 
	 * @param options
	 *            The BitmapFactory.Options object containing width and height of
	 *            the bitmap
	 * @param reqWidth
	 *            the requestedWidth
	 * @param reqHeight
	 *            the requestedHeight
	 * @return the sampleSize needed
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		
		// A zero request means no constraint on that side, so the device maximum bitmap size is
		// used as the target instead.
		if (reqWidth == 0) {
			reqWidth = ImageManager.maxBitmapSize;
		}
		
		if (reqHeight == 0) {
			reqHeight = ImageManager.maxBitmapSize;
		}

		int inSampleSize = 1;

		// Guards against negative requests, which would otherwise give a zero or negative divisor
		// below.
		if (reqWidth <= 0 || reqHeight <= 0) {
			return inSampleSize;
		}

		final int rawWidth = options.outWidth;
		final int rawHeight = options.outHeight;

		// Floor keeps the decoded image at least as large as requested: a 4000 wide image for a
		// 1500 request gives 2, not 3.
		int widthSampleSize = (int) Math.floor((float) rawWidth / (float) reqWidth);
		int heightSampleSize = (int) Math.floor((float) rawHeight / (float) reqHeight);
		// The smaller of the two factors is kept so neither side drops below its request;
		// 4000x3000 for 1000x1000 gives min(4, 3) = 3.
		inSampleSize = Math.min(widthSampleSize, heightSampleSize);

		// An image already smaller than the request gives 0, and BitmapFactory needs at least 1.
		if (inSampleSize <= 0) {
			inSampleSize = 1;
		}

		return inSampleSize;

	}

	/**
	 * Clear cached bitmaps, drawables and image data to free memory
	 */
	public static synchronized void clearMemoryCache() {
		
		// Clear bitmaps.
		try {
			// Removal goes through the key iterator so the map is not changed behind a running
			// iteration on this thread.
			Iterator<String> keyIt = ImageManager.bitmaps.keySet().iterator();
			while (keyIt.hasNext()) {
				keyIt.next();
				keyIt.remove();
			}

			// Clear Drawables.
			keyIt = ImageManager.drawables.keySet().iterator();
			while (keyIt.hasNext()) {
				// The callback is cleared so the drawable no longer keeps a reference to the view
				// it was last drawn into.
				ImageManager.drawables.get(keyIt.next()).setCallback(null);
				keyIt.remove();
			}

			// Clear bitmap data.
			keyIt = ImageManager.imageData.keySet().iterator();
			while (keyIt.hasNext()) {
				keyIt.next();
				keyIt.remove();
			}

		} catch (NoSuchElementException e) {
		}

		// A second clear covers whatever the loops did not remove if the catch above was reached.
		ImageManager.bitmaps.clear();
		ImageManager.drawables.clear();
		ImageManager.imageData.clear();
		System.gc();
	}

	/**
	 * Fetch a bitmap, If the bitmap isn't already cached then this
	 * function will get and cache the bitmap.
	 * 
	 * @param fileName
	 *            The image file path
	 * @return the cached or newly cached bitmap
	 */
	public static Bitmap fetchBitmap(String fileName) {
		
		// The key here is the bare path, so unscaled bitmaps share the cache with any entry stored
		// under the same string.
		if (ImageManager.bitmaps.containsKey(fileName)) {
			return ImageManager.bitmaps.get(fileName);
		}
		
		Bitmap bitmap = BitmapFactory.decodeFile(fileName);
		
		if (bitmap != null) {
			ImageManager.addBitmap(fileName, bitmap);
		}
		
		return bitmap;
	}

	/**
	 * Fetch a bitmap in a worker thread, if the bitmap isn't already cached
	 * then this function will fetch the requested bitmap from disk, and add it
	 * to the cache.
	 * 
	 * @param fileName
	 *            The image file path
	 * @param view
	 *            the view to set the image on
	 */
	public static void fetchBitmapThreaded(String fileName, final ImageView view) {
		
		if (view == null) {
			return;
		}
		
		// A cache hit is set straight away and the tag is left as it was.
		if (ImageManager.bitmaps.containsKey(fileName)) {
			view.setImageBitmap(ImageManager.bitmaps.get(fileName));
		}
		else {
			
			// Used for checking if can be set on the view.
			view.setTag(fileName);
			
			// Start task.
			ImageManager.startTask(new Runnable() {
				
				@Override
				public void run() {
					
					// Check if the object needs to be set on the view.
					if (view.getTag() == null || !view.getTag().equals(fileName)) {
						return;
					}
					
					Bitmap bitmap = BitmapFactory.decodeFile(fileName);
					
					// Cache the bitmap.
					if (bitmap != null) {
						ImageManager.addBitmap(fileName, bitmap);
					}
					
					// Set bitmap.
					if (view.getTag() != null && view.getTag().equals(fileName) && BaseModel.getActivity() != null) {
						// Set bitmap.
						Runnable setter = new Runnable() {
							
							@Override
							public void run() {
								view.setImageBitmap(bitmap);
							}
						};
						// ImageView may only be changed on the UI thread, so the result is posted
						// there.
						BaseModel.getActivity().runOnUiThread(setter);
					}
				}
			});
		}
		
	}
	
	/**
	 * This function will fetch a bitmap from disk
	 * and will not store it in the cache
	 * 
	 * @param fileName
	 *            The image file path
	 * @return the requested bitmap
	 */
	public static Bitmap fetchBitmapUncached(String fileName) {
		
		if (ImageManager.bitmaps.containsKey(fileName)) {
			return ImageManager.bitmaps.get(fileName);
		}
		
		return BitmapFactory.decodeFile(fileName);
		
	}
	
	/**
	 * Fetch a bitmap in a worker thread, if the bitmap isn't already cached
	 * then this function will fetch the requested bitmap from disk without
	 * adding it to the cache.
	 * 
	 * @param fileName
	 *            The image file path
	 * @param view
	 *            the view to set the image on
	 */
	public static void fetchBitmapUncachedThreaded(String fileName, final ImageView view) {
		
		if (view == null) {
			return;
		}
		
		if (ImageManager.bitmaps.containsKey(fileName)) {
			view.setImageBitmap(ImageManager.bitmaps.get(fileName));
		}
		else {
			
			// Used for checking if can be set on the view.
			view.setTag(fileName);
			
			// Start task.
			ImageManager.startTask(new Runnable() {
				
				@Override
				public void run() {
					
					// Check if the object needs to be set on the view.
					if (view.getTag() == null || !view.getTag().equals(fileName)) {
						return;
					}
					
					// Same as the cached version, but the decoded bitmap is never added to the
					// cache.
					Bitmap bitmap = BitmapFactory.decodeFile(fileName);
					
					// Set bitmap.
					if (view.getTag() != null && view.getTag().equals(fileName) && BaseModel.getActivity() != null) {
						// Set bitmap.
						Runnable setter = new Runnable() {
							
							@Override
							public void run() {
								view.setImageBitmap(bitmap);
							}
						};
						BaseModel.getActivity().runOnUiThread(setter);
					}
				}
			});
		}
		
	}

	/**
	 * Fetch a bitmap scaled to given width and height, always keeps aspect
	 * ratio. If the bitmap isn't already cached then this function will fetch
	 * the requested bitmap from disk and add it to the cache.
	 * 
	 * @param fileName
	 *            the image file path
	 * @param reqWidth
	 *            the required width
	 * @param reqHeight
	 *            the required height
	 * @return the requested bitmap
	 */
	public static Bitmap fetchBitmapScaled(String fileName, int reqWidth, int reqHeight) {
		// Defaults: keep aspect ratio, store in cache, file not encrypted.
		return ImageManager.fetchBitmapScaled(fileName, reqWidth, reqHeight, true, true, false);
	}

	/**
	 * Fetch a scaled bitmap and optionally maintain aspect ratio, If the bitmap
	 * isn't already cached then this function will fetch the requested bitmap
	 * from disk and cache it.
	 * 
	 * @param fileName
	 *            the image file path
	 * @param reqWidth
	 *            the required width
	 * @param reqHeight
	 *            the required height
	 * @param keepAspectRatio
	 *            maintain aspect ratio or not
	 * @return the requested bitmap
	 */
	public static Bitmap fetchBitmapScaled(String fileName, int reqWidth, int reqHeight, boolean keepAspectRatio) {
		return ImageManager.fetchBitmapScaled(fileName, reqWidth, reqHeight, keepAspectRatio, true, false);
	}
	
	/**
	 * Rotate the bitmap according to the exif info and, if the aspect ratio
	 * doesn't need to be maintained, scale and crop it to fill the required
	 * width and height.
	 * 
	 * @param bitmap
	 *            the bitmap to scale
	 * @param reqWidth
	 *            the required width
	 * @param reqHeight
	 *            the required height
	 * @param keepAspectRatio
	 *            maintain aspect ratio or not
	 * @param exif
	 *            the exifInterface object.
	 * @return the scaled bitmap
	 */
	public static Bitmap fetchBitmapScaled(Bitmap bitmap, int reqWidth, int reqHeight, boolean keepAspectRatio, ExifInterface exif) {
		
		if (keepAspectRatio) {

			// With the aspect ratio kept, the bitmap is only rotated by the EXIF orientation and
			// not resized any further.
			if (bitmap != null && exif != null) {
				Matrix m = new Matrix();
				ImageManager.setExifRotationInMatrix(m, exif);
				// createBitmap with a matrix returns a new bitmap; the input is left unchanged for
				// the caller.
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
			}

		} else {

			if (bitmap != null) {

				if (exif != null) {
					Matrix m = new Matrix();
					ImageManager.setExifRotationInMatrix(m, exif);
					bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
				}

				// Calculate minimal scaling to fill the given width and height.
				float scale = (float) reqWidth / bitmap.getWidth();

				if ((float) reqHeight / bitmap.getHeight() > scale) {
					scale = (float) reqHeight / bitmap.getHeight();
				}

				// A zero target side takes the scaled size, capped at the screen size; the scale
				// itself was worked out with that zero, so only the other side drove it.
				if (reqWidth == 0) {
					reqWidth = (int) (bitmap.getWidth() * scale);

					if (reqWidth > BaseModel.getWidthOfTheScreen()) {
						reqWidth = BaseModel.getWidthOfTheScreen();
					}

				}
				if (reqHeight == 0) {

					reqHeight = (int) (bitmap.getHeight() * scale);

					if (reqHeight > BaseModel.getHeightOfTheScreen()) {
						reqHeight = BaseModel.getHeightOfTheScreen();
					}
				}

				float scaleWidth = bitmap.getWidth() * scale;
				float scaleHeight = bitmap.getHeight() * scale;

				// Pixels to cut of on left/right
				float hiddenWidth = 0;

				// Pixels to cut of on top/bottom
				float hiddenHeight = 0;

				// Cropping is centered: half the overflow is cut from each side. With 267 wide
				// into 200, 33.5 px go from the left and from the right.
				if (scaleWidth > reqWidth) {
					hiddenWidth = (scaleWidth - reqWidth) / 2;
				}

				if (scaleHeight > reqHeight) {
					hiddenHeight = (scaleHeight - reqHeight) / 2;
				}

				// The result always has exactly reqWidth by reqHeight pixels, so both must be
				// positive here or createBitmap fails.
				Bitmap b = Bitmap.createBitmap(reqWidth, reqHeight, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(b);

				Matrix transform = new Matrix();
				// Scaling comes first and the translation afterwards, so the shift is in target
				// pixels, not source pixels.
				transform.preScale(scale, scale);
				transform.postTranslate(-1 * hiddenWidth, -1 * hiddenHeight);

				Paint paint = new Paint();
				paint.setFlags(Paint.ANTI_ALIAS_FLAG);
				paint.setDither(true);

				canvas.drawBitmap(bitmap, transform, paint);

				bitmap = b;

			}

		}
		
		System.gc();
		return bitmap;
	}

	/**
	 * Fetch a scaled bitmap and optionally maintain aspect ratio, If the bitmap
	 * isn't already cached then this function will fetch the requested bitmap
	 * from disk and cache it.
	 * 
	 * @param fileName
	 *            the image file path
	 * @param reqWidth
	 *            the required width
	 * @param reqHeight
	 *            the required height
	 * @param keepAspectRatio
	 *            maintain aspect ratio or not
	 * @param storeInCache
	 *            whether the bitmap is to be stored in cache or not.
	 * @param encrypted
	 *            is the file encrypted or not.
	 * @return the requested bitmap
	 */
	public static Bitmap fetchBitmapScaled(String fileName, int reqWidth, int reqHeight, boolean keepAspectRatio, boolean storeInCache, boolean encrypted) {
		
		// Check if the bitmap is already loaded.
		if (ImageManager.bitmaps.containsKey(fileName + reqWidth + reqHeight) && storeInCache) {
			// The cache key joins the path and both sizes with no separator, so different size
			// pairs such as (1, 23) and (12, 3) produce the same key.
			return ImageManager.bitmaps.get(fileName + reqWidth + reqHeight);
		}
		
		// Parse image data if file is encrypted.
		byte[] imageFileBytes = null;
		if (encrypted) {
			// Encrypted files are read and decrypted once and the result is reused for the bounds
			// pass and the decode pass below.
			imageFileBytes = ImageManager.getImageByteData(fileName);
			// An unreadable file gives no bitmap, as decodeFile does for a plain file.
			if (imageFileBytes == null) {
				return null;
			}
		}
		
		// Get EXIF info.
		ExifInterface exif = null;
		
		// Decode the bitmap bounds and check if the image needs to be
		// switched in width and height.
		BitmapFactory.Options options = new BitmapFactory.Options();
		// This first pass reads only the size into options, with no pixel data, to choose the
		// sample size.
		options.inJustDecodeBounds = true;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		
		if (encrypted) {
			// Encrypted files get no EXIF data, so they are never rotated or swapped.
			BitmapFactory.decodeByteArray(imageFileBytes, 0, imageFileBytes.length, options);
		} else {
			
			// Get EXIF info.
			try {
				exif = new ExifInterface(fileName);
			} catch (IOException ioe) {
				// Ignore.
			}
			
			BitmapFactory.decodeFile(fileName, options);
		}
		
		// For 90 and 270 degree orientations the stored width and height are swapped, so the sizes
		// below match the image as it will be displayed.
		if (ImageManager.shouldSwitchWidthAndHeight(exif)) {
			int placeHolder = options.outWidth;
			options.outWidth = options.outHeight;
			options.outHeight = placeHolder;
		}
		
		// If no width or no height is given, then these need to be calculated
		// to maintain the aspect ratio.
		if (reqWidth == 0) {
			int outWidth = options.outWidth;
			int outHeight = options.outHeight;
			reqWidth = (outWidth*reqHeight)/outHeight;
		} 
		
		if (reqHeight == 0) {
			int outWidth = options.outWidth;
			int outHeight = options.outHeight;
			reqHeight = (outHeight*reqWidth)/outWidth;
		}
		
		// Calculate sample size.
		options.inSampleSize = ImageManager.calculateInSampleSize(options, reqWidth, reqHeight);
		// The second pass decodes the pixels, reduced by inSampleSize.
		options.inJustDecodeBounds = false;

		// Try to create the bitmap
		Bitmap bitmap = null;
		if (encrypted) {
			bitmap = BitmapFactory.decodeByteArray(imageFileBytes, 0, imageFileBytes.length, options);
			
			// EXIF is passed as null on purpose: no orientation is read for decrypted data.
			bitmap = ImageManager.fetchBitmapScaled(bitmap, reqWidth, reqHeight, keepAspectRatio, null);
		} else {
			bitmap = BitmapFactory.decodeFile(fileName, options);
			
			bitmap = ImageManager.fetchBitmapScaled(bitmap, reqWidth, reqHeight, keepAspectRatio, exif);
		}
		
		// Cache the resized bitmap
		if (bitmap != null && storeInCache) {
			// The key uses the sizes computed above, which may differ from the key tested at the
			// top when a side was zero.
			ImageManager.addBitmap(fileName + reqWidth + reqHeight, bitmap);
		}

		System.gc();
		return bitmap;

	}

	/**
	 * Fetch a scaled bitmap, in a worker thread, if the bitmap isn't already
	 * cached then this function will fetch the requested bitmap from disk and
	 * add it to the cache. When the bitmap is ready it will be set on the
	 * provided view.
	 * 
	 * @param fileName
	 *            the image file path
	 * @param reqWidth
	 *            the required width
	 * @param reqHeight
	 *            the required height
	 * @param view
	 *            the view to set the bitmap on
	 */
	public static void fetchBitmapScaledThreaded(String fileName, int reqWidth, int reqHeight, final ImageView view) {
		ImageManager.fetchBitmapScaledThreaded(fileName, reqWidth, reqHeight, true, true, view, false);
	}

	/**
	 * Fetch a scaled bitmap, in a worker thread, if the bitmap isn't already
	 * cached then this function will fetch the requested bitmap from disk and
	 * add it to the cache. When the bitmap is ready it will be set on the
	 * provided view.
	 * 
	 * @param fileName
	 *            the image file path
	 * @param reqWidth
	 *            the required width
	 * @param reqHeight
	 *            the required height
	 * @param keepAspectRatio
	 *            maintain aspect ratio or not
	 * @param view
	 *            the view to set the bitmap on
	 */
	public static void fetchBitmapScaledThreaded(String fileName, int reqWidth, int reqHeight, boolean keepAspectRatio, final ImageView view) {
		ImageManager.fetchBitmapScaledThreaded(fileName, reqWidth, reqHeight, keepAspectRatio, true, view, false);
	}
	
	/**
	 * Fetch a scaled bitmap, in a worker thread, if the bitmap isn't already
	 * cached then this function will fetch the requested bitmap from disk and
	 * add it to the cache. When the bitmap is ready it will be set on the
	 * provided view. This method is only used for encrypted files.
	 * 
	 * @param fileName
	 *            the image file path
	 * @param reqWidth
	 *            the required width
	 * @param reqHeight
	 *            the required height
	 * @param view
	 *            the view to set the bitmap on
	 */
	public static void fetchBitmapScaledThreadedEncrypted(String fileName, int reqWidth, int reqHeight, final ImageView view) {
		ImageManager.fetchBitmapScaledThreaded(fileName, reqWidth, reqHeight, true, true, view, true);
	}

	/**
	 * Fetch a scaled bitmap, in a worker thread, if the bitmap isn't already
	 * cached then this function will fetch the requested bitmap from disk and
	 * add it to the cache. When the bitmap is ready it will be set on the
	 * provided view. This method is only used for encrypted files.
	 * 
	 * @param fileName
	 *            the image file path
	 * @param reqWidth
	 *            the required width
	 * @param reqHeight
	 *            the required height
	 * @param keepAspectRatio
	 *            maintain aspect ratio or not
	 * @param view
	 *            the view to set the bitmap on
	 */
	public static void fetchBitmapScaledThreadedEncrypted(String fileName, int reqWidth, int reqHeight, boolean keepAspectRatio, final ImageView view) {
		ImageManager.fetchBitmapScaledThreaded(fileName, reqWidth, reqHeight, keepAspectRatio, true, view, true);
	}
	
	/**
	 * Fetch a scaled bitmap, in a worker thread, if the bitmap isn't already
	 * cached then this function will fetch the requested bitmap from disk and
	 * add it to the cache. When the bitmap is ready it will be set on the
	 * provided view.
	 * 
	 * @param fileName
	 *            the image file path
	 * @param reqWidth
	 *            the required width
	 * @param reqHeight
	 *            the required height
	 * @param keepAspectRatio
	 *            maintain aspect ratio or not
	 * @param storeInCache
	 *            store the bitmap in the cache or not.
	 * @param view
	 *            the view to set the bitmap on
	 * @param isEncrypted
	 * 			  is the file encrypted or not.
	 */
	public static void fetchBitmapScaledThreaded(String fileName, int reqWidth, int reqHeight, boolean keepAspectRatio, boolean storeInCache, final ImageView view, boolean isEncrypted) {
		
		// Same key layout as in fetchBitmapScaled, with the same problem that different size pairs
		// can share a key.
		String fileIdentifier = fileName + reqWidth + reqHeight;
		
		// Check if the bitmap is already loaded.
		if (ImageManager.bitmaps.containsKey(fileIdentifier) && storeInCache && view != null) {
			view.setTag(fileName);
			view.setImageBitmap(ImageManager.bitmaps.get(fileIdentifier));
		}
		else {
			
			// Only submit job if file is not yet in queue.
			synchronized(ImageManager.lockObject) {
				if (ImageManager.filesAlreadyInQueue != null && !ImageManager.filesAlreadyInQueue.contains(fileIdentifier)) {
					
					if (view != null) {
						// The tag is set before the task starts, because the worker compares it
						// with the path before and after decoding.
						view.setTag(fileName);
					}
					
					// ImageRunnable removes this entry when it finishes, which lets the same key
					// be queued again later.
					ImageManager.filesAlreadyInQueue.add(fileIdentifier);
					ImageManager.startTask(new ImageRunnable(fileName, reqWidth, reqHeight, keepAspectRatio, storeInCache, view, isEncrypted));
					
				} else {
					
					// For a job that is already running, the view waits in the list and gets the
					// bitmap when the job delivers it.
					if (view != null) {
						view.setTag(fileName);
					}
					
					// Check if an ImageView is already listed for getting the
					// image.
					ArrayList<ImageView> viewList = ImageManager.imageViewsInQeueuForFile.get(fileIdentifier);
					
					// Create the list if there is no list.
					if (viewList == null) {
						viewList = new ArrayList<ImageView>(5);
						ImageManager.imageViewsInQeueuForFile.put(fileIdentifier, viewList);
					}
					
					// Duplicate views are skipped so the same view is not set twice.
					if (view != null && !viewList.contains(view)) {
						viewList.add(view);
					}
					
				}
			}
			
		}

	}

	/**
	 * This function will fetch a bitmap, scaled to width/height, and won't
	 * store it in the cache.
	 * 
	 * @param fileName
	 *            The image file path
	 * @param reqWidth
	 *            the required width
	 * @param reqHeight
	 *            the required height
	 * @return the requested bitmap
	 */
	public static Bitmap fetchBitmapScaledUncached(String fileName, int reqWidth, int reqHeight) {
		return ImageManager.fetchBitmapScaled(fileName, reqWidth, reqHeight, true, false, false);
	}
	
	/**
	 * This function will fetch a bitmap, scaled to width/height, and won't
	 * store it in the cache.
	 * 
	 * @param fileName
	 *            The image file path
	 * @param reqWidth
	 *            the required width
	 * @param reqHeight
	 *            the required height
	 * @param keepAspectRatio
	 * 			  maintain aspect ratio or not
	 * @return the requested bitmap
	 */
	public static Bitmap fetchBitmapScaledUncached(String fileName, int reqWidth, int reqHeight, boolean keepAspectRatio) {
		return ImageManager.fetchBitmapScaled(fileName, reqWidth, reqHeight, keepAspectRatio, false, false);
	}

	/**
	 * Function to fetch a cached drawable.
	 * 
	 * @param fileName
	 *            The image file path
	 * @return the cached drawable, or null if it isn't cached
	 */
	public static Drawable fetchDrawable(String fileName) {
		if (ImageManager.drawables.containsKey(fileName)) {
			return ImageManager.drawables.get(fileName);
		}
		return null;
	}

	/**
	 * Fetch a drawable resource
	 * 
	 * @param id
	 * 			  the id of the resource.
	 * @return the cached or newly cached drawable
	 */
	public static Drawable fetchDrawableResource(int id) {

		String identifier = String.valueOf(id);

		if (ImageManager.drawables.containsKey(identifier)) {
			return ImageManager.drawables.get(identifier);
		}

		// This needs a live activity; a null activity throws here.
		Drawable drawable = BaseModel.getActivity().getResources().getDrawable(id);

		if (drawable != null) {
			ImageManager.addDrawable(identifier, drawable);
		}

		return drawable;

	}

	/**
	 * This function gets a BitmapFactory.Options-Object for the provided Bitmap
	 * file path.
	 * 
	 * @param fileName
	 *            The image file path
	 * @return the BitmapFactory Options object for the requested Bitmap
	 */
	public static BitmapFactory.Options getBitmapImageOptions(String fileName) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(fileName, options);
		return options;
	}
	
	/**
	 * Returns the list containing file identifiers for which a Bitmap isn't loaded yet.
	 *
	 * @return the list.
	 */
	public static List<String> getFilesAlreadyInQueue() {
		return ImageManager.filesAlreadyInQueue;
	}
	
	/**
	 * Gets the ImageViews for this file identifier, and removes the map once
	 * fetched.
	 *
	 * @param fileIdentifier
	 *            The file identifier.
	 * @return the list with the ImageView's.
	 */
	public static ArrayList<ImageView> getImageViewsForFileIdentifier(String fileIdentifier) {
		if (ImageManager.imageViewsInQeueuForFile != null) {
			// The list is removed as it is handed out, so each set of waiting views is served only
			// once.
			return ImageManager.imageViewsInQeueuForFile.remove(fileIdentifier);
		}
		
		return null;
	}

	/**
	 * Has the image already been loaded or not.
	 * @param fileName
	 *            The image file path
	 * @return true if it has been loaded, false if not
	 */
	public static boolean isBitmapAlreadyLoaded(String fileName) {
		return ImageManager.bitmaps.containsKey(fileName);
	}

	/**
	 * Should be called when the app closes.
	 */
	public static void onAppClose() {
		
		// Stop all threads.
		if (ImageManager.threadPool != null) {
			 // shutdown lets queued tasks finish but accepts no new ones; the next startTask
			 // creates a new pool.
			 ImageManager.threadPool.shutdown();
			 ImageManager.threadPool = null;
		}
		
		// Clear list.
		if (ImageManager.filesAlreadyInQueue != null) {
			// Only the queue list is cleared; lists of waiting views stay in place.
			ImageManager.filesAlreadyInQueue.clear();
		}

	}
	
	/**
	 * Remove a bitmap from the cache and do not free the memory
	 * 
	 * @param fileName
	 *            The image file path
	 */
	public static synchronized void removeBitmap(String fileName) {
		if (ImageManager.bitmaps.containsKey(fileName)) {
			ImageManager.bitmaps.remove(fileName);
		}
	}

	/**
	 * Remove a drawable from the cache and do not free memory
	 * 
	 * @param id
	 *            The resource id
	 */
	public static void removeDrawable(int id) {
		ImageManager.removeDrawable(String.valueOf(id));
	}

	/**
	 * Remove a drawable from the cache and do not free memory
	 * 
	 * @param fileName
	 *            The image file path
	 */
	public static synchronized void removeDrawable(String fileName) {
		if (ImageManager.drawables.containsKey(fileName)) {
			ImageManager.drawables.remove(fileName);
		}
	}

	/*========================================================================*\
	|* Private Methods
	\*========================================================================*/

	/**
	 * Checks if there is enough memory available. If not, then free up some
	 * memory.
	 */
	private static void checkIfMemoryIsBelowLimit() {
		
		// Memory in use is total minus free heap; eviction starts above half of maxMemory.
		if ((runtime.maxMemory() * MAX_PERCENTAGE_MEMORY_TO_USE) < (runtime.totalMemory() - runtime.freeMemory())) {
			
			// Remove cached bitmaps first, then drawables, then image data.
			try {
				
				if (ImageManager.bitmaps.size() > 0) {
					// The victim is whichever key HashMap order puts first, not the oldest or the
					// largest.
					ImageManager.bitmaps.remove(ImageManager.bitmaps.keySet().iterator().next());

					System.gc();
					// The recursion repeats until usage is under the limit or all three maps are
					// empty, one entry per call.
					ImageManager.checkIfMemoryIsBelowLimit();
				} else if (ImageManager.drawables.size() > 0) {
					ImageManager.drawables.remove(ImageManager.drawables.keySet().iterator().next());

					System.gc();
					ImageManager.checkIfMemoryIsBelowLimit();
				} else if (ImageManager.imageData.size() > 0) {
					Iterator<String> keyIt = ImageManager.imageData.keySet().iterator();

					long sizeInBytes = 0;
					
					while (keyIt.hasNext()) {
												
						String key = keyIt.next();
						byte[] bytes = ImageManager.imageData.get(key);
						// Image data is trimmed only when its own total is above 30% of maxMemory,
						// whatever the overall usage.
						sizeInBytes = sizeInBytes + bytes.length;
								
					}
					
					if (sizeInBytes > (runtime.maxMemory() * MAX_PERCENTAGE_MEMORY_TO_USE_DECRYPTED)) {
						
						// Collect keys to remove until the image data is
						// below the limit.
						ArrayList<String> keyList = new ArrayList<String>();
						Iterator<String> keyIt1 = ImageManager.imageData.keySet().iterator();
						
						// Keys are collected first and removed afterwards, so the map is not
						// changed during iteration.
						while (keyIt1.hasNext() && (sizeInBytes > (runtime.maxMemory() * MAX_PERCENTAGE_MEMORY_TO_USE_DECRYPTED))) {
							
							String key = keyIt1.next();
							byte[] bytes = ImageManager.imageData.get(key);
							sizeInBytes = sizeInBytes - bytes.length;
									
							keyList.add(key);
							
						}
						
						if (keyList.size() > 0) {
							for (String key : keyList) {
								// Remove it.
								ImageManager.imageData.remove(key);
							}
						}
						
						// Clear old ArrayList.
						keyList.clear();
						
					}
					
				}

			} catch (ArrayIndexOutOfBoundsException e) {
				// Ignore.
			}

		}

	}
	
	/**
	 * Get the byte data of the encrypted file. If the file has been read
	 * before though, this function will return byte data previously loaded
	 * from disk, to prevent a file to be loaded twice, which would be a waste
	 * of time.
	 * @param filePath The file path to the file (local disk).
	 */
	private static byte[] getImageByteData(String filePath) {
		
		// Check if the image data is already loaded.
		if (ImageManager.imageData.containsKey(filePath)) {
			return ImageManager.imageData.get(filePath);
		}
		
		// Get data from disk.
		byte[] imageData = null;
		// Parse encrypted file; the stream is closed however the read ends.
		try (FileInputStream fis = new FileInputStream(new File(filePath))) {
			// available() gives the buffer size up front; more bytes than that would overflow the
			// buffer in arraycopy.
			imageData = new byte[fis.available()];
			
			// Start reading.
			int count = 0;
			int numRead = 0;
			byte[] buffer = new byte[4096];
			while ((numRead = fis.read(buffer)) >= 0) {
				System.arraycopy(buffer, 0, imageData, count, numRead);
				count += numRead;
			}
			
			// Decrypt file byte data.
			String encryptedImageData = new String(imageData);
			byte[] decryptedImageData = Encryptor.decryptDataStringInByteOut(encryptedImageData);
			imageData = Base64.decode(decryptedImageData, Base64.DEFAULT);
			
			// Add byte data, maybe at some point some other image requests the
			// same encrypted file, so we don't have to read this file from disk
			// again for scaling.
			ImageManager.addImageData(filePath, imageData);
			
		} catch (IOException e) {
			e.printStackTrace();
			// On a read error null is returned, and the caller gives no bitmap.
			imageData = null;
		}
		
		return imageData;
		
	}

	/**
	 * Set the exif rotation of the bitmap to the matrix
	 * 
	 * @param m
	 *            the matrix to set the rotation to
	 * @param exif
	 *            the ExifInterface object to get the rotation from
	 */
    private static void setExifRotationInMatrix(Matrix m, ExifInterface exif) {

        if (m != null && exif != null) {

        	
        	int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_UNDEFINED);

            switch (orientation) {
	            case ExifInterface.ORIENTATION_NORMAL:
	                break;
	            case ExifInterface.ORIENTATION_ROTATE_90:
	                m.setRotate(90f);
	                break;
	            case ExifInterface.ORIENTATION_ROTATE_180:
	                m.setRotate(180f);
	                break;
	            case ExifInterface.ORIENTATION_ROTATE_270:
	                // A negative 90 degree turn is the same as 270 degrees.
	                m.setRotate(-90f);
	                break;
	            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
	                m.setScale(-1, 1);
	                break;
	            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
	                // Turning 180 degrees and then mirroring horizontally gives a vertical flip.
	                m.setRotate(180f);
	                m.postScale(-1, 1);
	                break;
	            case ExifInterface.ORIENTATION_TRANSPOSE:
	                m.setRotate(90f);
	                m.postScale(-1, 1);
	                break;
	            case ExifInterface.ORIENTATION_TRANSVERSE:
	                m.setRotate(-90f);
	                m.postScale(-1, 1);
	                break;
            }
            
        }

    }

	/**
	 * Should the width and height of the bitmap be swapped?
	 * 
	 * @param exif
	 *            the ExifInterface object
	 * @return true if the width and height should be swapped, false if not.
	 */
	private static boolean shouldSwitchWidthAndHeight(ExifInterface exif) {

		if (exif != null) {

			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

			// This must agree with setExifRotationInMatrix: every orientation that includes a 90
			// degree turn swaps the sides.
			switch (orientation) {
			
			case ExifInterface.ORIENTATION_NORMAL:
				break;
			case ExifInterface.ORIENTATION_ROTATE_90:
				return true;
			case ExifInterface.ORIENTATION_ROTATE_180:
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return true;
			case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
				break;
			case ExifInterface.ORIENTATION_FLIP_VERTICAL:
				break;
			case ExifInterface.ORIENTATION_TRANSPOSE:
				return true;
			case ExifInterface.ORIENTATION_TRANSVERSE:
				return true;
			
			}
		}

		return false;
	}

	/**
	 * Starts a new job on the threadPool
	 * 
	 * @param task
	 *            to do
	 */
	private static void startTask(Runnable task) {

		if (ImageManager.threadPool == null) {
			// The pool is created lazily, on first use and again after onAppClose, with a fixed 8
			// threads.
			ImageManager.threadPool = Executors.newFixedThreadPool(8, new ImageThreadFactory());
		}
		
		ImageManager.threadPool.submit(task);

	}
	
	/**
	 * Initialize the max bitmap size. This takes the largest max pbuffer width
	 * of all EGL configs of the device, with a minimum of 1024.
	 */
	private static void setMaxBitmapSize() {
		
		EGL10 egl = (EGL10)EGLContext.getEGL();
		EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

		int[] version = new int[2];
		egl.eglInitialize(display, version);

		// Get the number of configs.
		int[] numConfig = new int[1];
		// The first call, with a null array, only gets the config count, which sizes the array for
		// the second call.
		egl.eglGetConfigs(display, null, 0, numConfig);

		int configCount = numConfig[0];
		EGLConfig[] configs = new EGLConfig[configCount];
		egl.eglGetConfigs(display, configs, configCount, numConfig);

		int[] size = new int[1];
		int maxSize = 0;

		for (int i = 0; i < numConfig[0]; i++) {
			egl.eglGetConfigAttrib(display, configs[i], EGL10.EGL_MAX_PBUFFER_WIDTH, size);

			if (maxSize < size[0]) {
				maxSize = size[0];
			}
		}

		egl.eglTerminate(display);
		
		// The result is never below 1024, even if EGL reports nothing.
		ImageManager.maxBitmapSize = Math.max(maxSize, 1024);

	}

}
