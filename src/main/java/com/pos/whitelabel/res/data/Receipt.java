/*
 * Holds one receipt: a numeric type, the lines to print and a time value. The time is 0 when the
 * two-argument constructor is used. The list passed in is stored as is.
 */
package com.pos.whitelabel.res.data;

import java.util.ArrayList;
import java.util.List;

public class Receipt {
	
	int type_of_receipt = 0;
	List<String> messageToPrint = new ArrayList<String>();
	int timeRemaining = 0;
	
	public Receipt(int rType, List<String> rMessage){
		
		this.type_of_receipt = rType;
		this.messageToPrint = rMessage;
		
	}
	
	public Receipt(int rType, List<String> rMessage, int timeRemain){
		
		this.type_of_receipt = rType;
		this.messageToPrint = rMessage;
		this.timeRemaining = timeRemain;
		
	}
	
	public int getReceiptType(){
		return type_of_receipt;
	}
	
	public List<String> getReceiptContent(){
		return messageToPrint;
	}
	
	public int getTimeRemaining(){
		return timeRemaining;
	}

}
