package bn.com.bruneiweather.android.posts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.HashMap;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import bn.com.bruneiweather.android.Backend;
import bn.com.bruneiweather.android.BruneiWeatherApplication;
import bn.com.bruneiweather.android.R;
import bn.com.bruneiweather.android.model.bo.LoginBo;
import bn.com.bruneiweather.android.ui.map.MainMapActivity;
import bn.com.bruneiweather.android.util.http.HttpMethod;

/** The post screens' tests: screens opened as the app opens them, and a finger's gestures. */
final class Screens {
	static final byte[] PHOTO = "a photo".getBytes();

	private Screens() {
	}

	/** The map screen as the sign-in screen starts it. */
	static MainMapActivity main() {
		return Robolectric.buildActivity(MainMapActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MainMapActivity.class)).setup().get();
	}

	/** The sliding menu's item, then the screen it shows. */
	static void menu(MainMapActivity main, int item) {
		main.toggle();
		main.findViewById(item).performClick();
		idle();
	}

	/** The listing from the menu, once its first page is shown. */
	static ListView listing(MainMapActivity main) throws InterruptedException {
		menu(main, R.id.linearlayout_menu_activity);
		ListView list = (ListView) main.findViewById(R.id.listview_map_listing_list);
		Backend.waitFor(() -> list.getChildCount() > 2);
		return list;
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	static String started(Activity from) {
		return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** OK on the dialog shown last. */
	static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** The popup shown last (the flag menu). */
	static PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** Two quick taps on the view, as the post images take a like. */
	static void doubleTap(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t + 120, t + 120, MotionEvent.ACTION_DOWN, 5, 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t + 120, t + 170, MotionEvent.ACTION_UP, 5, 5, 0));
	}

	/**
	 * A slow drag on the list by dy pixels in small steps, then the finger lifts: positive pulls the
	 * header down at the top, negative pushes the footer up once the list is scrolled to its end.
	 */
	static void drag(ListView list, int dy) {
		list.setSelection(dy > 0 ? 0 : list.getAdapter().getCount() - 1);
		idle();
		long t = SystemClock.uptimeMillis();
		float x = list.getWidth() / 2f, y = dy > 0 ? 20 : list.getHeight() - 20;
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= Math.abs(dy) / 4; i++)
			list.onTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + Integer.signum(dy) * 4 * i, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, x, y + dy, 0));
		idle();
	}

	/** Through the app's HTTP calls, the signed-in user comments on the post, or likes it if text is null. */
	static void comment(long postId, String text) {
		LoginBo login = BruneiWeatherApplication.getLoginBo();
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("email", login.email);
		params.put("pwd", login.password);
		params.put("postId", "" + postId);
		HttpMethod http = new HttpMethod(RuntimeEnvironment.getApplication());
		if (text == null) {
			http.doAddLike(params);
		} else {
			params.put("commentContent", text);
			http.doAddComment(params);
		}
	}
}
