/*
 * Robolectric tests that drive the settings screens through their real click handlers and check
 * what ends up in preferences, the shared app settings and the backend. Each test builds
 * activities from Intents, then reads what they did back from Robolectric shadows: started
 * intents, the latest popup, dialogs and toasts. Work that finishes off the main thread is awaited
 * with Backend.waitFor, and posted main-thread work is awaited by idling the main looper. The icon
 * helper turns an ImageView into the drawable resource id it was set from, so on/off switches can
 * be compared by resource.
 */
package bn.com.bruneiweather.android.setting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.google.gson.Gson;


import bn.com.bruneiweather.android.Backend;
import bn.com.bruneiweather.android.BruneiWeatherApplication;
import bn.com.bruneiweather.android.R;
import bn.com.bruneiweather.android.common.CommonHeaderView;
import bn.com.bruneiweather.android.model.bo.PushBo;
import bn.com.bruneiweather.android.ui.setting.SettingAboutActivity;
import bn.com.bruneiweather.android.ui.setting.SettingActivity;
import bn.com.bruneiweather.android.ui.setting.SettingNotificationsActivity;
import bn.com.bruneiweather.android.ui.setting.SettingRepostActivity;
import bn.com.bruneiweather.android.ui.share.TwitterActivity;
import bn.com.bruneiweather.android.util.http.HttpMethod;
import bn.com.bruneiweather.android.util.preferences.SettingPreferences;

/** The settings screen: map interval, Twitter, feedback mail, About and Repost. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {
	/**
	 * JUnit makes a new instance for each test, so this Intent is fresh per test and is reused
	 * there to open SettingActivity more than once.
	 */
	private final Intent open = new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class);

	@Before
	public void server() throws Exception {
		Backend.start();
	}

	/** Unset, the interval reads 6 hours; one picked in the popup is stored and shown again. */
	@Test
	public void intervalPickedInPopupIsKept() {
		// setup() runs create, start and resume, so the label has already been filled from
		// preferences before it is read.
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, open).setup().get();
		TextView label = (TextView) setting.findViewById(R.id.textview_setting_timeinterval);
		assertEquals("6hours", label.getText().toString());

		// The row opens a PopupWindow, not an activity; Robolectric's application shadow keeps the
		// latest one so its buttons can be clicked.
		setting.findViewById(R.id.Layout_setting_time).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		popup.getContentView().findViewById(R.id.button_setting_time_one).performClick();
		assertFalse(popup.isShowing());
		assertEquals("1 hour", label.getText().toString());
		// The hours are stored as a string, "1" for the one-hour button.
		assertEquals("1", new SettingPreferences(setting).getTimeInterval());

		SettingActivity again = Robolectric.buildActivity(SettingActivity.class, open).setup().get();
		// A new activity rebuilds the label from the stored "1" in the same form as the unset
		// "6hours", not the "1 hour" the click wrote.
		assertEquals("1hour", ((TextView) again.findViewById(R.id.textview_setting_timeinterval)).getText().toString());
	}

	@Test
	public void twitterOnAndOffMailAboutAndRepost() {
		// The controller is kept so the same activity can be paused and resumed later.
		ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class, open).setup();
		SettingActivity setting = controller.get();
		View twitter = setting.findViewById(R.id.imageview_setting_twitter);
		// No Twitter token is stored yet, so the switch starts off.
		assertEquals(R.drawable.ic_off, icon(setting, R.id.imageview_setting_twitter));

		// While off, a tap starts TwitterActivity to sign in instead of flipping the icon.
		twitter.performClick();
		Intent signIn = shadowOf(setting).getNextStartedActivity();
		assertEquals(TwitterActivity.class.getName(), signIn.getComponent().getClassName());
		TwitterActivity tw = Robolectric.buildActivity(TwitterActivity.class, signIn).setup().get();
		// TwitterActivity shows its sign-in dialog during setup, so it is the latest AlertDialog.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.edittext_twitter_signin_name)).setText("weatherfan");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work posted after the positive button, such as the toast
		// and finish.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(tw.isFinishing());
		assertEquals(tw.getString(R.string.twitter_signin_success), ShadowToast.getTextOfLatestToast());
		assertTrue(BruneiWeatherApplication.mAppSettings.getTwitterTokenSecret().length() > 0);
		// The icon is checked only after a pause/resume cycle, which lets the screen reread the
		// token stored by the sign-in.
		controller.pause().resume();
		assertEquals(R.drawable.ic_on, icon(setting, R.id.imageview_setting_twitter));
		// While on, a tap signs out at once: the token is cleared and no activity is started.
		twitter.performClick();
		assertNull(BruneiWeatherApplication.mAppSettings.getTwitterToken());
		assertEquals(R.drawable.ic_off, icon(setting, R.id.imageview_setting_twitter));

		setting.findViewById(R.id.Layout_setting_repost).performClick();
		// The started intent carries the mail intent in EXTRA_INTENT, the way an
		// Intent.createChooser wrapper does, so the inner ACTION_SEND is read from it.
		Intent mail = shadowOf(setting).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "feedback@mail.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

		setting.findViewById(R.id.Layout_setting_about).performClick();
		Intent about = shadowOf(setting).getNextStartedActivity();
		assertEquals(SettingAboutActivity.class.getName(), about.getComponent().getClassName());
		Activity screen = Robolectric.buildActivity(SettingAboutActivity.class, about).setup().get();
		((CommonHeaderView) screen.findViewById(R.id.headerview_setting_about)).getFirstButton().performClick();
		assertTrue(screen.isFinishing());
		// Nothing in the app starts the Repost screen; opened directly, its cancel closes it.
		screen = Robolectric.buildActivity(SettingRepostActivity.class).setup().get();
		((CommonHeaderView) screen.findViewById(R.id.headerview_setting_repost)).getFirstText().performClick();
		assertTrue(screen.isFinishing());
	}

	/** Switches from getPush; like turned off is saved with setPush, warning only on the device. */
	@Test
	public void notificationSwitchesLoadedAndSaved() throws Exception {
		// A user is made before the screen opens, because setup fetches the switches only when
		// signed in (compare notificationSwitchesAskToSignIn).
		Backend.newUser("Switch");
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, open).setup().get();
		setting.findViewById(R.id.Layout_setting_notify).performClick();
		Intent next = shadowOf(setting).getNextStartedActivity();
		SettingNotificationsActivity push = Robolectric.buildActivity(SettingNotificationsActivity.class, next).setup().get();
		// The switches arrive asynchronously, so the test waits until the like icon shows on.
		Backend.waitFor(() -> icon(push, R.id.imageview_notification_opt_like) == R.drawable.ic_on);

		push.findViewById(R.id.imageview_notification_opt_like).performClick();
		push.findViewById(R.id.imageview_notification_opt_warning).performClick();
		// Both taps together give exactly one toast, shown after the save.
		Backend.waitFor(() -> ShadowToast.shownToastCount() == 1);
		assertEquals(push.getString(R.string.notification_set_ok), ShadowToast.getTextOfLatestToast());
		assertFalse(new SettingPreferences(push).getWarningNotifyOn());
		// The push settings are read straight from the server with the same credentials, to prove
		// the change was stored there and not only on screen.
		assertEquals("1,0,0", new Gson().fromJson(new HttpMethod(push).doGetPush(Backend.credentials()), PushBo.class).data);

		// The same intent opens a second screen, which has to load the saved switches again.
		Activity again = Robolectric.buildActivity(SettingNotificationsActivity.class, next).setup().get();
		Backend.waitFor(() -> icon(again, R.id.imageview_notification_opt_comment) == R.drawable.ic_on);
		assertEquals(R.drawable.ic_off, icon(again, R.id.imageview_notification_opt_like));
		assertEquals(R.drawable.ic_off, icon(again, R.id.imageview_notification_opt_warning));
	}

	/** Not signed in: nothing is fetched, a tap asks to sign in and sends nothing. */
	@Test
	public void notificationSwitchesAskToSignIn() {
		SettingNotificationsActivity push = Robolectric.buildActivity(SettingNotificationsActivity.class).setup().get();
		assertNull(ShadowDialog.getLatestDialog());
		// The warning switch is read from SettingPreferences, so it shows even when not signed in.
		assertEquals(R.drawable.ic_on, icon(push, R.id.imageview_notification_opt_warning)); // as stored
		push.findViewById(R.id.imageview_notification_opt_comment).performClick();
		assertEquals(push.getString(R.string.common_not_login_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// Exactly one dialog has been shown, the sign-in prompt.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		// Any posted work is run first, so a toast from a send would have appeared.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(0, ShadowToast.shownToastCount());
	}

	private static int icon(Activity screen, int id) {
		// getCreatedFromResId is only meaningful for drawables made from a resource id, as the
		// switch icons are.
		return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
	}
}
