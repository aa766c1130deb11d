/*
 * Creates one OAuthHandler and one TekstenHandler on first request and caches them; both getters
 * are synchronized, so concurrent first calls share one instance, which keeps OAuthHandler's
 * refresh state and listeners in one place.
 */
package com.elrerel.defaultClasses;

import com.elrerel.oAuth.OAuthHandler;
import com.elrerel.schooloverdeslinge.dataClasses.TekstenHandler;

/**
 * Hands out the one instance of each handler of the app.
 */
public class Factory {

	private static OAuthHandler oAuthHandler;
	private static TekstenHandler tekstenHandler;

	public static synchronized OAuthHandler getoAuthHandler() {
		if (oAuthHandler == null) {
			oAuthHandler = new OAuthHandler();
		}
		return oAuthHandler;
	}

	public static synchronized TekstenHandler getTekstenHandlerInstance() {
		if (tekstenHandler == null) {
			tekstenHandler = new TekstenHandler();
		}
		return tekstenHandler;
	}
}
