/*
 * Holds a line item: id, name, integer amount and two type codes. The constructor replaces an
 * unknown type code with the first code of its group, while the setters store any value unchecked.
 */
package com.elvero.lib;

/**
 * Pojo-based class representing an Item. Contains amountType, unitType, id, name, and amount.
 * 
 */
public class Item {
	/**
	 * Valid codes for amountType; anything else given to the constructor becomes AMOUNT_TYPE_UNIT.
	 */
	public static final int AMOUNT_TYPE_UNIT = 0;
	public static final int AMOUNT_TYPE_TAX = 1;
	public static final int AMOUNT_TYPE_GRATUITY = 2;
	/**
	 * Valid codes for unitType; anything else given to the constructor becomes UNIT_TYPE_QUANTITY.
	 */
	public static final int UNIT_TYPE_QUANTITY = 0;
	public static final int UNIT_TYPE_WEIGHT = 1;
	public static final int UNIT_TYPE_LENGTH = 2;
	
	private long id;
	private String name;
	private int amount;
	private int amountType;
	private int unitType;

	/**
	 * Example: Item(1, "Tea", 250, 5, -1) stores amountType 0 (AMOUNT_TYPE_UNIT) and unitType 0
	 * (UNIT_TYPE_QUANTITY).
	 */
	public Item(long id, String name, int amount, int amountType, int unitType) {
		super();
		this.id = 0;
		this.name = "";
		this.amount = 0;
		this.amountType = 0;
		this.unitType = 0;
		
		this.id = id;
		this.name = name;
		this.amount = amount;
		this.amountType = amountType == AMOUNT_TYPE_UNIT || amountType == AMOUNT_TYPE_TAX || amountType == AMOUNT_TYPE_GRATUITY 
				? amountType 
				: AMOUNT_TYPE_UNIT;
		this.unitType = unitType == UNIT_TYPE_QUANTITY || unitType == UNIT_TYPE_WEIGHT || unitType == UNIT_TYPE_LENGTH 
				? unitType 
				: UNIT_TYPE_QUANTITY;
	}
	
	public void setId(long id) {
		this.id = id;
	}

	public long getId() {
		return id;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
	
	public void setAmount(int amount) {
		this.amount = amount;
	}

	public int getAmount() {
		return amount;
	}
	
	/**
	 * Unlike the constructor, this does not check the code, so setAmountType(9) stores 9.
	 */
	public void setAmountType(int amountType) {
		this.amountType = amountType;
	}

	public int getAmountType() {
		return amountType;
	}
	
	public void setUnitType(int type) {
		this.unitType = type;
	}
	
	public int getUnitType() {
		return unitType;
	}
}
