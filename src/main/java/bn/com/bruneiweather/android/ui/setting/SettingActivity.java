/*
 * Shows the settings screen: a refresh-interval row, notification, about and report rows, and
 * Facebook and Twitter toggles. onCreate builds the views first, because initLayoutList finds the
 * Facebook login button that is bound afterwards to the shared Facebook object. Every row click
 * reaches the activity's onClick, which opens the interval popup, starts another activity, toggles
 * Twitter login or opens an email chooser. The popup's buttons report back through itemsOnClick,
 * which saves the choice and rewrites the label; onResume redraws the Twitter icon from the
 * application-wide settings each time the screen returns.
 */
package bn.com.bruneiweather.android.ui.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bn.com.bruneiweather.android.BruneiWeatherApplication;
import bn.com.bruneiweather.android.R;
import bn.com.bruneiweather.android.common.CommonHeaderView;
import bn.com.bruneiweather.android.common.SettingTimePopupWindow;
import bn.com.bruneiweather.android.ui.share.TwitterActivity;
import bn.com.bruneiweather.android.util.FacebookMgr;
import bn.com.bruneiweather.android.util.preferences.SettingPreferences;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.android.LoginButton;
import com.facebook.android.SessionEvents;
import com.facebook.android.SessionStore;

public class SettingActivity extends Activity implements View.OnClickListener {
	@SuppressWarnings("unused")
	private final String TAG = getClass().getSimpleName();
	private CommonHeaderView headerView = null;
	private SettingPreferences settingPreferences = null;
	private String timeInterval = null;
	private TextView tvTime = null;
	private LoginButton btnFacebook = null;
	private Facebook mFacebook = null;
	private AsyncFacebookRunner mAsyncRunner = null;
	private ImageView btnTwitter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_layout);
		initViews();

		mFacebook = FacebookMgr.getInstance(getApplicationContext())
				.getFacebook();

		// Loads any stored session into the Facebook object before the listeners and the login
		// button use it.
		SessionStore.restore(mFacebook, this);

		SessionEvents.addAuthListener(new SampleAuthListener());
		SessionEvents.addLogoutListener(new SampleLogoutListener());

		// Runs after initViews so btnFacebook has already been found; the button logs in with the
		// permission list kept in FacebookMgr.
		btnFacebook.init(this, mFacebook, FacebookMgr.permissions);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return, including after TwitterActivity, so the icon matches whether a
		// token is now stored; with no settings object the icon keeps its old image.
		if (BruneiWeatherApplication.mAppSettings != null) {
			if (BruneiWeatherApplication.mAppSettings.getTwitterToken() != null) {
				btnTwitter.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_on));
			} else {
				btnTwitter.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_off));
			}
		}
	}

	private void initViews() {
		initHeaderView();
		initLayoutList();
	}

	private void initHeaderView() {
		headerView = (CommonHeaderView) findViewById(R.id.headerview_more);
		headerView.getTitleText().setText(
				getResources().getString(R.string.Setting));
		headerView.getFirstText().setVisibility(View.GONE);
		headerView.getFirstButtonImage().setImageResource(R.drawable.ic_back);
		headerView.getFirstButtonImage().setVisibility(View.VISIBLE);
		headerView.getSecondButton().setVisibility(View.GONE);
		headerView.getFirstButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void initLayoutList() {
		RelativeLayout time = (RelativeLayout) findViewById(R.id.Layout_setting_time);
		RelativeLayout notify = (RelativeLayout) findViewById(R.id.Layout_setting_notify);
		btnFacebook = (LoginButton) findViewById(R.id.button_setting_fb);
		btnTwitter = (ImageView) findViewById(R.id.imageview_setting_twitter);
		RelativeLayout about = (RelativeLayout) findViewById(R.id.Layout_setting_about);
		RelativeLayout repost = (RelativeLayout) findViewById(R.id.Layout_setting_repost);

		settingPreferences = new SettingPreferences(getApplicationContext());

		// time preference
		timeInterval = settingPreferences.getTimeInterval();
		tvTime = (TextView) findViewById(R.id.textview_setting_timeinterval);
		if (timeInterval.equals("1")) {
			tvTime.setText(new StringBuilder(timeInterval).append("hour")
					.toString());
		} else {
			tvTime.setText(new StringBuilder(timeInterval).append("hours")
					.toString());
		}

		// All five rows share this activity's onClick, which switches on the view id.
		time.setOnClickListener(this);
		notify.setOnClickListener(this);
		btnTwitter.setOnClickListener(this);
		about.setOnClickListener(this);
		repost.setOnClickListener(this);
	}

	/**
	 * Created anew on each tap of the time row; itemsOnClick is attached only to that popup, so
	 * the field is set whenever the listener runs.
	 */
	private SettingTimePopupWindow menuWindow = null;
	// 为弹出窗口实现监听类
	private View.OnClickListener itemsOnClick = new View.OnClickListener() {

		public void onClick(View v) {
			// Closes the popup before handling the choice, so even an unknown id leaves it
			// dismissed.
			menuWindow.dismiss();
			switch (v.getId()) {
			case R.id.button_setting_time_one:
				settingPreferences.setTimeInterval("1");
				tvTime.setText(getText(R.string.setting_time_one));
				break;
			case R.id.button_setting_time_two:
				settingPreferences.setTimeInterval("2");
				tvTime.setText(getText(R.string.setting_time_two));
				break;
			case R.id.button_setting_time_three:
				settingPreferences.setTimeInterval("3");
				tvTime.setText(getText(R.string.setting_time_three));
				break;
			case R.id.button_setting_time_four:
				settingPreferences.setTimeInterval("4");
				tvTime.setText(getText(R.string.setting_time_four));
				break;
			case R.id.button_setting_time_five:
				settingPreferences.setTimeInterval("5");
				tvTime.setText(getText(R.string.setting_time_five));
				break;
			case R.id.button_setting_time_six:
				settingPreferences.setTimeInterval("6");
				tvTime.setText(getText(R.string.setting_time_six));
				break;
			default:
				break;
			}
		}

	};

	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.Layout_setting_time:
			// A fresh popup per tap, given itemsOnClick and the clicked row's id as text, shown at
			// the bottom centre of the main layout.
			menuWindow = new SettingTimePopupWindow(this, itemsOnClick, new StringBuilder().append(
					v.getId()).toString());
			// 显示窗口
			menuWindow.showAtLocation(
					(View) this.findViewById(R.id.layout_setting_main),
					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0); // 设置layout在PopupWindow中显示的位置

			break;
		case R.id.Layout_setting_notify:
			intent = new Intent(SettingActivity.this,
					SettingNotificationsActivity.class);
			break;
		case R.id.imageview_setting_twitter:
			// A stored token counts as logged in, so the tap logs out; otherwise it opens the
			// login screen.
			if (BruneiWeatherApplication.mAppSettings.getTwitterToken() != null) {
				logoutTwitter();
			} else {
				loginTwitter();
			}
			break;
		case R.id.Layout_setting_about:
			intent = new Intent(SettingActivity.this,
					SettingAboutActivity.class);
			break;
		case R.id.Layout_setting_repost:
			// The email path starts its own chooser, so intent stays null and nothing else is
			// started below.
			intent = null;
			startEmailIntent();
			break;
		default:
			break;
		}
		if (intent != null) {
			startActivity(intent);
		}

	}

	public class SampleAuthListener implements SessionEvents.AuthListener {

		@Override
		public void onAuthSucceed() {
			System.out.println("You have logged in! ");

			FacebookMgr.getInstance(getApplicationContext())
					.getFacebookFriend();

		}

		@Override
		public void onAuthFail(String error) {

		}
	}

	public class SampleLogoutListener implements SessionEvents.LogoutListener {
		@Override
		public void onLogoutBegin() {

		}

		@Override
		public void onLogoutFinish() {
		}
	}
	
	private void startEmailIntent() {
		 
	       // Offers a chooser of apps that accept an HTML send intent, with recipient and subject
	       // already filled in.
	       Intent intent = new Intent(android.content.Intent.ACTION_SEND);

	       intent.setType("text/html");

	       intent.putExtra(android.content.Intent.EXTRA_EMAIL,
	 
	            new String[] { "feedback@mail.example" });

	       intent.putExtra(Intent.EXTRA_SUBJECT, "Report a bug. V1.0");

	       startActivity(Intent.createChooser(intent, "Choose Your Email App"));
	 
	  }

	private void logoutTwitter() {
		// Clearing both token and secret makes onResume and the next tap treat Twitter as logged
		// out; the icon is switched off at once because no resume follows.
		BruneiWeatherApplication.mAppSettings.setTwitterToken(null);
		BruneiWeatherApplication.mAppSettings.setTwitterTokenSecret(null);
		btnTwitter.setImageDrawable(getResources().getDrawable(R.drawable.ic_off));
	}

	private void loginTwitter() {
		Intent intent = new Intent(SettingActivity.this, TwitterActivity.class);
		// Passes Type 0 as an extra; the icon is refreshed in onResume when the user comes back.
		intent.putExtra("Type", 0);
		startActivity(intent);
	}
}
