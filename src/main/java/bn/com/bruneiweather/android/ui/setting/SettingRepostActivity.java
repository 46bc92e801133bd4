/*
 * Shows a repost screen whose header has a title and two text actions, cancel and send; cancel
 * closes the activity.
 */
package bn.com.bruneiweather.android.ui.setting;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import bn.com.bruneiweather.android.R;
import bn.com.bruneiweather.android.common.CommonHeaderView;

public class SettingRepostActivity extends Activity {
	private CommonHeaderView headerView=null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_repost_layout);
		initViews();
	}

	private void initViews(){
		initHeaderView();
	}

	/**
	 * Unlike the other setting screens, both header texts are labelled here instead of hiding the
	 * first and showing a back image.
	 */
	private void initHeaderView() {
		headerView = (CommonHeaderView) findViewById(R.id.headerview_setting_repost);
		headerView.getTitleText().setText(getResources().getString(R.string.RepostTitle));

		headerView.getFirstText().setText(getResources().getString(R.string.RepostCancel));
		headerView.getSecondText().setText(getResources().getString(R.string.RepostSend));

		// Cancel only finishes the activity, so nothing typed on the screen is kept.
		headerView.getFirstText().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		headerView.getSecondText().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});
	}
}
