/*
 * Robolectric tests of on-device image storage: AsyncImageLoader downloads an image from a
 * StubServer and keeps its bytes in ImageStorage, keyed by URL and grouped. Both are process
 * singletons, so before each test the loader is stopped and ImageStorage's static fields are reset
 * by reflection, giving each test's new application a fresh store. The load helper waits on the
 * loader's callback, and the tests then compare stored bytes with the uploaded JPEG and check
 * cache hits by identity.
 */
package bn.com.bruneiweather.android.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import bn.com.bruneiweather.android.Backend;
import bn.com.bruneiweather.android.model.FormFile;
import bn.com.bruneiweather.android.util.db.ImageStorage;
import stubserver.StubServer;

/** Images kept on the device: AsyncImageLoader stores what it downloads in ImageStorage. */
@RunWith(RobolectricTestRunner.class)
public class ImageStoreTest {
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * The callback lambda cannot assign locals, so it writes the id and the drawable here.
	 */
	private final Object[] loaded = new Object[2];

	@Before
	public void freshStore() throws Exception {
		Backend.start();
		// The loader and the store are process singletons; each test here has a new application.
		AsyncImageLoader.getInstance(app).stop();
		// Clearing instance and hasInit makes the next getInstance build a store for this test's
		// application context.
		for (String name : new String[] { "instance", "hasInit" }) {
			Field f = ImageStorage.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, name.equals("hasInit") ? false : null);
		}
	}

	/**
	 * A solid 8x8 JPEG gives bytes that can be compared exactly with what the store later returns.
	 */
	private static byte[] jpeg(int color) {
		Bitmap bmp = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	private Drawable load(AsyncImageLoader loader, String url) throws Exception {
		loaded[0] = loaded[1] = null;
		// loadDrawable returns null when the image is not in memory and reports it later through
		// the callback.
		assertNull(loader.loadDrawable(7, url, "2131034244", (id, d, u) -> {
			loaded[0] = id;
			loaded[1] = d;
		}));
		Backend.waitFor(() -> loaded[0] != null);
		return (Drawable) loaded[1];
	}

	/** Loaded once from the server, the image is stored and still served after the app restarts offline. */
	@Test
	public void imageLoadedOnceIsServedFromTheStoreNextTime() throws Exception {
		StubServer photos = StubServer.start(0).loadSeed(Path.of("stubs/stubserver/seed.json"));
		HashMap<String, String> aminah = new HashMap<String, String>();
		aminah.put("email", "aminah@example.com");
		aminah.put("pwd", "secret1");
		byte[] photo = jpeg(0xff3366cc);
		// The thumb name comes from the upload reply's data.thumb, so the image is fetched from
		// the URL the server assigned.
		String reply = new UploadUtils().upload(photos.getUrl() + "/WeatherCrowd/profilePhoto", aminah,
				new FormFile(photo, "aminah.jpg", "Filedata", "multipart/form-data"));
		String url = photos.getUrl() + "/thumb/"
				+ JsonParser.parseString(reply).getAsJsonObject().getAsJsonObject("data").get("thumb").getAsString();

		AsyncImageLoader loader = AsyncImageLoader.getInstance(app);
		Drawable first = load(loader, url);
		assertNotNull(first);
		assertEquals(7, loaded[0]);
		// The store holds the downloaded bytes unchanged, equal to the uploaded JPEG.
		assertArrayEquals(photo, ImageStorage.getInstance(app).get(url));
		// Once in memory, the same Drawable instance comes back at once, so no callback is needed.
		assertSame(first, loader.loadDrawable(7, url, "2131034244", null));

		photos.stop();
		// With the server stopped and a new loader, only the stored bytes can answer the next
		// load.
		loader.stop(); // as the app does on exit
		AsyncImageLoader next = AsyncImageLoader.getInstance(app);
		assertNotSame(loader, next);
		assertNotNull(load(next, url));
	}

	/** The store keeps the first bytes per URL, has nothing for an unknown one, and clears by group. */
	@Test
	public void storeKeepsFirstBytesAndClearsByGroup() {
		ImageStorage store = ImageStorage.getInstance(app);
		byte[] red = jpeg(0xffff0000), blue = jpeg(0xff0000ff);
		store.add("http://127.0.0.1:1/thumb/a.jpg", "list", red);
		// A second add for a URL that is already stored leaves the first bytes in place, so red is
		// read back.
		store.add("http://127.0.0.1:1/thumb/a.jpg", "list", blue);
		store.add("http://127.0.0.1:1/thumb/b.jpg", "map", blue);
		assertArrayEquals(red, store.get("http://127.0.0.1:1/thumb/a.jpg"));
		assertNull(store.get("http://127.0.0.1:1/thumb/none.jpg"));
		// Clearing "list" removes only a.jpg, and b.jpg in "map" survives.
		AsyncImageLoader.getInstance(app).clearImageByGroup("list");
		assertNull(store.get("http://127.0.0.1:1/thumb/a.jpg"));
		assertArrayEquals(blue, store.get("http://127.0.0.1:1/thumb/b.jpg"));
	}
}
