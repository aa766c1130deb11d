package com.elrerel.listeners;

public interface CallCollectorListener {

	/**
	 * Deze wordt door de callCollector aangeroepen als hij merkt dat er geen internetverbinding aanwezig is.
	 */
	void noInternetConnection();
	/**
	 * Delivers the server's notification or error for one action, with the action as key, so the
	 * listener can tell which request answered.
	 */
	void onActionResponse(String key, String notificationOrError, Object jsonObject);
	
}
