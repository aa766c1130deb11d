package com.elrerel.schooloverdeslinge.dataClasses;

import com.elrerel.defaultClasses.BaseObject;

/**
 * One of the app's texts: a title and its text.
 */
public class Teksten extends BaseObject {

	private String titel;
	private String tekst;

	/**
	 * Set only here; a Teksten never changes afterwards.
	 */
	public Teksten(String titel, String tekst) {
		this.titel = titel;
		this.tekst = tekst;
	}

	public String getTitel() {
		return titel;
	}

	public String getTekst() {
		return tekst;
	}
}
