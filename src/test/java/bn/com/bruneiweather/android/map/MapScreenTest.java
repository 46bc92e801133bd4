/*
 * Exercises MainMapActivity end to end under Robolectric against the Backend stub started before
 * each test. openMap sets the device location, builds the screen through its full lifecycle, keeps
 * the controller in a field and returns once the map holds more than one marker. close() then
 * tears the screen down and clears any stub warning, so no timer or warning carries into the next
 * test. The helpers find markers by position within 1e-4 degrees, turn a view inside an open info
 * window into a touch on the map layout, and post or like through HttpMethod as a second client
 * would. Each test drives one part of the screen and checks both its views and the stub's stored
 * posts.
 */
package bn.com.bruneiweather.android.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;

import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.function.BiFunction;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import bn.com.bruneiweather.android.Backend;
import bn.com.bruneiweather.android.BruneiWeatherApplication;
import bn.com.bruneiweather.android.R;
import bn.com.bruneiweather.android.common.CommonHeaderView;
import bn.com.bruneiweather.android.fragments.FollowingFragment;
import bn.com.bruneiweather.android.fragments.ListingFragment;
import bn.com.bruneiweather.android.fragments.MapFragment;
import bn.com.bruneiweather.android.model.bo.LoginBo;
import bn.com.bruneiweather.android.model.bo.MemberBo;
import bn.com.bruneiweather.android.model.bo.NotificationBo;
import bn.com.bruneiweather.android.model.bo.PostBo;
import bn.com.bruneiweather.android.model.bo.PostBoItem;
import bn.com.bruneiweather.android.ui.favourite.FavouriteSearchActivity;
import bn.com.bruneiweather.android.ui.map.MainMapActivity;
import bn.com.bruneiweather.android.ui.map.WarningActivity;
import bn.com.bruneiweather.android.ui.post.CommentsListActivity;
import bn.com.bruneiweather.android.ui.post.LikesListActivity;
import bn.com.bruneiweather.android.ui.post.PostWeatherActivity;
import bn.com.bruneiweather.android.util.http.HttpMethod;
import bn.com.bruneiweather.android.util.preferences.SettingPreferences;

/**
 * The map screen as a user meets it: MainMapActivity started as the sign-in screen starts it,
 * its markers, info windows, post button, warning, location, menu and notice count, against the
 * stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {
	/**
	 * Set by openMap; close() ends the screen through it, and tests call pause().resume() on it to
	 * make the screen load again.
	 */
	private ActivityController<MainMapActivity> controller;

	@Before
	public void server() throws Exception {
		Backend.start();
	}

	/** Ends the screen's timers, so they do not run on into later tests. */
	@After
	public void close() {
		// Null if a test ended before openMap set it.
		if (controller != null)
			controller.pause().stop().destroy();
		// The warning is stub state shared by all tests, so it is cleared after each one, though
		// only the warning test sets it.
		Backend.server.setWarning(null);
	}

	@Test
	public void mapShowsNearbyPostsWithTheirWeatherAndRefreshesWhenMoved() throws Exception {
		Backend.newUser("Dewi");
		MainMapActivity main = openMap(4.8950, 114.9350);
		waitMarker(main, 4.9031, 114.9398);
		// Posted by another account after the first load, so its marker is expected to be absent
		// until the map loads again.
		post("aminah@example.com", "secret1", 4, 4.8920, 114.9450);
		assertNull(marker(main, 4.8920, 114.9450));

		// Pressing locate is what brings in the later post, as the wait further down checks.
		main.findViewById(R.id.imageView_map_locate).performClick();
		Marker device = marker(main, 4.8950, 114.9350); // the device's own marker opens no window
		main.getMapFragment().mMap.performMarkerClick(device);
		assertFalse(device.isInfoWindowShown());
		waitMarker(main, 4.8920, 114.9450);
		// Two stub posts at fixed spots: one is drawn with the admin night icon and one with the
		// plain thunderstorm icon, which shows official and users' posts being told apart.
		assertEquals(R.drawable.ic_night_admin, weatherIcon(main, waitMarker(main, 4.9031, 114.9398)));
		assertEquals(R.drawable.ic_thunderstorm, weatherIcon(main, waitMarker(main, 4.8933, 114.9264)));
	}

	@Test
	public void infoWindowLikesFlagsOpensCommentsAndDeletesOwnPost() throws Exception {
		Backend.newUser("Rina");
		LoginBo login = BruneiWeatherApplication.getLoginBo();
		// Posted with the signed-in user's own credentials, so the screen should treat it as the
		// user's own post and offer delete for it.
		PostBo.Data.Item mine = post(login.email, login.password, 3, 4.8990, 114.9330);
		MainMapActivity main = openMap(4.8950, 114.9350);
		Marker official = waitMarker(main, 4.9031, 114.9398);
		main.getMapFragment().mMap.performMarkerClick(official);
		// The flag icon is hidden on the official post's window but visible on the user's post
		// checked below.
		assertEquals(View.INVISIBLE, official.getInfoWindowView().findViewById(R.id.imageView_post_flag).getVisibility());
		Marker marker = waitMarker(main, 4.8990, 114.9330);
		main.getMapFragment().mMap.performMarkerClick(marker);
		View window = marker.getInfoWindowView();
		assertEquals("Rina", text(window, R.id.textview_post_profile_name));
		assertEquals(mine.placename, text(window, R.id.textview_post_location));
		assertEquals(View.VISIBLE, window.findViewById(R.id.imageView_post_flag).getVisibility());

		Backend.online(false); // a like that fails says so
		doubleTapPhoto(main, marker);
		// The condition is that the progress dialog has closed, so the toast read next is the
		// failure from this like and not an earlier one.
		Backend.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("network error", ShadowToast.getTextOfLatestToast());
		Backend.online(true);
		doubleTapPhoto(main, marker);
		waitToast("Liked");
		// The like count in the window changes to 1, and the stub records the same single like.
		assertEquals("1", text(marker.getInfoWindowView(), R.id.textview_post_like));
		assertEquals(1, Backend.postById(mine.id).likes);
		tap(main, marker, R.id.textview_post_like);
		assertEquals(LikesListActivity.class.getName(), started(main));
		assertEquals(mine.id, LikesListActivity.item.id);

		// Flagging needs the popup's button and then the positive button of the confirm dialog
		// before the stub's flag count becomes 1.
		PopupWindow menu = openFlagMenu(main, marker);
		menu.getContentView().findViewById(R.id.button_post_flag).performClick();
		confirm();
		waitToast("Post reported");
		assertEquals(1, Backend.postById(mine.id).flags);

		tap(main, marker, R.id.textview_post_comment);
		assertEquals(CommentsListActivity.class.getName(), started(main));
		assertEquals(mine.id, CommentsListActivity.item.id);
		// Opening the comments list also closes the info window.
		assertFalse(marker.isInfoWindowShown());

		// A post by another account: its popup hides the delete button, while the user's own post
		// below shows it, and deleting removes the post from the stub.
		Marker aminahs = waitMarker(main, 4.8903, 114.9397);
		main.getMapFragment().mMap.performMarkerClick(aminahs);
		assertEquals(View.GONE, openFlagMenu(main, aminahs).getContentView().findViewById(R.id.button_post_delete).getVisibility());
		marker = waitMarker(main, 4.8990, 114.9330);
		main.getMapFragment().mMap.performMarkerClick(marker);
		openFlagMenu(main, marker).getContentView().findViewById(R.id.button_post_delete).performClick();
		confirm();
		waitToast("Post deleted");
		assertNull(Backend.postById(mine.id));
	}

	@Test
	public void notSignedInTheMapAsksToSignIn() throws Exception {
		// No newUser call here, so the screen runs signed out.
		MainMapActivity main = openMap(4.8950, 114.9350);
		Marker marker = waitMarker(main, 4.9031, 114.9398);
		main.getMapFragment().mMap.performMarkerClick(marker);
		doubleTapPhoto(main, marker);
		// A like while signed out brings the sign-in prompt instead of a request.
		assertEquals("Please sign in to do this.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		// Reset so the next assertion reads the dialog raised by the post button, not the one left
		// over from the like.
		ShadowAlertDialog.reset();
		main.findViewById(R.id.imageView_map_post).performClick();
		assertEquals("Please sign in to do this.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// While signed out, the post button starts no screen.
		assertNull(shadowOf(main).getNextStartedActivity());
		main.findViewById(R.id.linearlayout_menu_profile).performClick();
		assertEquals("bn.com.bruneiweather.android.ui.start.SigninActivity", started(main));
	}

	@Test
	public void postFromTheMapWithAGalleryPhotoBecomesItsMarker() throws Exception {
		Backend.newUser("Siti");
		MainMapActivity main = openMap(4.8810, 114.9310);
		main.findViewById(R.id.imageView_map_post).performClick();
		// The post screen is started for a result with REQUEST_CODE_POST; the test builds it from
		// that intent itself, because Robolectric only records the start.
		Backend.waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
		IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(MainMapActivity.REQUEST_CODE_POST, started.requestCode);
		PostWeatherActivity screen = Robolectric.buildActivity(PostWeatherActivity.class, started.intent).setup().get();

		screen.findViewById(R.id.imageview_post_weather_photo).performClick();
		// Item 1 of the photo chooser is the gallery, as the GET_CONTENT action checked next
		// confirms.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		// The pick intent names an output file in EXTRA_OUTPUT; a 40 by 40 JPEG is written there
		// before the result arrives, so the screen finds a photo to load.
		writeJpeg((Uri) pick.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent());
		// typeItem(screen, 3) is the fourth child of the first row; the stored weathertype 3 is
		// later shown with the rain icon.
		typeItem(screen, 3).performClick();
		((TextView) screen.findViewById(R.id.edittext_post_weather_place)).setText("Jalan Kota Batu");
		((CommonHeaderView) screen.findViewById(R.id.headerview_post_weather)).getSecondButton().performClick();
		Backend.waitFor(screen::isFinishing);
		assertEquals("Weather posted", ShadowToast.getTextOfLatestToast());

		// Hands the post screen's result back to the map; the item in it carries the new post's
		// id, which is used to read the post from the stub.
		shadowOf(main).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		PostBo.Data.Item posted = Backend.postById(((PostBo.Data.Item) shadowOf(screen).getResultIntent().getSerializableExtra("item")).id);
		assertEquals(3, posted.weathertype);
		assertTrue(posted.image.length() > 0);
		Marker marker = waitMarker(main, 4.8810, 114.9310);
		// The new post's marker has its window open without any click.
		assertTrue(marker.isInfoWindowShown());
		assertEquals("Jalan Kota Batu", text(marker.getInfoWindowView(), R.id.textview_post_location));
		assertEquals(R.drawable.ic_rain, shadowOf(((ImageView) marker.getInfoWindowView().findViewById(R.id.ic_post_weather)).getDrawable()).getCreatedFromResId());
		ImageView photo = (ImageView) marker.getInfoWindowView().findViewById(R.id.imageview_post_bg);
		// The photo arrives after the window is shown, so its drawable is waited for rather than
		// read at once.
		Backend.waitFor(() -> photo.getDrawable() != null);
	}

	@Test
	public void postFromTheListingNeedsATypeAndGoesWithoutPhoto() throws Exception {
		Backend.newUser("Yusof");
		MainMapActivity main = openMap(4.8830, 114.9280);
		// The activity menu item swaps in the listing fragment; idling the main looper lets that
		// fragment change finish before its post button is looked up.
		main.findViewById(R.id.linearlayout_menu_activity).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(R.id.imageView_all_post).performClick();
		PostWeatherActivity screen = Robolectric.buildActivity(PostWeatherActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		View send = ((CommonHeaderView) screen.findViewById(R.id.headerview_post_weather)).getSecondButton();
		// Sending with no weather type chosen is refused with a toast, and the screen stays open.
		send.performClick();
		assertEquals("Please choose the weather", ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());

		typeItem(screen, 0).performClick();
		send.performClick();
		Backend.waitFor(screen::isFinishing);
		PostBo.Data.Item posted = Backend.postById(((PostBo.Data.Item) shadowOf(screen).getResultIntent().getSerializableExtra("item")).id);
		assertEquals(0, posted.weathertype);
		// No photo was picked, so the stored thumb is empty; the latitude comes from the device
		// location that openMap set.
		assertEquals("", posted.thumb);
		assertEquals(4.8830, posted.lat, 1e-4);
	}

	@Test
	public void cameraPhotoNeedsStorageAndIsCroppedBeforePosting() throws Exception {
		Backend.newUser("Ali");
		MainMapActivity main = openMap(4.8950, 114.9350);
		main.findViewById(R.id.linearlayout_menu_activity).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// From the listing, the all item switches to the following fragment, whose post button
		// opens the post screen.
		main.findViewById(R.id.linearlayout_all_click).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(R.id.imageView_following_post).performClick();
		PostWeatherActivity screen = Robolectric.buildActivity(PostWeatherActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		View photoView = screen.findViewById(R.id.imageview_post_weather_photo);

		// With storage removed, the camera choice (item 0) gives the no-card toast; once storage
		// is mounted again, the same choice starts the camera.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		photoView.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("No sd card.", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		photoView.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		writeJpeg((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		// The camera result comes with a null intent, so the screen relies on the EXTRA_OUTPUT
		// file written above; it then asks for a crop, and after the crop result the photo view
		// has a drawable.
		shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, null);
		IntentForResult crop = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		shadowOf(screen).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
		assertTrue(((ImageView) photoView).getDrawable() != null);
	}

	@Test
	public void warningIconOpensTheWarningAndGoesWhenNoneIsHeld() throws Exception {
		// The stub serves this JSON as the current warning; its 02:30:00 duration is added to the
		// issue time, so 9.00 AM becomes the 11.30 AM in the validity line below.
		Backend.server.setWarning("{\"warningType\":\"Strong Wind\",\"warningColor\":\"Red\",\"target_audience\":\"Mariners\","
				+ "\"areaAffected\":\"Brunei Bay\",\"expectedResult\":\"Rough seas\",\"issueDate\":\"2026-03-05 09:00:00\",\"duration\":\"02:30:00\"}");
		MainMapActivity main = openMap(4.8950, 114.9350);
		View icon = main.findViewById(R.id.imageView_map_warning);
		Backend.waitFor(() -> icon.getVisibility() == View.VISIBLE);
		icon.performClick();
		WarningActivity warning = Robolectric.buildActivity(WarningActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		View w = warning.getWindow().getDecorView();
		assertEquals("Strong Wind", text(w, R.id.textview_warning_type));
		assertEquals("Mariners", text(w, R.id.textview_warning_audience));
		assertEquals("Red", text(w, R.id.textview_warning_category));
		assertEquals("Brunei Bay", text(w, R.id.textview_warning_area));
		assertEquals("Rough seas", text(w, R.id.textview_warning_remarks));
		assertEquals("Issue Time: 9.00 AM, 05-Mar-2026.\nValid Until: 11.30 AM, 05-Mar-2026.",
				text(w, R.id.textview_warning_validity));
		assertEquals(R.drawable.warning_color_red,
				shadowOf(warning.findViewById(R.id.linearlayout_warning_bar).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.ic_mariners, shadowOf(((CommonHeaderView) warning.findViewById(R.id.headerview_warning))
				.getFirstButtonImage().getBackground()).getCreatedFromResId());

		Backend.server.setWarning(null);
		// With the warning cleared, pausing and resuming makes the screen ask again, and because
		// no warning is held the icon turns invisible.
		controller.pause().resume();
		Backend.waitFor(() -> icon.getVisibility() == View.INVISIBLE);
	}

	@Test
	public void mapFollowsTheDeviceLocationAndKeepsTheLastOne() throws Exception {
		Backend.newUser("Amal");
		MainMapActivity main = openMap(4.8950, 114.9350);
		SettingPreferences preferences = new SettingPreferences(main);
		// The last location is stored as a string with the trailing zero dropped, so 4.8950 is
		// kept as "4.895".
		assertEquals("4.895", preferences.getLastLat());
		assertEquals(4.8950, Backend.cameraTarget(main).latitude, 1e-4);

		// A new fix is stored in the preferences, and the locate button centres the camera on it.
		Backend.locate(4.6064, 114.3236);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("4.6064", preferences.getLastLat());
		assertEquals("114.3236", preferences.getLastLng());
		main.findViewById(R.id.imageView_map_locate).performClick();
		assertEquals(4.6064, Backend.cameraTarget(main).latitude, 1e-4);
		assertEquals(114.3236, Backend.cameraTarget(main).longitude, 1e-4);

		// After the post screen was open, the map still follows, and a post made then carries the new place.
		main.findViewById(R.id.imageView_map_post).performClick();
		Backend.waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
		// Pause and resume act out the map going behind the post screen and coming back; the next
		// fix must still reach the map.
		controller.pause().resume();
		Backend.locate(4.8067, 114.6592);
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(R.id.imageView_map_locate).performClick();
		assertEquals(4.8067, Backend.cameraTarget(main).latitude, 1e-4);
		PostWeatherActivity screen = Robolectric.buildActivity(PostWeatherActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
		typeItem(screen, 0).performClick();
		((CommonHeaderView) screen.findViewById(R.id.headerview_post_weather)).getSecondButton().performClick();
		Backend.waitFor(screen::isFinishing);
		// The post screen's intent was made before this fix, yet the stored post carries 114.6592,
		// so the post takes the newest location and not the one from the moment of the click.
		assertEquals(114.6592, Backend.postById(((PostBo.Data.Item) shadowOf(screen).getResultIntent().getSerializableExtra("item")).id).lon, 1e-4);
	}

	@Test
	public void placePickedFromTheSearchStaysWithItsPostsAfterTheMapResumes() throws Exception {
		Backend.newUser("Hana");
		MainMapActivity main = openMap(4.8950, 114.9350);
		// Another account's post near the place to be picked, so its marker should show once the
		// map moves there.
		post("aminah@example.com", "secret1", 2, 4.9450, 114.8350);
		main.findViewById(R.id.editText_map_search).performClick();
		Intent search = shadowOf(main).getNextStartedActivityForResult().intent;
		FavouriteSearchActivity find = Backend.pickPlace(search, "jerudong");
		// The result is delivered while the screen is stopped, and the screen is then restarted;
		// the checks require the camera to end on the picked place (4.9458, 114.8347), not on the
		// device location (4.8950, 114.9350) that openMap set.
		controller.pause().stop();
		shadowOf(main).receiveResult(search, Activity.RESULT_OK, shadowOf(find).getResultIntent());
		controller.restart().start().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4.9458, Backend.cameraTarget(main).latitude, 1e-4);
		assertEquals(114.8347, Backend.cameraTarget(main).longitude, 1e-4);
		waitMarker(main, 4.9450, 114.8350);
	}

	@Test
	public void menuSwitchesTheContentAndOpensTheScreens() throws Exception {
		MemberBo me = Backend.newUser("Hana");
		MainMapActivity main = openMap(4.8950, 114.9350);
		// toggle opens the sliding menu; choosing an item should close it, as the isMenuShowing
		// check confirms.
		main.toggle();
		main.findViewById(R.id.linearlayout_menu_activity).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.getmContent() instanceof ListingFragment);
		assertFalse(main.getSlidingMenu().isMenuShowing());
		main.findViewById(R.id.linearlayout_all_click).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.getmContent() instanceof FollowingFragment);
		main.findViewById(R.id.linearlayout_menu_map).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.getMapFragment().isVisible());
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)); // back asks first
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(main.getText(R.string.exit), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// Back only shows the exit dialog and does not finish the screen.
		assertFalse(main.isFinishing());

		main.findViewById(R.id.linearlayout_menu_profile).performClick();
		IntentForResult profile = shadowOf(main).getNextStartedActivityForResult();
		// The profile screen gets the user's id as a string and is started for
		// REQUEST_CODE_LOGOUT.
		assertEquals("" + me.data.id, profile.intent.getStringExtra("uid"));
		assertEquals(MainMapActivity.REQUEST_CODE_LOGOUT, profile.requestCode);
		String[] screens = { "notification.NotificationListActivity", "favourite.FavouriteActivity", "gallery.GalleryActivity",
				"profile.AddContactActivity", "setting.SettingActivity" };
		int[] items = { R.id.linearlayout_menu_notification, R.id.linearlayout_menu_favorite, R.id.linearlayout_menu_gallery,
				R.id.linearlayout_menu_followers, R.id.linearlayout_menu_settings };
		// screens and items are parallel arrays: each menu item must start the screen at the same
		// index.
		for (int i = 0; i < items.length; i++) {
			main.findViewById(items[i]).performClick();
			assertEquals("bn.com.bruneiweather.android.ui." + screens[i], started(main));
		}
	}

	@Test
	public void newNoticesAreCountedInTheMenu() throws Exception {
		MemberBo me = Backend.newUser("Nura");
		LoginBo login = BruneiWeatherApplication.getLoginBo();
		PostBo.Data.Item mine = post(login.email, login.password, 0, 4.8970, 114.9370);
		// A follow and a like on the user's post, both made by other accounts, are what make the
		// count 2; the test takes "result":0 in each response as success.
		assertTrue(send(HttpMethod::doAddFollowing, "email", "hakim@example.com", "pwd", "secret2", "uid", "" + me.data.id).contains("\"result\":0"));
		assertTrue(send(HttpMethod::doAddLike, "email", "aminah@example.com", "pwd", "secret1", "postId", "" + mine.id).contains("\"result\":0"));

		MainMapActivity main = openMap(4.8950, 114.9350);
		TextView count = (TextView) main.findViewById(R.id.textview_menu_notification_num);
		Backend.waitFor(() -> count.getVisibility() == View.VISIBLE);
		assertEquals("2", count.getText().toString());
		main.findViewById(R.id.linearlayout_menu_notification).performClick();
		// Opening the notifications hides the count.
		assertEquals(View.GONE, count.getVisibility());

		// Kept newest first over later polls, the oldest going past 20.
		for (int id = 1; id <= 22; id++)
			main.parseNoticeResult("{\"result\":0,\"data\":{\"items\":[{\"id\":" + id + "}]}}");
		// The kept list is read back from the noticeData preference: after 22 single-notice
		// results, ids 22 down to 3 remain, 20 in all, and ids 1 and 2 are dropped.
		List<NotificationBo.Data.Item> kept = new Gson().fromJson(new SettingPreferences(main).getKeyValue("noticeData"),
				NotificationBo.class).data.items;
		assertEquals(20, kept.size());
		assertEquals(22, kept.get(0).id);
		assertEquals(3, kept.get(19).id);
	}

	/**
	 * Sets the location before the screen is built, so its first load centres there. The wait
	 * requires more than one marker, because the device's own marker alone would not show that
	 * posts have loaded.
	 */
	private MainMapActivity openMap(double lat, double lon) throws InterruptedException {
		Backend.locate(lat, lon);
		controller = Robolectric.buildActivity(MainMapActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MainMapActivity.class)).setup();
		MainMapActivity main = controller.get();
		Backend.waitFor(() -> main.getMapFragment().mMap != null && main.getMapFragment().mMap.getMarkers().size() > 1);
		return main;
	}

	/**
	 * Matches within 1e-4 degrees on both axes and returns the first match, or null, without
	 * waiting.
	 */
	private static Marker marker(MainMapActivity main, double lat, double lon) {
		for (Marker m : main.getMapFragment().mMap.getMarkers())
			if (Math.abs(m.getPosition().latitude - lat) < 1e-4 && Math.abs(m.getPosition().longitude - lon) < 1e-4)
				return m;
		return null;
	}

	/**
	 * Looks the marker up twice: once inside the wait's condition and once to return it.
	 */
	private static Marker waitMarker(MainMapActivity main, double lat, double lon) throws InterruptedException {
		Backend.waitFor(() -> marker(main, lat, lon) != null);
		return marker(main, lat, lon);
	}

	/** The weather icon the marker's info window shows. */
	private static int weatherIcon(MainMapActivity main, Marker marker) {
		// Clicks the marker so its info window is shown before the icon view is read; the result
		// is the resource id the drawable was created from.
		main.getMapFragment().mMap.performMarkerClick(marker);
		ImageView icon = (ImageView) marker.getInfoWindowView().findViewById(R.id.ic_post_weather);
		return shadowOf(icon.getDrawable()).getCreatedFromResId();
	}

	/**
	 * A touch on the map screen over the given view of the marker's open info window: the
	 * window's bottom centre sits 75 dp above the marker, as MapWrapperLayout places it.
	 */
	private static void touch(MainMapActivity main, Marker marker, int viewId, int action, long time) {
		// The window is not attached to the screen, so it is measured with an unspecified size and
		// laid out at 0,0 to give its views real bounds.
		View window = marker.getInfoWindowView(), target = window.findViewById(viewId);
		int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		window.measure(spec, spec);
		window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
		// Starts at the target's centre and adds each parent's left and top up to the window,
		// which gives that centre in window coordinates.
		int x = target.getWidth() / 2, y = target.getHeight() / 2;
		for (View v = target; v != window; v = (View) v.getParent()) {
			x += v.getLeft();
			y += v.getTop();
		}
		Point at = main.getMapFragment().mMap.getProjection().toScreenLocation(marker.getPosition());
		// Moves to screen coordinates: the window is centred on the marker's x, and its bottom
		// sits 75 dp above the marker's y. For example, with the marker at (240, 400), a window
		// 200 wide and 100 high, and 75 dp as 75 px, the window's origin is (140, 225).
		x += at.x - window.getWidth() / 2;
		y += at.y - window.getHeight() - MapFragment.getPixelsFromDp(main, 75);
		// The event goes to the map's layout, which routes it to the window's views; action and
		// time are passed in so that successive calls form one gesture.
		main.findViewById(R.id.map_relative_layout).dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
	}

	/** A press: the window's views act on ACTION_DOWN. */
	private static void tap(MainMapActivity main, Marker marker, int viewId) {
		touch(main, marker, viewId, MotionEvent.ACTION_DOWN, SystemClock.uptimeMillis());
	}

	private static void doubleTapPhoto(MainMapActivity main, Marker marker) {
		long t = SystemClock.uptimeMillis();
		// A down, an up 50 ms later, then a down at 150 ms: the second down soon after the first
		// tap makes the double tap that likes a post.
		touch(main, marker, R.id.imageview_post_bg, MotionEvent.ACTION_DOWN, t);
		touch(main, marker, R.id.imageview_post_bg, MotionEvent.ACTION_UP, t + 50);
		touch(main, marker, R.id.imageview_post_bg, MotionEvent.ACTION_DOWN, t + 150);
	}

	private static PopupWindow openFlagMenu(MainMapActivity main, Marker marker) {
		tap(main, marker, R.id.imageView_post_flag);
		// The popup opened by the flag icon is read back as the application's latest popup window.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private static String started(Activity activity) {
		// Takes the next started activity off the queue, so each call checks a new start.
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	private static void waitToast(String text) throws InterruptedException {
		// String.valueOf turns a missing toast's null into "null", which never equals the expected
		// text, so the wait goes on instead of failing.
		Backend.waitFor(() -> text.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
	}

	private static View typeItem(PostWeatherActivity screen, int type) {
		// Weather types 0 to 3 are in the first row and 4 onward in the second, four to a row:
		// type 3 is the fourth child of row one, and type 5 would be the second child of row two.
		int row = type < 4 ? R.id.layout_post_weather_row_one : R.id.layout_post_weather_row_two;
		return ((ViewGroup) screen.findViewById(row)).getChildAt(type % 4);
	}

	private static void writeJpeg(Uri uri) throws Exception {
		// Creates the parent folders first, because the output path may not exist yet.
		new java.io.File(uri.getPath()).getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(uri.getPath())) {
			Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** A call through the app's own HttpMethod, as another phone would make it. */
	private static String send(BiFunction<HttpMethod, HashMap<String, String>, String> method, String... keysAndValues) {
		// Arguments come as key and value pairs, index i being a key and i+1 its value, so an odd
		// count ends in an index error.
		HashMap<String, String> params = new HashMap<String, String>();
		for (int i = 0; i < keysAndValues.length; i += 2)
			params.put(keysAndValues[i], keysAndValues[i + 1]);
		return method.apply(new HttpMethod(RuntimeEnvironment.getApplication()), params);
	}

	private static PostBo.Data.Item post(String email, String pwd, int type, double lat, double lon) {
		Gson gson = new Gson();
		// A place name built from System.nanoTime keeps each post apart; the response's data is
		// turned into a PostBo.Data.Item by writing it to JSON and reading it back.
		PostBoItem bo = gson.fromJson(send(HttpMethod::doPostSimpleWeather, "email", email, "pwd", pwd, "weathertype", "" + type,
				"lat", "" + lat, "lon", "" + lon, "placename", "P" + System.nanoTime()), PostBoItem.class);
		return gson.fromJson(gson.toJson(bo.data), PostBo.Data.Item.class);
	}
}
