package bn.com.bruneiweather.android.common;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * Layout around the map. The map draws info windows as pictures, so their views never get
 * touches; this layout passes each touch on to the shown window's view as well, translated into
 * that view's coordinates.
 */
public class MapWrapperLayout extends RelativeLayout {

	private GoogleMap map;
	/**
	 * Distance in pixels from the marker's anchor point up to the bottom of its info window.
	 */
	private int bottomOffsetPixels;
	private Marker marker;
	private View infoWindow;

	public MapWrapperLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void init(GoogleMap map, int bottomOffsetPixels) {
		this.map = map;
		this.bottomOffsetPixels = bottomOffsetPixels;
	}

	/**
	 * Called for each window the map is about to show.
	 */
	public void setMarkerWithInfoWindow(Marker marker, View infoWindow) {
		this.marker = marker;
		this.infoWindow = infoWindow;
	}

	/**
	 * While a window is shown, the event goes to it first, moved so that the window's bottom
	 * centre sits bottomOffsetPixels above the marker's screen point. If the window does not
	 * consume it, the map gets it as usual.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean handled = false;
		if (map != null && marker != null && infoWindow != null
				&& marker.isInfoWindowShown()) {
			if (infoWindow.getWidth() == 0) {
				// Not laid out yet by the map: size it at its wanted size.
				int spec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
				infoWindow.measure(spec, spec);
				infoWindow.layout(0, 0, infoWindow.getMeasuredWidth(),
						infoWindow.getMeasuredHeight());
			}
			Point point = map.getProjection().toScreenLocation(marker.getPosition());
			MotionEvent copy = MotionEvent.obtain(ev);
			copy.offsetLocation(-point.x + infoWindow.getWidth() / 2,
					-point.y + infoWindow.getHeight() + bottomOffsetPixels);
			handled = infoWindow.dispatchTouchEvent(copy);
			copy.recycle();
		}
		return handled || super.dispatchTouchEvent(ev);
	}
}
