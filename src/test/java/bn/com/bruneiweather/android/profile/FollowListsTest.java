/*
 * Covers the Following and Followers screens: unfollowing from a row or its context menu,
 * following back, removing a follower, and showing the viewer's own follow state. Follows are made
 * through People before a screen opens, and results are checked on the rows and on the server. The
 * helpers share the list and rows fields, which open sets for the screen it builds, so open must
 * run before button, click or deleteRow, and each open replaces the screen they act on.
 */
package bn.com.bruneiweather.android.profile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import bn.com.bruneiweather.android.Backend;
import bn.com.bruneiweather.android.R;
import bn.com.bruneiweather.android.common.ContactAdapter;
import bn.com.bruneiweather.android.model.bo.MemberBo;
import bn.com.bruneiweather.android.ui.profile.FollowersListActivity;
import bn.com.bruneiweather.android.ui.profile.FollowingListActivity;
import bn.com.bruneiweather.android.ui.profile.ProfileActivity;

/** The following and followers lists, as the profile's counts open them for a user's uid. */
@RunWith(RobolectricTestRunner.class)
public class FollowListsTest {
	/**
	 * Hold the most recently opened list screen; the helpers below read them.
	 */
	private ListView list;
	private ContactAdapter rows;

	@Before
	public void server() throws Exception {
		Backend.start();
	}

	/** Opens the list screen for the user's uid and waits for its rows. */
	private <T extends Activity> T open(Class<T> screen, MemberBo user, int listId, int count) throws Exception {
		T a = Robolectric.buildActivity(screen, new Intent().putExtra("uid", user.data.id + "")).setup().get();
		list = (ListView) a.findViewById(listId);
		rows = (ContactAdapter) People.layout(list);
		// The first layout ran before any data arrived; laying out again once the count matches
		// makes the loaded rows exist as child views.
		Backend.waitFor(() -> rows.getCount() == count);
		People.layout(list);
		return a;
	}

	/** The row's follow button text; rows sit after the pull-to-refresh header. */
	private String button(int row) {
		// Laying out first refreshes the children after a tap has changed a row.
		People.layout(list);
		return People.text(list.getChildAt(row + 1), R.id.button_contact_list_opt);
	}

	private void click(int row) {
		// Uses the same one-row offset for the header as button.
		list.getChildAt(row + 1).findViewById(R.id.button_contact_list_opt).performClick();
	}

	/** A long press on the row, then "delete it" in its context menu. */
	private void deleteRow(int row) {
		list.getChildAt(row + 1).showContextMenu();
		// Item 0 of the row's context menu is the delete entry.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
	}

	@Test
	public void followingListUnfollowsAndOpensProfiles() throws Exception {
		MemberBo a = Backend.newUser("Alpha"), b = Backend.newUser("Beta");
		MemberBo me = Backend.newUser("Reader");
		People.follow(me, a);
		People.follow(me, b);
		FollowingListActivity screen = open(FollowingListActivity.class, me, R.id.listView_profile_following, 2);
		// Beta was followed last yet comes first, so the list puts the newest follow on top.
		assertEquals("Beta", rows.getHolderList().get(0).getData().username);
		assertEquals("Following", button(0));
		assertEquals("Following", button(1));

		deleteRow(0);
		Backend.waitFor(() -> rows.getCount() == 1);
		assertEquals("Alpha", rows.getHolderList().get(0).getData().username);
		// Deleting row 0, Beta's, unfollowed b alone; a is still followed.
		assertEquals(0, People.query(b, me).isfollowing);
		assertEquals(1, People.query(a, me).isfollowing);

		People.layout(list);
		// With Beta gone, child 1 is Alpha's row, just after the header.
		list.getChildAt(1).findViewById(R.id.textView_contact_list_name).performClick();
		Intent profile = shadowOf(screen).getNextStartedActivity();
		assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(a.data.id + "", profile.getStringExtra("uid"));

		// The row's "Following" button unfollows too, and the row goes.
		click(0);
		Backend.waitFor(() -> rows.getCount() == 0);
		assertEquals(0, People.query(a, me).isfollowing);
	}

	@Test
	public void followersListFollowsBackAndRemovesAFollower() throws Exception {
		MemberBo me = Backend.newUser("Star");
		MemberBo fan = Backend.newUser("Fan");
		People.follow(fan, me);
		// Fan was made after Star, so signing in again makes Star the viewer whose follow state
		// the buttons show.
		Backend.signIn(me.data.email, "secret");
		open(FollowersListActivity.class, me, R.id.listView_profile_followers, 1);
		// Star does not follow Fan yet, so the row offers Follow.
		assertEquals("Follow", button(0));

		click(0);
		Backend.waitFor(() -> "Following".equals(button(0)));
		// isfollowing here tells whether me follows fan, so each tap toggles it between 1 and 0.
		assertEquals(1, People.query(fan, me).isfollowing);
		click(0);
		Backend.waitFor(() -> "Follow".equals(button(0)));
		assertEquals(0, People.query(fan, me).isfollowing);

		deleteRow(0);
		Backend.waitFor(() -> rows.getCount() == 0);
		assertEquals("Removed successfully", ShadowToast.getTextOfLatestToast());
		// followed counts a user's followers, so Star's drops to 0 once Fan is removed.
		assertEquals(0, People.query(me, null).followed);
	}

	/** Every list and the profile show whether the viewer follows each user, not the listed user. */
	@Test
	public void listsShowTheViewersOwnFollowState() throws Exception {
		MemberBo host = Backend.newUser("Host"), a = Backend.newUser("Aa"), b = Backend.newUser("Bb");
		MemberBo c = Backend.newUser("Cc"), me = Backend.newUser("Viewer");
		People.follow(host, a);
		People.follow(host, b);
		People.follow(c, host);
		People.follow(me, a);
		People.follow(me, host);

		// Worked case: host follows Aa then Bb, and me, made last, follows Aa only, so the
		// newest-first rows read Bb with Follow and Aa with Following.
		open(FollowingListActivity.class, host, R.id.listView_profile_following, 2);
		assertEquals("Bb", rows.getHolderList().get(0).getData().username);
		assertEquals("Follow", button(0));
		assertEquals("Following", button(1));

		open(FollowersListActivity.class, host, R.id.listView_profile_followers, 2);
		// host's followers are Cc then me, newest first; me does not follow Cc and cannot follow
		// itself, so both rows read Follow.
		assertEquals("Viewer", rows.getHolderList().get(0).getData().username);
		assertEquals("Follow", button(0));
		assertEquals("Follow", button(1));
		click(0); // oneself: refused at once, before any request
		assertEquals("You cannot follow yourself", ShadowToast.getTextOfLatestToast());

		ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class,
				new Intent().putExtra("uid", a.data.id + "")).setup().get();
		Backend.waitFor(() -> "@Aa".equals(People.text(p, R.id.textview_profile_name)));
		// Aa's profile shows Following because me follows Aa, though Aa itself follows nobody.
		assertEquals("Following", People.text(p, R.id.button_profile_follow));
	}
}
