package com.elrerel.defaultClasses;

/**
 * Told when an action of the object it listens to has completed.
 */
public interface BaseListener {

	/**
	 * The type of object depends on the action that completed.
	 */
	public void onActionCompleted(Object object);
}
