/*
 * List footer that shows one of four states: hidden, a Load more prompt, a spinner with Loading
 * text, or a network error message. It inflates its own layout into itself and starts in the MORE
 * state; getStatus returns the last value passed to setStatus.
 */
package bn.com.bruneiweather.android.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import bn.com.bruneiweather.android.R;

public class FooterView extends LinearLayout {

	public static final int HIDE = 0;
	public static final int MORE = 1;
	public static final int LOADING = 2;
	public static final int BADNETWORK = 3;

	private Context mContext;
	private ProgressBar progressBar;
	private TextView textView;
	private int curStatus;

	public FooterView(Context context,AttributeSet attrs) {
		super(context,attrs);
		mContext = context;
		init();
	}

	public FooterView(Context context) {
		super(context);
		mContext = context;
		init();
	}

	private void init() {
		LayoutInflater layoutInflater = LayoutInflater.from(mContext);
		// attachToRoot true adds the inflated views as children of this LinearLayout, so the
		// findViewById calls below find them.
		layoutInflater.inflate(R.layout.view_list_no_connect, this,true);

		progressBar = (ProgressBar) findViewById(R.id.footer_loading);
		textView = (TextView) findViewById(R.id.footview_text);

		setStatus(MORE);
	}
	
	/**
	 * 设置Footer状态
	 */
	public void setStatus(int status) {
		// Stored before the switch, so an unknown status is still returned by getStatus while the
		// views keep their previous state.
		curStatus = status;
		switch(status) {
			case HIDE:		// 隐藏
				// Children are left as they are; every other state sets this view back to VISIBLE,
				// so leaving HIDE needs no extra step.
				setVisibility(View.GONE);
				break;
				
			case MORE:		// 显示Load more
				progressBar.setVisibility(View.GONE);
				textView.setVisibility(View.VISIBLE);
				textView.setText("Load more");
				setVisibility(View.VISIBLE);
				break;
				
			case LOADING:	// 显示Loading
				progressBar.setVisibility(View.VISIBLE);
				textView.setVisibility(View.VISIBLE);
				textView.setText("Loading...");
				setVisibility(View.VISIBLE);
				break;
				
			case BADNETWORK:	// 显示网络不通
				progressBar.setVisibility(View.GONE);
				textView.setVisibility(View.VISIBLE);
				textView.setText("network error");
				setVisibility(View.VISIBLE);
				break;
		}
	}
	
	/**
	 * 获取footer状态
	 */
	public int getStatus() {
		return curStatus;
	}
}
