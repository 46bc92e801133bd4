/*
 * Checks layout fit on a small 320 by 533 dp hdpi screen with native graphics, so text is measured
 * with real font metrics. A red strong-wind warning is set on the stub server, and the map screen
 * opens at a simulated location. Three things are then measured. Each field of a post's info
 * window must lie inside the window, with its text fitting its width. The warning screen's
 * validity text must fit its box. The menu's notification count must stay left of the content
 * frame while the menu is open. The After hook clears the warning so later tests get none.
 */
package bn.com.bruneiweather.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import bn.com.bruneiweather.android.ui.map.MainMapActivity;
import bn.com.bruneiweather.android.ui.map.WarningActivity;

/** On a phone 320 dp wide, with real text measures: the controls the code fills show whole. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h533dp-hdpi")
public class ScreenFitTest {
	@After
	public void close() {
		Backend.server.setWarning(null);
	}

	@Test
	public void infoWindowWarningAndOpenMenuShowWhatTheCodeSets() throws Exception {
		// Started first so that Backend.server is set before the warning is placed on it.
		Backend.start();
		Backend.server.setWarning("{\"warningType\":\"Strong Wind\",\"warningColor\":\"Red\",\"target_audience\":\"Mariners\","
				+ "\"areaAffected\":\"Brunei Bay\",\"expectedResult\":\"Rough seas\",\"issueDate\":\"2026-03-05 09:00:00\",\"duration\":\"02:30:00\"}");
		Backend.locate(4.8950, 114.9350);
		MainMapActivity main = Robolectric.buildActivity(MainMapActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MainMapActivity.class)).setup().get();
		Backend.waitFor(() -> main.getMapFragment().mMap != null && main.getMapFragment().mMap.getMarkers().size() > 1);

		// Index 1 exists once the wait passes, since the wait requires more than one marker.
		Marker marker = main.getMapFragment().mMap.getMarkers().get(1);
		main.getMapFragment().mMap.performMarkerClick(marker);
		ViewGroup window = (ViewGroup) marker.getInfoWindowView();
		// A size-0 UNSPECIFIED spec lets the window take its natural size; measure and layout are
		// run by hand because the window is not attached to a shown view, and without layout every
		// child width would be 0.
		int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		window.measure(spec, spec);
		window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
		for (int id : new int[] { R.id.textview_post_profile_name, R.id.textview_post_location, R.id.textview_post_time,
				R.id.ic_post_weather, R.id.imageview_post_bg, R.id.textview_post_like, R.id.textview_post_comment,
				R.id.imageView_post_flag }) {
			View v = window.findViewById(id);
			Rect r = new Rect(0, 0, v.getWidth(), v.getHeight());
			// Maps the child's bounds into the window's coordinates, so r.right is its right edge
			// measured from the window's left edge, and it must not pass the window's width.
			window.offsetDescendantRectToMyCoords(v, r);
			assertTrue(v.getResources().getResourceEntryName(id), v.getWidth() > 0 && r.right <= window.getWidth());
			// For text fields, the painted width of the full text must fit the view's width, so
			// nothing is cut off; the resource entry name is the failure message.
			if (v instanceof TextView)
				assertTrue(v.getResources().getResourceEntryName(id), ((TextView) v).getPaint().measureText(((TextView) v).getText().toString()) <= v.getWidth());
		}

		View icon = main.findViewById(R.id.imageView_map_warning);
		// The warning icon turns visible only after the app has fetched the warning from the stub
		// server, so the looper runs until it does.
		Backend.waitFor(() -> icon.getVisibility() == View.VISIBLE);
		icon.performClick();
		WarningActivity warning = Robolectric.buildActivity(WarningActivity.class, shadowOf(main).getNextStartedActivity()).setup().visible().get();
		TextView validity = (TextView) warning.findViewById(R.id.textview_warning_validity);
		// visible() attaches the warning screen's window so that its views get laid out; the
		// text's layout stays null until that first pass.
		Backend.waitFor(() -> validity.getLayout() != null);
		assertTrue(validity.getText().toString().contains("Valid Until"));
		// The laid-out text's height must fit within the view's height less its top and bottom
		// padding, so no line is clipped.
		assertTrue(validity.getLayout().getHeight() <= validity.getHeight() - validity.getTotalPaddingTop() - validity.getTotalPaddingBottom());

		main.toggle();
		View count = main.findViewById(R.id.textview_menu_notification_num);
		// Made visible by hand so it takes part in layout; the looper then runs until its layout
		// request is served, so the position read next is current.
		count.setVisibility(View.VISIBLE);
		int[] at = new int[2], content = new int[2];
		Backend.waitFor(() -> !count.isLayoutRequested());
		count.getLocationInWindow(at);
		main.findViewById(R.id.content_frame).getLocationInWindow(content);
		// The count's right edge, at[0] plus its width, must be at or left of the content frame's
		// left edge in window coordinates.
		assertTrue(at[0] + count.getWidth() <= content[0]);
	}
}
