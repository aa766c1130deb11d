/*
 * Records which lifecycle callback of the activity ran last, as an int that getActivityStatus
 * returns.
 */
package com.elrerel.defaultClasses;

import android.app.Activity;
import android.os.Bundle;

/**
 * Keeps the lifecycle state of the activity as a number: created 1, started 2, resumed 3,
 * paused 4, stopped 5, destroyed 6.
 */
public class BaseActivity extends Activity {

	private int activityStatus;

	public int getActivityStatus() {
		return activityStatus;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activityStatus = 1;
	}

	@Override
	protected void onStart() {
		super.onStart();
		activityStatus = 2;
	}

	@Override
	protected void onResume() {
		super.onResume();
		activityStatus = 3;
	}

	@Override
	protected void onPause() {
		// The closing callbacks set the status before calling super and the opening ones set it
		// after, so code running inside super.onPause already reads 4.
		activityStatus = 4;
		super.onPause();
	}

	@Override
	protected void onStop() {
		activityStatus = 5;
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		activityStatus = 6;
		super.onDestroy();
	}
}
