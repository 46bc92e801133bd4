package bn.com.bruneiweather.android.ui.start;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import bn.com.bruneiweather.android.R;

/**
 * Launcher and restart screen. Shows the logo briefly, then hands over to SigninActivity, which
 * goes on to the map when a login is stored.
 */
public class SplashActivity extends Activity {
	private static final long DELAY = 1000;
	private final Handler handler = new Handler(Looper.getMainLooper());

	private final Runnable next = new Runnable() {
		@Override
		public void run() {
			startActivity(new Intent(SplashActivity.this, SigninActivity.class));
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start_splash_layout);
		handler.postDelayed(next, DELAY);
	}

	@Override
	protected void onDestroy() {
		// Leaving with back during the delay must not open the next screen.
		handler.removeCallbacks(next);
		super.onDestroy();
	}
}
