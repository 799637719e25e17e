/*
 * Holds one device's report transactions in four lists by category: pending credits, settled
 * chargebacks, settled credits and settled refunds. ReportUSATMerchant picks the list from the
 * transaction type code and calls the matching add method. Both constructors start with four new
 * empty lists, so the add methods work unless a setter later puts null in one. Getters return the
 * lists themselves, so a caller's changes show up in the device.
 */
package com.pos.whitelabel.res.data;

import java.util.ArrayList;
import java.util.List;

public class ReportUSATDevice {
	
	private String merchantName = "";
	private String deviceSN = "";
	private List<ReportUSATTransaction> listTransactionPendingCredit;
	private List<ReportUSATTransaction> listTransactionSettledChargeback;
	private List<ReportUSATTransaction> listTransactionSettledCredit;
	private List<ReportUSATTransaction> listTransactionSettledRefund;
	
	/**
	 * Sets the serial to the empty string. In ReportUSATMerchant.addTransaction, such a device
	 * matches transactions whose serial is also empty.
	 */
	public ReportUSATDevice(String name){
		setMerchantName(name);
		setDeviceSN("");
		
		setListTransactionPendingCredit(new ArrayList<ReportUSATTransaction>());
		setListTransactionSettledChargeback(new ArrayList<ReportUSATTransaction>());
		setListTransactionSettledCredit(new ArrayList<ReportUSATTransaction>());
		setListTransactionSettledRefund(new ArrayList<ReportUSATTransaction>());
	}
	
	public ReportUSATDevice(String name, String sn){
		setMerchantName(name);
		setDeviceSN(sn);
		
		setListTransactionPendingCredit(new ArrayList<ReportUSATTransaction>());
		setListTransactionSettledChargeback(new ArrayList<ReportUSATTransaction>());
		setListTransactionSettledCredit(new ArrayList<ReportUSATTransaction>());
		setListTransactionSettledRefund(new ArrayList<ReportUSATTransaction>());
	}
	
	public String getMerchantName() {
		return merchantName;
	}
	public void setMerchantName(String merchantName) {
		this.merchantName = merchantName;
	}
	public String getDeviceSN() {
		return deviceSN;
	}
	public void setDeviceSN(String deviceSN) {
		this.deviceSN = deviceSN;
	}
	public List<ReportUSATTransaction> getListTransactionPendingCredit() {
		return listTransactionPendingCredit;
	}
	public void setListTransactionPendingCredit(List<ReportUSATTransaction> listTransactionPendingCredit) {
		this.listTransactionPendingCredit = listTransactionPendingCredit;
	}
	public List<ReportUSATTransaction> getListTransactionSettledChargeback() {
		return listTransactionSettledChargeback;
	}
	public void setListTransactionSettledChargeback(List<ReportUSATTransaction> listTransactionSettledChargeback) {
		this.listTransactionSettledChargeback = listTransactionSettledChargeback;
	}
	public List<ReportUSATTransaction> getListTransactionSettledCredit() {
		return listTransactionSettledCredit;
	}
	public void setListTransactionSettledCredit(List<ReportUSATTransaction> listTransactionSettledCredit) {
		this.listTransactionSettledCredit = listTransactionSettledCredit;
	}
	public List<ReportUSATTransaction> getListTransactionSettledRefund() {
		return listTransactionSettledRefund;
	}
	public void setListTransactionSettledRefund(List<ReportUSATTransaction> listTransactionSettledRefund) {
		this.listTransactionSettledRefund = listTransactionSettledRefund;
	}
	
	/**
	 * Appends without checking the transaction's type, merchant or serial; the caller decides
	 * which list it belongs in. The same transaction can be added more than once.
	 */
	public void addPendingCreditTransaction(ReportUSATTransaction usatTransaction){
		this.listTransactionPendingCredit.add(usatTransaction);
	}
	
	public void addSettledChargebackTransaction(ReportUSATTransaction usatTransaction){
		this.listTransactionSettledChargeback.add(usatTransaction);
	}
	
	public void addSettledCreditTransaction(ReportUSATTransaction usatTransaction){
		this.listTransactionSettledCredit.add(usatTransaction);
	}
	
	public void addSettledRefundTransaction(ReportUSATTransaction usatTransaction){
		this.listTransactionSettledRefund.add(usatTransaction);
	}

}
