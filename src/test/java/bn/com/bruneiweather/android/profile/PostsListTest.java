/*
 * Walks one user's posts from the profile's post count to the posts screen, which pages 20 at a
 * time and can switch between a list and a grid. Likes come from a double tap on a row's image,
 * the comment link opens the comments screen, and the flag menu deletes a post after a confirming
 * dialog; each result is checked on the screen and on the server. The list-or-grid choice lives in
 * the static PostsListActivity.isGridView, so it carries over between screens built in the same
 * run.
 */
package bn.com.bruneiweather.android.profile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;

import com.google.gson.Gson;

import java.util.HashMap;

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
import bn.com.bruneiweather.android.common.CommonHeaderView;
import bn.com.bruneiweather.android.common.GalleryListAdapter;
import bn.com.bruneiweather.android.model.bo.MemberBo;
import bn.com.bruneiweather.android.model.bo.PostBo;
import bn.com.bruneiweather.android.ui.post.CommentsListActivity;
import bn.com.bruneiweather.android.ui.profile.PostsListActivity;
import bn.com.bruneiweather.android.ui.profile.ProfileActivity;

/** A user's posts, opened from the profile's post count: paged, liked, deleted, comments opened. */
@RunWith(RobolectricTestRunner.class)
public class PostsListTest {

	@Before
	public void server() throws Exception {
		Backend.start();
	}

	@Test
	public void ownPostsPagedLikedDeletedAndCommentsOpened() throws Exception {
		// Reset first, because an earlier screen may have left the grid chosen in this static
		// flag.
		PostsListActivity.isGridView = false;
		MemberBo me = Backend.newUser("Poster");
		// 21 posts give one full page of 20 plus one more on the next page.
		People.post(me, 21);
		ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class,
				new Intent().putExtra("uid", me.data.id + "")).setup().get();
		Backend.waitFor(() -> "21".equals(People.text(p, R.id.textview_profile_posts)));
		p.findViewById(R.id.layout_profile_posts).performClick();
		PostsListActivity posts = Robolectric.buildActivity(PostsListActivity.class,
				shadowOf(p).getNextStartedActivity()).setup().get();
		GalleryListAdapter list = (GalleryListAdapter) People.layout((ListView) posts.findViewById(R.id.listview_post_list));
		Backend.waitFor(() -> list.getCount() == 20);

		// the grid's last cell loads the next page
		((CommonHeaderView) posts.findViewById(R.id.headerview_post_list)).getSecondText().performClick();
		GridView grid = (GridView) posts.findViewById(R.id.gridview_post_list_grid);
		assertEquals(View.VISIBLE, grid.getVisibility());
		// Before the second page the grid holds the 20 posts plus the cell that loads more; after
		// it, 21 posts with nothing left to load, so the count is 21 both times.
		assertEquals(21, grid.getAdapter().getCount());
		grid.getAdapter().getView(20, null, grid).performClick();
		Backend.waitFor(() -> list.getCount() == 21);
		assertEquals(21, grid.getAdapter().getCount());
		// Opened again, the screen shows the grid that was chosen.
		PostsListActivity again = Robolectric.buildActivity(PostsListActivity.class, new Intent().putExtra("uid", me.data.id + "")).setup().get();
		assertEquals(View.VISIBLE, again.findViewById(R.id.gridview_post_list_grid).getVisibility());
		assertEquals(View.GONE, again.findViewById(R.id.listview_post_list).getVisibility());

		// A throwaway FrameLayout serves as parent, so the row is built apart from the list yet
		// bound to post 0.
		View row = list.getView(0, null, new FrameLayout(posts));
		long postId = list.getHolderList().get(0).getData().id;
		doubleTap(row.findViewById(R.id.imageview_gallery_list_bg));
		Backend.waitFor(() -> list.getHolderList().get(0).getData().likes == 1);
		assertEquals("Liked", ShadowToast.getTextOfLatestToast());
		assertEquals(1, newestPost(me).likes);

		row.findViewById(R.id.textview_gallery_list_comment).performClick();
		assertEquals(CommentsListActivity.class.getName(), shadowOf(posts).getNextStartedActivity().getComponent().getClassName());
		// The comments screen gets its post through the static item field, set before it starts.
		assertEquals(postId, CommentsListActivity.item.id);

		row.findViewById(R.id.imageView_gallery_list_flag).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.button_post_delete).performClick();
		// Deletion runs only after OK on the confirming dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Backend.waitFor(() -> list.getCount() == 20);
		assertEquals("Post deleted", ShadowToast.getTextOfLatestToast());
		// The server's post count falls from 21 to 20 as well.
		assertEquals(20, People.query(me, null).post);
	}

	/**
	 * Two down-up taps at the same point, 150 ms apart and 50 ms each, timed on
	 * SystemClock.uptimeMillis, the clock MotionEvent times use.
	 */
	private static void doubleTap(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 150, MotionEvent.ACTION_DOWN, 5, 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 200, MotionEvent.ACTION_UP, 5, 5, 0));
	}

	private static PostBo.Data.Item newestPost(MemberBo who) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("uid", who.data.id + "");
		// Asks for the user's posts with no login and takes the first item, which the like check
		// treats as the newest.
		return new Gson().fromJson(People.http().doUserPost(params), PostBo.class).data.items.get(0);
	}
}
