package com.elrerel.listeners;

public interface CallCollectorListener {

	/**
	 * Deze wordt door de callCollector aangeroepen als hij merkt dat er geen internetverbinding aanwezig is.
	 */
	void noInternetConnection();
	/**
	 * Delivers a finished call with its key and url so the listener can tell which request
	 * answered.
	 */
	void onActionResponse(String key, String url, Object jsonObject);
	
}
