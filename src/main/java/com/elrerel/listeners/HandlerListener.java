package com.elrerel.listeners;

public interface HandlerListener {

	/**
	 * The key and url identify which request finished; hasSucceeded tells whether jsonResponse
	 * holds a valid result.
	 */
	public void onActionCompleted(String key, String url, boolean hasSucceeded, Object jsonResponse);
	/**
	 * Word geroepen als de handler constateert dat er geen internet connectie is.
	 */
	public void noInternetConnection( String jsonResponse);
	
}
