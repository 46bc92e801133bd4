package bn.com.bruneiweather.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import bn.com.bruneiweather.android.util.MapUtils;
import stubserver.StubServer;

/**
 * Test helper: starts the stub server once, with its seed data, points the app at it, and runs the
 * main looper until the app's background calls have answered.
 */
public final class Backend {
	public static StubServer server;

	public static synchronized StubServer start() throws Exception {
		if (server == null) {
			server = StubServer.start(0).loadSeed(Path.of("stubs/stubserver/seed.json"));
			System.setProperty("bruneiweather.server", server.getUrl());
			System.setProperty("bruneiweather.geocoder", server.getUrl() + "/maps/api/geocode/json");
			System.setProperty("bruneiweather.warning", server.getUrl() + "/bdms/getwarning.php");
		}
		return server;
	}

	/** The device's location on, at the given place, as the map screen reads it. */
	public static void locate(double lat, double lon) {
		Context ctx = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(ctx.getContentResolver(), MapUtils.LOCATION_PROVIDERS_ALLOWED, "gps,network");
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setTime(System.currentTimeMillis());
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
}
