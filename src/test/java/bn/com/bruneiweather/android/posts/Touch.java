package bn.com.bruneiweather.android.posts;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import org.robolectric.RuntimeEnvironment;

/** Gestures as a finger makes them, for the post screens' tests. */
final class Touch {
	private Touch() {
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
		shadowOf(Looper.getMainLooper()).idle();
		long t = SystemClock.uptimeMillis();
		float x = list.getWidth() / 2f, y = dy > 0 ? 20 : list.getHeight() - 20;
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= Math.abs(dy) / 4; i++)
			list.onTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + Integer.signum(dy) * 4 * i, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, x, y + dy, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The popup shown last (the flag menu). */
	static PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}
}
