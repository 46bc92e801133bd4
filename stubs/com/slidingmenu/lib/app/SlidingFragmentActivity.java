/*
 * Stand-in for the SlidingMenu library's SlidingFragmentActivity: a small working replacement,
 * not the real library. The window holds one SlidingMenu: the view given to
 * setBehindContentView lies behind, the one given to setContentView above. Both stay in the
 * window, so findViewById finds the views of either.
 */
package com.slidingmenu.lib.app;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup.LayoutParams;

import com.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends FragmentActivity {
	private SlidingMenu mSlidingMenu;

	public SlidingMenu getSlidingMenu() {
		if (mSlidingMenu == null) {
			mSlidingMenu = new SlidingMenu(this);
			super.setContentView(mSlidingMenu);
		}
		return mSlidingMenu;
	}

	public void setBehindContentView(int layoutRes) {
		getSlidingMenu().setMenu(getLayoutInflater().inflate(layoutRes, getSlidingMenu(), false));
	}

	@Override
	public void setContentView(int layoutRes) {
		View view = getLayoutInflater().inflate(layoutRes, getSlidingMenu(), false);
		setContentView(view, view.getLayoutParams());
	}

	@Override
	public void setContentView(View view) {
		setContentView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	@Override
	public void setContentView(View view, LayoutParams params) {
		getSlidingMenu().setContent(view, params);
	}

	public void toggle() {
		getSlidingMenu().toggle();
	}

	/**
	 * Support-v4 r7 handles &lt;fragment&gt; tags only in the three-argument onCreateView, but
	 * newer platforms inflate through this four-argument one, which would hand them to the
	 * platform's own fragments. Send them to r7.
	 */
	@Override
	public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
		if ("fragment".equals(name))
			return onCreateView(name, context, attrs);
		return super.onCreateView(parent, name, context, attrs);
	}
}
