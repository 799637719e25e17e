/*
 * Plain stand-in for the outside SlidingMenu library, which no registry serves. Written from its
 * callers (CartActivity, CartWithManualActivity): an ActionBarSherlock activity whose content
 * view is put into a SlidingMenu, with a menu ("behind") view set by setBehindContentView.
 */
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockActivity;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingActivity extends SherlockActivity {

	private SlidingMenu mSlidingMenu;
	private boolean mSlidingActionBarEnabled = true;

	public SlidingMenu getSlidingMenu() {
		if (mSlidingMenu == null) {
			mSlidingMenu = new SlidingMenu(this);
		}
		return mSlidingMenu;
	}

	// The SlidingMenu becomes the window content the first time content is set.
	private void attachSlidingMenu() {
		if (getSlidingMenu().getParent() == null) {
			super.setContentView(mSlidingMenu, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}

	@Override
	public void setContentView(int layoutResID) {
		setContentView(getLayoutInflater().inflate(layoutResID, null));
	}

	@Override
	public void setContentView(View view) {
		attachSlidingMenu();
		mSlidingMenu.setContent(view);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		setContentView(view);
	}

	public void setBehindContentView(int layoutResID) {
		getSlidingMenu().setMenu(getLayoutInflater().inflate(layoutResID, null));
	}

	/**
	 * With true (the default) the menu also covers the action bar; with false it opens below it.
	 * Must be called before onPostCreate.
	 */
	public void setSlidingActionBarEnabled(boolean enabled) {
		// A call after onPostCreate is silently ignored here, unlike the library, which throws
		// IllegalStateException when the sliding action bar is set after onCreate.
		mSlidingActionBarEnabled = enabled;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		ViewGroup decor = (ViewGroup) getWindow().getDecorView();
		// Without both setContentView and setBehindContentView, the library throws
		// IllegalStateException in onPostCreate; this stub does not check.
		if (mSlidingActionBarEnabled && mSlidingMenu != null && mSlidingMenu.getParent() != decor) {
			// the content goes back to the window's content frame, and the decor's own child
			// (action bar and content frame) becomes the content of the SlidingMenu
			View content = mSlidingMenu.getContent();
			ViewGroup frame = (ViewGroup) mSlidingMenu.getParent();
			if (frame != null) {
				frame.removeView(mSlidingMenu);
				mSlidingMenu.setContent(null);
				if (content != null) {
					frame.addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				}
			}
			View decorChild = decor.getChildAt(0);
			decor.removeView(decorChild);
			mSlidingMenu.setContent(decorChild);
			decor.addView(mSlidingMenu, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}
}
