/*
 * Tests the comments and likes screens of a post against the Backend: comment paging in pages of
 * 20, adding through the dialog, deleting through the context menu, pull-to-refresh, and the
 * like/unlike button. comments() and likes() set the screen's static item before building the
 * activity. write() drives the add dialog and returns its field. Each check compares three views
 * of the same post: the screen, the static item and the server's copy from Backend.postById.
 */
package bn.com.bruneiweather.android.posts;

import static bn.com.bruneiweather.android.posts.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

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
import bn.com.bruneiweather.android.R;
import bn.com.bruneiweather.android.common.ImageTextListView;
import bn.com.bruneiweather.android.model.bo.MemberBo;
import bn.com.bruneiweather.android.ui.post.CommentsListActivity;
import bn.com.bruneiweather.android.ui.post.LikesListActivity;
import bn.com.bruneiweather.android.ui.profile.ProfileActivity;

/**
 * A post's comments and likes, opened as the post screens open them: the post (as getPostById gives
 * it) set on the screen's static item, then the screen started.
 */
@RunWith(RobolectricTestRunner.class)
public class CommentsAndLikesTest {
	@Before
	public void server() throws Exception {
		// Each test creates users and posts through Backend, so it must be running first.
		Backend.start();
	}

	@Test
	public void commentsArePagedAddedAndDeleted() throws Exception {
		Backend.newUser("Faiz");
		long postId = Backend.newPost(3, null).id;
		// 21 comments is one more than a page of 20, so the first load shows 20 and dragging up
		// brings in the 21st.
		for (int i = 1; i <= 21; i++)
			comment(postId, "old comment " + i);
		// A second user opens the screen, so the comment added later is shown under the name Nur.
		Backend.newUser("Nur");
		CommentsListActivity screen = comments(postId);
		Backend.waitFor(() -> screen.getListAdapter().getCount() == 20);
		// A negative drag pulls past the end of the list, which asks for the next page.
		drag(screen.getListView(), -200);
		Backend.waitFor(() -> screen.getListAdapter().getCount() == 21);
		// The list is newest first, so index 20, the last row, holds the first comment written.
		assertEquals("old comment 1", screen.getListAdapter().getHolderList().get(20).getData().comment);

		write(screen, "Heavy rain at Kiulap");
		// After a comment is added, the first page is loaded again: 22 comments, of which a page
		// of 20 is shown.
		Backend.waitFor(() -> screen.getListAdapter().getCount() == 20);
		assertEquals(screen.getString(R.string.post_add_comment_success), ShadowToast.getTextOfLatestToast());
		View first = screen.getListAdapter().getView(0, null, screen.getListView());
		assertEquals("Nur", text(first, R.id.textView_tinyimagetextlist_name));
		assertEquals("Heavy rain at Kiulap", text(first, R.id.textView_tinyimagetextlist_desc));
		// The static item is updated as well: 21 + 1 = 22 comments, with the new one first in clt.
		assertEquals(22, CommentsListActivity.item.comments);
		assertEquals("Heavy rain at Kiulap", CommentsListActivity.item.clt.get(0).comment);
		assertEquals(22, Backend.postById(postId).comments);

		// RoboMenuItem(1) is the menu item with id 1, the delete choice here; the menu info
		// supplies the row it acts on.
		screen.onContextItemSelected(new RoboMenuItem(1) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(first, 1, 0); // the row under the header
			}
		});
		// The deleted row is removed from the 20 shown, leaving 19, without a reload, while the
		// server drops to 21.
		Backend.waitFor(() -> screen.getListAdapter().getCount() == 19);
		assertEquals(screen.getString(R.string.post_del_comment_success), ShadowToast.getTextOfLatestToast());
		assertEquals(21, Backend.postById(postId).comments);
	}

	@Test
	public void emptyAndOverLongCommentsAreRefused() throws Exception {
		Backend.newUser("Amir");
		long postId = Backend.newPost(5, null).id;
		CommentsListActivity screen = comments(postId);
		// Writing waits until the first load stops refreshing, so no reload can replace the list
		// during the checks.
		Backend.waitFor(() -> !screen.getListView().isRefreshing());

		// An empty comment is refused with a toast, and nothing reaches the server.
		write(screen, "");
		Backend.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Comment is empty", ShadowToast.getTextOfLatestToast());
		assertEquals(0, CommentsListActivity.item.comments);
		assertEquals(0, Backend.postById(postId).comments);

		StringBuilder longText = new StringBuilder();
		// "cloudy " has 7 characters, so the loop stops after 22 repeats, at 154 characters, which
		// is past the 140 limit.
		while (longText.length() < 150)
			longText.append("cloudy ");
		// The field keeps only 140 characters and the length-limit toast is shown; the trimmed
		// text is still sent.
		assertEquals(140, write(screen, longText.toString()).length());
		assertTrue(ShadowToast.showedToast(screen.getString(R.string.post_del_comment_len_limit)));
		Backend.waitFor(() -> CommentsListActivity.item.comments == 1);
		// 140 is exactly 20 repeats of "cloudy ", so the stored comment is that text with its
		// trailing space trimmed.
		assertEquals(longText.substring(0, 140).trim(), Backend.postById(postId).clt.get(0).comment);
	}

	@Test
	public void pullReloadsTheFirstPageAndAShortPageEndsPaging() throws Exception {
		Backend.newUser("Rina");
		long postId = Backend.newPost(2, null).id;
		for (int i = 1; i <= 21; i++)
			comment(postId, "comment " + i);
		CommentsListActivity screen = comments(postId);
		ImageTextListView list = screen.getListView();
		Backend.waitFor(() -> screen.getListAdapter().getCount() == 20);
		// The pull header's text is empty until a refresh has finished.
		assertEquals("", text(list, R.id.simple_header_text));

		drag(list, -200);
		Backend.waitFor(() -> screen.getListAdapter().getCount() == 21);
		assertTrue(text(list, R.id.simple_header_text).startsWith("Last updated: "));
		// The second page held only one comment, so no further page is requested and the list does
		// not start refreshing.
		drag(list, -200);
		assertFalse(list.isRefreshing());

		// A positive drag pulls down from the top, which reloads page 1 with the newest comment
		// first.
		drag(list, 200);
		Backend.waitFor(() -> screen.getListAdapter().getCount() == 20);
		assertEquals("comment 21", screen.getListAdapter().getHolderList().get(0).getData().comment);
		assertEquals(1, screen.getCurPage());

		// With the backend offline the pull fails; the test checks that the toast appears and the
		// spinner stops.
		Backend.online(false); // a pull that fails says so and the list stops refreshing
		drag(list, 200);
		Backend.waitFor(() -> "network error".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(list.isRefreshing());
	}

	@Test
	public void likersAreListedAndTheUserLikesAndUnlikes() throws Exception {
		Backend.newUser("Hajah");
		long postId = Backend.newPost(0, null).id;
		MemberBo liker = Backend.newUser("Zul");
		// After this call the likes list shows Zul as the post's one liker.
		comment(postId, null);
		Backend.newUser("Siti");
		LikesListActivity screen = likes(postId);
		Backend.waitFor(() -> screen.getListAdapter().getCount() == 1);
		View row = screen.getListAdapter().getView(0, null, screen.getListView());
		assertEquals("Zul", text(row, R.id.textView_post_likes_name));
		// Tapping a liker's name opens that liker's profile, passing the id as a string "uid"
		// extra.
		row.findViewById(R.id.textView_post_likes_name).performClick();
		Intent profile = shadowOf(screen).getNextStartedActivity();
		assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals("" + liker.data.id, profile.getStringExtra("uid"));

		Button button = (Button) screen.findViewById(R.id.button_post_like_add);
		// The current user, Siti, likes the post: the button label, the static item and the server
		// each show the second like.
		button.performClick();
		Backend.waitFor(() -> "Liked".contentEquals(button.getText()));
		assertEquals(2, LikesListActivity.item.likes);
		assertEquals(2, Backend.postById(postId).likes);
		// A second screen, opened afresh, shows both likers and the "Liked" state taken from the
		// server.
		LikesListActivity again = likes(postId);
		Backend.waitFor(() -> again.getListAdapter().getCount() == 2);
		assertEquals("Liked", text(again, R.id.button_post_like_add));

		// Clicking again unlikes the post: the count drops back to 1 and the label returns to
		// "Like".
		button.performClick();
		Backend.waitFor(() -> "Like".contentEquals(button.getText()));
		assertEquals(screen.getString(R.string.post_add_unlike_success), ShadowToast.getTextOfLatestToast());
		assertEquals(1, Backend.postById(postId).likes);
	}

	private static CommentsListActivity comments(long postId) {
		// The item is set before buildActivity, since setup() runs onCreate straight away and the
		// screen reads the post from the static field.
		CommentsListActivity.item = Backend.postById(postId);
		return Robolectric.buildActivity(CommentsListActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), CommentsListActivity.class)).setup().get();
	}

	private static LikesListActivity likes(long postId) {
		LikesListActivity.item = Backend.postById(postId);
		return Robolectric.buildActivity(LikesListActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), LikesListActivity.class)).setup().get();
	}

	/** The add button, the text typed into its dialog, then Ok. */
	private static EditText write(CommentsListActivity screen, String text) {
		// Toasts are reset so that checks after a write see only the toasts it caused.
		ShadowToast.reset();
		screen.findViewById(R.id.button_post_comment_add).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's custom view is the EditText the comment is typed into.
		EditText field = (EditText) shadowOf(dialog).getView();
		field.setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The field is returned so callers can check how much text it actually kept.
		return field;
	}
}
