/*
 * Tests the profile screen, reached from the main map's menu or by a uid, and its edit screen,
 * which saves a signature and a photo picked from the gallery or taken with the camera and
 * cropped. ownProfile opens one's own profile as the menu does and returns its controller, so a
 * test can pause and resume the screen to make it show saved changes. jpeg writes a 64x40 image
 * where the camera or gallery would, and the widths of 64 and heights of 40 checked later show
 * that this file is what each image view displays. Follow taps and saves are checked both on the
 * screen and by querying the server through People.
 */
package bn.com.bruneiweather.android.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import bn.com.bruneiweather.android.Backend;
import bn.com.bruneiweather.android.BruneiWeatherApplication;
import bn.com.bruneiweather.android.R;
import bn.com.bruneiweather.android.common.CommonHeaderView;
import bn.com.bruneiweather.android.common.PhotoEditorView;
import bn.com.bruneiweather.android.model.bo.MemberBo;
import bn.com.bruneiweather.android.model.bo.SearchBo;
import bn.com.bruneiweather.android.ui.map.MainMapActivity;
import bn.com.bruneiweather.android.ui.profile.FollowersListActivity;
import bn.com.bruneiweather.android.ui.profile.FollowingListActivity;
import bn.com.bruneiweather.android.ui.profile.PostsListActivity;
import bn.com.bruneiweather.android.ui.profile.ProfileActivity;
import bn.com.bruneiweather.android.ui.profile.ProfileEditActivity;
import bn.com.bruneiweather.android.util.ImageUtil;

/** The profile screen, opened from the menu or a list, and its edit screen with a new photo. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	@Before
	public void server() throws Exception {
		Backend.start();
	}

	/** Opens one's own profile from the sliding menu of the main map, as the menu does. */
	private static ActivityController<ProfileActivity> ownProfile(MemberBo me) throws Exception {
		MainMapActivity main = Robolectric.buildActivity(MainMapActivity.class).setup().get();
		main.findViewById(R.id.linearlayout_menu_profile).performClick();
		ActivityController<ProfileActivity> pc = Robolectric.buildActivity(ProfileActivity.class,
				shadowOf(main).getNextStartedActivityForResult().intent).setup();
		Backend.waitFor(() -> ("@" + me.data.username).equals(People.text(pc.get(), R.id.textview_profile_name)));
		// The controller comes back, not the activity, so callers can drive the screen's
		// lifecycle.
		return pc;
	}

	@Test
	public void ownProfileShowsCountsAndOpensEachList() throws Exception {
		MemberBo fan = Backend.newUser("Fan");
		MemberBo me = Backend.newUser("Dayang");
		People.follow(fan, me);
		// Fan following me and two posts give the counts checked below: 2 posts, 1 follower, 0
		// following.
		People.post(me, 2);
		ProfileActivity p = ownProfile(me).get();
		assertEquals("2", People.text(p, R.id.textview_profile_posts));
		assertEquals("1", People.text(p, R.id.textview_profile_followers));
		assertEquals("0", People.text(p, R.id.textview_profile_following));
		// On one's own profile there is no follow button, and the header's second text, the edit
		// entry, shows.
		assertEquals(View.GONE, p.findViewById(R.id.button_profile_follow).getVisibility());
		CommonHeaderView header = (CommonHeaderView) p.findViewById(R.id.headerview_profile_title);
		assertEquals(View.VISIBLE, header.getSecondText().getVisibility());

		int[] counts = { R.id.layout_profile_posts, R.id.layout_profile_followers, R.id.layout_profile_following };
		Class<?>[] lists = { PostsListActivity.class, FollowersListActivity.class, FollowingListActivity.class };
		// counts and lists are parallel arrays: each count opens its matching list screen, passing
		// the profile's own uid.
		for (int i = 0; i < counts.length; i++) {
			p.findViewById(counts[i]).performClick();
			Intent it = shadowOf(p).getNextStartedActivity();
			assertEquals(lists[i].getName(), it.getComponent().getClassName());
			assertEquals(me.data.id + "", it.getStringExtra("uid"));
		}
	}

	@Test
	public void followAndUnfollowAnotherUser() throws Exception {
		MemberBo other = Backend.newUser("Other");
		MemberBo me = Backend.newUser("Visitor");
		ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class,
				new Intent().putExtra("uid", other.data.id + "")).setup().get();
		Backend.waitFor(() -> "@Other".equals(People.text(p, R.id.textview_profile_name)));
		View follow = p.findViewById(R.id.button_profile_follow);
		assertEquals("Follow", People.text(follow, 0));
		// Another user's profile hides the edit entry.
		assertEquals(View.GONE, ((CommonHeaderView) p.findViewById(R.id.headerview_profile_title)).getSecondText().getVisibility());

		Backend.online(false); // a tap that fails leaves the button to follow again
		follow.performClick();
		Backend.waitFor(() -> "network error".equals(ShadowToast.getTextOfLatestToast()));
		// The failed tap leaves the button as it was.
		assertEquals("Follow", People.text(follow, 0));
		Backend.online(true);
		follow.performClick();
		Backend.waitFor(() -> "Following".equals(People.text(follow, 0)));
		// A successful follow also raises the follower count on screen, from 0 to 1.
		assertEquals("1", People.text(p, R.id.textview_profile_followers));
		assertEquals(1, People.query(other, me).isfollowing);

		follow.performClick();
		Backend.waitFor(() -> "Follow".equals(People.text(follow, 0)));
		assertEquals("0", People.text(p, R.id.textview_profile_followers));
		// followed is the follower count, back to 0 after the unfollow.
		assertEquals(0, People.query(other, me).followed);
	}

	@Test
	public void editSavesSignatureAndPickedPhotoThenShowsThem() throws Exception {
		MemberBo me = Backend.newUser("Editor");
		ActivityController<ProfileActivity> pc = ownProfile(me);
		ProfileActivity p = pc.get();
		((CommonHeaderView) p.findViewById(R.id.headerview_profile_title)).getSecondText().performClick();
		ProfileEditActivity edit = Robolectric.buildActivity(ProfileEditActivity.class,
				shadowOf(p).getNextStartedActivity()).setup().get();
		((EditText) edit.findViewById(R.id.edittext_profile_edit_signature)).setText("Rain at noon");

		edit.findViewById(R.id.imageView_profile_edit).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // pick a photo
		// Choosing the gallery starts a GET_CONTENT pick for a result, answered below with a file
		// URI.
		Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// Written at the app's own image location, a path the screen can read back.
		File picked = jpeg(Uri.parse(ImageUtil.IMAGE_FILE_LOCATION));
		shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

		((CommonHeaderView) edit.findViewById(R.id.headerview_profile_edit)).getSecondText().performClick();
		// Saving ends with the edit screen finishing, which the test waits on before checking the
		// server.
		Backend.waitFor(edit::isFinishing);
		assertEquals("Photo save success", ShadowToast.getTextOfLatestToast());
		SearchBo.Data held = People.query(me, null);
		assertEquals("Rain at noon", held.signature);
		assertFalse(held.image.isEmpty());
		// The app's cached member gets the same image as the server holds.
		assertEquals(held.image, BruneiWeatherApplication.getMemberBo().data.image);

		// Pause and resume make the profile read the saved data again.
		pc.pause().resume();
		Backend.waitFor(() -> "Rain at noon".equals(People.text(p, R.id.textview_profile_info)));
		ImageView photo = (ImageView) p.findViewById(R.id.imageView_profile_image);
		// Width 64 matches the written JPEG, so the profile now shows the new photo.
		Backend.waitFor(() -> ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 64);
		ImageView menuPhoto = MainMapActivity.getMenuFrag().getIvPic();
		// The instanceof test runs first so the cast cannot fail while some other drawable is
		// shown; height 40 again matches the JPEG.
		Backend.waitFor(() -> menuPhoto.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) menuPhoto.getDrawable()).getBitmap().getHeight() == 40);
	}

	@Test
	public void takingAPhotoNeedsStorageThenGoesThroughTheCrop() throws Exception {
		Backend.newUser("Camera");
		ActivityController<ProfileEditActivity> ec = Robolectric.buildActivity(ProfileEditActivity.class).setup();
		ProfileEditActivity edit = ec.get();
		// With no storage, the camera choice is refused by a toast and nothing is started.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		edit.findViewById(R.id.imageView_profile_edit).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // take a photo
		assertEquals("No sd card.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(edit).getNextStartedActivityForResult());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		edit.findViewById(R.id.imageView_profile_edit).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent camera = shadowOf(edit).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The JPEG goes to the EXTRA_OUTPUT URI, where the camera would write its capture.
		jpeg((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		edit = ec.recreate().get(); // the system may drop the screen while the camera is open
		// The result carries no data, so the photo is found only by the output file the screen
		// chose, even after being recreated.
		shadowOf(edit).receiveResult(camera, Activity.RESULT_OK, null);
		Intent crop = shadowOf(edit).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		PhotoEditorView photo = (PhotoEditorView) edit.findViewById(R.id.imageView_profile_edit);
		// The captured file alone sets no photo; only the crop's result does.
		assertFalse(photo.hasSetPhoto());
		shadowOf(edit).receiveResult(crop, Activity.RESULT_OK, new Intent());
		assertTrue(photo.hasSetPhoto());
		// The set photo has the JPEG's width of 64.
		assertEquals(64, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
	}

	/** A 64x40 JPEG written where the camera or the gallery would put it. */
	private static File jpeg(Uri where) throws Exception {
		File f = new File(where.getPath());
		// Makes any missing parent folders so the stream can open.
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			// A blank ARGB bitmap compressed at quality 90 is enough, since only its size is
			// checked.
			Bitmap.createBitmap(64, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return f;
	}
}
