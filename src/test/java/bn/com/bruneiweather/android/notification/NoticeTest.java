/*
 * Tests that notices about follows, likes and comments reach the device, are stored and are
 * listed, running against the Backend started before each test. follows() creates the activity
 * that makes notices, sending it with the new user's credentials and then signing the owner back
 * in. The first test runs NotificationService until the preferences key "noticeData" holds JSON,
 * then reads the rows of NotificationListActivity. The second test starts from BootReceiver,
 * counts NotificationReceiver callbacks, and triggers a second poll through the service's private
 * handler. stored() is the shared check that decides when a poll has finished.
 */
package bn.com.bruneiweather.android.notification;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import bn.com.bruneiweather.android.Backend;
import bn.com.bruneiweather.android.R;
import bn.com.bruneiweather.android.common.NotificationAdapter;
import bn.com.bruneiweather.android.model.bo.MemberBo;
import bn.com.bruneiweather.android.model.bo.NotificationBo;
import bn.com.bruneiweather.android.service.notification.BootReceiver;
import bn.com.bruneiweather.android.service.notification.NotificationReceiver;
import bn.com.bruneiweather.android.service.notification.NotificationService;
import bn.com.bruneiweather.android.ui.gallery.GalleryDetailActivity;
import bn.com.bruneiweather.android.ui.notification.NotificationListActivity;
import bn.com.bruneiweather.android.ui.profile.ProfileActivity;
import bn.com.bruneiweather.android.util.http.HttpMethod;
import bn.com.bruneiweather.android.util.preferences.SettingPreferences;

/** Notices from getNotice: polled in the background, kept on the device and listed. */
@RunWith(RobolectricTestRunner.class)
public class NoticeTest {
	/**
	 * Both fields come from Robolectric's application, so requests made through http and the
	 * service's preferences share one context.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final HttpMethod http = new HttpMethod(app);

	@Before
	public void server() throws Exception {
		// Users and posts are created through Backend in every test, so it has to be running
		// before any test body starts.
		Backend.start();
	}

	/** A new user called name follows owner and may do more (postId, commentContent); owner signs in again. */
	private MemberBo follows(String name, MemberBo owner, String postId) {
		MemberBo fan = Backend.newUser(name);
		// The credentials are taken right after newUser, so the follow, like and comment go out as
		// the fan and not as the owner.
		HashMap<String, String> act = Backend.credentials();
		// uid is the id of the member being followed, turned into a string by concatenating it
		// with "".
		act.put("uid", owner.data.id + "");
		http.doAddFollowing(act);
		// With a null postId only the follow is sent, so the owner gets exactly one notice.
		if (postId != null) {
			// The same map is reused, so the like request carries uid and postId, and the comment
			// request carries both plus commentContent.
			act.put("postId", postId);
			http.doAddLike(act);
			act.put("commentContent", "Nice clouds");
			http.doAddComment(act);
		}
		// The owner signs in last, so the notices fetched later are the ones addressed to the
		// owner.
		Backend.signIn(owner.data.email, "secret");
		return fan;
	}

	private NotificationBo stored() {
		String json = new SettingPreferences(app).getKeyValue("noticeData");
		// An empty value means no poll has stored anything yet, and null lets callers wait with
		// stored() != null.
		return json.isEmpty() ? null : new Gson().fromJson(json, NotificationBo.class);
	}

	@Test
	public void noticesListedEachRowOpensProfileOrPost() throws Exception {
		MemberBo owner = Backend.newUser("Owner");
		HashMap<String, String> post = Backend.credentials();
		post.put("weathertype", "2");
		post.put("lat", "4.89");
		post.put("lon", "114.93");
		post.put("placename", "Kiulap");
		// The new post's id is read from the response's data.id as a string, which is the form the
		// postId extra is compared against later.
		String postId = JsonParser.parseString(http.doPostSimpleWeather(post)).getAsJsonObject()
				.getAsJsonObject("data").get("id").getAsString();
		MemberBo fan = follows("Fan", owner, postId);
		// startCommand(0, 1) passes no flags and start id 1.
		ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class).create()
				.startCommand(0, 1);
		// The test waits instead of checking at once, because the stored notices do not appear the
		// moment startCommand returns.
		Backend.waitFor(() -> stored() != null);
		service.destroy();

		Intent open = new Intent(app, NotificationListActivity.class);
		NotificationListActivity screen = Robolectric.buildActivity(NotificationListActivity.class, open).setup().get();
		ListView list = screen.getListView();
		// The list's adapter is a HeaderViewListAdapter, so it is unwrapped to reach
		// NotificationAdapter, whose positions start at 0 without the header.
		NotificationAdapter rows = (NotificationAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		assertEquals(3, rows.getCount());
		// The notices were made in the order follow, like, comment, so newest first reverses that
		// order.
		String[] newestFirst = { "Fan commented on your post", "Fan liked your post", "Fan started following you" };
		for (int i = 0; i < 3; i++) {
			View row = rows.getView(i, null, list);
			assertEquals(newestFirst[i], text(row, R.id.textView_notification_list_name) + " "
					+ text(row, R.id.textView_notification_list_opt));
			View pic = row.findViewById(R.id.imageView_notification_list_pic);
			// Only the follow notice (i == 2) has no post behind it, so its picture is hidden; the
			// like and comment rows show theirs.
			assertEquals(i == 2 ? View.GONE : View.VISIBLE, pic.getVisibility());
			if (i < 2) {
				// Tapping a row's picture opens the post itself, passing the postId from the post
				// created above.
				pic.performClick();
				Intent detail = shadowOf(screen).getNextStartedActivity();
				assertEquals(GalleryDetailActivity.class.getName(), detail.getComponent().getClassName());
				assertEquals(postId, detail.getStringExtra("postId"));
			}
			// List position i + 1 skips the header at position 0: adapter row 0, the comment
			// notice, is clicked as list position 1.
			list.performItemClick(row, i + 1, 0);
			Intent profile = shadowOf(screen).getNextStartedActivity();
			assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
			assertEquals(fan.data.id + "", profile.getStringExtra("uid"));
		}
	}

	/**
	 * Started on boot, the service polls getNotice at once, keeps the notices and tells the
	 * NotificationReceiver; the next poll waits for the interval, then adds what is new.
	 */
	@Test
	public void bootStartsPollingThatStoresAndAnnouncesNewNotices() throws Exception {
		MemberBo owner = Backend.newUser("Owner");
		follows("First", owner, null);
		// Earlier started services are cleared so that getNextStartedService returns the one the
		// boot broadcast starts.
		shadowOf(app).clearStartedServices();
		// The receiver is called directly with the boot action; Robolectric records the service
		// start but does not run the service.
		new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(NotificationService.class.getName(), start.getComponent().getClassName());
		// A one-element array lets the lambda below increase the count.
		int[] told = { 0 };
		NotificationReceiver receiver = new NotificationReceiver(app);
		receiver.setListener(data -> told[0]++);
		// The receiver starts listening before the service is built, so the announcement from the
		// first poll is counted.
		receiver.startRecv();
		// The service is built from the intent BootReceiver produced, not from a new one.
		ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class, start).create()
				.startCommand(0, 1);
		Backend.waitFor(() -> told[0] == 1);
		// The first poll stores the single notice made by the "First" follow.
		assertEquals(1, stored().data.items.size());

		follows("Second", owner, null);
		Thread.sleep(200);
		// idle() runs only the main-looper tasks due at the current fake time, so a poll delayed
		// by the interval cannot fire here.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, told[0]); // nothing fetched before the interval (180 s) is up
		// handler is a private field, so reflection is needed to reach it.
		Field handler = NotificationService.class.getDeclaredField("handler");
		handler.setAccessible(true);
		((Handler) handler.get(service.get())).sendEmptyMessage(1); // what the polling thread sends then
		Backend.waitFor(() -> told[0] == 2);
		// The new notice is appended after the first at index 1, so stored items keep arrival
		// order, while the list screen shows the newest first.
		assertEquals("Second", stored().data.items.get(1).username);
		service.destroy();
		// The receiver is released only after the service is destroyed, so no announcement is left
		// unheard during the test.
		receiver.release();
	}

	private static String text(View row, int id) {
		// The view found by id is cast to TextView, and its CharSequence is turned into a String
		// so it can be compared with assertEquals.
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
