/*
 * Holds the activity and its context in static fields that the helpers read. setActivity must
 * therefore run before any resource, screen, path or keyboard helper, since most of them use the
 * context without a null check. A main-looper Handler, made on first use, carries toasts and
 * delayed runnables, so they can be posted from any thread. The remaining helpers wrap view
 * visibility and display metrics, and check a file's SHA-1 against an expected checksum.
 */
package com.elrerel.defaultClasses;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Static access to the current activity and context, shared by the handlers, overlays and
 * runnables of the app.
 */
public class BaseModel {

	private static BaseActivity activity;
	private static Context context;
	private static boolean activityStillNeeded, databaseStillNeeded;
	private static Handler handler;

	public static BaseActivity getActivity() {
		return activity;
	}

	/**
	 * The activity is also the context that resources, files and toasts are taken from.
	 */
	public static void setActivity(BaseActivity baseActivity) {
		activity = baseActivity;
		context = baseActivity;
	}

	public static Context getContext() {
		return context;
	}

	public static void setActivityStillNeeded(boolean stillNeeded) {
		activityStillNeeded = stillNeeded;
	}

	public static void setDatabaseStillNeeded(boolean stillNeeded) {
		databaseStillNeeded = stillNeeded;
	}

	/**
	 * Shows the toast on the main thread, so it may be called from any thread.
	 */
	public static void makeToast(final String text, final boolean lang) {
		// The context is copied into a local before posting, so the toast uses the context present
		// at the call, even if setActivity replaces it before the runnable runs.
		final Context toastContext = context;
		if (toastContext != null) {
			getHandler().post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(toastContext, text, lang ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	public static void makeToast(int resId, boolean lang) {
		makeToast(getStringFromResources(resId), lang);
	}

	public static String getStringFromResources(int resId) {
		return context.getString(resId);
	}

	public static ColorStateList getColorStateListFromResources(int resId) {
		return context.getResources().getColorStateList(resId, context.getTheme());
	}

	public static float getDimensionFromResource(int resId) {
		return context.getResources().getDimension(resId);
	}

	public static void logCallCollector(String log) {
		Log.d("CallCollector", log);
	}

	public static void postDelayed(Runnable runnable, long delayMillis) {
		getHandler().postDelayed(runnable, delayMillis);
	}

	public static void removeCallbacks(Runnable runnable) {
		getHandler().removeCallbacks(runnable);
	}

	/**
	 * The app's files folder, where openFileOutput writes.
	 */
	public static String getAbsolutePath() {
		return context.getFilesDir().getAbsolutePath();
	}

	/**
	 * The SHA-1 of the file as lowercase hex, or null when the file cannot be read.
	 */
	public static String getSha1FromFile(File file) {
		try (InputStream in = new FileInputStream(file)) {
			MessageDigest digest = MessageDigest.getInstance("SHA-1");
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				digest.update(buffer, 0, read);
			}
			StringBuilder hex = new StringBuilder();
			for (byte b : digest.digest()) {
				// %02x keeps the leading zero, so byte 0x0a gives "0a" and not "a"; the 20 digest
				// bytes always give 40 characters.
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (IOException | NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static boolean isFileSha1Match(File file, String checksum) {
		// The null and isFile checks run first, so no missing path is opened.
		// equalsIgnoreCase(null) is false, so an unreadable file fails the match, while an
		// uppercase checksum still matches the lowercase hex.
		return file != null && checksum != null && file.isFile() && checksum.equalsIgnoreCase(getSha1FromFile(file));
	}

	public static int getWidthOfTheScreen() {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getHeightOfTheScreen() {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	public static void setViewVisible(View view) {
		if (view != null) {
			view.setVisibility(View.VISIBLE);
		}
	}

	public static void setViewInvisibleWithGone(View view) {
		if (view != null) {
			view.setVisibility(View.GONE);
		}
	}

	public static void closeOnScreenKeyboard() {
		if (activity != null) {
			InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			// The decor view's window token names the window whose soft keyboard is hidden; flag 0
			// adds no conditions.
			View view = activity.getWindow().getDecorView();
			if (inputMethodManager != null) {
				inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		}
	}

	/**
	 * Synchronized so that two threads calling it first at the same time still share one Handler.
	 */
	private static synchronized Handler getHandler() {
		if (handler == null) {
			handler = new Handler(Looper.getMainLooper());
		}
		return handler;
	}
}
