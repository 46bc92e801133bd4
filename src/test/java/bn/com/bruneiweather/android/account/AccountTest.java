/*
 * Runs each account flow through the real screens under Robolectric, against the stub server that
 * Backend.start sets up before every test. The After hook clears the facebook system properties
 * set by the Facebook test, so they do not carry into later tests. Screens are chained by reading
 * each activity's started intent from its shadow and building the next activity from it. Outcomes
 * are read back through toasts, alert dialogs, the login and member stored in
 * BruneiWeatherApplication, and the menu of a newly built map screen. Emails carry System.nanoTime
 * so that each run registers new users on the shared server.
 */
package bn.com.bruneiweather.android.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import bn.com.bruneiweather.android.Backend;
import bn.com.bruneiweather.android.BruneiWeatherApplication;
import bn.com.bruneiweather.android.GCMIntentService;
import bn.com.bruneiweather.android.R;
import bn.com.bruneiweather.android.common.CommonHeaderView;
import bn.com.bruneiweather.android.model.bo.MemberBo;
import bn.com.bruneiweather.android.ui.map.MainMapActivity;
import bn.com.bruneiweather.android.ui.profile.ProfileActivity;
import bn.com.bruneiweather.android.ui.start.SigninActivity;
import bn.com.bruneiweather.android.ui.start.SignupActivity;
import bn.com.bruneiweather.android.util.ImageUtil;
import bn.com.bruneiweather.android.util.preferences.SettingPreferences;

/** The account jobs: sign up, sign in, forgot password, Facebook sign-in, log out, push registration. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	@Before
	public void server() throws Exception {
		Backend.start();
	}

	@After
	public void facebookAccount() {
		System.clearProperty("facebook.id");
		System.clearProperty("facebook.email");
		System.clearProperty("facebook.username");
	}

	@Test
	public void signUpWithAPickedPhotoSignsInWithNameAndPhotoInTheMenu() throws Exception {
		SigninActivity signin = Robolectric.buildActivity(SigninActivity.class).setup().get();
		signin.findViewById(R.id.button_signin_signup).performClick();
		SignupActivity signup = Robolectric.buildActivity(SignupActivity.class, shadowOf(signin).getNextStartedActivity()).setup().get();
		// The photo is picked before the form is filled; the toast and the non-empty thumb checked
		// later show that it reached the server.
		pickPhoto(signup);
		String email = "nurul" + System.nanoTime() + "@example.com";
		type(signup, R.id.editText_signup_username, "Nurul");
		type(signup, R.id.editText_signup_email, email);
		type(signup, R.id.editText_signup_passwd, "secret7");
		// The header's second button submits the form.
		header(signup, R.id.headerview_signup).getSecondButton().performClick();
		// The screen finishes once the server has answered, so waitFor idles the looper until
		// then.
		Backend.waitFor(signup::isFinishing);
		assertEquals("Photo save success", ShadowToast.getTextOfLatestToast());

		// Sign-up starts the sign-in screen, which finds the stored login and goes straight on to
		// the map.
		MainMapActivity main = throughStoredLogin(shadowOf(signup).getNextStartedActivity());
		assertEquals("Nurul", text(main, R.id.textview_menu_profile));
		String thumb = BruneiWeatherApplication.getMemberBo().data.thumb;
		assertFalse(thumb.isEmpty());
		ImageView pic = (ImageView) main.findViewById(R.id.imageView_menu_profile);
		// The menu picture arrives after the screen is built, so its drawable is waited for rather
		// than asserted at once.
		Backend.waitFor(() -> pic.getDrawable() != null);
	}

	@Test
	public void signUpChecksTheFormAndShowsTheServersRefusal() throws Exception {
		SignupActivity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
		// Each row is username, email, password and the expected toast; the rows cover an empty
		// password, an email without @, a short password and a username with a space.
		String[][] cases = { { "Ali", "ali" + System.nanoTime() + "@example.com", "", "Post data shounld not null" },
				{ "Ali", "ali.example.com", "secret7", signup.getString(R.string.start_verification_format) },
				{ "Ali", "ali@example.com", "short", signup.getString(R.string.start_verification_length) },
				{ "Ali Bakar", "ali@example.com", "secret7", signup.getString(R.string.start_verification_space) } };
		for (String[] c : cases) {
			type(signup, R.id.editText_signup_username, c[0]);
			type(signup, R.id.editText_signup_email, c[1]);
			type(signup, R.id.editText_signup_passwd, c[2]);
			header(signup, R.id.headerview_signup).getSecondButton().performClick();
			assertEquals(c[3], ShadowToast.getTextOfLatestToast());
			// No dialog means the form was refused on the device and no request was sent, since a
			// send would show the loading dialog.
			assertNull("nothing sent", ShadowDialog.getLatestDialog());
		}
		// register first takes this email on the server, so submitting it again must bring the
		// server's refusal.
		String taken = Backend.register("Ali");
		type(signup, R.id.editText_signup_username, "Ali");
		type(signup, R.id.editText_signup_email, taken);
		type(signup, R.id.editText_signup_passwd, "other-password");
		header(signup, R.id.headerview_signup).getSecondButton().performClick();
		// The loading dialog is an AlertDialog too: wait for the one after it.
		Backend.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		assertEquals("This email is already registered\nPlease try again",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The screen stays open after the refusal so the user can try again.
		assertFalse(signup.isFinishing());
	}

	@Test
	public void signInShowsTheServersErrorThenStoresTheLoginAndGoesToTheMap() throws Exception {
		String email = Backend.register("Rina");
		SigninActivity signin = Robolectric.buildActivity(SigninActivity.class).setup().get();
		type(signin, R.id.editText_signin_email, email);
		type(signin, R.id.editText_signin_passwd, "wrong-password");
		header(signin, R.id.headerview_start_signin).getSecondButton().performClick();
		// The server rejects the wrong password; its message comes back as a toast, and no login
		// is stored.
		Backend.waitFor(() -> "Wrong email or password".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(signin.isFinishing());
		assertNull(BruneiWeatherApplication.getLoginBo());

		// register gave the account the password secret, so this attempt succeeds and the screen
		// finishes.
		type(signin, R.id.editText_signin_passwd, "secret");
		header(signin, R.id.headerview_start_signin).getSecondButton().performClick();
		Backend.waitFor(signin::isFinishing);
		assertEquals(email, BruneiWeatherApplication.getLoginBo().getEmail());
		assertEquals("secret", BruneiWeatherApplication.getLoginBo().getPassword());
		assertEquals("Rina", BruneiWeatherApplication.getMemberBo().data.username);
		Intent next = shadowOf(signin).getNextStartedActivity();
		assertEquals(MainMapActivity.class.getName(), next.getComponent().getClassName());
		// A new sign-in screen built now sees the stored login and goes on to the map, whose menu
		// shows the member's name.
		MainMapActivity main = throughStoredLogin(new Intent(signin, SigninActivity.class));
		assertEquals("Rina", text(main, R.id.textview_menu_profile));
	}

	@Test
	public void forgotPasswordShowsSuccessAndTheServersError() throws Exception {
		String email = Backend.register("Lina");
		SigninActivity signin = Robolectric.buildActivity(SigninActivity.class).setup().get();
		// Asks for a reset first for a registered email and then for one that cannot exist; the
		// server's success and its error each come back as a toast.
		forgotPassword(signin, email);
		Backend.waitFor(() -> signin.getString(R.string.start_forget_ps_success).equals(ShadowToast.getTextOfLatestToast()));
		forgotPassword(signin, "nobody" + System.nanoTime() + "@example.com");
		Backend.waitFor(() -> "No account with this email".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void facebookSignInRegistersTheFacebookUserAndSignsIn() throws Exception {
		String email = "fb" + System.nanoTime() + "@example.com";
		// These system properties give the id, email and name that the Facebook button uses; the
		// After hook clears them.
		System.setProperty("facebook.id", "" + System.nanoTime());
		System.setProperty("facebook.email", email);
		System.setProperty("facebook.username", "Faiz");
		SigninActivity signin = Robolectric.buildActivity(SigninActivity.class).setup().get();
		// One tap registers the account on the server and signs in, ending on the map with the
		// Facebook name in its menu.
		signin.findViewById(R.id.button_signin_fb).performClick();
		Backend.waitFor(signin::isFinishing);
		Intent next = shadowOf(signin).getNextStartedActivity();
		assertEquals(MainMapActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(email, BruneiWeatherApplication.getLoginBo().getEmail());
		MainMapActivity main = Robolectric.buildActivity(MainMapActivity.class, next).setup().get();
		assertEquals("Faiz", text(main, R.id.textview_menu_profile));

		// The sign-up screen's Facebook button fills the form from the same account.
		SignupActivity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
		pickPhoto(signup); // so the Facebook picture is not fetched
		signup.findViewById(R.id.button_signup_fb).performClick();
		// The form is filled after a background reply, so the email field is waited for.
		Backend.waitFor(() -> email.equals(text(signup, R.id.editText_signup_email)));
		assertEquals("Faiz", text(signup, R.id.editText_signup_username));
	}

	@Test
	public void logOutFromTheProfileClearsTheLoginAndTheMenu() throws Exception {
		// newUser registers and signs in through HttpMethod directly, so the map screen opens
		// already signed in.
		MemberBo me = Backend.newUser("Dayang");
		MainMapActivity main = Robolectric.buildActivity(MainMapActivity.class).setup().get();
		assertEquals("Dayang", text(main, R.id.textview_menu_profile));
		main.findViewById(R.id.linearlayout_menu_profile).performClick();
		// The menu's profile entry starts ProfileActivity for a result, with the member id passed
		// as the string extra uid.
		Intent toProfile = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals("" + me.data.id, toProfile.getStringExtra("uid"));
		ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, toProfile).setup().get();
		profile.findViewById(R.id.button_profile_logout).performClick();
		// Confirms the log-out dialog with its positive button.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Backend.waitFor(profile::isFinishing);

		// The profile's result is handed to the map screen by hand; the map then finishes, clears
		// the stored login and member, and starts the sign-in screen.
		shadowOf(main).receiveResult(toProfile, shadowOf(profile).getResultCode(), shadowOf(profile).getResultIntent());
		assertTrue(main.isFinishing());
		assertNull(BruneiWeatherApplication.getLoginBo());
		assertNull(BruneiWeatherApplication.getMemberBo());
		SigninActivity signin = Robolectric.buildActivity(SigninActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// With the login gone, the sign-in screen stays open instead of going on to the map.
		assertFalse("no stored login any more", signin.isFinishing());
		header(signin, R.id.headerview_start_signin).getFirstText().performClick();
		MainMapActivity signedOut = Robolectric.buildActivity(MainMapActivity.class, shadowOf(signin).getNextStartedActivity()).setup().get();
		// After the skip, the menu shows the sign-in label in place of a name.
		assertEquals(signedOut.getString(R.string.label_menu_sign_in), text(signedOut, R.id.textview_menu_profile));
	}

	@Test
	public void pushRegistrationStoresTheIdAndSendsTheLoginAgainWithIt() throws Exception {
		MemberBo me = Backend.newUser("Hadi");
		// After newUser the application has GCMIntentService queued as a started service, with a
		// registration_id extra; the service is then run by hand with that same intent.
		Intent registration = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), registration.getComponent().getClassName());
		String id = registration.getStringExtra("registration_id");

		Robolectric.buildService(GCMIntentService.class, registration).create().get().onStartCommand(registration, 0, 1);
		// The service sends the login again with the id as device id, so the stub server's record
		// for this email is polled until it holds the id; the id must also be kept in the
		// application and in the preferences under gcmregid.
		Backend.waitFor(() -> id.equals(Backend.server.deviceIdOf(me.data.email)));
		assertEquals(id, BruneiWeatherApplication.getInstance().getRegId());
		assertEquals(id, new SettingPreferences(RuntimeEnvironment.getApplication()).getKeyValue("gcmregid"));
	}

	/** The stored login takes the sign-in screen straight on to the map. */
	private static MainMapActivity throughStoredLogin(Intent toSignin) {
		// Fails unless the intent targets the sign-in screen and that screen finishes at once and
		// starts the map.
		assertEquals(SigninActivity.class.getName(), toSignin.getComponent().getClassName());
		SigninActivity signin = Robolectric.buildActivity(SigninActivity.class, toSignin).setup().get();
		assertTrue(signin.isFinishing());
		Intent next = shadowOf(signin).getNextStartedActivity();
		assertEquals(MainMapActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(MainMapActivity.class, next).setup().get();
	}

	/** Taps the photo, chooses "pick photo", and the gallery hands back a cropped picture. */
	private static void pickPhoto(SignupActivity signup) throws Exception {
		signup.findViewById(R.id.imageView_start_profile).performClick();
		// Index 1 of the photo dialog's list starts a get-content request for a result.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = shadowOf(signup).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// The result intent carries no data, so a 64 by 64 JPEG is first written to the fixed file
		// that ImageUtil.IMAGE_FILE_LOCATION names, creating its folder, for the screen to read.
		File crop = new File(Uri.parse(ImageUtil.IMAGE_FILE_LOCATION).getPath());
		crop.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(crop)) {
			Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(signup).receiveResult(pick, Activity.RESULT_OK, new Intent());
	}

	private static void forgotPassword(SigninActivity signin, String email) {
		// The forgot link opens a dialog whose view is the email field; its positive button sends
		// the request.
		signin.findViewById(R.id.textView_signin_forgot_pwd).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(email);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private static CommonHeaderView header(Activity a, int id) {
		return (CommonHeaderView) a.findViewById(id);
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * Reads a TextView's text as a String, for the menu and form checks.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
