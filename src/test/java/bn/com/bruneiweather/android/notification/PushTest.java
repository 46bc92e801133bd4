/*
 * Tests the two push paths that turn messages into system notifications. In the first, the GCM
 * library's GCMBroadcastReceiver starts GCMIntentService. In the second, C2DMReceiver is run
 * directly as a service. Each test builds by hand the services that Robolectric only records as
 * started. It then checks the shadow NotificationManager and, for a registration error, the toast.
 */
package bn.com.bruneiweather.android.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBroadcastReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import bn.com.bruneiweather.android.Backend;
import bn.com.bruneiweather.android.GCMIntentService;
import bn.com.bruneiweather.android.R;
import bn.com.bruneiweather.android.service.c2dm.C2DMReceiver;
import bn.com.bruneiweather.android.ui.map.MainMapActivity;
import bn.com.bruneiweather.android.ui.start.SigninActivity;

/** Push messages become system notifications that open the app. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	/**
	 * The receive action is shared by both tests; the registration action is written inline where
	 * it is used.
	 */
	private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * JUnit creates a new instance for each test, so this shadow is looked up again every time;
	 * the counts below are assumed to start at zero.
	 */
	private final ShadowNotificationManager notices = shadowOf(
			(NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));

	@Before
	public void server() throws Exception {
		Backend.start();
	}

	@Test
	public void gcmMessageBecomesNotificationOpeningTheMap() throws Exception {
		// Clearing the recorded starts ensures that the next started service comes from this
		// broadcast.
		shadowOf(app).clearStartedServices();
		new GCMBroadcastReceiver().onReceive(app, new Intent(RECEIVE).putExtra("message", "Fan liked your post"));
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), start.getComponent().getClassName());
		// The broadcast only records a service start, so the service is built and started from
		// that recorded intent.
		Robolectric.buildService(GCMIntentService.class, start).create().startCommand(0, 1);
		// The notification is awaited rather than read at once, because it is not posted before
		// startCommand returns.
		Backend.waitFor(() -> notices.size() == 1);

		Notification n = notices.getNotification(0);
		assertEquals(app.getString(R.string.app_name), shadowOf(n).getContentTitle());
		assertEquals("Fan liked your post", shadowOf(n).getContentText());
		// FLAG_AUTO_CANCEL makes the notification go away when it is tapped.
		assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		// getSavedIntent exposes the intent wrapped in the PendingIntent that a tap would send.
		Intent opens = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MainMapActivity.class.getName(), opens.getComponent().getClassName());

		// Deleted messages and errors are only taken in: no notification, no message.
		new GCMBroadcastReceiver().onReceive(app, new Intent(RECEIVE).putExtra("message_type", "deleted_messages")
				.putExtra("total_deleted", "3"));
		// Each of the two broadcasts records one service start, and the loop below runs them in
		// the order they were recorded.
		new GCMBroadcastReceiver().onReceive(app, new Intent("com.google.android.c2dm.intent.REGISTRATION")
				.putExtra("error", "SERVICE_NOT_AVAILABLE"));
		for (int i = 0; i < 2; i++)
			Robolectric.buildService(GCMIntentService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 2 + i);
		// Waiting cannot prove that nothing happened, so a fixed pause gives any handling time to
		// run before counts are checked.
		Thread.sleep(200);
		assertEquals(1, notices.size());
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void c2dmMessageOpensSignInAndErrorIsShown() throws Exception {
		// setClass sends the intent to C2DMReceiver, which is built here as a service rather than
		// delivered as a broadcast.
		Intent message = new Intent(RECEIVE).setClass(app, C2DMReceiver.class).putExtra("message", "Rain at Kiulap");
		Robolectric.buildService(C2DMReceiver.class, message).create().startCommand(0, 1);
		Backend.waitFor(() -> notices.size() == 1);
		Notification n = notices.getNotification(0);
		// The text comes back with a newline appended: "Rain at Kiulap" becomes "Rain at
		// Kiulap\n".
		assertEquals("Rain at Kiulap\n", shadowOf(n).getContentText());
		Intent opens = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(SigninActivity.class.getName(), opens.getComponent().getClassName());
		// The same text, newline included, is handed to SigninActivity in the "message" extra.
		assertEquals("Rain at Kiulap\n", opens.getStringExtra("message"));

		Intent error = new Intent("com.google.android.c2dm.intent.REGISTRATION").setClass(app, C2DMReceiver.class)
				.putExtra("error", "SERVICE_NOT_AVAILABLE");
		Robolectric.buildService(C2DMReceiver.class, error).create().startCommand(0, 2);
		// An error on registration produces a toast instead of a notification; the test waits for
		// the first toast.
		Backend.waitFor(() -> ShadowToast.shownToastCount() == 1);
		assertEquals("Messaging registration error: SERVICE_NOT_AVAILABLE", ShadowToast.getTextOfLatestToast());
	}
}
