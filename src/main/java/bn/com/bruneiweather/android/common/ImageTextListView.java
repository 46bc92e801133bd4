/*
 * A pull-to-refresh list set up for image-and-text rows: each constructor runs init, which makes
 * the cache colour hint transparent, hides the vertical scroll bar, uses a transparent selector
 * and turns on header and footer dividers.
 */
package bn.com.bruneiweather.android.common;

import android.content.Context;
import android.util.AttributeSet;

import bn.com.bruneiweather.android.R;

public class ImageTextListView extends PullToRefreshListView {

	public ImageTextListView(Context context) {
		super(context);
		init();
	}

	public ImageTextListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ImageTextListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		this.setCacheColorHint(getResources().getColor(
				android.R.color.transparent));
		this.setVerticalScrollBarEnabled(false);
		this.setSelector(getResources().getDrawable(
				R.drawable.selector_transparent));
		this.setHeaderDividersEnabled(true);
		this.setFooterDividersEnabled(true);
	}

}
