/*
 * Stand-in for the Facebook Android SDK (com.facebook.android): not the real library.
 */
package com.facebook.android;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util {
	private Util() {
	}

	/** Parses a Graph answer; an "error" object becomes a FacebookError. */
	public static JSONObject parseJson(String response) throws JSONException {
		JSONObject json = new JSONObject(response);
		if (json.has("error"))
			throw new FacebookError(json.getJSONObject("error").optString("message"));
		return json;
	}
}
