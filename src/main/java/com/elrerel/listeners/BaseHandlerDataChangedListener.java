package com.elrerel.listeners;

import com.elrerel.defaultClasses.BaseObject;

import java.util.List;

/**
 * Receives the full object list from a handler each time that list changes.
 */
public interface BaseHandlerDataChangedListener {

	/**
	 * Gets called by the handler when the baseobjectarray has changed.
	 */
	public void objectArrayHasChanged( List<BaseObject> alBaseObjects );
}
