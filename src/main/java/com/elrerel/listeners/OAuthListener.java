/*
 * Three parameterless callbacks, through which an outcome is reported to the listener.
 */
package com.elrerel.listeners;

public interface OAuthListener {

	
	public void shouldForceLogout();
	public void shouldStop();
	public void canProceed();
}
