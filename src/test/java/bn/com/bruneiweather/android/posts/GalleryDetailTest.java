package bn.com.bruneiweather.android.posts;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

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
import bn.com.bruneiweather.android.BruneiWeatherApplication;
import bn.com.bruneiweather.android.R;
import bn.com.bruneiweather.android.common.CommonHeaderView;
import bn.com.bruneiweather.android.model.bo.LoginBo;
import bn.com.bruneiweather.android.model.bo.PostBoItem;
import bn.com.bruneiweather.android.ui.gallery.GalleryActivity;
import bn.com.bruneiweather.android.ui.gallery.GalleryDetailActivity;
import bn.com.bruneiweather.android.ui.post.CommentsListActivity;
import bn.com.bruneiweather.android.util.CommonTools;
import bn.com.bruneiweather.android.util.http.HttpMethod;

/** A post's detail, opened from the gallery grid. */
@RunWith(RobolectricTestRunner.class)
public class GalleryDetailTest {
	@Before
	public void server() throws Exception {
		Backend.start();
	}

	@Test
	public void detailShowsThePostAndLikesCommentsAndFlags() throws Exception {
		Backend.newUser("Hasnah");
		PostBoItem.Data post = Backend.newPost(7, GalleryTest.PHOTO);
		LoginBo login = BruneiWeatherApplication.getLoginBo();
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("email", login.email);
		params.put("pwd", login.password);
		params.put("postId", "" + post.id);
		params.put("commentContent", "Thunder over Kiulap");
		new HttpMethod(RuntimeEnvironment.getApplication()).doAddComment(params);
		Backend.newUser("Ali");
		GalleryActivity.isGridView = true;
		GalleryActivity gallery = GalleryTest.openGallery();
		GridView grid = (GridView) gallery.findViewById(R.id.gridview_gallery_grid);
		Backend.waitFor(() -> grid.getChildCount() > 0);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		GalleryDetailActivity detail = Robolectric.buildActivity(GalleryDetailActivity.class,
				shadowOf(gallery).getNextStartedActivity()).setup().get();
		TextView likes = (TextView) detail.findViewById(R.id.textview_gallery_detail_like);
		Backend.waitFor(() -> detail.queryItem != null);
		assertEquals(post.id, detail.queryItem.id);
		assertEquals("Hasnah", text(detail, R.id.textview_gallery_detail_name));
		assertEquals("Hasnah", ((CommonHeaderView) detail.findViewById(R.id.headerview_gallery_detail)).getTitleText().getText().toString());
		assertEquals("Kiulap", text(detail, R.id.textview_gallery_detail_location));
		assertEquals(CommonTools.converTime(Long.parseLong(post.dob)), text(detail, R.id.textview_gallery_detail_time));
		assertEquals("0", likes.getText().toString());
		assertEquals("1", text(detail, R.id.textview_gallery_detail_comment));
		assertEquals("Thunder over Kiulap", text(detail, R.id.textview_comment_first_content));

		Touch.doubleTap(detail.findViewById(R.id.imageview_gallery_detail_bg));
		Backend.waitFor(() -> "1".contentEquals(likes.getText()));
		assertEquals(1, Backend.postById(post.id).likes);

		detail.findViewById(R.id.textview_gallery_detail_comment).performClick();
		assertEquals(CommentsListActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
		assertEquals(post.id, CommentsListActivity.item.id);

		ShadowToast.reset();
		detail.findViewById(R.id.imageView_gallery_detail_flag).performClick();
		Touch.popup().getContentView().findViewById(R.id.button_post_flag).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Backend.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(detail.getString(R.string.post_add_flag_success), ShadowToast.getTextOfLatestToast());
		assertEquals(1, Backend.postById(post.id).flags);
	}

	private static String text(GalleryDetailActivity detail, int id) {
		return ((TextView) detail.findViewById(id)).getText().toString();
	}
}
