/*
 * Reads and writes the app's user settings in the private SharedPreferences file WeatherCloud,
 * with one getter and setter pair per key, and each setter commits at once. Keys that were never
 * set fall back to fixed defaults: empty strings for the place, friend id, coordinates and generic
 * keys, "6" for the interval, notifications off, like, comment and warning alerts on, and logged
 * out. setRefreshValueById and getRefreshValueById keep one formatted timestamp per numeric id.
 */
package bn.com.bruneiweather.android.util.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class SettingPreferences {

	private final String SharedPreferencesTable = "WeatherCloud";
	private final String isNotificationOn = "IsNotificationOn";
	private final String timeInterval = "timeInterval";
	private final String fbFriendId = "facebook_friend_id";
	private final String placeName = "placeName";
	private final String likeNotify = "likeNotify";
	private final String commentNotify = "commentNotify";
	private final String warningNotify = "warningNotify";
	private final String lastLat = "lastLat";
	private final String lastLng = "lastLng";
	private final String isLogined = "isLogined";

	private Context context = null;

	private static final String noticekey = "noticekey";
	/**
	 * Public key names that this class does not read itself; they work with getKeyValue and
	 * setKeyValue like any other string key.
	 */
	public static final String lastNoticeNum = "lastNoticeNum";
	public static final String noticeData = "noticeData";

	public static final String gcmregid = "gcmregid";
	private SharedPreferences sharedPreferences = null;

	public SettingPreferences(Context context) {
		this.context = context;
		// With a null context no preferences are opened, and every later getter or setter throws
		// NullPointerException.
		if (this.context != null)
			sharedPreferences = this.context.getSharedPreferences(SharedPreferencesTable, Context.MODE_PRIVATE);
	}

	public SharedPreferences getSharedPreferences() {
		return sharedPreferences;
	}

	public String getPlaceName() {
		String placeNameStr = sharedPreferences.getString(placeName, "");
		return placeNameStr;
	}

	public void setPlaceName(String name) {
		sharedPreferences.edit().putString(placeName, name).commit();

	}

	public String getFbFriendId() {
		String friendid = sharedPreferences.getString(fbFriendId, "");
		return friendid;
	}

	public void setFbFriendId(String id) {
		sharedPreferences.edit().putString(fbFriendId, id).commit();

	}

	public String getTimeInterval() {
		// Stored as text, not a number, so whatever string setTimeInterval wrote comes back
		// unchanged.
		String interval = sharedPreferences.getString(timeInterval, "6");
		return interval;
	}

	public void setTimeInterval(String interval) {
		sharedPreferences.edit().putString(timeInterval, interval).commit();

	}

	/**
	 * Coordinates are stored as strings, and an empty string means no location has been saved yet.
	 */
	public String getLastLat() {
		String lat = sharedPreferences.getString(lastLat, "");
		return lat;
	}

	public void setLastLat(String lat) {
		sharedPreferences.edit().putString(lastLat, lat).commit();

	}

	public String getLastLng() {
		String lng = sharedPreferences.getString(lastLng, "");
		return lng;
	}

	public void setLastLng(String lng) {
		sharedPreferences.edit().putString(lastLng, lng).commit();

	}

	public String getNoticeSetting() {
		// Defaults to "0,1,2" when never set; the value is stored and returned as one string.
		String value = sharedPreferences.getString(noticekey, "0,1,2");
		return value;
	}

	public void setNoticeSetting(String setting) {
		sharedPreferences.edit().putString(noticekey, setting).commit();
	}

	public boolean isNotificationOn() {
		boolean isonnotification = sharedPreferences.getBoolean(isNotificationOn, false);
		return isonnotification;
	}

	public void setNotificationOn(boolean ison) {
		sharedPreferences.edit().putBoolean(isNotificationOn, ison).commit();

	}

	public boolean getLikeNotifyOn() {
		boolean isonnotification = sharedPreferences.getBoolean(likeNotify, true);
		return isonnotification;
	}

	public void setLikeNotify(boolean ison) {
		sharedPreferences.edit().putBoolean(likeNotify, ison).commit();

	}

	public boolean getCommentNotifyOn() {
		boolean isonnotification = sharedPreferences.getBoolean(commentNotify, true);
		return isonnotification;
	}

	public void setCommentNotify(boolean ison) {
		sharedPreferences.edit().putBoolean(commentNotify, ison).commit();

	}

	public boolean getWarningNotifyOn() {
		boolean isonnotification = sharedPreferences.getBoolean(warningNotify, true);
		return isonnotification;
	}

	public void setWarningNotify(boolean ison) {
		sharedPreferences.edit().putBoolean(warningNotify, ison).commit();

	}

	public boolean getIsLogin() {
		boolean logined = sharedPreferences.getBoolean(isLogined, false);
		return logined;
	}

	public void setIsLogin(boolean ison) {
		sharedPreferences.edit().putBoolean(isLogined, ison).commit();
	}

	/**
	 * Stores under any key the caller chooses in the same file, so a key equal to one of the named
	 * constants overwrites that setting.
	 */
	public void setKeyValue(String key, String value) {
		sharedPreferences.edit().putString(key, value).commit();
	}

	public String getKeyValue(String key) {
		String string = sharedPreferences.getString(key, "");
		return string;
	}

	public void setRefreshValueById(int id) {
		String key = "refreshtime";
		// KK gives the hour as 0 to 11, and the am/pm suffix is appended separately: at 14:05 the
		// time part becomes 02:05pm, and at 12:30 it becomes 00:30pm.
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy KK:mm");
		int ampm = Calendar.getInstance().get(Calendar.AM_PM);
		String timestampStr = null;

		timestampStr = sdf.format(new Date());
		if (ampm == Calendar.AM)
			timestampStr += "am";
		else
			timestampStr += "pm";
		// The key is refreshtime followed by the id, for example refreshtime3 for id 3, and a
		// later call for the same id overwrites it.
		sharedPreferences.edit().putString(key + id, timestampStr).commit();
	}

	public String getRefreshValueById(int id) {
		String key = "refreshtime";
		// Returns null, not an empty string, for an id that was never refreshed.
		String string = sharedPreferences.getString(key + id, null);
		return string;
	}
}
