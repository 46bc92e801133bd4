package bn.com.bruneiweather.android.posts;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import bn.com.bruneiweather.android.Backend;
import bn.com.bruneiweather.android.BruneiWeatherApplication;
import bn.com.bruneiweather.android.R;
import bn.com.bruneiweather.android.common.ImageTextListView;
import bn.com.bruneiweather.android.model.bo.LoginBo;
import bn.com.bruneiweather.android.model.bo.PostBo;
import bn.com.bruneiweather.android.ui.post.CommentsListActivity;
import bn.com.bruneiweather.android.util.http.HttpMethod;

/**
 * A post's comments, opened as the post screens open them: the post set on CommentsListActivity.item,
 * then the activity started.
 */
@RunWith(RobolectricTestRunner.class)
public class CommentsTest {
	@Before
	public void server() throws Exception {
		Backend.start();
	}

	@Test
	public void commentsArePagedAddedAndDeleted() throws Exception {
		Backend.newUser("Faiz");
		long postId = Backend.newPost(3, null).id;
		for (int i = 1; i <= 21; i++)
			comment(postId, "old comment " + i);
		Backend.newUser("Nur");
		CommentsListActivity screen = open(postId);
		ListView list = screen.getListView();
		Backend.waitFor(() -> screen.getListAdapter().getCount() == 20);
		Touch.drag(list, -200);
		Backend.waitFor(() -> screen.getListAdapter().getCount() == 21);
		assertEquals("old comment 1", screen.getListAdapter().getHolderList().get(20).getData().comment);

		write(screen, "Heavy rain at Kiulap");
		Backend.waitFor(() -> screen.getListAdapter().getCount() == 20);
		assertEquals(screen.getString(R.string.post_add_comment_success), ShadowToast.getTextOfLatestToast());
		View first = screen.getListAdapter().getView(0, null, list);
		assertEquals("Nur", text(first, R.id.textView_tinyimagetextlist_name));
		assertEquals("Heavy rain at Kiulap", text(first, R.id.textView_tinyimagetextlist_desc));
		assertEquals(22, CommentsListActivity.item.comments);
		assertEquals("Heavy rain at Kiulap", CommentsListActivity.item.clt.get(0).comment);
		assertEquals(22, Backend.postById(postId).comments);

		screen.onContextItemSelected(new RoboMenuItem(1) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(first, 1, 0); // the row under the header
			}
		});
		Backend.waitFor(() -> screen.getListAdapter().getCount() == 19);
		assertEquals(screen.getString(R.string.post_del_comment_success), ShadowToast.getTextOfLatestToast());
		assertEquals(21, Backend.postById(postId).comments);
	}

	@Test
	public void emptyAndOverLongCommentsAreRefused() throws Exception {
		Backend.newUser("Amir");
		long postId = Backend.newPost(5, null).id;
		CommentsListActivity screen = open(postId);
		Backend.waitFor(() -> !screen.getListView().isRefreshing());

		write(screen, "");
		Backend.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Comment is empty", ShadowToast.getTextOfLatestToast());
		assertEquals(0, CommentsListActivity.item.comments);
		assertEquals(0, Backend.postById(postId).comments);

		StringBuilder longText = new StringBuilder();
		while (longText.length() < 150)
			longText.append("cloudy ");
		EditText field = write(screen, longText.toString());
		assertEquals(140, field.length());
		Backend.waitFor(() -> CommentsListActivity.item.comments == 1);
		assertEquals(longText.substring(0, 140).trim(), Backend.postById(postId).clt.get(0).comment);
	}

	@Test
	public void pullReloadsTheFirstPageAndAShortPageEndsPaging() throws Exception {
		Backend.newUser("Rina");
		long postId = Backend.newPost(2, null).id;
		for (int i = 1; i <= 21; i++)
			comment(postId, "comment " + i);
		CommentsListActivity screen = open(postId);
		ImageTextListView list = screen.getListView();
		Backend.waitFor(() -> screen.getListAdapter().getCount() == 20);
		TextView updated = (TextView) list.findViewById(R.id.simple_header_text);
		assertEquals("", updated.getText().toString());

		Touch.drag(list, -200);
		Backend.waitFor(() -> screen.getListAdapter().getCount() == 21);
		assertTrue(updated.getText().toString().startsWith("Last updated: "));
		Touch.drag(list, -200);
		assertFalse(list.isRefreshing());

		Touch.drag(list, 200);
		Backend.waitFor(() -> screen.getListAdapter().getCount() == 20);
		assertEquals("comment 21", screen.getListAdapter().getHolderList().get(0).getData().comment);
		assertEquals(1, screen.getCurPage());
	}

	private static CommentsListActivity open(long postId) {
		PostBo.Data.Item post = Backend.postById(postId);
		CommentsListActivity.item = post;
		return Robolectric.buildActivity(CommentsListActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), CommentsListActivity.class)).setup().get();
	}

	/** The add button, the text typed into the dialog, then Ok. */
	private static EditText write(CommentsListActivity screen, String text) {
		ShadowToast.reset();
		screen.findViewById(R.id.button_post_comment_add).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText field = (EditText) org.robolectric.Shadows.shadowOf(dialog).getView();
		field.setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return field;
	}

	private static void comment(long postId, String text) {
		LoginBo login = BruneiWeatherApplication.getLoginBo();
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("email", login.email);
		params.put("pwd", login.password);
		params.put("postId", "" + postId);
		params.put("commentContent", text);
		new HttpMethod(RuntimeEnvironment.getApplication()).doAddComment(params);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
