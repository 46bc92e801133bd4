/*
 * Exercises the contact search, the contacts screen built from Facebook friend ids, and the
 * Following list, each against the backend that every test starts first. Users are made on the
 * server, screens are built with Robolectric and tapped through their views, and outcomes are read
 * both from the rows and by asking the server through People. A request's result reaches the
 * screen later, so the tests poll with Backend.waitFor rather than assert at once. The toast
 * record, a system property and a singleton field are shared static state, reset here where a
 * later step or test would otherwise see old values.
 */
package bn.com.bruneiweather.android.profile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import bn.com.bruneiweather.android.Backend;
import bn.com.bruneiweather.android.R;
import bn.com.bruneiweather.android.common.ContactAdapter;
import bn.com.bruneiweather.android.model.bo.MemberBo;
import bn.com.bruneiweather.android.ui.map.MainMapActivity;
import bn.com.bruneiweather.android.ui.profile.AddContactActivity;
import bn.com.bruneiweather.android.ui.profile.ContactSearchActivity;
import bn.com.bruneiweather.android.ui.profile.FollowingListActivity;
import bn.com.bruneiweather.android.ui.profile.ProfileActivity;
import bn.com.bruneiweather.android.ui.setting.SettingActivity;
import bn.com.bruneiweather.android.util.FacebookMgr;
import bn.com.bruneiweather.android.util.preferences.SettingPreferences;

/** Finding people by name, and the contacts screen with the Facebook friends the server knows. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

	@Before
	public void server() throws Exception {
		Backend.start();
	}

	@Test
	public void searchListsMatchesAndARowOpensTheProfileToFollow() throws Exception {
		// The nanoTime suffix makes the name unique, so the search term below can match this user
		// alone among any others the server holds.
		String name = "Zul" + System.nanoTime();
		MemberBo wanted = Backend.newUser(name);
		MemberBo me = Backend.newUser("Seeker");
		ContactSearchActivity s = Robolectric.buildActivity(ContactSearchActivity.class).setup().get();
		s.findViewById(R.id.imageView_contact_search).performClick();
		// An empty box is refused on the spot with a toast, and the next line confirms it by
		// finding no dialog.
		assertEquals("Please enter something to search for", ShadowToast.getTextOfLatestToast());
		assertEquals(null, ShadowDialog.getLatestDialog()); // nothing sent, no loading dialog

		((EditText) s.findViewById(R.id.editText_contact_search)).setText(name.substring(1).toLowerCase());
		// The term typed just before drops the first letter and is lower-cased, e.g. "Zul123"
		// becomes "ul123", so the single match shows the search accepts a partial,
		// case-insensitive name.
		s.findViewById(R.id.imageView_contact_search).performClick();
		ListView list = (ListView) s.findViewById(R.id.listView_contact_search);
		// Lays the list out and unwraps any header adapter, so the count is the search results
		// alone.
		ContactAdapter rows = (ContactAdapter) People.layout(list);
		Backend.waitFor(() -> rows.getCount() == 1);
		View row = rows.getView(0, null, list);
		assertEquals(name, People.text(row, R.id.textView_contact_list_name));
		// Search rows carry no follow button; following happens on the profile.
		assertEquals(View.GONE, row.findViewById(R.id.button_contact_list_opt).getVisibility());

		list.performItemClick(row, 0, 0);
		// The row's tap starts the profile with the user's id as a string extra named uid.
		Intent it = shadowOf(s).getNextStartedActivity();
		assertEquals(wanted.data.id + "", it.getStringExtra("uid"));
		ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class, it).setup().get();
		Backend.waitFor(() -> ("@" + name).equals(People.text(p, R.id.textview_profile_name)));
		p.findViewById(R.id.button_profile_follow).performClick();
		Backend.waitFor(() -> "Following".equals(People.text(p, R.id.button_profile_follow)));
		// Asking as me confirms on the server that the tap made me a follower of wanted.
		assertEquals(1, People.query(wanted, me).isfollowing);
	}

	/** Offline, the search, the contacts and the Following list say so, as for any failed request. */
	@Test
	public void contactScreensOfflineSayNetworkError() throws Exception {
		MemberBo me = Backend.newUser("Offline");
		// A friend id is stored before going offline, as after a Facebook login, so the contacts
		// screen has a friend to look up.
		new SettingPreferences(RuntimeEnvironment.getApplication()).setFbFriendId("100000000000003");
		Backend.online(false);
		ContactSearchActivity s = Robolectric.buildActivity(ContactSearchActivity.class).setup().get();
		((EditText) s.findViewById(R.id.editText_contact_search)).setText("zul");
		s.findViewById(R.id.imageView_contact_search).performClick();
		Backend.waitFor(() -> "network error".equals(ShadowToast.getTextOfLatestToast()));
		// Clearing the toast record keeps the next wait from passing on this toast instead of the
		// next screen's.
		ShadowToast.reset();
		Robolectric.buildActivity(AddContactActivity.class).setup();
		Backend.waitFor(() -> "network error".equals(ShadowToast.getTextOfLatestToast()));
		ShadowToast.reset();
		Robolectric.buildActivity(FollowingListActivity.class, new Intent().putExtra("uid", me.data.id + "")).setup();
		Backend.waitFor(() -> "network error".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void contactsListTheFacebookFriendsTheServerMatches() throws Exception {
		// The stand-in's friends: Hakim's Facebook id (held by the stub server's seed) and an unknown one.
		System.setProperty("facebook.friends", "100000000000003,100000000000999");
		Field instance = FacebookMgr.class.getDeclaredField("instance"); // a singleton from an earlier test's app
		instance.setAccessible(true);
		instance.set(null, null);
		Backend.newUser("Sociable");
		MainMapActivity main = Robolectric.buildActivity(MainMapActivity.class).setup().get();

		main.findViewById(R.id.linearlayout_menu_settings).performClick();
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		settings.findViewById(R.id.button_setting_fb).performClick(); // Facebook log in
		SettingPreferences preferences = new SettingPreferences(settings);
		// The id string is empty until the login completes, so the test waits for it before
		// checking it.
		Backend.waitFor(() -> !preferences.getFbFriendId().isEmpty());
		// Both friend ids are stored as one comma-joined string, in the order given.
		assertEquals("100000000000003,100000000000999", preferences.getFbFriendId());

		main.findViewById(R.id.linearlayout_menu_followers).performClick();
		AddContactActivity contacts = Robolectric.buildActivity(AddContactActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		ListView list = (ListView) contacts.findViewById(R.id.listView_add_contact);
		ContactAdapter rows = (ContactAdapter) People.layout(list);
		// Of the two friend ids, the server matches only the first to a user, so a single row
		// shows.
		Backend.waitFor(() -> rows.getCount() == 1);
		assertEquals("Hakim", People.text(rows.getView(0, null, list), R.id.textView_contact_list_name));
		list.performItemClick(rows.getView(0, null, list), 0, 0);
		assertEquals(ProfileActivity.class.getName(), shadowOf(contacts).getNextStartedActivity().getComponent().getClassName());

		// The search box here takes no text; tapping it opens the search screen.
		contacts.findViewById(R.id.editText_add_contact_search).performClick();
		assertEquals(ContactSearchActivity.class.getName(),
				shadowOf(contacts).getNextStartedActivity().getComponent().getClassName());
		// Clears the property so later tests do not log in with these friends.
		System.clearProperty("facebook.friends");
	}
}
