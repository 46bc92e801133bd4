/*
 * Stand-in for the SlidingMenu library: a small working replacement, not the real library.
 * The menu view lies behind the content view and takes the width less the behind offset; when the
 * menu opens the content slides right by that width and leaves the behind offset of it in view.
 * There are no drag gestures: touch modes and shadow settings are only stored.
 */
package com.slidingmenu.lib;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int TOUCHMODE_NONE = 2;
	public static final int LEFT = 0;

	private View mMenu;
	private View mContent;
	private boolean mMenuShowing = false;
	private int mBehindOffset = 0;
	private int mTouchModeAbove = TOUCHMODE_MARGIN;
	private int mMode = LEFT;
	private int mShadowWidth;
	private int mShadowDrawableRes;
	private float mFadeDegree;

	public SlidingMenu(Context context) {
		super(context);
	}

	/** Puts the menu (behind) view under the content, replacing any previous one. */
	public void setMenu(View menu) {
		if (mMenu != null)
			removeView(mMenu);
		mMenu = menu;
		menu.setVisibility(mMenuShowing ? View.VISIBLE : View.GONE);
		addView(menu, 0);
	}

	/** Puts the content (above) view over the menu, replacing any previous one. */
	public void setContent(View content, ViewGroup.LayoutParams params) {
		if (mContent != null)
			removeView(mContent);
		mContent = content;
		addView(content, params);
		updateOffset();
	}

	public void toggle() {
		if (mMenuShowing)
			showContent();
		else
			showMenu();
	}

	private void showMenu() {
		mMenuShowing = true;
		if (mMenu != null)
			mMenu.setVisibility(View.VISIBLE);
		updateOffset();
	}

	public void showContent() {
		mMenuShowing = false;
		if (mMenu != null)
			mMenu.setVisibility(View.GONE);
		updateOffset();
	}

	/** There is no animation, so this is the same as {@link #showContent()}. */
	public void showContent(boolean animate) {
		showContent();
	}

	public boolean isMenuShowing() {
		return mMenuShowing;
	}

	private void updateOffset() {
		if (mMenu != null)
			((MarginLayoutParams) mMenu.getLayoutParams()).rightMargin = mBehindOffset;
		if (mContent == null)
			return;
		int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
		mContent.setTranslationX(mMenuShowing ? width - mBehindOffset : 0);
	}

	public void setBehindOffsetRes(int dimenRes) {
		mBehindOffset = getResources().getDimensionPixelSize(dimenRes);
		updateOffset();
	}

	public void setTouchModeAbove(int mode) {
		mTouchModeAbove = mode;
	}

	public void setMode(int mode) {
		mMode = mode;
	}

	public void setShadowWidthRes(int dimenRes) {
		mShadowWidth = getResources().getDimensionPixelSize(dimenRes);
	}

	public void setShadowDrawable(int drawableRes) {
		mShadowDrawableRes = drawableRes;
	}

	public void setFadeDegree(float degree) {
		mFadeDegree = degree;
	}
}
