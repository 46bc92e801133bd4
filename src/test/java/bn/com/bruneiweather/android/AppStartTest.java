/*
 * Drives the app's first screens under Robolectric, against the stub server that Backend.start
 * brings up before each test. The splash screen leads to SigninActivity, and the sign-in header's
 * first text skips on to MainMapActivity. The map screen opens after a location fix has been
 * simulated. Each screen is built from the intent that the previous one started, read from its
 * shadow, so the steps follow the app's own navigation. Once the map fragment holds its markers,
 * each marker's info window is printed, and then the sliding menu is toggled and checked.
 */
package bn.com.bruneiweather.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import bn.com.bruneiweather.android.common.CommonHeaderView;
import bn.com.bruneiweather.android.fragments.MapFragment;
import bn.com.bruneiweather.android.ui.map.MainMapActivity;
import bn.com.bruneiweather.android.ui.start.SigninActivity;
import bn.com.bruneiweather.android.ui.start.SplashActivity;

/**
 * The app's start, as the README runs it: the launcher, the sign-in screen's skip, then the map
 * with the posts the stub server holds. Prints what the map screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Before
	public void server() throws Exception {
		Backend.start();
	}

	@Test
	public void launcherReachesTheMapWithPosts() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Advances the paused main looper by two seconds of virtual time so any delayed work the
		// splash screen posted runs; the next started activity is read only after that.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(SigninActivity.class.getName(), next.getComponent().getClassName());

		SigninActivity signin = Robolectric.buildActivity(SigninActivity.class, next).setup().get();
		((CommonHeaderView) signin.findViewById(R.id.headerview_start_signin)).getFirstText().performClick();
		// The skip goes straight to MainMapActivity with no email or password entered.
		next = shadowOf(signin).getNextStartedActivity();
		assertEquals(MainMapActivity.class.getName(), next.getComponent().getClassName());

		// The fix is simulated before the map screen is built, so the screen finds location
		// allowed and a fix present; locate also sleeps one real second first.
		Backend.locate(4.8903, 114.9397);
		MainMapActivity main = Robolectric.buildActivity(MainMapActivity.class, next).setup().get();
		MapFragment map = main.getMapFragment();
		// The markers come from the app's background calls to the stub server, so the looper is
		// idled until the map exists and holds more than one marker; waitFor fails after ten
		// seconds.
		Backend.waitFor(() -> map.mMap != null && map.mMap.getMarkers().size() > 1);

		System.out.println("Main map screen: " + main.getTitle());
		for (Marker m : map.mMap.getMarkers()) {
			// The info window is read only after the click opens it for this marker.
			map.mMap.performMarkerClick(m);
			View window = m.getInfoWindowView();
			System.out.println("  post marker: " + text(window, R.id.textview_post_profile_name) + " at "
					+ text(window, R.id.textview_post_location) + ", " + text(window, R.id.textview_post_time)
					+ ", likes " + text(window, R.id.textview_post_like));
		}
		TextView menuName = (TextView) main.findViewById(R.id.textview_menu_profile);
		System.out.println("Sliding menu: " + menuName.getText()
				+ (main.getSlidingMenu().isMenuShowing() ? " (open)" : " (closed)"));
		// toggle opens the sliding menu; after that the menu's gallery entry must exist and the
		// map's post button must be visible.
		main.toggle();
		assertTrue(main.getSlidingMenu().isMenuShowing());
		assertNotNull(main.findViewById(R.id.linearlayout_menu_gallery));
		assertEquals(View.VISIBLE, main.findViewById(R.id.imageView_map_post).getVisibility());
	}

	/**
	 * Reads the text of the TextView with this id inside parent; a missing id or a view that is
	 * not a TextView throws.
	 */
	private static CharSequence text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText();
	}
}
