/*
 * Tests the post lists of the main map screen (all posts and following), their likes and links,
 * and the flag menu reached from map markers, listing rows and the detail screen. The Screens
 * helpers open the main screen, the listing and the popups, and Backend checks each result against
 * the server's copy of the post. flagAndCheck is shared with GalleryTest and runs the common path
 * from Flag through the confirm dialog to one more flag on the server. row() finds a post's row by
 * id, skipping the header and footer.
 */
package bn.com.bruneiweather.android.posts;

import static bn.com.bruneiweather.android.posts.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.maps.model.Marker;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import bn.com.bruneiweather.android.Backend;
import bn.com.bruneiweather.android.BruneiWeatherApplication;
import bn.com.bruneiweather.android.R;
import bn.com.bruneiweather.android.common.FlagPopupWindow;
import bn.com.bruneiweather.android.common.PostHolder;
import bn.com.bruneiweather.android.fragments.MapFragment;
import bn.com.bruneiweather.android.model.bo.MemberBo;
import bn.com.bruneiweather.android.model.bo.PostBoItem;
import bn.com.bruneiweather.android.ui.gallery.GalleryDetailActivity;
import bn.com.bruneiweather.android.ui.map.MainMapActivity;
import bn.com.bruneiweather.android.ui.post.CommentsListActivity;
import bn.com.bruneiweather.android.ui.post.LikesListActivity;
import bn.com.bruneiweather.android.ui.post.PostWeatherActivity;
import bn.com.bruneiweather.android.util.http.HttpMethod;

/** The lists of posts in the map screen (from its sliding menu), and the flag menu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class PostListsTest {
	@Before
	public void server() throws Exception {
		// Each test signs in users and creates posts through Backend, so it must be running first.
		Backend.start();
	}

	@Test
	public void listingShowsPostsLikesOpensAndDeletesOwnPost() throws Exception {
		Backend.newUser("Lina");
		PostBoItem.Data mine = Backend.newPost(2, null);
		MainMapActivity main = main();
		ListView list = listing(main);
		// Child 0 is the list header, so child 1 is the single post just created.
		assertEquals("Lina", text(list.getChildAt(1), R.id.textview_gallery_list_name));
		assertEquals("Kiulap", text(list.getChildAt(1), R.id.textview_gallery_list_location));

		doubleTap(list.getChildAt(1).findViewById(R.id.imageview_gallery_list_bg));
		Backend.waitFor(() -> "1".equals(text(list.getChildAt(1), R.id.textview_gallery_list_like)));
		assertEquals(main.getString(R.string.post_add_like_success), ShadowToast.getTextOfLatestToast());
		assertEquals(1, Backend.postById(mine.id).likes);
		// Toasts are reset so that the wait below can only be ended by the second double tap.
		ShadowToast.reset();
		doubleTap(list.getChildAt(1).findViewById(R.id.imageview_gallery_list_bg));
		Backend.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		// A second like is refused with a message and the count stays at 1.
		assertEquals("You already like this post", ShadowToast.getTextOfLatestToast());
		assertEquals("1", text(list.getChildAt(1), R.id.textview_gallery_list_like));

		// The row is kept in a variable, so the comment, like and flag clicks below all act on
		// Lina's post.
		View row = list.getChildAt(1);
		row.findViewById(R.id.textview_gallery_list_comment).performClick();
		assertEquals(CommentsListActivity.class.getName(), started(main));
		assertEquals(mine.id, CommentsListActivity.item.id);
		// Tapping the like count opens the likers screen, with its static item set to the same
		// post.
		row.findViewById(R.id.textview_gallery_list_like).performClick();
		assertEquals(LikesListActivity.class.getName(), started(main));
		assertEquals(mine.id, LikesListActivity.item.id);
		main.findViewById(R.id.imageView_all_post).performClick();
		assertEquals(PostWeatherActivity.class.getName(), started(main));

		row.findViewById(R.id.imageView_gallery_list_flag).performClick();
		popup().getContentView().findViewById(R.id.button_post_delete).performClick();
		confirm();
		// Deleting removes Lina's row, so the check waits until child 1 shows a different name.
		Backend.waitFor(() -> !"Lina".equals(text(list.getChildAt(1), R.id.textview_gallery_list_name)));
		assertEquals(main.getString(R.string.post_del_success), ShadowToast.getTextOfLatestToast());
		assertNull(Backend.postById(mine.id));
	}

	@Test
	public void followingShowsFollowedPostsPagedAndLikes() throws Exception {
		MemberBo rosli = Backend.newUser("Rosli");
		long first = Backend.newPost(0, null).id;
		// Rosli ends up with 16 posts: one more than the first page of 15 that the following list
		// loads.
		for (int i = 0; i < 15; i++)
			Backend.newPost(3, null);
		Backend.newUser("Dayang");
		// Dayang's own post is not from a followed user, so it does not appear among the followed
		// posts.
		Backend.newPost(1, null);
		// The follow is sent with the signed-in user's email and the password "secret", which is
		// the same password the other tests use for new users.
		HashMap<String, String> follow = new HashMap<String, String>();
		follow.put("email", BruneiWeatherApplication.getLoginBo().email);
		follow.put("pwd", "secret");
		follow.put("uid", "" + rosli.data.id);
		new HttpMethod(RuntimeEnvironment.getApplication()).doAddFollowing(follow);

		MainMapActivity main = main();
		listing(main);
		// This click switches the screen to the following list, and idle() lets the switch run.
		main.findViewById(R.id.linearlayout_all_click).performClick();
		idle();
		ListView list = (ListView) main.findViewById(R.id.listview_map_listing_following);
		// 15 posts plus a header and a footer row give 17 entries.
		Backend.waitFor(() -> list.getAdapter().getCount() == 15 + 2);
		for (int i = 1; i <= 15; i++)
			assertEquals("Rosli", ((PostHolder) list.getAdapter().getItem(i)).getData().username);

		// Dragging past the end loads the second page, which holds the sixteenth and last post.
		drag(list, -200);
		Backend.waitFor(() -> list.getAdapter().getCount() == 16 + 2);
		list.setSelection(16);
		idle();
		// The child index is the list position minus the first visible position: if position 10 is
		// first, row 16 is child 6.
		View last = list.getChildAt(16 - list.getFirstVisiblePosition());
		// The list is newest first, so position 16 holds Rosli's oldest post.
		assertEquals(first, ((PostHolder) list.getAdapter().getItem(16)).getData().id);
		doubleTap(last.findViewById(R.id.imageview_gallery_list_bg));
		Backend.waitFor(() -> "1".equals(text(list.getChildAt(16 - list.getFirstVisiblePosition()), R.id.textview_gallery_list_like)));
		assertEquals(1, Backend.postById(first).likes);

		main.findViewById(R.id.imageView_following_post).performClick();
		assertEquals(PostWeatherActivity.class.getName(), started(main));
	}

	@Test
	public void flagFromMapAndListingReachesServerOnceButNotOnOfficialPosts() throws Exception {
		// Posts made by the official account show "BruneiWeather" as their name and may not be
		// flagged.
		Backend.signIn("official@example.com", "official1");
		long official = Backend.newPost(0, null).id;
		Backend.newUser("Aziz");
		long other = Backend.newPost(3, null).id;
		Backend.newUser("Yusof");
		// A device location is set so that the map can start, and the markers are awaited below.
		Backend.locate(4.8903, 114.9397);
		MainMapActivity main = main();
		MapFragment map = main.getMapFragment();
		Backend.waitFor(() -> map.mMap != null && map.mMap.getMarkers().size() > 1);
		Marker marker = null;
		// Each marker is clicked so that its info window is built; the last one without the
		// official name is kept for flagging.
		for (Marker m : map.mMap.getMarkers()) {
			map.mMap.performMarkerClick(m);
			if (!"BruneiWeather".equals(text(m.getInfoWindowView(), R.id.textview_post_profile_name)))
				marker = m;
			else
				assertEquals(View.INVISIBLE, m.getInfoWindowView().findViewById(R.id.imageView_post_flag).getVisibility());
		}
		map.mMap.performMarkerClick(marker);
		// The flag in the info window is triggered by a touch-down event at (2, 2), not by a
		// click, so one is dispatched with the same down time and event time.
		long t = SystemClock.uptimeMillis();
		marker.getInfoWindowView().findViewById(R.id.imageView_post_flag)
				.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, 2, 0));
		flagAndCheck(main);

		ListView list = listing(main);
		// The map's flag menu is kept so the test can show that flagging the official row opens no
		// new menu, only the alert.
		Object mapMenu = popup();
		row(list, official).findViewById(R.id.imageView_gallery_list_flag).performClick();
		assertEquals(main.getString(R.string.common_admin_flag_alert),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertSame(mapMenu, popup());
		row(list, other).findViewById(R.id.imageView_gallery_list_flag).performClick();
		// The delete button is hidden on another user's post.
		assertEquals(View.GONE, popup().getContentView().findViewById(R.id.button_post_delete).getVisibility());
		flagAndCheck(main);
		// The official post gets no flags from either path.
		assertEquals(0, Backend.postById(official).flags);

		GalleryDetailActivity detail = Robolectric.buildActivity(GalleryDetailActivity.class,
				new Intent().putExtra("postId", "" + official)).setup().get();
		Backend.waitFor(() -> detail.queryItem != null);
		// The detail screen also hides the flag for the official post.
		assertEquals(View.INVISIBLE, detail.findViewById(R.id.imageView_gallery_detail_flag).getVisibility());
	}

	/** The open flag menu's Flag, then OK: one flag more on the server and the success message. */
	static void flagAndCheck(Activity screen) throws Exception {
		FlagPopupWindow menu = (FlagPopupWindow) popup();
		// The menu carries its post's id as a string, and the id is used to read the server's flag
		// count before and after.
		long id = Long.parseLong(menu.getId());
		int before = Backend.postById(id).flags;
		ShadowToast.reset();
		menu.getContentView().findViewById(R.id.button_post_flag).performClick();
		// Flag closes the menu before the confirm dialog is answered.
		assertFalse(menu.isShowing());
		confirm();
		Backend.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(screen.getString(R.string.post_add_flag_success), ShadowToast.getTextOfLatestToast());
		assertEquals(before + 1, Backend.postById(id).flags);
	}

	/** The listing's row for the post. */
	private static View row(ListView list, long postId) {
		// Positions 0 and count - 1 are the header and footer, so only the rows in between are
		// searched; getView builds a new view for the row that matches.
		for (int i = 1; i < list.getAdapter().getCount() - 1; i++)
			if (((PostHolder) list.getAdapter().getItem(i)).getData().id == postId)
				return list.getAdapter().getView(i, null, list);
		throw new AssertionError("post " + postId + " not listed");
	}
}
