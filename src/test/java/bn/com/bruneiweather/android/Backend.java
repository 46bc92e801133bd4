package bn.com.bruneiweather.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application.ActivityLifecycleCallbacks;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import bn.com.bruneiweather.android.model.bo.BasicBo;
import bn.com.bruneiweather.android.model.bo.LoginBo;
import bn.com.bruneiweather.android.model.FormFile;
import bn.com.bruneiweather.android.model.bo.MemberBo;
import bn.com.bruneiweather.android.model.bo.PostBo;
import bn.com.bruneiweather.android.model.bo.PostBoItem;
import bn.com.bruneiweather.android.ui.favourite.FavouriteSearchActivity;
import bn.com.bruneiweather.android.ui.map.MainMapActivity;
import bn.com.bruneiweather.android.util.MapUtils;
import bn.com.bruneiweather.android.util.http.HttpMethod;
import bn.com.bruneiweather.android.util.preferences.SettingPreferences;
import stubserver.StubServer;

/**
 * Test helper: starts the stub server once, with its seed data, points the app at it, and runs the
 * main looper until the app's background calls have answered.
 */
public final class Backend {
	public static StubServer server;
	/** Map screens opened by earlier tests: their timers would go on calling the server as this test's user. */
	private static final List<MainMapActivity> maps = new ArrayList<MainMapActivity>();

	/**
	 * Call before each test. The app keeps its SettingPreferences in a static field made by the first
	 * Application; each Robolectric test has a new Application, so it is pointed at this one's.
	 */
	public static synchronized StubServer start() throws Exception {
		Field preferences = BruneiWeatherApplication.class.getDeclaredField("settingPreferences");
		preferences.setAccessible(true);
		preferences.set(null, new SettingPreferences(RuntimeEnvironment.getApplication()));
		for (MainMapActivity map : maps)
			for (Field field : MainMapActivity.class.getDeclaredFields())
				if (field.getType() == Timer.class) {
					field.setAccessible(true);
					if (field.get(map) != null)
						((Timer) field.get(map)).cancel();
				}
		maps.clear();
		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity activity, Bundle state) {
				if (activity instanceof MainMapActivity)
					maps.add((MainMapActivity) activity);
			}
			public void onActivityStarted(Activity activity) {}
			public void onActivityResumed(Activity activity) {}
			public void onActivityPaused(Activity activity) {}
			public void onActivityStopped(Activity activity) {}
			public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
			public void onActivityDestroyed(Activity activity) {}
		});
		if (server == null) {
			server = StubServer.start(0).loadSeed(Path.of("stubs/stubserver/seed.json"));
			System.setProperty("bruneiweather.server", server.getUrl());
			System.setProperty("bruneiweather.geocoder", server.getUrl() + "/maps/api/geocode/json");
			System.setProperty("bruneiweather.warning", server.getUrl() + "/bdms/getwarning.php");
		}
		return server;
	}

	/** Signs in as SigninActivity does: login, then the member and login records stored. */
	public static MemberBo signIn(String email, String pwd) {
		Context ctx = RuntimeEnvironment.getApplication();
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("email", email);
		params.put("pwd", pwd);
		params.put("deviceid", "");
		String json = new HttpMethod(ctx).doLogin(params);
		MemberBo member = new Gson().fromJson(json, MemberBo.class);
		if (!member.isSucceed())
			throw new AssertionError(member.getErr());
		LoginBo login = new LoginBo();
		login.setEmail(email);
		login.setPassword(pwd);
		SettingPreferences preferences = new SettingPreferences(ctx);
		BasicBo.jsonToPreference(preferences.getSharedPreferences(), MemberBo.class, json);
		BasicBo.jsonToPreference(preferences.getSharedPreferences(), LoginBo.class, new Gson().toJson(login));
		preferences.setIsLogin(true);
		return member;
	}

	/** Registers a new user through the app's register call and signs in as that user. */
	public static MemberBo newUser(String username) {
		return signIn(register(username), "secret");
	}

	/** Registers a user through the app's register call, without signing in; returns the email (password "secret"). */
	public static String register(String username) {
		String email = username.toLowerCase() + System.nanoTime() + "@example.com";
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("username", username);
		params.put("email", email);
		params.put("pwd", "secret");
		new HttpMethod(RuntimeEnvironment.getApplication()).doRegistration(params);
		return email;
	}

	/** The device's network off, or on again, as HttpMethodHelper.isNetWorkConnected reads it. */
	public static void online(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	/** The device's location on, at the given place, as the map screen reads it. */
	public static void locate(double lat, double lon) {
		Context ctx = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(ctx.getContentResolver(), MapUtils.LOCATION_PROVIDERS_ALLOWED, "gps,network");
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setTime(System.currentTimeMillis());
		// Fixes come a second apart, as a device gives them: Robolectric drops a fix that comes to a
		// listener sooner than the minimum interval it asked for.
		SystemClock.sleep(1000);
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
	}

	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(20);
		}
	}

	/** FavouriteSearchActivity, started by the given intent, once it searched for the text and picked the first place found. */
	public static FavouriteSearchActivity pickPlace(Intent search, String text) throws InterruptedException {
		FavouriteSearchActivity find = Robolectric.buildActivity(FavouriteSearchActivity.class, search).setup().get();
		((TextView) find.findViewById(R.id.editText_favourite_search)).setText(text);
		find.findViewById(R.id.imageView_favourite_search).performClick();
		ListView found = (ListView) find.findViewById(R.id.listView_favourite_search);
		waitFor(() -> found.getAdapter().getCount() > 0);
		found.performItemClick(null, 0, 0);
		return find;
	}

	/** Where the map screen's camera points: the place at the middle of the map view. */
	public static LatLng cameraTarget(MainMapActivity main) {
		View view = main.getSupportFragmentManager().findFragmentById(R.id.fragment_map).getView();
		int w = view.getWidth() > 0 ? view.getWidth() : main.getResources().getDisplayMetrics().widthPixels;
		int h = view.getHeight() > 0 ? view.getHeight() : main.getResources().getDisplayMetrics().heightPixels;
		return main.getMapFragment().mMap.getProjection().fromScreenLocation(new Point(w / 2, h / 2));
	}

	/** The stored login's email and pwd, as the app puts them into its requests. */
	public static HashMap<String, String> credentials() {
		LoginBo login = BruneiWeatherApplication.getLoginBo();
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("email", login.email);
		params.put("pwd", login.password);
		return params;
	}

	/**
	 * Posts the weather near the seed posts as the signed-in user through the app's post call, with
	 * the photo bytes when given (then the post shows in the gallery). Returns the new post.
	 */
	public static PostBoItem.Data newPost(int weathertype, byte[] photo) {
		HashMap<String, String> params = credentials();
		params.put("weathertype", "" + weathertype);
		params.put("lat", "4.8903");
		params.put("lon", "114.9397");
		params.put("placename", "Kiulap");
		FormFile file = photo == null ? null : new FormFile(photo, params.get("email") + System.nanoTime() + ".jpg", "Filedata",
				"multipart/form-data");
		PostBoItem bo = new Gson().fromJson(new HttpMethod(RuntimeEnvironment.getApplication()).doPostWeather(params, file),
				PostBoItem.class);
		if (!bo.isSucceed())
			throw new AssertionError(bo.getErr());
		return bo.data;
	}

	/** The post as the server now holds it (getPostById), or null when it is gone. */
	public static PostBo.Data.Item postById(long id) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("postId", "" + id);
		PostBo bo = new Gson().fromJson(new HttpMethod(RuntimeEnvironment.getApplication()).doPostQuery(params), PostBo.class);
		return bo.isSucceed() ? bo.data.items.get(0) : null;
	}
}
