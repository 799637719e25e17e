/*
 * Compile-time settings for one white-label build: feature switches, login values, default fee
 * rates, card-reader prices, mail routing, the preferences file name and branding text. Every
 * field is a static final primitive or String literal, so Java inlines each value into the classes
 * that read it; changing one here only takes effect once those classes are recompiled too.
 */
package com.pos.whitelabel.company;

public class CompanyData
{
	/**
	 * Being a compile-time constant false, code guarded by this flag can be dropped by the
	 * compiler rather than skipped at run time.
	 */
	public static final boolean LOGGING = false;
	public static final boolean IS_EMPTY_SIGN_UP_AUTHORIZED = false;

	public static final String TERMINAL_ID_AUTHENTICATION = "YOUR_TERMINAL_ID";
    
    public static final String ADMIN_LOGIN = "1234567";
    public static final String ADMIN_PWD = "YOUR_ADMIN_PASSWORD";
	public static final String AGENT_LOGIN = "YOUR_AGENT_LOGIN";
    public static final String AGENT_PWD = "YOUR_AGENT_PASSWORD";
    
	public static final String DEMO_MODE_LOGIN = "1234567";
	public static final String DEMO_MODE_PWD = "1234";

	/**
	 * Each card brand has a PERCENT value and a CENTS value, both held as text, so every reader
	 * has to parse them before doing arithmetic.
	 */
	public static final String DEFAULT_VISA_PERCENT= "3";
	public static final String DEFAULT_VISA_CENTS = "0";

	public static final String DEFAULT_MASTER_CARD_PERCENT = "3";
	public static final String DEFAULT_MASTER_CARD_CENTS = "0";

	public static final String DEFAULT_DISCOVER_PERCENT = "3";
	public static final String DEFAULT_DISCOVER_CENTS = "0";
	
	public static final String DEFAULT_DINER_PERCENT = "3";
	public static final String DEFAULT_DINER_CENTS = "0";

	public static final String DEFAULT_AMEX_PERCENT = "3";
	public static final String DEFAULT_AMEX_CENTS = "0";

	public static final String DEFAULT_LOYALTY_PERCENT = "5";
	public static final String DEFAULT_LOYALTY_CENTS = "0";

	/**
	 * Unlike the other percents this one has a decimal point, so the code that parses these values
	 * must accept decimals and not only whole numbers.
	 */
	public static final String DEFAULT_MANUAL_PERCENT = "0.8";
	public static final String DEFAULT_MANUAL_CENTS = "10";

	/**
	 * The dollar amounts are text with two decimals, a different form from the cents strings
	 * above.
	 */
	public static final String DEFAULT_MONTHLY_PAYMENT_DOLLARS = "14.95";

	public static final String DEFAULT_CHARGE_BACK_DOLLARS = "25.00";

	/**
	 * Reader prices are ints, not text like the fee values, so they are read without parsing and
	 * follow a different format from the dollar strings.
	 */
	public static final int DEFAULT_CARD_READER_BB_PRICE = 32999;
	public static final int DEFAULT_CARD_READER_MAGTEK_PRICE = 7999;

	
	// Android specifics
	public static final String OLD_PACKAGE_NAME = "com.secureswype";
	
	public static final String EMAIL_USERNAME = "receipts@paybrand.example";
	public static final String EMAIL_PWD = "YOUR_EMAIL_PASSWORD";
    public static final String EMAIL_SOURCE="paybrand";	
	public static final String EMAIL_SUPPORT = "Helpdesk@paybrand.example";
	public static final String EMAIL_SUPPORT_COPY = "developer@mail.example";
	public static final String EMAIL_REFUND = "Helpdesk@paybrand.example";
	public static final String EMAIL_REFUND_COPY = "refunds@partner.example";
	public static final String EMAIL_REFUND_USA = "customerservice@processor.example";
	public static final String EMAIL_CONTRACT = "Helpdesk@paybrand.example";
	public static final String EMAIL_CONTRACT_COPY = "contracts@partner.example";
	public static final String EMAIL_CRASH = "developer@mail.example";
	
	/**
	 * Android keys SharedPreferences by this name, so changing it makes the app open a different,
	 * empty preferences file and lose the settings stored before.
	 */
	public static final String SHARED_PREFERENCES_NAME = "com.pos.secureswype.prefs";
	
	// Imprinter Data
    public static final String WHITE_LABEL_NAME_MINI="paybrand";
	public static final String WHITE_LABEL_NAME="PayBrand";	
	public static final String REFUND_MERCHANT = "Example Merchant";
		
}
