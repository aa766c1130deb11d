/*
 * Robolectric tests, run with native graphics so that bitmaps hold real pixels, for ImageManager.
 * They cover scaled, rotated and cropped decoding, the memory cache, threaded loads into
 * ImageViews, encrypted images and the sample-size arithmetic. setUp starts a fresh app and
 * empties the static memory cache, so no test sees bitmaps cached by another. It then writes two
 * 200 by 100 images into the app's files directory: a PNG, and a JPEG whose EXIF orientation asks
 * for a 90 degree rotation. The three colour bands let a single pixel show which part of the
 * source a crop kept.
 */
package com.elrerel.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.util.Base64;
import android.widget.ImageView;

import com.elrerel.TestApp;
import com.elrerel.callCollector.CallCollectorActionRunnable;
import com.elrerel.schooloverdeslinge.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageManagerTest {

	/**
	 * Opaque ARGB values; the PNG stores them exactly, so pixels read back from it can be compared
	 * with equals.
	 */
	private static final int RED = 0xFFFF0000, GREEN = 0xFF00FF00, BLUE = 0xFF0000FF;

	private TestApp app;
	private String png, jpg;

	@Before
	public void setUp() throws Exception {
		app = TestApp.start();
		// ImageManager's cache is static; emptying it stops bitmaps from an earlier test from
		// satisfying the assertSame checks.
		ImageManager.clearMemoryCache();
		// 200 x 100: red, then green in the middle 100 columns, then blue.
		BufferedImage image = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
		// Columns 0 to 49 are red, 50 to 149 green and 150 to 199 blue, on every row.
		for (int x = 0; x < 200; x++) {
			for (int y = 0; y < 100; y++) {
				image.setRGB(x, y, x < 50 ? RED : x < 150 ? GREEN : BLUE);
			}
		}
		File pngFile = new File(app.activity.getFilesDir(), "beeld.png");
		ImageIO.write(image, "png", pngFile);
		png = pngFile.getPath();
		File jpgFile = new File(app.activity.getFilesDir(), "foto.jpg");
		ImageIO.write(image, "jpg", jpgFile);
		jpg = jpgFile.getPath();
		// ImageIO writes the JPEG without an orientation, so the EXIF tag is added afterwards; a
		// decoder that honours it must turn the 200 by 100 pixels into a 100 by 200 bitmap.
		ExifInterface exif = new ExifInterface(jpg);
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
	}

	@After
	public void tearDown() throws Exception {
		app.stop();
	}

	@Test
	public void scaledBitmapsAreSampledRotatedCroppedAndCached() {
		// 100 by 50 keeps the source's 2:1 shape, so nothing is cut off.
		Bitmap scaled = ImageManager.fetchBitmapScaled(png, 100, 50);
		assertEquals(100, scaled.getWidth());
		assertEquals(50, scaled.getHeight());
		// The call with the extra true reads the same cache entry as the three-argument call and
		// returns the same instance.
		assertSame(scaled, ImageManager.fetchBitmapScaled(png, 100, 50, true));
		// The uncached call decodes a new bitmap, even though a cached one exists.
		assertNotSame(scaled, ImageManager.fetchBitmapScaledUncached(png, 100, 50));

		// Once it is turned by its EXIF tag, the JPEG is 100 by 200, which matches the requested
		// size exactly.
		Bitmap rotated = ImageManager.fetchBitmapScaledUncached(jpg, 100, 200, true);
		assertEquals(100, rotated.getWidth());
		assertEquals(200, rotated.getHeight());

		// false asks for a crop. The 2:1 source is scaled so that its height is 100 (width stays
		// 200), and the middle 100 columns, which are all green, are kept. Pixels near both
		// corners show that no red or blue is left.
		Bitmap cropped = ImageManager.fetchBitmapScaled(png, 100, 100, false);
		assertEquals(100, cropped.getWidth());
		assertEquals(100, cropped.getHeight());
		assertEquals(GREEN, cropped.getPixel(2, 2));
		assertEquals(GREEN, cropped.getPixel(97, 97));

		Bitmap whole = ImageManager.fetchBitmap(png);
		assertEquals(200, whole.getWidth());
		// fetchBitmapUncached still hands back the instance that fetchBitmap has just cached.
		assertSame(whole, ImageManager.fetchBitmapUncached(png));
	}

	@Test
	public void threadedCallsSetTheBitmapOnTheViewsThatStillWantIt() throws Exception {
		ImageView first = new ImageView(app.activity);
		ImageView waiting = new ImageView(app.activity);
		ImageView changed = new ImageView(app.activity);
		ImageView plain = new ImageView(app.activity);
		ImageView uncached = new ImageView(app.activity);
		ImageView queued = new ImageView(app.activity);
		ImageView recycled = new ImageView(app.activity);
		// The jpg request for queued starts a job; recycled then asks for the same file and size,
		// so it waits on that job.
		ImageManager.fetchBitmapScaledThreaded(jpg, 100, 200, true, false, queued, false);
		// Waits for the same job, then a list gives the view another file.
		ImageManager.fetchBitmapScaledThreaded(jpg, 100, 200, true, false, recycled, false);
		// Changing the tag after the request marks the view as wanting another image, so the
		// finished job must leave it empty.
		recycled.setTag("een ander bestand");
		ImageManager.fetchBitmapScaledThreaded(png, 100, 50, first);
		// The same file and size as first, so both views end up with the same bitmap instance.
		ImageManager.fetchBitmapScaledThreaded(png, 100, 50, true, waiting);
		ImageManager.fetchBitmapScaledThreaded(png, 60, 30, changed);
		// changed gets its tag replaced after asking for 60 by 30, so its result must not be set.
		changed.setTag("een ander bestand");
		ImageManager.fetchBitmapThreaded(png, plain);
		ImageManager.fetchBitmapUncachedThreaded(jpg, uncached);

		// Waits only for the five views that still want their image; changed and recycled must
		// stay empty, so they are left out.
		TestApp.idleUntil(() -> first.getDrawable() != null && waiting.getDrawable() != null && plain.getDrawable() != null && uncached.getDrawable() != null && queued.getDrawable() != null);
		Bitmap bitmap = ((BitmapDrawable) first.getDrawable()).getBitmap();
		assertEquals(100, bitmap.getWidth());
		assertSame(bitmap, ((BitmapDrawable) waiting.getDrawable()).getBitmap());
		assertEquals(200, ((BitmapDrawable) plain.getDrawable()).getBitmap().getWidth());
		// The queue key is the path followed by width and height, here the path plus 6030. Waiting
		// for it to leave the queue ensures the changed job has ended before the test checks that
		// nothing was set.
		TestApp.idleUntil(() -> !ImageManager.getFilesAlreadyInQueue().contains(png + 60 + 30));
		assertNull(changed.getDrawable());
		assertNull(recycled.getDrawable());
	}

	@Test
	public void encryptedImagesShowTheSamePixels() throws Exception {
		File encrypted = new File(app.activity.getFilesDir(), "geheim.png.enc");
		// The PNG bytes are Base64 encoded and passed through the app's encryptData, then written
		// under a .enc name.
		String base64 = Base64.encodeToString(Files.readAllBytes(new File(png).toPath()), Base64.DEFAULT);
		Files.write(encrypted.toPath(), new CallCollectorActionRunnable(null).encryptData(base64).getBytes(StandardCharsets.UTF_8));

		Bitmap plain = ImageManager.fetchBitmapScaledUncached(png, 100, 50);
		// The last true marks the file as encrypted; the other flags match the plain call on the
		// line above.
		Bitmap decrypted = ImageManager.fetchBitmapScaled(encrypted.getPath(), 100, 50, true, false, true);
		assertEquals(plain.getWidth(), decrypted.getWidth());
		assertEquals(plain.getHeight(), decrypted.getHeight());
		// Samples every tenth column of the middle row; equal pixels show that decryption gives
		// back the PNG data.
		for (int x = 0; x < 100; x += 10) {
			assertEquals(plain.getPixel(x, 25), decrypted.getPixel(x, 25));
		}

		ImageView view = new ImageView(app.activity);
		ImageManager.fetchBitmapScaledThreadedEncrypted(encrypted.getPath(), 100, 50, view);
		ImageView aspect = new ImageView(app.activity);
		// false with a 40 by 40 square asks for a crop, so the width is 40 rather than being set
		// by the 2:1 shape.
		ImageManager.fetchBitmapScaledThreadedEncrypted(encrypted.getPath(), 40, 40, false, aspect);
		TestApp.idleUntil(() -> view.getDrawable() != null && aspect.getDrawable() != null);
		// Pixel (50, 25) of the 100 by 50 result maps to source column 100, inside the green band.
		assertEquals(GREEN, ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(50, 25));
		assertEquals(40, ((BitmapDrawable) aspect.getDrawable()).getBitmap().getWidth());

		// A missing encrypted file gives no bitmap, as a missing plain file does.
		assertNull(ImageManager.fetchBitmapScaled(encrypted.getPath() + ".weg", 100, 50, true, false, true));
	}

	@Test
	public void cacheKeepsRemovesAndClears() {
		// Any string works as a key, not just a file path, and fetchBitmap reads it back.
		Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		ImageManager.addBitmap("sleutel", bitmap);
		assertTrue(ImageManager.isBitmapAlreadyLoaded("sleutel"));
		assertSame(bitmap, ImageManager.fetchBitmap("sleutel"));
		ImageManager.removeBitmap("sleutel");
		assertFalse(ImageManager.isBitmapAlreadyLoaded("sleutel"));

		// Drawable resources are cached under their id as a string, so
		// fetchDrawable(String.valueOf(id)) finds them and addDrawable(7, ...) is read back under
		// "7".
		Drawable icon = ImageManager.fetchDrawableResource(R.drawable.icon);
		assertNotNull(icon);
		assertSame(icon, ImageManager.fetchDrawableResource(R.drawable.icon));
		ImageManager.removeDrawable(R.drawable.icon);
		assertNull(ImageManager.fetchDrawable(String.valueOf(R.drawable.icon)));
		ImageManager.addDrawable(7, icon);
		assertSame(icon, ImageManager.fetchDrawable("7"));

		// Gives the source file's dimensions, 200 by 100.
		BitmapFactory.Options options = ImageManager.getBitmapImageOptions(png);
		assertEquals(200, options.outWidth);
		assertEquals(100, options.outHeight);

		ImageManager.addBitmap("sleutel", bitmap);
		ImageManager.addImageData("data", new byte[] {1});
		// clearMemoryCache empties bitmaps and drawables alike; onAppClose then leaves the queue
		// empty.
		ImageManager.clearMemoryCache();
		assertFalse(ImageManager.isBitmapAlreadyLoaded("sleutel"));
		assertNull(ImageManager.fetchDrawable("7"));
		ImageManager.onAppClose();
		assertTrue(ImageManager.getFilesAlreadyInQueue().isEmpty());
	}

	@Test
	public void sampleSizeAndExifRules() {
		// Worked cases: 4000/1000 = 4 and 3000/1000 = 3, giving 3; 4000/1500 = 2 and 3000/1000 =
		// 3, giving 2; for 8000 both ratios are 0, raised to 1; a negative side also ends at 1.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.outWidth = 4000;
		options.outHeight = 3000;
		// Floor of each side, the smaller of the two, at least 1.
		assertEquals(3, ImageManager.calculateInSampleSize(options, 1000, 1000));
		assertEquals(2, ImageManager.calculateInSampleSize(options, 1500, 1000));
		assertEquals(1, ImageManager.calculateInSampleSize(options, 8000, 8000));
		assertEquals(1, ImageManager.calculateInSampleSize(options, -5, 100));
		// A zero side stands for the device's largest bitmap (2048 from the EGL stand-in).
		assertEquals(1, ImageManager.calculateInSampleSize(options, 0, 0));
		// 9000/2048 = 4 and 7000/2048 = 3, so the smaller ratio, 3, is used; 4000 by 3000 gives 1
		// and 1.
		options.outWidth = 9000;
		options.outHeight = 7000;
		assertEquals(3, ImageManager.calculateInSampleSize(options, 0, 0));

		// EXIF 90 degrees: width and height swap before the missing side is worked out.
		Bitmap rotated = ImageManager.fetchBitmapScaledUncached(jpg, 100, 0);
		// With a height of 0, the missing side comes from the rotated 100 by 200 shape, so a width
		// of 100 gives a height of 200.
		assertEquals(100, rotated.getWidth());
		assertEquals(200, rotated.getHeight());
	}
}
