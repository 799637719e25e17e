/*
 * View-based data source for a wheel. Besides the item count, it builds a View for each index from
 * an optional previously used view. It also takes DataSetObserver registrations so observers can
 * learn when the data changes.
 */
package com.pos.whitelabel.res.wheel.adapters;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

public interface WheelViewAdapter {
  
	/**
	 * Gets items count
	 * @return the count of wheel items
	 */
    public int getItemsCount();
    
    /**
	 * Gets a wheel item by index.
	 * @param index the item index
	 * @param cachedView the old view for reusing if possible
	 * @param parent the wheel container that will contain the view
	 * @return the wheel item View
	 */
    public View getItem(int index, View cachedView, ViewGroup parent);
    
    /**
     * Builds a view tied to no index; like getItem, it receives a cached view for reuse and the
     * parent wheel container.
     */
    public View getEmptyItem(View cachedView, ViewGroup parent);
    
    /**
     * Register an observer that is called when changes happen to the data used by this adapter.
     * @param observer the object that gets notified when the data set changes.
     */
    public void registerDataSetObserver(DataSetObserver observer);

    /**
     * Unregister an observer that has previously been registered with this adapter via registerDataSetObserver.
     * @param observer the object to unregister.
     */
    public void unregisterDataSetObserver(DataSetObserver observer);
}
