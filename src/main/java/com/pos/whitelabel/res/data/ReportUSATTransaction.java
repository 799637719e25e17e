/*
 * Holds one parsed report row as plain fields with getters and setters and no logic of its own.
 */
package com.pos.whitelabel.res.data;

/**
 * One transaction row read from a USAT report file. The type follows the settled status the row
 * was listed under: 0 pending credit, 1 settled chargeback, 2 settled credit, 3 settled refund;
 * it stays -1 until set, and such a row is filed under no status. Amount is in cents.
 */
public class ReportUSATTransaction {

	/**
	 * String fields start as "" so a row missing a column still reads back as empty text; a setter
	 * given null stores null.
	 */
	private String merchantName = "";
	private String deviceSN = "";
	/**
	 * Starts at -1, outside the 0 to 3 status codes, so an unset row can be told apart from a
	 * pending credit.
	 */
	private int transType = -1;
	private String transId = "";
	private String date = "";
	private String cardType = "";
	private String cardId = "";
	private String cardNumber = "";
	/**
	 * Cents in an int: 12.34 is stored as 1234, and the int limit caps one amount near 21.4
	 * million currency units.
	 */
	private int amount = 0;
	private String apCode = "";
	private String item = "";
	private String numberItem = "";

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
	public int getTransType() {
		return transType;
	}
	/**
	 * The value is stored as given; nothing here checks that it lies between -1 and 3.
	 */
	public void setTransType(int transType) {
		this.transType = transType;
	}
	public String getTransId() {
		return transId;
	}
	public void setTransId(String transId) {
		this.transId = transId;
	}
	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public String getCardType() {
		return cardType;
	}
	public void setCardType(String cardType) {
		this.cardType = cardType;
	}
	public void setCardId(String cardId) {
		this.cardId = cardId;
	}
	public String getCardNumber() {
		return cardNumber;
	}
	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}
	public int getAmount() {
		return amount;
	}
	public void setAmount(int amount) {
		this.amount = amount;
	}
	public String getApCode() {
		return apCode;
	}
	public void setApCode(String apCode) {
		this.apCode = apCode;
	}
	public void setItem(String item) {
		this.item = item;
	}
	public void setNumberItem(String numberItem) {
		this.numberItem = numberItem;
	}
}
