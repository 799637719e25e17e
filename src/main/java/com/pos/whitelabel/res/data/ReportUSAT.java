/*
 * Collects a report's merchants and creates list adapters that show merchant names or device
 * serial numbers. addTransaction groups transactions by merchant name. A known merchant passes the
 * transaction to its own device grouping, and an unknown name gets a new merchant built around the
 * transaction. addSingleMerchant and addSingleDevice append without that lookup, so the list can
 * hold several merchants with the same name. Both adapters take the context stored by the
 * constructor and inflate the same single-label row layout.
 */
package com.pos.whitelabel.res.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pos.whitelabel.company.R;

import java.util.ArrayList;
import java.util.List;

public class ReportUSAT {
	
	private Context mContext;
	
	private String runDate = "";
	private List<ReportUSATMerchant> listMerchant;
	/**
	 * Each keeps the adapter from the latest create call, replacing the previous one.
	 */
	USATMerchantAdapter usatMerchantAdapter;
	USATDeviceAdapter usatDeviceAdapter;
	
	public ReportUSAT(Context ctx){
		
		this.mContext = ctx;
		
		setListMerchant(new ArrayList<ReportUSATMerchant>());
		
	}
	
	public void addTransaction(ReportUSATTransaction usatTransaction){
		
		int positionMerchant = 0;
		boolean isExist = false;
		
		// The loop never stops early, so with duplicate names the last match wins. Example: for
		// merchants A, B, A and a transaction for A, positionMerchant ends at 2.
		for(int i=0; i<getListMerchant().size(); i++){
			
			String currentMerchantName = getListMerchant().get(i).getMerchantName();
			
			// An exact, case-sensitive match; a stored merchant with a null name makes this throw.
			if(currentMerchantName.equals(usatTransaction.getMerchantName())){
				isExist = true;
				positionMerchant = i;
			}
			
		}
		
		if(isExist){
			
			getListMerchant().get(positionMerchant).addTransaction(usatTransaction);
			
		} else {
			
			ReportUSATMerchant newMerchant = new ReportUSATMerchant(usatTransaction.getMerchantName());
			// A brand-new merchant has no devices, so the device lookup is skipped and a device is
			// created directly.
			newMerchant.addNewTransaction(usatTransaction);
			getListMerchant().add(newMerchant);
			
		}
		
	}
	
	public void addSingleMerchant(ReportUSATMerchant usatMerchant){
		
		getListMerchant().add(usatMerchant);
		
	}
	
	public void addSingleDevice(ReportUSATMerchant usatMerchant, ReportUSATDevice usatDevice){
		
		// Copies only the name of the given merchant, not its devices, and adds a new entry even
		// if that name is already listed.
		ReportUSATMerchant newMerchant = new ReportUSATMerchant(usatMerchant.getMerchantName());
		newMerchant.addSingleDevice(usatDevice);
		getListMerchant().add(newMerchant);
		
	}
	
	public List<ReportUSATMerchant> getListMerchant() {
		return listMerchant;
	}

	public void setListMerchant(List<ReportUSATMerchant> listMerchant) {
		this.listMerchant = listMerchant;
	}

	public String getRunDate() {
		return runDate;
	}

	public void setRunDate(String runDate) {
		this.runDate = runDate;
	}
	
	public USATMerchantAdapter createUSATMerchantAdapter(LayoutInflater inflater, List<ReportUSATMerchant> merchants) {
		usatMerchantAdapter = new USATMerchantAdapter(inflater, merchants);
	    return usatMerchantAdapter;
	}
	
	public USATDeviceAdapter createUSATDeviceAdapter(LayoutInflater inflater, List<ReportUSATDevice> devices) {
		usatDeviceAdapter = new USATDeviceAdapter(inflater, devices);
	    return usatDeviceAdapter;
	}
	
	public class USATMerchantAdapter extends ArrayAdapter<ReportUSATMerchant> {
		
		LayoutInflater mInflater;
		
	    USATMerchantAdapter(LayoutInflater inflater, List<ReportUSATMerchant> merchants) {
	      // The list is handed to ArrayAdapter, so getItem reads from it directly.
	      super(mContext, R.layout.list_single_item, merchants);
	      mInflater = inflater;
	    }
	    
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	
	    	View row = mInflater.inflate(R.layout.list_single_item, parent, false);
	    	
	    	TextView list_single_item_label = (TextView)row.findViewById(R.id.list_single_item_label);
	    	// The row label is the merchant name.
	    	list_single_item_label.setText(getItem(position).getMerchantName());
	    	
	        return(row);
	    }
	}
	
public class USATDeviceAdapter extends ArrayAdapter<ReportUSATDevice> {
		
		LayoutInflater mInflater;
		
	    USATDeviceAdapter(LayoutInflater inflater, List<ReportUSATDevice> devices) {
	      super(mContext, R.layout.list_single_item, devices);
	      mInflater = inflater;
	    }
	    
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	
	    	View row = mInflater.inflate(R.layout.list_single_item, parent, false);
	    	
	    	TextView list_single_item_label = (TextView)row.findViewById(R.id.list_single_item_label);
	    	// The row label is the serial number, which is empty for devices built with the
	    	// one-argument constructor.
	    	list_single_item_label.setText(getItem(position).getDeviceSN());
	    	
	        return(row);
	    }
	}
	
}
