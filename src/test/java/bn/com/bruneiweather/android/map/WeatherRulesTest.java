/*
 * Checks two rules without the stub server: which drawable WeatherType picks for a weather type
 * and a post author's id, and how WarningActivity shows a warning placed in its static field.
 * open() fills that field and then builds the screen, so each screen shows the warning set just
 * before it was built.
 */
package bn.com.bruneiweather.android.map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import bn.com.bruneiweather.android.R;
import bn.com.bruneiweather.android.common.CommonHeaderView;
import bn.com.bruneiweather.android.common.WeatherType;
import bn.com.bruneiweather.android.model.bo.WarningBo;
import bn.com.bruneiweather.android.ui.map.WarningActivity;
import bn.com.bruneiweather.android.util.CommonTools;

/** The rules the map's icons and the warning screen rest on. */
@RunWith(RobolectricTestRunner.class)
public class WeatherRulesTest {

	@Test
	public void weatherIconsTellOfficialPostsFromUsersAndMapFromList() {
		Context ctx = RuntimeEnvironment.getApplication();
		// Any id other than ADMIN_ID counts as a user's; admin + 1 is just an id that differs from
		// it.
		int admin = (int) CommonTools.ADMIN_ID, user = admin + 1;
		assertEquals(R.drawable.ic_rain_admin, WeatherType.getWeatherRes(ctx, WeatherType.Rain, admin));
		assertEquals(R.drawable.ic_rain, WeatherType.getWeatherRes(ctx, WeatherType.Rain, user));
		assertEquals(R.drawable.ic_haze_admin, WeatherType.getMapWeatherRes(ctx, WeatherType.Haze, admin));
		assertEquals(R.drawable.ic_haze_user, WeatherType.getMapWeatherRes(ctx, WeatherType.Haze, user));
		// Types 8 and -1 are out of range and give the cancel icon for either author.
		assertEquals(R.drawable.ic_cancel, WeatherType.getWeatherRes(ctx, 8, user));
		assertEquals(R.drawable.ic_cancel, WeatherType.getMapWeatherRes(ctx, -1, admin));
	}

	@Test
	public void warningIsValidForItsDurationAfterIssueAndShowsDefaultsForTheUnknown() {
		// 23:15 plus 1 h 50 min 30 s passes midnight, so the valid-until part moves to the next
		// day and year and is shown to the minute as 1.05 AM. The unknown audience gets the
		// no-audience icon, and the unknown colour is shown as given.
		WarningActivity screen = open("2026-12-31 23:15:00", "01:50:30", "Purple", "Divers");
		assertEquals("Issue Time: 11.15 PM, 31-Dec-2026.\nValid Until: 1.05 AM, 01-Jan-2027.",
				((TextView) screen.findViewById(R.id.textview_warning_validity)).getText().toString());
		assertEquals(R.drawable.ic_no_audience, shadowOf(((CommonHeaderView) screen.findViewById(R.id.headerview_warning))
				.getFirstButtonImage().getBackground()).getCreatedFromResId());
		assertEquals("Purple", ((TextView) screen.findViewById(R.id.textview_warning_category)).getText().toString());

		// A duration not in h:m:s form leaves the validity line empty; colour and audience match
		// regardless of case, giving the orange bar and the road-user icon.
		screen = open("2026-12-31 23:15:00", "2 hours", "orange", "road users");
		assertEquals("", ((TextView) screen.findViewById(R.id.textview_warning_validity)).getText().toString());
		assertEquals(R.drawable.warning_color_orange,
				shadowOf(screen.findViewById(R.id.linearlayout_warning_bar).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.ic_road_user, shadowOf(((CommonHeaderView) screen.findViewById(R.id.headerview_warning))
				.getFirstButtonImage().getBackground()).getCreatedFromResId());
	}

	/** The warning screen as the map's warning icon opens it: the warning in the static field. */
	private static WarningActivity open(String issueDate, String duration, String colour, String audience) {
		// warningOn is set to true, and the details go into the nested data object.
		WarningBo.Data warning = new WarningBo.Data();
		warning.warningOn = true;
		warning.data = new WarningBo.WeatherInfo();
		warning.data.issueDate = issueDate;
		warning.data.duration = duration;
		warning.data.warningColor = colour;
		warning.data.target_audience = audience;
		// The screen reads this static field, so it has to be set before the screen is built.
		WarningActivity.warning = warning;
		return Robolectric.buildActivity(WarningActivity.class).setup().get();
	}
}
