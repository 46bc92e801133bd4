package bn.com.bruneiweather.android.posts;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import bn.com.bruneiweather.android.Backend;
import bn.com.bruneiweather.android.BruneiWeatherApplication;
import bn.com.bruneiweather.android.R;
import bn.com.bruneiweather.android.model.bo.MemberBo;
import bn.com.bruneiweather.android.model.bo.PostBoItem;
import bn.com.bruneiweather.android.ui.map.MainMapActivity;
import bn.com.bruneiweather.android.ui.post.PostWeatherActivity;
import bn.com.bruneiweather.android.util.http.HttpMethod;

/** The posts of the people the user follows: menu, then the listing's "Following" tab. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class FollowingTest {
	@Before
	public void server() throws Exception {
		Backend.start();
	}

	@Test
	public void followedPostsArePagedAndLiked() throws Exception {
		MemberBo rosli = Backend.newUser("Rosli");
		PostBoItem.Data first = Backend.newPost(0, null);
		for (int i = 0; i < 15; i++)
			Backend.newPost(3, null);
		Backend.newUser("Dayang");
		Backend.newPost(1, null);
		HashMap<String, String> follow = new HashMap<String, String>();
		follow.put("email", BruneiWeatherApplication.getLoginBo().email);
		follow.put("pwd", "secret");
		follow.put("uid", "" + rosli.data.id);
		new HttpMethod(RuntimeEnvironment.getApplication()).doAddFollowing(follow);

		MainMapActivity main = Robolectric.buildActivity(MainMapActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MainMapActivity.class)).setup().get();
		main.toggle();
		main.findViewById(R.id.linearlayout_menu_activity).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(R.id.linearlayout_all_click).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) main.findViewById(R.id.listview_map_listing_following);
		Backend.waitFor(() -> list.getAdapter().getCount() == 15 + 2);
		System.out.println("children " + list.getChildCount());
		for (int i = 1; i < list.getChildCount() - 1; i++)
			assertEquals("Rosli", text(list.getChildAt(i), R.id.textview_gallery_list_name));

		Touch.drag(list, -200);
		Backend.waitFor(() -> list.getAdapter().getCount() == 16 + 2);
		list.setSelection(16);
		shadowOf(Looper.getMainLooper()).idle();
		View last = list.getChildAt(16 - list.getFirstVisiblePosition());
		assertEquals("0", text(last, R.id.textview_gallery_list_like));
		Touch.doubleTap(last.findViewById(R.id.imageview_gallery_list_bg));
		Backend.waitFor(() -> Backend.postById(first.id).likes == 1);

		main.findViewById(R.id.imageView_following_post).performClick();
		assertEquals(PostWeatherActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
