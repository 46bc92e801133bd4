package bn.com.bruneiweather.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import bn.com.bruneiweather.android.R;
import bn.com.bruneiweather.android.ui.start.SigninActivity;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * Static helpers shared by the screens: the loading dialog, common alerts, time text, MD5, email
 * checks and reading a server reply.
 */
public class CommonTools {

	/**
	 * User id of the service's own account, whose posts are official (admin icons, green marker,
	 * no flagging). The code keeps no list of admins, so there is only this one.
	 */
	public static final long ADMIN_ID = 0;

	private static final Pattern EMAIL_PATTERN = Pattern
			.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

	/**
	 * The one loading dialog; null when none is showing.
	 */
	private static ProgressDialog progressDialog = null;

	/**
	 * Shows a modal progress dialog with the message, replacing any dialog still showing. Nothing
	 * is shown for an activity that is finishing.
	 */
	public static void showLoading(Context context, String message) {
		dismissLoading();
		if (context == null
				|| (context instanceof Activity && ((Activity) context).isFinishing())) {
			return;
		}
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(message);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
	}

	/**
	 * Safe to call when nothing is showing or the dialog's activity is already gone.
	 */
	public static void dismissLoading() {
		if (progressDialog != null) {
			try {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			} catch (Exception e) {
				// The window went away with its activity.
			}
			progressDialog = null;
		}
	}

	/**
	 * Tells the user the action needs an account, offering to sign in.
	 */
	public static void showNotLoginAlert(final Context context) {
		new AlertDialog.Builder(context)
				.setTitle(R.string.common_not_login_title)
				.setMessage(R.string.common_not_login_message)
				.setPositiveButton(R.string.common_not_login_signin,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								context.startActivity(new Intent(context,
										SigninActivity.class));
							}
						})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	/**
	 * Shown instead of the flag menu on an official post.
	 */
	public static void showAdminFlagAlert(Activity activity) {
		new AlertDialog.Builder(activity)
				.setMessage(R.string.common_admin_flag_alert)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}

	public static boolean isAdminId(long id) {
		return id == ADMIN_ID;
	}

	/**
	 * Epoch milliseconds as local time text in SettingPreferences' refresh-time format, for
	 * example "05/03/2014 01:05pm" (KK gives the hour as 00-11).
	 */
	public static String converTime(long time) {
		Date date = new Date(time);
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		String str = new SimpleDateFormat("dd/MM/yyyy KK:mm").format(date);
		return str + (calendar.get(Calendar.AM_PM) == Calendar.AM ? "am" : "pm");
	}

	/**
	 * Lower-case hex MD5 of the string's UTF-8 bytes (32 characters).
	 */
	public static String getMD5(String str) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static boolean isEmail(String email) {
		return email != null && EMAIL_PATTERN.matcher(email).matches();
	}

	/**
	 * The server's reply as the given type, or null when it is no JSON: an error page, or
	 * "NetWork error!" offline. The screen then takes its own failure path.
	 */
	public static <T> T fromJson(Gson gson, String json, Class<T> type) {
		try {
			return gson.fromJson(json, type);
		} catch (JsonSyntaxException ex) {
			Log.w("JsonSyntaxException", "failed to parse: " + json);
			return null;
		}
	}
}
