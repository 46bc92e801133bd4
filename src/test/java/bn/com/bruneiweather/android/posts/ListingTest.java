package bn.com.bruneiweather.android.posts;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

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
import bn.com.bruneiweather.android.R;
import bn.com.bruneiweather.android.model.bo.PostBoItem;
import bn.com.bruneiweather.android.ui.map.MainMapActivity;
import bn.com.bruneiweather.android.ui.post.CommentsListActivity;
import bn.com.bruneiweather.android.ui.post.LikesListActivity;
import bn.com.bruneiweather.android.ui.post.PostWeatherActivity;

/** The listing of all posts, opened from the sliding menu of the map screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class ListingTest {
	@Before
	public void server() throws Exception {
		Backend.start();
	}

	@Test
	public void listingShowsPostsAndLikesOpensAndDeletesOwnPost() throws Exception {
		Backend.newUser("Lina");
		PostBoItem.Data mine = Backend.newPost(2, null);
		MainMapActivity main = Robolectric.buildActivity(MainMapActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MainMapActivity.class)).setup().get();
		main.toggle();
		main.findViewById(R.id.linearlayout_menu_activity).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) main.findViewById(R.id.listview_map_listing_list);
		Backend.waitFor(() -> list.getChildCount() > 2);

		View row = list.getChildAt(1);
		assertEquals("Lina", text(row, R.id.textview_gallery_list_name));
		assertEquals("Kiulap", text(row, R.id.textview_gallery_list_location));
		assertTrue(list.getAdapter().getCount() > 5);

		Touch.doubleTap(row.findViewById(R.id.imageview_gallery_list_bg));
		Backend.waitFor(() -> "1".equals(text(list.getChildAt(1), R.id.textview_gallery_list_like)));
		assertEquals(main.getString(R.string.post_add_like_success), ShadowToast.getTextOfLatestToast());
		assertEquals(1, Backend.postById(mine.id).likes);
		ShadowToast.reset();
		Touch.doubleTap(list.getChildAt(1).findViewById(R.id.imageview_gallery_list_bg));
		Backend.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("You already like this post", ShadowToast.getTextOfLatestToast());
		assertEquals("1", text(list.getChildAt(1), R.id.textview_gallery_list_like));

		row = list.getChildAt(1);
		row.findViewById(R.id.textview_gallery_list_comment).performClick();
		assertEquals(CommentsListActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertEquals(mine.id, CommentsListActivity.item.id);
		row.findViewById(R.id.textview_gallery_list_like).performClick();
		assertEquals(LikesListActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertEquals(mine.id, LikesListActivity.item.id);
		main.findViewById(R.id.imageView_all_post).performClick();
		assertEquals(PostWeatherActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		row.findViewById(R.id.imageView_gallery_list_flag).performClick();
		Touch.popup().getContentView().findViewById(R.id.button_post_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		Backend.waitFor(() -> !"Lina".equals(text(list.getChildAt(1), R.id.textview_gallery_list_name)));
		assertEquals(main.getString(R.string.post_del_success), ShadowToast.getTextOfLatestToast());
		assertNull(Backend.postById(mine.id));
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
