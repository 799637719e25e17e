/*
 * Wraps a LinearLayout of TextViews in a focusable PopupWindow. addActionItem builds each row and
 * binds its position and action id into the row's click handler, and show anchors the window as a
 * drop-down. Every dismissal, whether from an item, an outside tap or dismiss, passes through the
 * window's dismiss listener. That listener resets isDismissed and forwards to the
 * OnDismissListener.
 */
package com.pos.whitelabel.res.view.popup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Popup menu of ActionItems shown below an anchor view. Picking an item calls the
 * OnActionItemClickListener and then dismisses the popup; a tap outside it dismisses it too.
 */
public class QuickAction {

	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	public interface OnDismissListener {
		void onDismiss();
	}

	/** True until show() and again after any dismissal. */
	public boolean isDismissed = true;

	private final Context mContext;
	private final LinearLayout mTrack;
	private final PopupWindow mWindow;
	private int mItemCount = 0;
	private OnActionItemClickListener mItemClickListener;
	private OnDismissListener mDismissListener;

	/**
	 * @param orientation layout of the items: 0 in a row, otherwise in a column
	 */
	public QuickAction(Context context, int orientation) {
		mContext = context;
		mTrack = new LinearLayout(context);
		mTrack.setOrientation(orientation == 0 ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);

		// The window is focusable, so it takes key input while shown; with setOutsideTouchable, a
		// tap outside closes it.
		mWindow = new PopupWindow(mTrack, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		mWindow.setOutsideTouchable(true);
		mWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				// Runs for every dismissal, including those the window makes itself, so the flag
				// and the listener are updated however the popup closes.
				isDismissed = true;
				if (mDismissListener != null) {
					mDismissListener.onDismiss();
				}
			}
		});
	}

	public void addActionItem(final ActionItem action) {
		// The position is the order of adding, starting at 0, and is fixed into this row's click
		// handler.
		final int pos = mItemCount++;
		// 12 dp is used for the vertical padding and the icon gap; dp converts it with the current
		// display density.
		int pad = dp(12);

		TextView item = new TextView(mContext);
		item.setText(action.getTitle());
		item.setTextColor(Color.BLACK);
		item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		item.setGravity(Gravity.CENTER_VERTICAL);
		item.setPadding(dp(16), pad, dp(16), pad);
		item.setMinWidth(dp(120));
		if (action.getIcon() != null) {
			item.setCompoundDrawablesWithIntrinsicBounds(action.getIcon(), null, null, null);
			item.setCompoundDrawablePadding(pad);
		}
		item.setClickable(true);
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener runs before the popup closes, so during the call isDismissed is
				// still false.
				if (mItemClickListener != null) {
					mItemClickListener.onItemClick(QuickAction.this, pos, action.getActionId());
				}
				dismiss();
			}
		});
		mTrack.addView(item);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		mItemClickListener = listener;
	}

	public void setOnDismissListener(OnDismissListener listener) {
		mDismissListener = listener;
	}

	public void show(View anchor) {
		isDismissed = false;
		mWindow.showAsDropDown(anchor);
	}

	public void dismiss() {
		mWindow.dismiss();
		// Set here as well, so the flag is true even when the window's listener did not run.
		isDismissed = true;
	}

	private int dp(int value) {
		// The result is truncated: 12 dp at density 1.5 gives 18 px.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, mContext.getResources().getDisplayMetrics());
	}
}
