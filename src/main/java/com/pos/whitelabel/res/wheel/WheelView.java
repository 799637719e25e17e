/*
 * The wheel is rebuilt rather than scrolled. rebuild replaces all children with visibleItems rows
 * of equal height, taken from the adapter around currentItem. It runs from onMeasure when dirty is
 * set, or directly from setCurrentItem when the index changes. onInterceptTouchEvent takes over a
 * vertical drag once it passes the touch slop, so row click listeners only get taps. onTouchEvent
 * then turns the drag distance into whole-row steps of setCurrentItem.
 */
package com.pos.whitelabel.res.wheel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import com.pos.whitelabel.res.wheel.adapters.WheelViewAdapter;

/**
 * Vertical wheel picker. It shows visibleItems rows from the adapter with the current item in the
 * middle row. Dragging moves the current item by one per row height; tapping a row makes it
 * current.
 */
public class WheelView extends LinearLayout {

	/**
	 * Translucent fill behind the current row.
	 */
	private static final int HIGHLIGHT_COLOR = 0x3333B5E5;

	private WheelViewAdapter viewAdapter;
	private int visibleItems = 5;
	private int currentItem = 0;
	// Rows are built lazily: the adapter may not be ready when it is set.
	private boolean dirty = true;

	private final int touchSlop;
	private float lastY;
	/**
	 * Drag distance not yet turned into a row change; it is positive when the finger moves up.
	 */
	private float dragged;
	private boolean scrolling;

	private OnClickListener rowClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The middle child shows currentItem, so child i shows currentItem - visibleItems / 2
			// + i: with 5 rows and item 10, a tap on child 4 selects item 12.
			int index = currentItem - visibleItems / 2 + indexOfChild(v);
			setCurrentItem(index);
		}
	};

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setViewAdapter(WheelViewAdapter adapter) {
		viewAdapter = adapter;
		invalidateWheel();
	}

	public void setVisibleItems(int count) {
		// At least one row, so the row-height division in onTouchEvent never divides by zero.
		visibleItems = Math.max(count, 1);
		invalidateWheel();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/**
	 * Moves the wheel to index, clamped to the adapter's items. Ignored without an adapter or
	 * items.
	 */
	public void setCurrentItem(int index) {
		if (viewAdapter == null || viewAdapter.getItemsCount() == 0) return;
		// Example: with 7 items, 9 becomes 6 and -2 becomes 0.
		index = Math.max(0, Math.min(index, viewAdapter.getItemsCount() - 1));
		int old = currentItem;
		currentItem = index;
		// A pending invalidateWheel forces a rebuild even when the index is unchanged.
		if (old != index || dirty) {
			rebuild();
			requestLayout();
			invalidate();
		}
	}

	private void invalidateWheel() {
		dirty = true;
		requestLayout();
		invalidate();
	}

	// Uses the in-layout calls so it can run from onMeasure.
	private void rebuild() {
		dirty = false;
		removeAllViewsInLayout();
		if (viewAdapter == null) return;
		int count = viewAdapter.getItemsCount();
		// Keeps currentItem valid when a new adapter has fewer items.
		if (currentItem >= count) currentItem = Math.max(count - 1, 0);
		// Slots before the first item or past the last are filled from getEmptyItem: with 5 rows
		// and item 0, the first two slots are empty.
		int first = currentItem - visibleItems / 2;
		for (int i = 0; i < visibleItems; i++) {
			int index = first + i;
			View row = (index >= 0 && index < count) ? viewAdapter.getItem(index, null, this) : viewAdapter.getEmptyItem(null, this);
			// A missing row becomes a blank View, so every slot still takes one row of height.
			if (row == null) {
				row = new View(getContext());
			} else if (index >= 0 && index < count) {
				// Only real items get the click listener and the highlight.
				row.setOnClickListener(rowClick);
				if (index == currentItem) row.setBackgroundColor(HIGHLIGHT_COLOR);
			}
			// Height 0 with weight 1 shares the wheel's height equally among the rows.
			addViewInLayout(row, -1, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (dirty) rebuild();
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				lastY = event.getY();
				dragged = 0;
				break;
			case MotionEvent.ACTION_MOVE:
				// Takes the gesture from the row once the finger moves past the slop, so a drag
				// never ends as a row click.
				if (Math.abs(event.getY() - lastY) > touchSlop) {
					startScrolling(event);
					return true;
				}
				break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				lastY = event.getY();
				dragged = 0;
				break;
			case MotionEvent.ACTION_MOVE:
				if (!scrolling) {
					// A drag that starts on the wheel itself, where no child took the touch, also
					// waits for the slop.
					if (Math.abs(event.getY() - lastY) <= touchSlop) break;
					startScrolling(event);
				}
				dragged += lastY - event.getY();
				lastY = event.getY();
				int rowHeight = getHeight() / visibleItems;
				if (rowHeight > 0) {
					// Truncation keeps the remainder: with 60 px rows, a 130 px drag moves two
					// items and leaves 10 px.
					int steps = (int) (dragged / rowHeight);
					if (steps != 0) {
						dragged -= steps * rowHeight;
						// setCurrentItem clamps, so dragging past either end stops at the first or
						// last item, and the extra distance is discarded.
						setCurrentItem(currentItem + steps);
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				scrolling = false;
				break;
		}
		return true;
	}

	private void startScrolling(MotionEvent event) {
		scrolling = true;
		lastY = event.getY();
		dragged = 0;
		// Keeps a scrolling parent from taking the drag while the wheel turns.
		if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
	}
}
