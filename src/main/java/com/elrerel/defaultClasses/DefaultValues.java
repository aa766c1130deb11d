package com.elrerel.defaultClasses;

/**
 * Settings of the app.
 */
public class DefaultValues {

	/**
	 * The call collector's address; the system property callCollector.url points it elsewhere.
	 */
	public static String BASE_URL_CALL_COLLECTOR = System.getProperty("callCollector.url", "http://localhost:8421/callCollector");

	/**
	 * The AES key of the Encryptor, 16 bytes.
	 */
	public static final String ENCRYPTION_KEY = "SchoolPraat2016!";
}
