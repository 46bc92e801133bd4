/*
 * Shows the details of one weather warning taken from the static field warning, which a caller
 * must set before starting this activity. onCreate loads the layout, then initViews fills the
 * header and the content from that same object. Colour and audience strings are lowercased and
 * looked up in two drawable maps, with a fallback where no key matches. The validity line is
 * worked out from the issue time plus a duration.
 */
package bn.com.bruneiweather.android.ui.map;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import bn.com.bruneiweather.android.R;
import bn.com.bruneiweather.android.common.CommonHeaderView;
import bn.com.bruneiweather.android.model.bo.WarningBo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class WarningActivity extends Activity {
	/**
	 * Static, so it is shared by every instance and keeps its value after the activity finishes;
	 * if it is null when the activity opens, the layout stays at its defaults.
	 */
	public static WarningBo.Data warning = null;
	/**
	 * Keys are lowercase because initContent lowercases warningColor before the lookup, so "Red"
	 * still matches "red".
	 */
	private HashMap<String, Integer> ColorMap = new HashMap<String, Integer>() {
		{
			put("yellow", R.drawable.warning_color_yellow);
			put("red", R.drawable.warning_color_red);
			put("orange", R.drawable.warning_color_orange);
		}
	};
	/**
	 * Keys must match the lowercased target_audience exactly, including spaces and the slash; any
	 * other value gets the ic_no_audience icon in initHeader.
	 */
	private HashMap<String, Integer> TargetMap = new HashMap<String, Integer>() {
		{
			put("mariners", R.drawable.ic_mariners);
			put("fisherman", R.drawable.ic_fishermen);
			put("road users", R.drawable.ic_road_user);
			put("golfers / outdoor activities", R.drawable.ic_outdoor);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map_warning);

		initViews();
	}

	private void initViews() {
		if (warning != null) {
			initHeader();
			initContent();
		}
	}

	private void initHeader() {
		CommonHeaderView headerView = (CommonHeaderView) findViewById(R.id.headerview_warning);
		headerView
				.getTitleText()
				.setText(
						getResources().getString(R.string.WarningHeader)); // header
		headerView.getFirstText().setVisibility(View.GONE);
		headerView.getSecondText().setVisibility(View.GONE);
		String key = null;
		if (warning.data.target_audience != null) {
			key = warning.data.target_audience.toLowerCase();
		}
		if (key != null && TargetMap.containsKey(key))
			headerView.getFirstButtonImage().setBackgroundResource(
					TargetMap.get(key));
		else
			headerView.getFirstButtonImage().setBackgroundResource(
					R.drawable.ic_no_audience);
		headerView.getSecondButtonImage().setBackgroundResource(
				R.drawable.ic_cancel);
		headerView.getFirstButtonImage().setVisibility(View.VISIBLE);
		headerView.getSecondButtonImage().setVisibility(View.VISIBLE);

		// Only the second (cancel) button closes the screen; the first button only shows the
		// audience icon.
		headerView.getSecondButton().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void initContent() {
		LinearLayout layout = (LinearLayout) findViewById(R.id.linearlayout_warning_bar);
		String key = null;
		if (warning.data.warningColor != null) {
			key = warning.data.warningColor.toLowerCase();
		}
		// An unknown or null colour has no else branch, so the bar keeps the background set in the
		// layout.
		if (key != null && ColorMap.containsKey(key))
			layout.setBackgroundResource(ColorMap.get(key));
		TextView typeTv = (TextView) findViewById(R.id.textview_warning_type);
		TextView audienceTv = (TextView) findViewById(R.id.textview_warning_audience);
		TextView categoryTv = (TextView) findViewById(R.id.textview_warning_category);
		TextView validityTv = (TextView) findViewById(R.id.textview_warning_validity);
		TextView areaTv = (TextView) findViewById(R.id.textview_warning_area);
		TextView remarksTv = (TextView) findViewById(R.id.textview_warning_remarks);

		typeTv.setText(warning.data.warningType);
		if (warning.data.target_audience != null)
			audienceTv.setText(warning.data.target_audience);
		else
			audienceTv.setText("");
		categoryTv.setText(warning.data.warningColor);
		areaTv.setText(warning.data.areaAffected);
		remarksTv.setText(warning.data.expectedResult);

		// Stays empty if any parsing step below fails, so the validity view is blanked rather than
		// left partial.
		String datatime = "";
		try {
			SimpleDateFormat formatter = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
			// issueDate must match "yyyy-MM-dd HH:mm:ss" or parse throws and control jumps to the
			// catch.
			Date issueDate = formatter.parse(warning.data.issueDate);
			Date dura = format.parse(warning.data.duration);
			// Converts "HH:mm:ss" to milliseconds by hand, for example "06:30:00" gives 6*3600 +
			// 30*60 = 23400 seconds, then 23400000 ms; fewer than three parts or non-digits throw
			// and are caught.
			String[] duraTime = warning.data.duration.split(":");
			long duraL = Integer.parseInt(duraTime[0]) * 3600
					+ Integer.parseInt(duraTime[1]) * 60
					+ Integer.parseInt(duraTime[2]);
			duraL = duraL * 1000;
			formatter = new SimpleDateFormat("h.mm a, dd-MMM-yyyy");
			SimpleDateFormat formatter1 = new SimpleDateFormat(
					"h.mm a, dd-MMM-yyyy");

			// End of validity is issue time plus duration, so an issue at 08:00 with "06:30:00"
			// prints as "2.30 PM" on the same day.
			long duratime = issueDate.getTime() + duraL;
			dura = new Date(duratime);

			String issueStr = formatter.format(issueDate);
			String duraStr = formatter1.format(dura);
			datatime = "Issue Time: " + issueStr + ".\n";
			datatime += "Valid Until: " + duraStr + ".";
		} catch (Exception e) {
			e.printStackTrace();
		}
		validityTv.setText(datatime);
	}
}
