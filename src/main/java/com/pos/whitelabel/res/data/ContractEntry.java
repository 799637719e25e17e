/*
 * Holds one name and value pair, which ContractGenerator prints as one row of the contract table.
 */
package com.pos.whitelabel.res.data;

public class ContractEntry {
	
	private String name = "";
	private String value = "";
	
	public ContractEntry(String contractName, String contractValue){
		this.name = contractName;
		this.value = contractValue;
	}

	public String getContractName() {
		return name;
	}

	public String getContractValue() {
		return value;
	}
	
}
