/*
 * Groups one merchant's transactions by device serial number. addTransaction reuses a device with
 * an equal serial or creates one, then files the transaction into one of that device's four lists
 * by its type code. addNewTransaction always creates a device, and addSingleDevice appends a given
 * device as is. ReportUSAT calls these methods to build the merchant-to-device report tree.
 */
package com.pos.whitelabel.res.data;

import java.util.ArrayList;
import java.util.List;

public class ReportUSATMerchant {
	
	private String merchantName = "";
	private List<ReportUSATDevice> listDevice;
	
	public ReportUSATMerchant(){
		setMerchantName("");
		setListDevice(new ArrayList<ReportUSATDevice>());
	}
	
	public ReportUSATMerchant(String name){
		setMerchantName(name);
		setListDevice(new ArrayList<ReportUSATDevice>());
	}
	
	public String getMerchantName() {
		return merchantName;
	}
	public void setMerchantName(String merchantName) {
		this.merchantName = merchantName;
	}
	public List<ReportUSATDevice> getListDevice() {
		return listDevice;
	}
	public void setListDevice(List<ReportUSATDevice> listDevice) {
		this.listDevice = listDevice;
	}
	
	public void addTransaction(ReportUSATTransaction usatTransaction){
		
		int positionDevice = 0;
		boolean isExist = false;
		
		// Scans every device and keeps the last match, so with duplicate serials the later device
		// receives the transaction.
		for(int i=0; i<listDevice.size(); i++){
			
			String currentDeviceSN = listDevice.get(i).getDeviceSN();
			
			if(currentDeviceSN.equals(usatTransaction.getDeviceSN())){
				isExist = true;
				positionDevice = i;
			}
			
		}
		
		if(isExist){
			
			int type = usatTransaction.getTransType();
		
			// Type codes map as follows: 0 pending credit, 1 settled chargeback, 2 settled credit,
			// 3 settled refund. Any other code is not stored, and the existing device is left
			// unchanged.
			if(type == 0){
				listDevice.get(positionDevice).addPendingCreditTransaction(usatTransaction);				
			} else if(type == 1){
				listDevice.get(positionDevice).addSettledChargebackTransaction(usatTransaction);
			} else if(type == 2){
				listDevice.get(positionDevice).addSettledCreditTransaction(usatTransaction);
			} else if(type == 3){
				listDevice.get(positionDevice).addSettledRefundTransaction(usatTransaction);
			}
			
		} else {
			
			// The device takes its merchant name from the transaction, not from this merchant's
			// name. With an unknown type code, the new device is still added, with four empty
			// lists. Example: type 7 with a new serial adds an empty device.
			ReportUSATDevice newDevice = new ReportUSATDevice(usatTransaction.getMerchantName(), usatTransaction.getDeviceSN());
			
			int type = usatTransaction.getTransType();
			
			if(type == 0){
				newDevice.addPendingCreditTransaction(usatTransaction);				
			} else if(type == 1){
				newDevice.addSettledChargebackTransaction(usatTransaction);
			} else if(type == 2){
				newDevice.addSettledCreditTransaction(usatTransaction);
			} else if(type == 3){
				newDevice.addSettledRefundTransaction(usatTransaction);
			}
			
			listDevice.add(newDevice);
			
		}
		
	}
	
	public void addNewTransaction(ReportUSATTransaction usatTransaction){
		
		// No serial lookup is made, so two calls with the same serial give two devices. The type
		// codes map as in addTransaction.
		ReportUSATDevice newDevice = new ReportUSATDevice(usatTransaction.getMerchantName(), usatTransaction.getDeviceSN());
		
		int type = usatTransaction.getTransType();
		
		if(type == 0){
			newDevice.addPendingCreditTransaction(usatTransaction);				
		} else if(type == 1){
			newDevice.addSettledChargebackTransaction(usatTransaction);
		} else if(type == 2){
			newDevice.addSettledCreditTransaction(usatTransaction);
		} else if(type == 3){
			newDevice.addSettledRefundTransaction(usatTransaction);
		}
		
		listDevice.add(newDevice);
		
	}
	
	public void addSingleDevice(ReportUSATDevice usatDevice){
		
		listDevice.add(usatDevice);
		
	}

}
