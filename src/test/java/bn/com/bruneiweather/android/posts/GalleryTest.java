/*
 * Tests GalleryActivity as opened from the main screen's menu: paging the grid through its footer
 * slot, switching to the list, liking, jumping to the map, flagging and deleting, and the post
 * detail screen. Posts are made through Backend with or without PHOTO, so only the photo posts are
 * expected in the gallery. The h1200dp qualifier gives a tall screen, so the rows read through
 * getChildAt are laid out. gallery() resets the static grid mode and follows the started intent
 * from the menu.
 */
package bn.com.bruneiweather.android.posts;

import static bn.com.bruneiweather.android.posts.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import bn.com.bruneiweather.android.Backend;
import bn.com.bruneiweather.android.R;
import bn.com.bruneiweather.android.common.CommonHeaderView;
import bn.com.bruneiweather.android.common.PostHolder;
import bn.com.bruneiweather.android.model.bo.PostBoItem;
import bn.com.bruneiweather.android.ui.gallery.GalleryActivity;
import bn.com.bruneiweather.android.ui.gallery.GalleryDetailActivity;
import bn.com.bruneiweather.android.ui.map.MainMapActivity;
import bn.com.bruneiweather.android.ui.post.CommentsListActivity;
import bn.com.bruneiweather.android.util.CommonTools;

/** The gallery of posts with photos, opened from the sliding menu, and a post's detail from it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class GalleryTest {
	@Before
	public void server() throws Exception {
		// Users and posts are created through Backend, so it must be running before each test.
		Backend.start();
	}

	@Test
	public void gridPagesSwitchesToListThatLikesFlagsAndDeletes() throws Exception {
		Backend.newUser("Wati");
		// A post without a photo is added so that the gallery can be seen to leave it out: 21
		// photo posts of 22.
		Backend.newPost(6, null);
		long oldest = Backend.newPost(6, PHOTO).id;
		long newest = 0;
		for (int i = 0; i < 20; i++)
			newest = Backend.newPost(6, PHOTO).id;
		GalleryActivity gallery = gallery();
		GridView grid = (GridView) gallery.findViewById(R.id.gridview_gallery_grid);
		gallery.findViewById(R.id.imageview_gallery_flood).performClick();
		// The first page holds 20 posts plus a footer slot whose item is null, so the count is 21
		// and item 20 is null.
		Backend.waitFor(() -> grid.getAdapter().getCount() == 21 && grid.getAdapter().getItem(20) == null);
		grid.performItemClick(null, 20, 20); // the footer slot, chosen with the keys, opens no post
		assertNull(shadowOf(gallery).getNextStartedActivity());
		// The grid is newest first, so the last post created comes first.
		assertEquals(newest, ((PostHolder) grid.getAdapter().getItem(0)).getData().id);
		// Clicking the footer view loads the next page, and slot 20 becomes the oldest photo post.
		grid.getAdapter().getView(20, null, grid).performClick();
		Backend.waitFor(() -> grid.getAdapter().getItem(20) != null);
		assertEquals(oldest, ((PostHolder) grid.getAdapter().getItem(20)).getData().id);

		((CommonHeaderView) gallery.findViewById(R.id.headerview_gallery)).getSecondText().performClick();
		// Switching to the list happens through queued work, so idle() lets it run before
		// visibility and rows are read.
		idle();
		ListView list = (ListView) gallery.findViewById(R.id.listview_gallery_list);
		assertEquals(View.GONE, grid.getVisibility());
		// All 21 posts plus a header and a footer row give 23 entries.
		assertEquals(21 + 2, list.getAdapter().getCount());
		// Child 0 is the header, so child 1 is the newest post.
		assertEquals("Wati", text(list.getChildAt(1), R.id.textview_gallery_list_name));
		doubleTap(list.getChildAt(1).findViewById(R.id.imageview_gallery_list_bg));
		// The like count on the row is awaited, since the double tap's request does not finish at
		// once.
		Backend.waitFor(() -> "1".equals(text(list.getChildAt(1), R.id.textview_gallery_list_like)));
		assertEquals(1, Backend.postById(newest).likes);

		// The row's place brings the map screen to the front, centred on the post.
		list.getChildAt(1).findViewById(R.id.textview_gallery_list_location).performClick();
		Intent map = shadowOf(gallery).getNextStartedActivity();
		assertEquals(MainMapActivity.class.getName(), map.getComponent().getClassName());
		assertTrue((map.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		// MainMapActivityInstance is the static instance of the map screen; its camera has to come
		// within 1e-4 degrees of the post's latitude.
		Backend.waitFor(() -> Math.abs(Backend.cameraTarget(MainMapActivity.MainMapActivityInstance).latitude - 4.8903) < 1e-4);

		// Child 2 is flagged, and child 1, the current user's own post, is then deleted through
		// the same menu.
		list.getChildAt(2).findViewById(R.id.imageView_gallery_list_flag).performClick();
		PostListsTest.flagAndCheck(gallery);
		list.getChildAt(1).findViewById(R.id.imageView_gallery_list_flag).performClick();
		popup().getContentView().findViewById(R.id.button_post_delete).performClick();
		confirm();
		// After the delete, the list has 20 posts + 2 rows, and the grid also drops to 20 without
		// the deleted post at its top.
		Backend.waitFor(() -> list.getAdapter().getCount() == 20 + 2);
		assertNull(Backend.postById(newest));
		assertEquals(20, grid.getAdapter().getCount());
		assertNotEquals(newest, ((PostHolder) grid.getAdapter().getItem(0)).getData().id);
	}

	@Test
	public void detailShowsThePostAndLikesCommentsAndFlags() throws Exception {
		Backend.newUser("Hasnah");
		PostBoItem.Data post = Backend.newPost(7, PHOTO);
		comment(post.id, "Thunder over Kiulap");
		Backend.newUser("Ali");
		GalleryActivity gallery = gallery();
		GridView grid = (GridView) gallery.findViewById(R.id.gridview_gallery_grid);
		// A grid child has to be laid out before a click on it can be performed.
		Backend.waitFor(() -> grid.getChildCount() > 0);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Intent intent = shadowOf(gallery).getNextStartedActivity();
		// The detail screen gets the post id as a string extra.
		assertEquals("" + post.id, intent.getStringExtra("postId"));
		// The detail screen is built from the intent the gallery started, as it would be opened in
		// the app.
		GalleryDetailActivity detail = Robolectric.buildActivity(GalleryDetailActivity.class, intent).setup().get();
		// queryItem is set once the post has been fetched, and the text checks wait for that.
		Backend.waitFor(() -> detail.queryItem != null);
		assertEquals("Hasnah", text(detail, R.id.textview_gallery_detail_name));
		assertEquals("Kiulap", text(detail, R.id.textview_gallery_detail_location));
		// The time text is CommonTools.converTime applied to the post's dob, which is parsed as a
		// long.
		assertEquals(CommonTools.converTime(Long.parseLong(post.dob)), text(detail, R.id.textview_gallery_detail_time));
		assertEquals("0", text(detail, R.id.textview_gallery_detail_like));
		assertEquals("1", text(detail, R.id.textview_gallery_detail_comment));
		assertEquals("Thunder over Kiulap", text(detail, R.id.textview_comment_first_content));
		ImageView photo = (ImageView) detail.findViewById(R.id.imageview_gallery_detail_bg);
		// The displayed bitmap has to be created from exactly the PHOTO bytes uploaded with the
		// post.
		Backend.waitFor(() -> photo.getDrawable() instanceof BitmapDrawable
				&& Arrays.equals(PHOTO, shadowOf(((BitmapDrawable) photo.getDrawable()).getBitmap()).getCreatedFromBytes()));

		doubleTap(photo);
		Backend.waitFor(() -> "1".equals(text(detail, R.id.textview_gallery_detail_like)));
		assertEquals(1, Backend.postById(post.id).likes);
		// Tapping the comment count opens the comments screen with its static item set to this
		// post.
		detail.findViewById(R.id.textview_gallery_detail_comment).performClick();
		assertEquals(CommentsListActivity.class.getName(), started(detail));
		assertEquals(post.id, CommentsListActivity.item.id);
		detail.findViewById(R.id.imageView_gallery_detail_flag).performClick();
		PostListsTest.flagAndCheck(detail);
	}

	/** The gallery from the menu, in the grid a new start of the app shows (the mode is a static). */
	private static GalleryActivity gallery() {
		// Without this reset, a test that runs after one that switched to the list would open the
		// gallery in list mode.
		GalleryActivity.isGridView = true;
		MainMapActivity main = main();
		menu(main, R.id.linearlayout_menu_gallery);
		// The gallery is built from the intent the menu click started, not from a new intent.
		return Robolectric.buildActivity(GalleryActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}
}
