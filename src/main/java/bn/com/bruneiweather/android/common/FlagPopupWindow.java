/*
 * Full-width popup menu with Flag, Delete and Cancel buttons for a post identified by a string id.
 * Flag and Delete share the caller's listener, which can tell them apart by view and read the id
 * back through getId. Cancel, or a release above the menu, dismisses the popup. Delete stays
 * hidden until setDeleteVisible(true) is called.
 */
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

public class FlagPopupWindow extends PopupWindow {
	
	private Button btnFlag;
	private Button btnDelete;
	private Button btnCancel;
	private View mMenuView;
	private String id;
	
	public FlagPopupWindow(Activity context, View.OnClickListener itemsOnClick, String id) {
		super(context);
		this.id = id;
		
		LayoutInflater inflater = (LayoutInflater) context
		.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.ctrl_menu_dialog, null);
		btnFlag = (Button) mMenuView.findViewById(R.id.button_post_flag);
		btnCancel = (Button) mMenuView.findViewById(R.id.button_post_flag_cancel);
		btnDelete = (Button) mMenuView.findViewById(R.id.button_post_delete);
		
		//取消按钮  
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//销毁弹出框  
				dismiss();  
			}
		});
		//设置按钮监听  
		btnFlag.setOnClickListener(itemsOnClick);
		btnDelete.setOnClickListener(itemsOnClick);
		
		// Hidden by default; the caller turns it on per post through setDeleteVisible.
		btnDelete.setVisibility(View.GONE);
		
		//设置弹出窗体的View  
		this.setContentView(mMenuView);
		//设置弹出窗体的宽  
		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		//设置弹出窗体的高  
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		//设置弹出窗体可点击  
		this.setFocusable(true);
		//设置弹出窗体动画效果  
		this.setAnimationStyle(R.style.main_menu_animstyle);
		//实例化一个ColorDrawable颜色为半透明  
		ColorDrawable dw = new ColorDrawable(0xb0000000);
		//设置弹出窗体的背景  
		this.setBackgroundDrawable(dw);
		//mMenuView添加OnTouchListener监听判断获取触屏位置如果在选择框外面则销毁弹出框  
		mMenuView.setOnTouchListener(new View.OnTouchListener() {  
			public boolean onTouch(View v, MotionEvent event) {  
				// Top edge of the menu inside mMenuView; a release above it lands on the
				// background area outside the menu.
				int menuTop = mMenuView.findViewById(R.id.layout_menu).getTop();
				int y = (int) event.getY();
				// Only ACTION_UP is acted on: a release at y 120 with menuTop 300 dismisses, while
				// one at y 350 does not.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < menuTop) {
						dismiss();  
					}   
				}  
				// Returns true for every event, so all touches on mMenuView are consumed here.
				return true;  
			}
		});
	}
	
	public void setDeleteVisible(boolean isVisible) {
		if (isVisible) {
			btnDelete.setVisibility(View.VISIBLE);
		} else {
			btnDelete.setVisibility(View.GONE);
		}
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
