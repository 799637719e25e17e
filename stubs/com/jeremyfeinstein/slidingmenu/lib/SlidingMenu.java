/*
 * Plain stand-in for the outside SlidingMenu library, which no registry serves. Written from its
 * callers (CartActivity, CartWithManualActivity): the menu ("behind") view is laid over the
 * content when shown, leaving a dimmed strip of content of the behind offset's width, and is
 * hidden when the content is shown. There is no sliding animation.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	/** Side the menu is shown on. */
	public static final int LEFT = 0;
	public static final int RIGHT = 1;

	/** Touch modes of the content: with FULLSCREEN a swipe away from the menu side anywhere opens the menu. */
	public static final int TOUCHMODE_NONE = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;

	public interface OnOpenedListener {
		void onOpened();
	}

	private final FrameLayout mAbove;
	private final View mDim;
	private final FrameLayout mBehind;
	private final View mShadow;
	private final int mTouchSlop;

	private int mMode = LEFT;
	private int mTouchModeAbove = TOUCHMODE_NONE;
	private int mBehindOffset = 0;
	private int mShadowWidth = 0;
	private float mFadeDegree = 0f;
	private boolean mMenuShowing = false;
	private OnOpenedListener mOpenedListener;
	private float mDownX, mDownY;

	public SlidingMenu(Context context) {
		super(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		mAbove = new FrameLayout(context);
		addView(mAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		// covers the content while the menu shows; a tap on the uncovered strip shows the content again
		mDim = new View(context);
		mDim.setBackgroundColor(Color.BLACK);
		mDim.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showContent();
			}
		});
		addView(mDim, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		mBehind = new FrameLayout(context);
		// opaque, and taps on its empty parts do not reach the content below
		TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.windowBackground });
		Drawable bg = a.getDrawable(0);
		a.recycle();
		if (bg != null) {
			mBehind.setBackgroundDrawable(bg);
		} else {
			mBehind.setBackgroundColor(Color.WHITE);
		}
		mBehind.setClickable(true);
		addView(mBehind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		mShadow = new View(context);
		addView(mShadow, new LayoutParams(0, LayoutParams.MATCH_PARENT));

		updateLayout();
	}

	private void updateLayout() {
		boolean right = mMode == RIGHT;
		LayoutParams lp = (LayoutParams) mBehind.getLayoutParams();
		lp.gravity = right ? Gravity.RIGHT : Gravity.LEFT;
		lp.leftMargin = right ? mBehindOffset : 0;
		lp.rightMargin = right ? 0 : mBehindOffset;
		mBehind.setLayoutParams(lp);

		// the shadow lies on the content, along the menu's inner edge
		int shadowMargin = Math.max(0, mBehindOffset - mShadowWidth);
		LayoutParams sp = (LayoutParams) mShadow.getLayoutParams();
		sp.width = mShadowWidth;
		sp.gravity = right ? Gravity.LEFT : Gravity.RIGHT;
		sp.leftMargin = right ? shadowMargin : 0;
		sp.rightMargin = right ? 0 : shadowMargin;
		mShadow.setLayoutParams(sp);

		mDim.setAlpha(mFadeDegree / 2f);
		int visibility = mMenuShowing ? VISIBLE : GONE;
		mDim.setVisibility(visibility);
		mBehind.setVisibility(visibility);
		mShadow.setVisibility(visibility);
	}

	public void setContent(View view) {
		mAbove.removeAllViews();
		if (view != null) {
			mAbove.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
	}

	public View getContent() {
		return mAbove.getChildCount() > 0 ? mAbove.getChildAt(0) : null;
	}

	public void setMenu(View view) {
		mBehind.removeAllViews();
		if (view != null) {
			mBehind.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
	}

	public void setMode(int mode) {
		// The library also accepts a LEFT_RIGHT mode (2) with a menu on each side; this stub has
		// neither that constant nor a second menu, and throws for it.
		if (mode != LEFT && mode != RIGHT) {
			throw new IllegalStateException("SlidingMenu mode must be LEFT or RIGHT");
		}
		mMode = mode;
		updateLayout();
	}

	/**
	 * Any value but TOUCHMODE_FULLSCREEN turns swiping off here. In this stub TOUCHMODE_NONE is 0,
	 * but in the library 0 is TOUCHMODE_MARGIN (a swipe from the edge opens the menu) and NONE is
	 * 2, and this stub has no margin mode.
	 */
	public void setTouchModeAbove(int mode) {
		mTouchModeAbove = mode;
	}

	public void setShadowWidthRes(int resId) {
		setShadowWidth(getResources().getDimensionPixelSize(resId));
	}

	public void setShadowWidth(int pixels) {
		mShadowWidth = pixels;
		updateLayout();
	}

	public void setShadowDrawable(int resId) {
		mShadow.setBackgroundResource(resId);
	}

	/** Width in pixels of the content strip left uncovered by the menu. */
	public void setBehindOffsetRes(int resId) {
		mBehindOffset = getResources().getDimensionPixelSize(resId);
		updateLayout();
	}

	/** How much the uncovered content is darkened while the menu shows, from 0 to 1. */
	public void setFadeDegree(float degree) {
		if (degree < 0f || degree > 1f) {
			throw new IllegalArgumentException("The fade degree must be between 0 and 1");
		}
		mFadeDegree = degree;
		updateLayout();
	}

	public void setOnOpenedListener(OnOpenedListener listener) {
		mOpenedListener = listener;
	}

	public boolean isMenuShowing() {
		return mMenuShowing;
	}

	/**
	 * The library offers showMenu and showContent as public, animated methods; here they are
	 * private and switch at once.
	 */
	private void showMenu() {
		if (mMenuShowing) {
			return;
		}
		mMenuShowing = true;
		updateLayout();
		if (mOpenedListener != null) {
			mOpenedListener.onOpened();
		}
	}

	private void showContent() {
		if (!mMenuShowing) {
			return;
		}
		mMenuShowing = false;
		updateLayout();
	}

	public void toggle() {
		if (mMenuShowing) {
			showContent();
		} else {
			showMenu();
		}
	}

	// A horizontal swipe over the content, away from the menu side, opens the menu.
	private boolean swipeOpensMenu(MotionEvent ev) {
		if (mMenuShowing || mTouchModeAbove != TOUCHMODE_FULLSCREEN) {
			return false;
		}
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mDownX = ev.getX();
			mDownY = ev.getY();
		} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
			float dx = (ev.getX() - mDownX) * (mMode == RIGHT ? -1 : 1);
			if (dx > mTouchSlop && dx > 2 * Math.abs(ev.getY() - mDownY)) {
				showMenu();
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return swipeOpensMenu(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		swipeOpensMenu(ev);
		return mTouchModeAbove == TOUCHMODE_FULLSCREEN;
	}
}
