/*
 * Asks for a Twitter screen name in a dialog, signs in with it, and stores the returned token and
 * secret in the shared app settings. The activity closes whenever the dialog does.
 */
package bn.com.bruneiweather.android.ui.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import bn.com.bruneiweather.android.BruneiWeatherApplication;
import bn.com.bruneiweather.android.R;

import twitter.TwitterSignIn;

/**
 * Type 0 signs in to Twitter and stores the access token and secret in mAppSettings, then
 * finishes. Cancelling leaves them unset.
 */
public class TwitterActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing Type extra counts as 0; any other type closes the screen at once.
		if (getIntent().getIntExtra("Type", 0) != 0) {
			finish();
			return;
		}
		final View view = getLayoutInflater().inflate(R.layout.ctrl_twitter_signin, null);
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.twitter_signin_title))
				.setView(view)
				.setPositiveButton(getString(R.string.twitter_signin_ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								EditText name = (EditText) view.findViewById(R.id.edittext_twitter_signin_name);
								signIn(name.getText().toString().trim());
							}
						})
				.setNegativeButton(android.R.string.cancel, null)
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						// Runs for OK, cancel and back alike, so the screen always closes with its
						// dialog, even after the empty-name toast.
						finish();
					}
				}).show();
	}

	private void signIn(String screenName) {
		if (screenName.length() == 0) {
			Toast.makeText(this, getString(R.string.twitter_signin_name_empty), Toast.LENGTH_SHORT).show();
			return;
		}
		// Runs on the main thread; the token and the secret are both written before the success
		// toast.
		TwitterSignIn.AccessToken token = TwitterSignIn.signIn(screenName);
		BruneiWeatherApplication.mAppSettings.setTwitterToken(token.getToken());
		BruneiWeatherApplication.mAppSettings.setTwitterTokenSecret(token.getTokenSecret());
		Toast.makeText(this, getString(R.string.twitter_signin_success), Toast.LENGTH_SHORT).show();
	}
}
