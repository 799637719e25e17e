/*
 * Subclasses supply getItemsCount and getItemText. getItem inflates a row when no cached view is
 * given, fills its text view and returns it to WheelView, which places it in a slot. getEmptyItem
 * only returns the cached view, so with WheelView's null argument the padding slots get null, and
 * WheelView puts blank views there instead.
 */
package com.pos.whitelabel.res.wheel.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Wheel adapter that inflates each row from a layout resource and writes getItemText into a
 * TextView of the row. A text resource of 0 means the row itself is the TextView.
 */
public abstract class AbstractWheelTextAdapter implements WheelViewAdapter {

	protected Context context;
	protected LayoutInflater inflater;
	protected int itemResourceId;
	protected int itemTextResourceId;

	protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource) {
		this.context = context;
		this.itemResourceId = itemResource;
		this.itemTextResourceId = itemTextResource;
		inflater = LayoutInflater.from(context);
	}

	public void setItemTextResource(int itemTextResourceId) {
		this.itemTextResourceId = itemTextResourceId;
	}

	/**
	 * Returns the text shown in the row at index.
	 */
	protected abstract CharSequence getItemText(int index);

	@Override
	public View getItem(int index, View cachedView, ViewGroup parent) {
		// Out-of-range indexes return null, and WheelView shows a blank View there.
		if (index < 0 || index >= getItemsCount()) return null;
		if (cachedView == null) cachedView = inflater.inflate(itemResourceId, parent, false);
		// With text resource 0, the inflated root must itself be a TextView or the cast throws
		// ClassCastException; a child id that is not found leaves the row's text unchanged.
		TextView text = (TextView) (itemTextResourceId == 0 ? cachedView : cachedView.findViewById(itemTextResourceId));
		if (text != null) {
			CharSequence value = getItemText(index);
			// A null text is replaced by an empty string before setText.
			text.setText(value == null ? "" : value);
		}
		return cachedView;
	}

	@Override
	public View getEmptyItem(View cachedView, ViewGroup parent) {
		return cachedView;
	}

	// The items never change: a wheel is given a new adapter for new items, so no observer is told
	// of anything.
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
	}
}
