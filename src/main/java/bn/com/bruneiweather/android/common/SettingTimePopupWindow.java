package bn.com.bruneiweather.android.common;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import bn.com.bruneiweather.android.R;

/**
 * Full-width popup to pick the map's time interval: six buttons, 1 to 6 hours, and cancel. The
 * caller's listener tells the six apart by view id. id is the tapped row's view id, as the caller
 * passes it; nothing reads it back.
 */
public class SettingTimePopupWindow extends PopupWindow {

	private View mMenuView;

	public SettingTimePopupWindow(Activity context, View.OnClickListener itemsOnClick, String id) {
		super(context);

		LayoutInflater inflater = (LayoutInflater) context
		.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.ctrl_setting_time_dialog, null);

		int[] buttonIds = { R.id.button_setting_time_one, R.id.button_setting_time_two,
				R.id.button_setting_time_three, R.id.button_setting_time_four,
				R.id.button_setting_time_five, R.id.button_setting_time_six };
		for (int buttonId : buttonIds) {
			((Button) mMenuView.findViewById(buttonId)).setOnClickListener(itemsOnClick);
		}
		Button btnCancel = (Button) mMenuView.findViewById(R.id.button_setting_time_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});

		this.setContentView(mMenuView);
		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		this.setFocusable(true);
		this.setAnimationStyle(R.style.main_menu_animstyle);
		// Semi-transparent black behind the buttons.
		ColorDrawable dw = new ColorDrawable(0xb0000000);
		this.setBackgroundDrawable(dw);
		// A touch released above the button block closes the popup.
		mMenuView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				int height = mMenuView.findViewById(R.id.layout_setting_time_menu).getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < height) {
						dismiss();
					}
				}
				return true;
			}
		});
	}
}
