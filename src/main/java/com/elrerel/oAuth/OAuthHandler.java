package com.elrerel.oAuth;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;

import com.elrerel.callCollector.CallCollector;
import com.elrerel.callCollector.JSON;
import com.elrerel.defaultClasses.BaseModel;
import com.elrerel.listeners.CallCollectorListener;
import com.elrerel.listeners.OAuthListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Keeps the OAuth access token with its expiry and the refresh token in the app's preferences,
 * adds the access token to every call and refreshes it through the call collector, one refresh
 * at a time. Every refresh ends in canProceed, or in shouldForceLogout and shouldStop, or in
 * shouldStop when the server cannot be reached or the call collector does not take the refresh
 * (while the app is closed), so callers that wait for it are always woken.
 */
public class OAuthHandler {

	private static final String PREFERENCES = "Schoolpraat";
	private static final String ACCESS_TOKEN = "OAUTH_ACCESS_TOKEN";
	private static final String ACCESS_TOKEN_EXPIRES = "OAUTH_ACCESS_TOKEN_EXPIRES";
	private static final String REFRESH_TOKEN = "OAUTH_REFRESH_TOKEN";
	private static final String REFRESH_ACTION = "OAUTH_GET_ACCESS_TOKEN_VIA_REFRESH_TOKEN";
	private static final String STATUS_ACCEPTED = "accepted";
	private static final String STATUS_REFUSED = "refused";

	/**
	 * Listeners are notified from copies, so one may remove itself inside its own callback.
	 */
	private final List<OAuthListener> listeners = Collections.synchronizedList(new ArrayList<OAuthListener>());
	/**
	 * Guarded by this; set only by startRefresh and cleared only by endRefresh.
	 */
	private boolean refreshing;

	private final CallCollectorListener callCollectorListener = new CallCollectorListener() {
		@Override
		public void noInternetConnection() {
			// Only a refresh in flight ends here; a lost connection during other calls sends no
			// shouldStop.
			if (endRefresh()) {
				notifyShouldStop();
			}
		}

		@Override
		public void onActionResponse(String key, String notification, Object jsonObject) {
			// The key is tested before endRefresh, so answers to other actions do not end a
			// running refresh.
			if (REFRESH_ACTION.equals(key) && endRefresh()) {
				String accessToken = JSON.getStringFromJSONObject((JSONObject) jsonObject, "accessToken");
				if ("ok".equals(notification) && accessToken != null) {
					// Seconds to milliseconds: 3600 gives now + 3,600,000 ms. A missing expiresIn
					// gives 0, so the next check refreshes again.
					long expiresIn = ((JSONObject) jsonObject).optLong("expiresIn");
					getPreferences().edit().putString(ACCESS_TOKEN, accessToken)
							.putLong(ACCESS_TOKEN_EXPIRES, System.currentTimeMillis() + expiresIn * 1000).apply();
					for (OAuthListener listener : copyListeners()) {
						listener.canProceed();
					}
				} else {
					// A refusal or a reply without an access token logs the user out.
					forceLogout();
				}
			}
		}
	};

	public void addOAuthListener(OAuthListener listener) {
		// Each listener is kept once, so it hears every event once.
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeOAuthListener(OAuthListener listener) {
		listeners.remove(listener);
	}

	public void addOauthFieldsToCall(ContentValues postData) {
		String accessToken = getPreferences().getString(ACCESS_TOKEN, null);
		// Without a stored token the call goes out without the field.
		if (postData != null && accessToken != null) {
			postData.put("OAuthAccessToken", accessToken);
		}
	}

	/**
	 * True for an access token that has not expired; otherwise a refresh is started and the
	 * caller waits for its listener.
	 */
	public boolean isAccessTokenValid() {
		SharedPreferences preferences = getPreferences();
		// An expiry that was never stored reads as 0 and counts as expired.
		if (preferences.getString(ACCESS_TOKEN, null) != null && preferences.getLong(ACCESS_TOKEN_EXPIRES, 0) > System.currentTimeMillis()) {
			return true;
		}
		startRefresh();
		return false;
	}

	/**
	 * True when the reply accepted the access token; a refused token starts a refresh.
	 */
	public boolean checkOAuthStatusInResponse(JSONObject response) {
		String status = JSON.getStringFromJSONObject(response, "OAuthStatus");
		if (STATUS_REFUSED.equals(status)) {
			startRefresh();
		}
		// A missing status gives false without starting a refresh.
		return STATUS_ACCEPTED.equals(status);
	}

	private void startRefresh() {
		String refreshToken = getPreferences().getString(REFRESH_TOKEN, null);
		synchronized (this) {
			if (refreshing) {
				return;
			}
			// Marked as running only when there is a refresh token, so a logout never leaves
			// refreshing set and later refreshes still start.
			refreshing = refreshToken != null;
		}
		if (refreshToken == null) {
			forceLogout();
		} else {
			CallCollector.addCallCollectorListener(callCollectorListener);
			HashMap<String, Object> data = new HashMap<>();
			data.put("refreshToken", refreshToken);
			// No answer will come for an action that was not taken, so the refresh ends here and
			// waiting callers get shouldStop.
			if (!CallCollector.addAction(REFRESH_ACTION, data, 0, true, false) && endRefresh()) {
				notifyShouldStop();
			}
		}
	}

	/**
	 * True when a refresh was running; only that answer ends it.
	 */
	private synchronized boolean endRefresh() {
		boolean wasRefreshing = refreshing;
		refreshing = false;
		return wasRefreshing;
	}

	private void forceLogout() {
		for (OAuthListener listener : copyListeners()) {
			listener.shouldForceLogout();
		}
		// Every logout also ends in shouldStop, so callers waiting on the refresh are woken.
		notifyShouldStop();
	}

	private void notifyShouldStop() {
		for (OAuthListener listener : copyListeners()) {
			listener.shouldStop();
		}
	}

	private List<OAuthListener> copyListeners() {
		synchronized (listeners) {
			return new ArrayList<>(listeners);
		}
	}

	private SharedPreferences getPreferences() {
		// Needs BaseModel's context; the test app writes the refresh token into this same file.
		return BaseModel.getContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
