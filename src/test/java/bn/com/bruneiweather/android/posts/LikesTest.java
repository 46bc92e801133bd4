package bn.com.bruneiweather.android.posts;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import bn.com.bruneiweather.android.Backend;
import bn.com.bruneiweather.android.BruneiWeatherApplication;
import bn.com.bruneiweather.android.R;
import bn.com.bruneiweather.android.model.bo.LoginBo;
import bn.com.bruneiweather.android.model.bo.MemberBo;
import bn.com.bruneiweather.android.ui.post.LikesListActivity;
import bn.com.bruneiweather.android.ui.profile.ProfileActivity;
import bn.com.bruneiweather.android.util.http.HttpMethod;

/** Who liked a post, opened as the post screens open it: LikesListActivity.item set, then started. */
@RunWith(RobolectricTestRunner.class)
public class LikesTest {
	@Before
	public void server() throws Exception {
		Backend.start();
	}

	@Test
	public void likersAreListedAndTheUserLikesAndUnlikes() throws Exception {
		Backend.newUser("Hajah");
		long postId = Backend.newPost(0, null).id;
		MemberBo liker = Backend.newUser("Zul");
		like(postId);
		Backend.newUser("Siti");
		LikesListActivity.item = Backend.postById(postId);
		LikesListActivity screen = Robolectric.buildActivity(LikesListActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), LikesListActivity.class)).setup().get();
		Backend.waitFor(() -> screen.getListAdapter().getCount() == 1);
		ListView list = screen.getListView();
		View row = screen.getListAdapter().getView(0, null, list);
		assertEquals("Zul", ((TextView) row.findViewById(R.id.textView_post_likes_name)).getText().toString());
		row.findViewById(R.id.textView_post_likes_name).performClick();
		Intent profile = shadowOf(screen).getNextStartedActivity();
		assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals("" + liker.data.id, profile.getStringExtra("uid"));

		Button button = (Button) screen.findViewById(R.id.button_post_like_add);
		button.performClick();
		Backend.waitFor(() -> "Liked".contentEquals(button.getText()));
		assertEquals(2, LikesListActivity.item.likes);
		assertEquals(2, Backend.postById(postId).likes);

		LikesListActivity again = Robolectric.buildActivity(LikesListActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), LikesListActivity.class)).setup().get();
		Backend.waitFor(() -> again.getListAdapter().getCount() == 2);
		assertEquals("Liked", ((Button) again.findViewById(R.id.button_post_like_add)).getText().toString());

		button.performClick();
		Backend.waitFor(() -> "Like".contentEquals(button.getText()));
		assertEquals(screen.getString(R.string.post_add_unlike_success), ShadowToast.getTextOfLatestToast());
		assertEquals(1, LikesListActivity.item.likes);
		assertEquals(1, Backend.postById(postId).likes);
	}

	private static void like(long postId) {
		LoginBo login = BruneiWeatherApplication.getLoginBo();
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("email", login.email);
		params.put("pwd", login.password);
		params.put("postId", "" + postId);
		new HttpMethod(RuntimeEnvironment.getApplication()).doAddLike(params);
	}
}
