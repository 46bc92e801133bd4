package bn.com.bruneiweather.android.posts;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import bn.com.bruneiweather.android.Backend;
import bn.com.bruneiweather.android.R;
import bn.com.bruneiweather.android.common.CommonHeaderView;
import bn.com.bruneiweather.android.common.PostHolder;
import bn.com.bruneiweather.android.ui.gallery.GalleryActivity;
import bn.com.bruneiweather.android.ui.gallery.GalleryDetailActivity;
import bn.com.bruneiweather.android.ui.map.MainMapActivity;

/** The gallery of posts with photos, opened from the sliding menu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class GalleryTest {
	static final byte[] PHOTO = "a photo".getBytes();

	@Before
	public void server() throws Exception {
		Backend.start();
	}

	@Test
	public void galleryGridPagesSwitchesToListAndLikesAndDeletes() throws Exception {
		Backend.newUser("Wati");
		Backend.newPost(6, null);
		long oldest = Backend.newPost(6, PHOTO).id;
		long newest = 0;
		for (int i = 0; i < 20; i++)
			newest = Backend.newPost(6, PHOTO).id;
		GalleryActivity gallery = openGallery();
		GridView grid = (GridView) gallery.findViewById(R.id.gridview_gallery_grid);
		gallery.findViewById(R.id.imageview_gallery_flood).performClick();
		Backend.waitFor(() -> grid.getAdapter().getCount() == 21 && grid.getAdapter().getItem(20) == null);
		assertEquals(newest, ((PostHolder) grid.getAdapter().getItem(0)).getData().id);

		grid.getAdapter().getView(20, null, grid).performClick();
		Backend.waitFor(() -> grid.getAdapter().getItem(20) != null);
		assertEquals(oldest, ((PostHolder) grid.getAdapter().getItem(20)).getData().id);

		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Intent detail = shadowOf(gallery).getNextStartedActivity();
		assertEquals(GalleryDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("" + newest, detail.getStringExtra("postId"));

		((CommonHeaderView) gallery.findViewById(R.id.headerview_gallery)).getSecondText().performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) gallery.findViewById(R.id.listview_gallery_list);
		assertEquals(View.GONE, grid.getVisibility());
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(21 + 2, list.getAdapter().getCount());
		View row = list.getChildAt(1);
		assertEquals("Wati", ((TextView) row.findViewById(R.id.textview_gallery_list_name)).getText().toString());
		Touch.doubleTap(row.findViewById(R.id.imageview_gallery_list_bg));
		Backend.waitFor(() -> "1".contentEquals(((TextView) list.getChildAt(1).findViewById(R.id.textview_gallery_list_like)).getText()));
		assertEquals(1, Backend.postById(newest).likes);

		list.getChildAt(2).findViewById(R.id.imageView_gallery_list_flag).performClick();
		FlagTest.flagAndCheck(gallery);
		list.getChildAt(1).findViewById(R.id.imageView_gallery_list_flag).performClick();
		Touch.popup().getContentView().findViewById(R.id.button_post_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Backend.waitFor(() -> list.getAdapter().getCount() == 20 + 2);
		assertNull(Backend.postById(newest));
		ListAdapter gridItems = grid.getAdapter();
		assertEquals(20, gridItems.getCount());
		assertNotEquals(newest, ((PostHolder) gridItems.getItem(0)).getData().id);
	}

	static GalleryActivity openGallery() {
		MainMapActivity main = Robolectric.buildActivity(MainMapActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MainMapActivity.class)).setup().get();
		main.toggle();
		main.findViewById(R.id.linearlayout_menu_gallery).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
	}
}
