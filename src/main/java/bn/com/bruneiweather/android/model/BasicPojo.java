/*
 * Reads and writes one JSON string per class in SharedPreferences, keyed by the class's fully
 * qualified name. Exceptions are printed and swallowed. A null preferences object makes a read
 * return null and a write do nothing.
 */
package bn.com.bruneiweather.android.model;

import android.content.SharedPreferences;

public abstract class BasicPojo {

	public static String getJsonFromPreference(SharedPreferences sPreferences,
			Class t) {
		String json = null;
		if (sPreferences != null) {
			try {
				// A missing key gives the empty string rather than null.
				json  = sPreferences.getString(t.getName(), "");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return json;
	}

	public static void jsonToPreference(SharedPreferences sPreferences,
			Class t, String json) {
		if (sPreferences != null) {
			try {
				sPreferences.edit().putString(t.getName(), json).commit();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}
}
