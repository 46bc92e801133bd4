/*
 * Stand-in for the Facebook Android SDK (com.facebook.android): a plain replacement, not the real
 * library. authorize() signs in one local account at once, with no dialog; request() answers
 * "me" and "me/friends" for that account. The account comes from the system properties
 * facebook.id, facebook.email, facebook.username and facebook.friends (a comma list of friend
 * ids).
 */
package com.facebook.android;

import android.app.Activity;
import android.os.Bundle;

import org.json.JSONObject;

public class Facebook {
	public static final int FORCE_DIALOG_AUTH = -1;

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	private final String appId;
	private String accessToken = null;
	/** When the token ends, in ms since the epoch; 0 = never. */
	private long accessExpires = 0;

	public Facebook(String appId) {
		this.appId = appId;
	}

	public boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	/** Signs in the local account whatever the activity code, and calls listener.onComplete. */
	public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener) {
		accessToken = "stub-" + appId + "-" + accountId() + "-" + System.currentTimeMillis();
		accessExpires = 0;
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		values.putString("expires_in", "0");
		listener.onComplete(values);
	}

	/** Graph GET of "me" or "me/friends"; an OAuth error body when not signed in. */
	public String request(String graphPath) {
		if (!isSessionValid())
			return "{\"error\":{\"type\":\"OAuthException\",\"message\":\"An active access token must be used.\"}}";
		if ("me/friends".equals(graphPath)) {
			StringBuilder data = new StringBuilder();
			for (String id : System.getProperty("facebook.friends", "").split(",")) {
				if (id.trim().length() == 0)
					continue;
				data.append(data.length() == 0 ? "" : ",").append("{\"id\":").append(JSONObject.quote(id.trim())).append('}');
			}
			return "{\"data\":[" + data + "]}";
		}
		if ("me".equals(graphPath)) {
			String email = System.getProperty("facebook.email", "facebook.user@example.com");
			return "{\"id\":" + JSONObject.quote(accountId())
					+ ",\"username\":" + JSONObject.quote(System.getProperty("facebook.username", email.split("@")[0]))
					+ ",\"email\":" + JSONObject.quote(email) + "}";
		}
		return "{\"error\":{\"type\":\"GraphMethodException\",\"message\":\"Unsupported get request.\"}}";
	}

	private static String accountId() {
		return System.getProperty("facebook.id", "100001");
	}

	void logout() {
		accessToken = null;
		accessExpires = 0;
	}

	String getAccessToken() {
		return accessToken;
	}

	void setAccessToken(String token) {
		accessToken = token;
	}

	long getAccessExpires() {
		return accessExpires;
	}

	void setAccessExpires(long time) {
		accessExpires = time;
	}
}
