package bn.com.bruneiweather.android.posts;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import bn.com.bruneiweather.android.Backend;
import bn.com.bruneiweather.android.R;
import bn.com.bruneiweather.android.common.FlagPopupWindow;
import bn.com.bruneiweather.android.fragments.MapFragment;
import bn.com.bruneiweather.android.ui.map.MainMapActivity;

/** Flagging a post through its flag menu, from the map's info window and from the listing. */
@RunWith(RobolectricTestRunner.class)
public class FlagTest {
	@Before
	public void server() throws Exception {
		Backend.start();
	}

	@Test
	public void flagFromMapAndListingReachesServerOnceButNotOnOfficialPosts() throws Exception {
		Backend.signIn("official@example.com", "official1");
		long official = Backend.newPost(0, null).id;
		Backend.newUser("Aziz");
		long other = Backend.newPost(3, null).id;
		Backend.newUser("Yusof");
		Backend.locate(4.8903, 114.9397);
		MainMapActivity main = Robolectric.buildActivity(MainMapActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MainMapActivity.class)).setup().get();
		MapFragment map = main.getMapFragment();
		Backend.waitFor(() -> map.mMap != null && map.mMap.getMarkers().size() > 1);
		Marker marker = null;
		for (Marker m : map.mMap.getMarkers()) {
			map.mMap.performMarkerClick(m);
			if (!"BruneiWeather".contentEquals(((TextView) m.getInfoWindowView().findViewById(R.id.textview_post_profile_name)).getText()))
				marker = m;
		}
		map.mMap.performMarkerClick(marker);
		long t = SystemClock.uptimeMillis();
		marker.getInfoWindowView().findViewById(R.id.imageView_post_flag)
				.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, 2, 0));
		flagAndCheck(main);

		main.toggle();
		main.findViewById(R.id.linearlayout_menu_activity).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) main.findViewById(R.id.listview_map_listing_list);
		Backend.waitFor(() -> list.getAdapter().getCount() > 4);
		Object mapMenu = Touch.popup();
		row(list, official).findViewById(R.id.imageView_gallery_list_flag).performClick();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.common_admin_flag_alert), shadowOf(alert).getMessage().toString());
		assertSame(mapMenu, Touch.popup());
		row(list, other).findViewById(R.id.imageView_gallery_list_flag).performClick();
		assertEquals(View.GONE, Touch.popup().getContentView().findViewById(R.id.button_post_delete).getVisibility());
		flagAndCheck(main);
		assertEquals(0, Backend.postById(official).flags);
	}

	/** The open flag menu's Flag, then OK: one flag more on the server and the success message. */
	static void flagAndCheck(Activity screen) throws Exception {
		FlagPopupWindow menu = (FlagPopupWindow) Touch.popup();
		long id = Long.parseLong(menu.getId());
		int before = Backend.postById(id).flags;
		ShadowToast.reset();
		menu.getContentView().findViewById(R.id.button_post_flag).performClick();
		assertFalse(menu.isShowing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Backend.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(screen.getString(R.string.post_add_flag_success), ShadowToast.getTextOfLatestToast());
		assertEquals(before + 1, Backend.postById(id).flags);
	}

	/** The listing's row for the post. */
	private static View row(ListView list, long postId) {
		for (int i = 1; i < list.getAdapter().getCount() - 1; i++) {
			if (((bn.com.bruneiweather.android.common.PostHolder) list.getAdapter().getItem(i)).getData().id == postId)
				return list.getAdapter().getView(i, null, list);
		}
		throw new AssertionError("post " + postId + " not listed");
	}
}
