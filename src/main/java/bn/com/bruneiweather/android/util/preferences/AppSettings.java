/*
 * Stores a Twitter access token and secret in the SharedPreferences it is given, writing each
 * value at once with commit through one editor taken at construction; the getters return null when
 * nothing was stored.
 */
package bn.com.bruneiweather.android.util.preferences;

import android.content.SharedPreferences;

public class AppSettings {

	SharedPreferences mSettings;
	SharedPreferences.Editor mEditor;

	public AppSettings(SharedPreferences settings) {
		mSettings = settings;
		mEditor = mSettings.edit();
	}

	public String getTwitterToken() {
		return mSettings.getString("TwitterAccessToken", null);
	}

	public void setTwitterToken(String token) {
		mEditor.putString("TwitterAccessToken", token);
		mEditor.commit();
	}

	public String getTwitterTokenSecret() {
		return mSettings.getString("TwitterAccessTokenSecret", null);
	}

	public void setTwitterTokenSecret(String secret) {
		mEditor.putString("TwitterAccessTokenSecret", secret);
		mEditor.commit();
	}

}
