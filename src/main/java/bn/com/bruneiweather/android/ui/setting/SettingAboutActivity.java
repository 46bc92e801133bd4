/*
 * Shows a static about screen. onCreate sets the layout, then configures the shared header view
 * with a title and a back image that closes the activity.
 */
package bn.com.bruneiweather.android.ui.setting;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import bn.com.bruneiweather.android.R;
import bn.com.bruneiweather.android.common.CommonHeaderView;

public class SettingAboutActivity extends Activity {

	private CommonHeaderView headerView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_about_layout);
		initViews();
	}

	private void initViews() {
		initHeaderView();
	}

	/**
	 * Hides the header's text action and second button, so the back image is the only control in
	 * the header.
	 */
	private void initHeaderView() {
		headerView = (CommonHeaderView) findViewById(R.id.headerview_setting_about);
		headerView.getTitleText()
				.setText(getResources().getString(R.string.SettingAboutTitle));
		headerView.getFirstText().setVisibility(View.GONE);
		headerView.getFirstButtonImage().setImageResource(R.drawable.ic_back);
		headerView.getFirstButtonImage().setVisibility(View.VISIBLE);
		headerView.getSecondButton().setVisibility(View.GONE);
		// The listener goes on the first button, not the image, and finishing returns to whichever
		// screen started this one.
		headerView.getFirstButton().setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});
	}
}
