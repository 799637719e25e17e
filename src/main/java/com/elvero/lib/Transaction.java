package com.elvero.lib;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class Transaction {

    /**
     * Constants transaction values successful or not
     */
    public static final int STATUS_PROCEED = 0;
    public static final int STATUS_REFUND_REQUEST = 1;
    public static final int STATUS_REFUNDED = 2;

    /**
     * Generic EMPTY
     */
    public static final String EMPTY_STRING = "";

    /**
     * Constants payment methods ids
     */
    public static final String PAYMENT_METHOD_CASH = "CA";
    public static final String PAYMENT_METHOD_CARD_MASTER_CARD = "MC";
    public static final String PAYMENT_METHOD_CARD_VISA = "VC";
    public static final String PAYMENT_METHOD_CARD_AMERICAN_EXPRESS = "AX";
    public static final String PAYMENT_METHOD_CARD_DISCOVERY = "DC";
    public static final String PAYMENT_METHOD_CARD_DINERS_CLUB = "DN";
    public static final String PAYMENT_METHOD_CARD_JCB = "JC";


    /**
     * Constants payment card type ids
     */
    public static final int PAYMENT_TYPE_CASH = 0;
    public static final int PAYMENT_TYPE_SWIPED_NON_ENCRYPTED = 1;
    public static final int PAYMENT_TYPE_SWIPED_ENCRYPTED = 2;
    public static final int PAYMENT_TYPE_MANUAL_NON_ENCRYPTED = 3;

    /**
     * Constant transaction default values
     */
    public static final String DEFAULT_TERMINAL_ID = EMPTY_STRING;
    public static final long DEFAULT_TRANSACTION_DATE = 0;
    public static final String DEFAULT_TRANSACTION_ID = "0";
    public static final double DEFAULT_TRANSACTION_LATITUDE = 0;
    public static final double DEFAULT_TRANSACTION_LONGITUDE = 0;
    public static final int DEFAULT_TRANSACTION_AMOUNT = 0;
    public static final int DEFAULT_TAX_AMOUNT = 0;
    public static final int DEFAULT_GRATUITY_AMOUNT = 0;
    public static final int DEFAULT_TOTAL_AMOUNT = 0;
    public static final int DEFAULT_PAYMENT_TYPE = PAYMENT_TYPE_CASH;
    public static final String DEFAULT_PAYMENT_METHOD = PAYMENT_METHOD_CASH;
    public static final String DEFAULT_CARD_HOLDER_NAME = EMPTY_STRING;
    public static final String DEFAULT_CARD_NUMBER = EMPTY_STRING;
    public static final String DEFAULT_CARD_EXPIRATION_MONTH = EMPTY_STRING;
    public static final String DEFAULT_CARD_EXPIRATION_YEAR = EMPTY_STRING;
    public static final String DEFAULT_CARD_ADDITIONAL_DATA = EMPTY_STRING;
    public static final String DEFAULT_CARD_CVV = EMPTY_STRING;
    public static final String DEFAULT_BILLING_ADDRESS = EMPTY_STRING;
    public static final String DEFAULT_BILLING_ZIP_CODE = EMPTY_STRING;
    /**
     * Null, not empty. getCardEncryptedData returns null until a value is set.
     */
    public static final String[] DEFAULT_CARD_ENCRYPTED_DATA = null;
    public static final boolean DEFAULT_FORCE_TRANSACTION = false;
    public static final String DEFAULT_APPROVAL = EMPTY_STRING;
    /**
     * Both signature forms start as null rather than empty, so readers must test for null.
     */
    public static final String DEFAULT_SIGNATURE_64 = null;
    public static final byte[] DEFAULT_SIGNATURE = null;
    public static final String DEFAULT_TRANSACTION_MESSAGE = EMPTY_STRING;
    public static final String DEFAULT_TRANSACTION_ERROR = EMPTY_STRING;

    /**
     * Atributes
     */
    private List<Item> cartList;
    private String terminalId = DEFAULT_TERMINAL_ID;
    /**
     * The date is stamped when the object is built. DEFAULT_TRANSACTION_DATE is not used for it.
     */
    private long transactionDate = System.currentTimeMillis();
    private String transactionId = DEFAULT_TRANSACTION_ID;
    private double transactionLatitude = DEFAULT_TRANSACTION_LATITUDE;
    private double transactionLongitude = DEFAULT_TRANSACTION_LONGITUDE;

    private int transactionAmount;
    private int taxAmount;
    private int gratuityAmount;
    private int totalAmount;
    private int paymentType;
    private String paymentMethod;
    private String cardHolderName;
    private String cardNumber;
    private String cardExpirationMonth;
    private String cardExpirationYear;
    private String cardAdditionalData;
    private String cardCvv;
    private String[] cardEncryptedData;
    private String billingAddress;
    private String billingZipCode;
    private boolean forceTransaction;
    private String approval;
    private String signature64;
    private byte[] signature;
    private String transactionMessage;
    private String transactionError;

    /**
     * Constructor
     */
    public Transaction() {
        // Field initializers have already run by this point. The call gives a fresh empty cart and
        // sets all four amounts to zero.
        removeAllItemToCart();
        paymentType = DEFAULT_PAYMENT_TYPE;
        paymentMethod = DEFAULT_PAYMENT_METHOD;
        cardHolderName = DEFAULT_CARD_HOLDER_NAME;
        cardNumber = DEFAULT_CARD_NUMBER;
        cardExpirationMonth = DEFAULT_CARD_EXPIRATION_MONTH;
        cardExpirationYear = DEFAULT_CARD_EXPIRATION_YEAR;
        cardAdditionalData = DEFAULT_CARD_ADDITIONAL_DATA;
        cardCvv = DEFAULT_CARD_CVV;
        cardEncryptedData = DEFAULT_CARD_ENCRYPTED_DATA;
        billingAddress= DEFAULT_BILLING_ADDRESS;
        billingZipCode = DEFAULT_BILLING_ZIP_CODE;
        forceTransaction = DEFAULT_FORCE_TRANSACTION;
        approval = DEFAULT_APPROVAL;
        signature64 = DEFAULT_SIGNATURE_64;
        signature = DEFAULT_SIGNATURE;
        transactionMessage = DEFAULT_TRANSACTION_MESSAGE;
        transactionError = DEFAULT_TRANSACTION_ERROR;

    }

    /**
     * Resets only the payment outcome. Cart, amounts, payment method, card and billing data are
     * left as they were, so the same sale can be sent again.
     */
    protected void initializePaymentData() {
        transactionId = DEFAULT_TRANSACTION_ID;
        paymentType = DEFAULT_PAYMENT_TYPE;
        forceTransaction = DEFAULT_FORCE_TRANSACTION;
        approval = DEFAULT_APPROVAL;
        signature64 = DEFAULT_SIGNATURE_64;
        signature = DEFAULT_SIGNATURE;
        transactionMessage = DEFAULT_TRANSACTION_MESSAGE;
        transactionError = DEFAULT_TRANSACTION_ERROR;

    }

    protected void initializeSignature() {

        // Both forms of the signature are cleared together, so neither can outlive the other.
        signature64 = DEFAULT_SIGNATURE_64;
        signature = DEFAULT_SIGNATURE;
    }

    /******************************************************************************
     * public methods
     *******************************************************************************/

    /**
     * Get the cart list
     *
     * @return
     */
    public List<Item> getCartList() {
        // This returns the live list. Changes made through it are not reflected in the amounts
        // until the next add or remove call on this class.
        return cartList;
    }

    /**
     * Add item to cart
     *
     * @param cartItem
     */
    public void addItemToCart(Item cartItem) {

        // initialize cart
        if (cartList == null) {
            cartList = new ArrayList<Item>();
        }

        // cartItem must not be null. It is stored first, and then the totals loop calls
        // getAmountType on it.
        cartList.add(cartItem);

        // update cart amount
        updateCartAmount();
    }

    /**
     * Remove item in an specific position
     *
     * @param position to be removed
     */
    public void removeItemToCart(int position) {

        if (cartList != null && cartList.size() > position) {
            cartList.remove(position);
        }

        // update cart amount
        updateCartAmount();

    }

    /**
     * Remove all items in cartList
     */
    public void removeAllItemToCart() {

        // A new list is assigned instead of clearing the old one. A list obtained earlier from
        // getCartList keeps its items.
        cartList = new ArrayList<Item>();

        // update cart amount
        updateCartAmount();
    }


    /**
     * Get terminal ID assigned to current transaction
     *
     * @return terminal ID
     */
    protected String getTerminalId() {
        return terminalId;
    }

    /**
     * Assign terminalId to current transaction
     *
     * @param terminalId
     */
    protected void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    /**
     * Get transaction date in long value
     *
     * @return transaction date
     */
    public long getTransactionDate() {
        return transactionDate;
    }

    /**
     * Assign transaction date to current transaction
     *
     * @param transactionDate
     */
    protected void setTransactionDate(long transactionDate) {
        this.transactionDate = transactionDate;
    }

    /**
     * Get transaction id value to current transaction
     *
     * @return transaction ID in String
     */
    public String getTransactionId() {
        return transactionId;
    }

    /**
     * Assign transaction id value to current transaction
     *
     * @param transactionId
     */
    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    /**
     * Get transaction latitude value to current transaction
     *
     * @return transaction Latitude
     */
    public double getTransactionLatitude() {
        return transactionLatitude;
    }

    /**
     * Assign transaction Latitude value to current transaction
     *
     * @param transactionLatitude
     */
    public void setTransactionLatitude(double transactionLatitude) {
        this.transactionLatitude = transactionLatitude;
    }

    /**
     * Get transaction Longitude value to current transaction
     *
     * @return transaction Longitude
     */
    public double getTransactionLongitude() {
        return transactionLongitude;
    }

    /**
     * Assign transaction Longitude value to current transaction
     *
     * @param transactionLongitude
     */
    public void setTransactionLongitude(double transactionLongitude) {
        this.transactionLongitude = transactionLongitude;
    }

    /**
     * Get transaction amount
     *
     * @return transaction amount
     */
    public int getTransactionAmount() {
        return transactionAmount;
    }

    /**
     * Set transaction amount
     *
     * @param transactionAmount
     */
    protected void setTransactionAmount(int transactionAmount) {
        this.transactionAmount = transactionAmount;
        // The total is recomputed from all three parts on every change. An override from
        // setTotalAmount therefore lasts only until the next amount setter or cart change.
        updateTotalAmount();
    }

    /**
     * Get transaction tax amount
     *
     * @return transaction tax amount
     */
    public int getTaxAmount() {
        return taxAmount;
    }

    /**
     * Set transaction tax amount
     *
     * @param taxAmount
     */
    protected void setTaxAmount(int taxAmount) {
        this.taxAmount = taxAmount;
        updateTotalAmount();
    }

    /**
     * Get transaction gratuity amount
     *
     * @return gratuity amount
     */
    public int getGratuityAmount() {
        return gratuityAmount;
    }

    /**
     * Set transaction gratuity amount
     *
     * @param gratuityAmount
     */
    protected void setGratuityAmount(int gratuityAmount) {
        this.gratuityAmount = gratuityAmount;
        updateTotalAmount();
    }

    /**
     * Update total amount in transaction
     */
    protected void updateTotalAmount() {
        // Example: amount 1000, gratuity 150 and tax 80 give a total of 1230.
        this.totalAmount = transactionAmount + gratuityAmount + taxAmount;
    }

    /**
     * Get total transaction amount
     *
     * @return total transaction amount
     */
    public int getTotalAmount() {
        return totalAmount;
    }

    /**
     * Set total transaction amount value
     *
     * @param totalAmount
     */
    protected void setTotalAmount(int totalAmount) {
        // Sets the total without touching the three parts, so it can disagree with their sum.
        this.totalAmount = totalAmount;
    }

    /**
     * Get cart payment type
     *
     * @return Return the payment type as an int
     */
    public int getPaymentType() {
        return paymentType;
    }

    /**
     * Set cart payment type
     *
     * @param paymentType
     */
    public void setPaymentType(int paymentType) {
        this.paymentType = paymentType;
    }

    /**
     * Get payment method
     *
     * @return payment method
     */
    public String getPaymentMethod() {
        return paymentMethod;
    }

    /**
     * Set payment method in current sale
     *
     * @param paymentMethod
     */
    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    /**
     * Get card holder name
     *
     * @return card holder name
     */
    public String getCardHolderName() {
        return cardHolderName;
    }

    /**
     * Set card holder name in current sale
     *
     * @param cardHolderName
     */
    public void setCardHolderName(String cardHolderName) {
        this.cardHolderName = cardHolderName;
    }

    /**
     * Get card number
     *
     * @return card number
     */
    public String getCardNumber() {
        return cardNumber;
    }

    /**
     * Set card number in current sale
     *
     * @param cardNumber
     */
    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    /**
     * Get card number masked down to its last four digits
     *
     * @return masked card number
     */
    public String getCardNumberEncrypted() {
        String cardNumberEncrypted = "";
        // cardNumber must not be null here. "4111111111111111" becomes "XX1111". Numbers of four
        // characters or fewer keep every character, and an empty number gives "XX".
        if (cardNumber.length() > 4) {
            cardNumberEncrypted = "XX" + cardNumber.substring(cardNumber.length() - 4, cardNumber.length());
        } else {
            cardNumberEncrypted = "XX" + cardNumber;
        }
        return cardNumberEncrypted;
    }

    /**
     * get card expiration month
     *
     * @return card expiration month
     */
    public String getCardExpirationMonth() {
        return cardExpirationMonth;
    }

    /**
     * Set card expiration month in current sale
     *
     * @param cardExpirationMonth
     */
    public void setCardExpirationMonth(String cardExpirationMonth) {
        this.cardExpirationMonth = cardExpirationMonth;
    }

    /**
     * Get card expiration year
     *
     * @return card expiration year
     */
    public String getCardExpirationYear() {
        return cardExpirationYear;
    }

    /**
     * Set card expiration year in current sale
     *
     * @param cardExpirationYear
     */
    public void setCardExpirationYear(String cardExpirationYear) {
        this.cardExpirationYear = cardExpirationYear;
    }

    /**
     * Get card additional data
     *
     * @return card additional data
     */
    public String getCardAdditionalData() {
        return cardAdditionalData;
    }

    /**
     * Set card additional data
     *
     * @param cardAdditionalData
     */
    public void setCardAdditionalData(String cardAdditionalData) {
        this.cardAdditionalData = cardAdditionalData;
    }

    /**
     * Get card CVV
     *
     * @return card CVV
     */
    public String getCardCvv() {
        return cardCvv;
    }

    /**
     * Set card CVV
     * @param cardCvv
     */
    public void setCardCvv(String cardCvv) {
        this.cardCvv = cardCvv;
    }

    /**
     * Get billing address
     *
     * @return billing address
     */
    public String getBillingAddress() {
        return billingAddress;
    }

    /**
     * Set billing address
     * @param billingAddress
     */
    public void setBillingAddress(String billingAddress) {
        this.billingAddress = billingAddress;
    }

    /**
     * Get billing zip code
     *
     * @return billing zip code
     */
    public String getBillingZipCode() {
        return billingZipCode;
    }

    /**
     * Set billing zip code
     * @param billingZipCode
     */
    public void setBillingZipCode(String billingZipCode) {
        this.billingZipCode = billingZipCode;
    }

    /**
     * Get card encrypted data
     *
     * @return card encrypted data
     */
    public String[] getCardEncryptedData() {
        return cardEncryptedData;
    }

    /**
     * Set card encrypted data
     * @param cardEncryptedData
     */
    public void setCardEncryptedData(String[] cardEncryptedData) {
        this.cardEncryptedData = cardEncryptedData;
    }

    /**
     * Get force transaction flag
     *
     * @return true if the transaction is forced
     */
    public boolean getForceTransaction() {
        return forceTransaction;
    }

    /**
     * Enable or disable force transaction
     * @param forceTransaction
     */
    protected void setForceTransaction(boolean forceTransaction) {
        this.forceTransaction = forceTransaction;
    }

    /**
     * Get transaction approval code
     *
     * @return transaction approval code
     */
    public String getApproval() {
        return approval;
    }

    /**
     * Set transaction approval code
     * @param approval
     */
    public void setApproval(String approval) {
        this.approval = approval;
    }

    /**
     * Get 64 signature
     *
     * @return 64 signature as string
     */
    protected String getSignature64() {
        return signature64;
    }

    /**
     * Set 64 signature
     * @param signature64
     */
    protected void setSignature64(String signature64) {
        this.signature64 = signature64;
    }

    /**
     * Get transaction signature
     *
     * @return transaction signature, null by default
     */
    public byte[] getSignature() {
        return signature;
    }

    /**
     * Set tranasaction signature
     * @param signature
     */
    public void setSignature(byte[] signature) {
        this.signature = signature;
    }

    /**
     * Get transaction message
     *
     * @return transaction message
     */
    public String getTransactionMessage() {
        return transactionMessage;
    }

    /**
     * Set transaction message
     * @param transactionMessage
     */
    public void setTransactionMessage(String transactionMessage) {
        this.transactionMessage = transactionMessage;
    }

    /**
     * Get transaction error
     *
     * @return transaction error
     */
    public String getTransactionError() {
        return transactionError;
    }

    /**
     * Set transaction error
     * @param transactionError
     */
    public void setTransactionError(String transactionError) {
        this.transactionError = transactionError;
    }

    /******************************************************************************
     * private methods
     *******************************************************************************/

    /**
     * Update cart amount from items added
     */
    private void updateCartAmount() {

        // All four amounts are rebuilt from the cart on every cart change. Any value set through
        // setTransactionAmount, setTaxAmount, setGratuityAmount or setTotalAmount is lost here.
        transactionAmount = DEFAULT_TRANSACTION_AMOUNT;
        taxAmount = DEFAULT_TAX_AMOUNT;
        gratuityAmount = DEFAULT_GRATUITY_AMOUNT;
        totalAmount = DEFAULT_TOTAL_AMOUNT;

        // Calculate amounts: amount type 0 is item, 1 is tax, 2 is gratuity
        if (cartList != null && cartList.size() > 0) {

            for (int i = 0; i < cartList.size(); i++) {

                // Items whose amount type is not 0, 1 or 2 are skipped and count toward no total.
                // The sums are int and wrap silently on overflow.
                if (cartList.get(i).getAmountType() == Item.AMOUNT_TYPE_UNIT) {
                    transactionAmount += cartList.get(i).getAmount();
                } else if (cartList.get(i).getAmountType() == Item.AMOUNT_TYPE_TAX) {
                    taxAmount += cartList.get(i).getAmount();
                } else if (cartList.get(i).getAmountType() == Item.AMOUNT_TYPE_GRATUITY) {
                    gratuityAmount += cartList.get(i).getAmount();
                }
            }

            // Calculate total
            updateTotalAmount();
        }
    }

    // -- Card number functions

    /**
     * Check that the number belongs to a known card brand and passes the Luhn check
     *
     * @param _CreditCardNumber
     * @return true if the card number is valid
     */
    public static boolean isCardNumberValid(String _CreditCardNumber) throws Exception {
        boolean results = false;

        String paymentMethodId;

        // 1. figure out if we are a Visa, MasterCard, Amex, Diners, Discovery, JCB or other card
        paymentMethodId = getPaymentMethodId(_CreditCardNumber);
        // Luhn runs only after a brand match, so empty or unbranded numbers never reach
        // validCCNumber.
        if (!paymentMethodId.equals(PAYMENT_METHOD_CASH)) {

            // 2. now validate the number
            results = validCCNumber(_CreditCardNumber);
        }

        return results;
    }

    /**
     * Detect the card brand from the number prefix and length
     *
     * @param _CreditCardNumber
     * @return payment method id, cash if no card brand matches
     */
    public static String getPaymentMethodId(String _CreditCardNumber) {

        // Cash doubles as the "no card brand matched" result. isCardNumberValid reads it as
        // invalid.
        String paymentMethodId = PAYMENT_METHOD_CASH;

        String prefix1 = EMPTY_STRING;
        String prefix2 = EMPTY_STRING;
        String prefix3 = EMPTY_STRING;
        String prefix4 = EMPTY_STRING;

        // Numbers shorter than four characters keep empty prefixes. No branch below matches an
        // empty prefix, so they always come back as cash.
        if (_CreditCardNumber != null && _CreditCardNumber.length() >= 4) {

            prefix1 = _CreditCardNumber.substring(0, 1);
            prefix2 = _CreditCardNumber.substring(0, 2);
            prefix3 = _CreditCardNumber.substring(0, 3);
            prefix4 = _CreditCardNumber.substring(0, 4);
        }

        // A null number is not caught by the length check above, so it reaches this parse and
        // counts as no number.
        // Anything Double.valueOf accepts passes here, and only prefixes and lengths are checked
        // afterwards.
        if (isNumber(_CreditCardNumber)) {

            if (prefix1.equals("4")) {
                // visa

                if (_CreditCardNumber.length() == 13 || _CreditCardNumber.length() == 16) {
                    paymentMethodId = PAYMENT_METHOD_CARD_VISA;
                }
            } else if (prefix2.compareTo("51") >= 0 && prefix2.compareTo("55") <= 0) {
                // mc

                if (_CreditCardNumber.length() == 16) {
                    paymentMethodId = PAYMENT_METHOD_CARD_MASTER_CARD;
                }
            } else if (prefix2.equals("34") || prefix2.equals("37")) {
                // amex

                if (_CreditCardNumber.length() == 15) {
                    paymentMethodId = PAYMENT_METHOD_CARD_AMERICAN_EXPRESS;
                }
            } else if (prefix4.equals("2014") || prefix4.equals("2149")) {
                // diners

                if (_CreditCardNumber.length() == 15) {
                    paymentMethodId = PAYMENT_METHOD_CARD_DINERS_CLUB;
                }
            } else if (prefix2.equals("36") || prefix2.equals("38")
                    || (prefix3.compareTo("300") >= 0 && prefix3.compareTo("305") <= 0)) {
                // diners

                if (_CreditCardNumber.length() == 14) {
                    paymentMethodId = PAYMENT_METHOD_CARD_DINERS_CLUB;
                }
            } else if (prefix2.equals("60")) {
                // discovery

                if (_CreditCardNumber.length() == 16) {
                    paymentMethodId = PAYMENT_METHOD_CARD_DISCOVERY;
                }
            } else if (prefix4.equals("2131") || prefix4.equals("1800") || prefix1.equals("3")) {
                // jcb

                if (_CreditCardNumber.length() == 15 && (prefix4.equals("2131") || prefix4.equals("1800"))) {
                    paymentMethodId = PAYMENT_METHOD_CARD_JCB;
                } else {
                    if (_CreditCardNumber.length() == 16 && prefix1.equals("3")) {
                        // A 16-digit number starting with 3 lands here only if no earlier branch
                        // claimed it. For example, a 16-digit number starting with 34 enters the
                        // Amex branch, fails its length test and stays cash; it never falls
                        // through to JCB.
                        paymentMethodId = PAYMENT_METHOD_CARD_JCB;
                    }
                }
            }
        }

        return paymentMethodId;
    }

    private static boolean isNumber(String s) {

        boolean result = true;

        try {
            Double.valueOf(s).doubleValue();
        } catch (NumberFormatException | NullPointerException e) {
            result = false;
            e.printStackTrace();
        }

        return result;
    }


    /**
     * This function use the algorithm Luhn 10 standard
     * to check if _CreditCardNumber is a valid number
     *
     * @param _CreditCardNumber containing a credit card number
     * @return valid of not
     */
    private static boolean validCCNumber(String _CreditCardNumber) {
        boolean validResults = true;
        String digits = "";

        try {
            String[] stringArray = new String[_CreditCardNumber.length()];

            for (int i = 0; i < _CreditCardNumber.length(); i++)
                //copy contents of string to String array.
                stringArray[i] = "" + _CreditCardNumber.charAt(i);

            /* validate credit card using Luhn Algorithm */
            int sum = 0;
            int doubled = 0;
            // Walks from the rightmost digit in steps of two. Each step adds the current digit as
            // it is and doubles the digit to its left. For "79927398713" the sum is
            // 3+2+7+7+9+6+7+4+9+9+7 = 70, which divides by 10, so the number is valid.
            for (int i = stringArray.length - 1; i >= 0; i = i - 2) {
                if (i > 0) {
                    doubled = (Integer.valueOf(stringArray[i - 1]) * 2);
                    // A doubled digit is at most 18, so digits always has exactly two characters. For
                    // example, 7*2=14 becomes 1+4=5.
                    if (doubled > 9) {
                        digits = "" + doubled;
                        doubled = Integer.valueOf(digits.substring(0, 1)) + Integer.valueOf(digits.substring(1));
                    }
                    sum += Integer.valueOf(stringArray[i]) + doubled;
                } else {
                    // Reached only when the length is odd. The leading digit then sits in an
                    // undoubled position.
                    sum += Integer.valueOf(stringArray[0]);
                }
            }
            // An empty string skips the loop, sums to 0 and counts as valid here.
            if ((sum % 10 == 0)) {
                validResults = true;
            } else {
                validResults = false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            validResults = false;
        }

        return validResults;
    }

    public static boolean isValidMonth(String monthText) {

        boolean result = false;
        // "1" and "01" are both accepted. Three-character forms such as "012" are rejected before
        // parsing even though they would parse to 12.
        if (monthText != null && monthText.length() <= 2) {
            try {
                int month = Integer.parseInt(monthText);
                if (month >= 1 && month <= 12) {
                    result = true;
                }
            } catch (Exception exc) {
                // not a number, month stays invalid
            }
        }
        return result;
    }

    public static boolean isValidYear(Calendar calendar, String yearText) {

        boolean result = false;
        if (yearText != null && (yearText.length() == 2 || yearText.length() == 4)) {
            try {
                int year;
                if (yearText.length() == 2) {
                    // Two-digit years are read as 20xx, so "99" means 2099 and falls outside the
                    // window below.
                    year = Integer.parseInt("20" + yearText);
                } else {
                    year = Integer.parseInt(yearText);
                }
                int current_yy = calendar.get(Calendar.YEAR);
                // Accepts the current year through twenty years ahead, both ends inclusive. The
                // Calendar passed in decides what "current" means.
                if (year >= current_yy && year <= current_yy + 20) {
                    result = true;
                }
            } catch (Exception exc) {
                // not a number, year stays invalid
            }
        }
        return result;
    }

    public static boolean isValidDate(String mm, String yy) {
        boolean result = true;
        if (mm != null && yy != null) {
            // The year is expanded before the isValidYear call, so isValidYear always sees four
            // digits from this method. "27" is checked as 2027.
            if (yy.length() == 2) {
                yy = "20" + yy;
            }
            //get actual month and year
            Calendar c = Calendar.getInstance(Locale.getDefault());
            if (isValidMonth(mm) && isValidYear(c, yy)) {
                int current_yy = c.get(Calendar.YEAR);
                int year = Integer.parseInt(yy);
                // Both parses are guaranteed to succeed, because isValidMonth and isValidYear
                // already parsed the same text.
                if (year == current_yy) { // year is the current one
                    // Calendar month is zero-based, so the current month itself still counts as valid
                    int current_mm = c.get(Calendar.MONTH);

                    int month = Integer.parseInt(mm);
                    // Example: in March current_mm is 2, so card month 02 is rejected and 03
                    // passes.
                    if (month <= current_mm) {
                        // date is lower than the current date
                        result = false;
                    }
                }
            } else {
                result = false;
            }
        } else {
            // A missing month or year is treated as invalid, not as "no expiry given".
            result = false;
        }

        return result;
    }
}
