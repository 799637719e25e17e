/*
 * Starts server operations (swiped or manual card payments, card reader activation, BIN lookup)
 * through a fresh ServerProcessing, passing it the shared mServerHandler. The handler turns each
 * status Message from the server into a local broadcast with action DIALIE_PROVIDER, and the
 * DIALIE_ACTION extra tells receivers which state was reached. The handler also keeps the
 * exchanging_frame busy flag: it is set on a *_STARTED message and cleared on the matching failed
 * or final message. While the flag is set, payment starts are refused with CODE_EXCHANGING_FRAME,
 * and activation and BIN starts do nothing. The static methods only pass device key and demo-mode
 * storage calls on to KeyManager.
 */
package com.elvero.lib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

/**
 * The anonymous Handler in mServerHandler keeps an implicit reference to this provider, and lint
 * flags that as a possible leak; the annotation silences that warning.
 */
@SuppressLint("HandlerLeak")
public class ProcessingProvider{

	/**
	 * This is the extra key for the state int in every broadcast. The state values don't overlap
	 * (1-4 processing, 10-12 card reader, 13-15 signature, 16-18 BIN), so a receiver can branch on
	 * this one int to know which extras to read.
	 */
	public final static String DIALIE_ACTION = "dialie_action";
	public final static int SERVER_PROCESSING_STARTED = 1;
	public final static int SERVER_PROCESSING_FAILED = 2;
	public final static int SERVER_PROCESSING_APPROVED = 3;
	public final static int SERVER_PROCESSING_DECLINED = 4;

	public final static int SERVER_SIGNATURE_STARTED = 13;
	public final static int SERVER_SIGNATURE_FAILED = 14;
	public final static int SERVER_SIGNATURE_SUCCEED = 15;
	
	public final static int SERVER_BIN_CONTROL_STARTED = 16;
	public final static int SERVER_BIN_CONTROL_FAILED = 17;
	public final static int SERVER_BIN_CONTROL_SUCCEED = 18;
	
	public final static int SERVER_CARD_READER_ACTIVATION_STARTED = 10;
	public final static int SERVER_CARD_READER_ACTIVATION_FAILED = 11;
	public final static int SERVER_CARD_READER_ACTIVATION_SUCCEED = 12;

	/**
	 * These keys name the extras of processing broadcasts. Their values match the literal keys the
	 * handler reads from the server's Message bundle.
	 */
	public final static String TRANSACTION_ID = "transaction_id";
	public final static String APPROVAL = "approval";
	public final static String AMOUNT_PROCEED = "amount_proceed";
	public final static String MESSAGE = "message";
	public final static String ERROR = "error";
	public final static String CODE = "code";
	
	/**
	 * The BIN keys are used twice: to read the server bundle on SERVER_BIN_CONTROL_SUCCEED and to
	 * write the same values into the broadcast.
	 */
	public final static String BIN = "bin";
	public final static String BRAND = "brand";
	public final static String SUB_BRAND = "sub_brand";
	public final static String COUNTRY_CODE = "country_code";
	public final static String BANK = "bank";
	public final static String CARD_TYPE = "card_type";
	public final static String CARD_CATEGORY = "card_category";
	
	/**
	 * Processing broadcasts carry msg.arg1 as the step for started and failed messages. Approved,
	 * declined and local rejections always carry STEP_EXCHANGE.
	 */
	public final static String STEP = "step";
	public final static int STEP_UNKNOWN = 0; 
	public final static int STEP_INIT_1 = 1; 
	public final static int STEP_INIT_2 = 2; 
	public final static int STEP_EXCHANGE = 3; 

	public final static String DIALIE_PROVIDER = "DIALIE_PROVIDER";
	
	public final static String CARD_READER_MAGTEK = "1";
	
	/**
	 * A new ServerProcessing is created for every start call, so this holds only the latest one.
	 */
	private ServerProcessing mServer;
	/**
	 * All four broadcast helpers read this context, so every start method assigns it before it can
	 * broadcast.
	 */
	private Context mContext;
	private Transaction transaction;
	/**
	 * This is the busy flag. Only the handler changes it, not the start methods.
	 */
	private boolean exchanging_frame = false;

	/**
	 * This is the default code in every handler broadcast. It stays in place when the server
	 * message carries none, so signature and card reader success report 120.
	 */
	public final static int CODE_SUCCEES = 120;
	/**
	 * Codes 1-11 come from the server bundle's "code" entry. Codes 12, 13 and 20 are raised
	 * locally by the payment start methods.
	 */
	public final static int CODE_HTTP_FRAME_REQ_ERROR = 1;
	public final static int CODE_HTTP_KEYS_REQ_ERROR = 2;
	public final static int CODE_HTTP_KEYP_REQ_ERROR = 3;
	
	public final static int CODE_FRAME_CREATION_ERROR = 4;
	public final static int CODE_FRAME_REQ_CREATION_ERROR = 5;
	public final static int CODE_KEYS_REQ_CREATION_ERROR = 6;
	public final static int CODE_KEYP_REQ_CREATION_ERROR = 7;

	public final static int CODE_FRAME_REQ_PARSING_ERROR = 8;
	public final static int CODE_FRAME_PARSING_ERROR = 9;
	public final static int CODE_KEYS_PARSING_ERROR = 10;
	public final static int CODE_KEYP_PARSING_ERROR = 11;
	
	public final static int CODE_SIGNATURE_TOO_LONG = 12;
	public final static int CODE_PAYMENT_METHOD_INVALID = 13;
	
	public final static int CODE_EXCHANGING_FRAME = 20;
	/**
	 * This is reset to true at the start of each payment call and cleared only when the encoded
	 * signature is too long. It is read only within that same call.
	 */
	private boolean signature_valid = true;

	/**
	 * Clear Keys
	 * @param context
	 */
	public static void clearData(Context context){
		KeyManager.clearKeyData(context);
	}

	/**
	 * Clear Demo Mode data
	 * @param context
	 */
	public static void clearDemoModeData(Context context){
		KeyManager.clearDemoModeData(context);
	}

	/**
	 * Clear all device data : Demo Mode settings and keys
	 * @param context
	 * @return true if successfully deleted all device settings and false otherwise
	 */
	public static boolean clearApplicationData(Context context){
		return KeyManager.clearAllData(context);
	}

	/**
	 * Set demo mode
	 * @param context
	 * @param value = true : Demo Mode / false : production
	 * @return true if successfully saved status and false otherwise
	 */
	public static boolean setUseDemoMode(Context context, boolean value){
		return KeyManager.setUsingAsDemo(context, value);
	}

	/**
	 * Is Demo Mode enabled
	 * @param context
	 * @return true if Demo Mode enabled, false otherwise
	 */
	public static boolean isUsingDemoMode(Context context){
		return KeyManager.isUsingAsDemo(context);
	}

	/**
	 * Start swiped encrypted payment processing
	 * @param context
	 * @param terminalId
	 * @param transaction
	 * @param forceTransaction
	 * @param signature
	 */
	public void startSwipedEncryptedProcessing(Context context, String terminalId, Transaction transaction
			, boolean forceTransaction, byte[] signature){
		// The context is assigned before the busy check so that the "Exchanging Frame" rejection
		// can still broadcast.
		mContext = context;
		if(!exchanging_frame){
			// isValidPayment also writes the derived payment method into the transaction, even
			// when it returns false.
			boolean isValidPayment = isValidPayment(transaction);
			signature_valid = true;
			String signature64 = null;
			// An invalid payment is reported at once with empty transaction fields, and no server
			// call follows.
			if(!isValidPayment){
				returnProcessingState(SERVER_PROCESSING_FAILED
						, STEP_EXCHANGE
						, "", "", ""
						, "", "Payment Not Valid", CODE_PAYMENT_METHOD_INVALID);
			}
			if(isValidPayment){
				// A null signature skips the length check, and signature64 stays null on the
				// transaction.
				if(signature != null){
					signature64 = Base64.encodeToString(signature, false);
					// An encoded signature over 30000 characters is reported as
					// CODE_SIGNATURE_TOO_LONG and blocks the server call.
					if(signature64.length() > 30000){
						returnProcessingState(SERVER_PROCESSING_FAILED
								, STEP_EXCHANGE
								, "", "", ""
								, "", "Signature too long", CODE_SIGNATURE_TOO_LONG);
						signature_valid = false;
					}
				}
			}
			// The caller's Transaction object itself is changed and kept in this.transaction. Its
			// date is stamped with the current time in milliseconds.
			if(isValidPayment && signature_valid){
				mServer = new ServerProcessing();
				this.transaction = transaction;
				this.transaction.initializePaymentData();
				this.transaction.setTransactionDate(System.currentTimeMillis());
				this.transaction.setTerminalId(terminalId);
				this.transaction.setPaymentType(Transaction.PAYMENT_TYPE_SWIPED_ENCRYPTED);
				this.transaction.setForceTransaction(forceTransaction);
				this.transaction.setSignature64(signature64);
				this.transaction.setSignature(signature);
				this.transaction.updateTotalAmount();
				// Only the encrypted swipe path blanks the billing address and zip code.
				this.transaction.setBillingAddress("");
				this.transaction.setBillingZipCode("");
				// From here on, results arrive asynchronously as Messages to mServerHandler.
				mServer.startProcessTrip(mContext, mServerHandler, this.transaction);
			}
		}else{
			returnProcessingState(SERVER_PROCESSING_FAILED
					, STEP_EXCHANGE
					, "", "", ""
					, "", "Exchanging Frame", CODE_EXCHANGING_FRAME);
		}
	}

	/**
	 * Start swiped non encrypted payment processing
	 * @param context
	 * @param terminalId
	 * @param transaction
	 * @param forceTransaction
	 * @param signature
	 */
	public void startSwipedNonEncryptedProcessing(Context context, String terminalId, Transaction transaction
			, boolean forceTransaction, byte[] signature){
		mContext = context;
		if(!exchanging_frame){
			boolean isValidPayment = isValidPayment(transaction);
			signature_valid = true;
			String signature64 = null;
			if(!isValidPayment){
				returnProcessingState(SERVER_PROCESSING_FAILED
						, STEP_EXCHANGE
						, "", "", ""
						, "", "Payment Not Valid", CODE_PAYMENT_METHOD_INVALID);
			}
			if(isValidPayment){
				if(signature != null){
					// This path follows the same signature check as the encrypted swipe.
					signature64 = Base64.encodeToString(signature, false);
					if(signature64.length() > 30000){
						returnProcessingState(SERVER_PROCESSING_FAILED
								, STEP_EXCHANGE
								, "", "", ""
								, "", "Signature too long", CODE_SIGNATURE_TOO_LONG);
						signature_valid = false;
					}
				}
			}
			if(isValidPayment && signature_valid){
				mServer = new ServerProcessing();
				this.transaction = transaction;
				this.transaction.initializePaymentData();
				this.transaction.setTransactionDate(System.currentTimeMillis());
				this.transaction.setTerminalId(terminalId);
				this.transaction.setPaymentType(Transaction.PAYMENT_TYPE_SWIPED_NON_ENCRYPTED);
				this.transaction.setForceTransaction(forceTransaction);
				this.transaction.setSignature64(signature64);
				this.transaction.setSignature(signature);
				this.transaction.updateTotalAmount();
				// Non-encrypted payment types clear any encrypted card data before sending.
				this.transaction.setCardEncryptedData(null);
				mServer.startProcessTrip(mContext, mServerHandler, this.transaction);
			}
		}else{
			returnProcessingState(SERVER_PROCESSING_FAILED
					, STEP_EXCHANGE
					, "", "", ""
					, "", "Exchanging Frame", CODE_EXCHANGING_FRAME);
		}
	}

	/**
	 * Start manual non encrypted payment processing
	 * @param context
	 * @param terminalId
	 * @param transaction
	 * @param forceTransaction
	 * @param signature
	 */
	public void startManualNonEncryptedProcessing(Context context, String terminalId, Transaction transaction
			, boolean forceTransaction, byte[] signature){
		mContext = context;
		if(!exchanging_frame){
			boolean isValidPayment = isValidPayment(transaction);
			signature_valid = true;
			String signature64 = null;
			if(!isValidPayment){
				returnProcessingState(SERVER_PROCESSING_FAILED
						, STEP_EXCHANGE
						, "", "", ""
						, "", "Payment Not Valid", CODE_PAYMENT_METHOD_INVALID);
			}
			if(isValidPayment){
				if(signature != null){
					signature64 = Base64.encodeToString(signature, false);
					if(signature64.length() > 30000){
						returnProcessingState(SERVER_PROCESSING_FAILED
								, STEP_EXCHANGE
								, "", "", ""
								, "", "Signature too long", CODE_SIGNATURE_TOO_LONG);
						signature_valid = false;
					}
				}
			}
			if(isValidPayment && signature_valid){
				mServer = new ServerProcessing();
				this.transaction = transaction;
				this.transaction.initializePaymentData();
				this.transaction.setTransactionDate(System.currentTimeMillis());
				this.transaction.setTerminalId(terminalId);
				this.transaction.setPaymentType(Transaction.PAYMENT_TYPE_MANUAL_NON_ENCRYPTED);
				this.transaction.setForceTransaction(forceTransaction);
				this.transaction.setSignature64(signature64);
				this.transaction.setSignature(signature);
				this.transaction.updateTotalAmount();
				this.transaction.setCardEncryptedData(null);
				// The manual path also blanks the card additional data.
				this.transaction.setCardAdditionalData("");
				mServer.startProcessTrip(mContext, mServerHandler, this.transaction);
			}
		}else{
			returnProcessingState(SERVER_PROCESSING_FAILED
					, STEP_EXCHANGE
					, "", "", ""
					, "", "Exchanging Frame", CODE_EXCHANGING_FRAME);
		}
	}

	/**
	 * Start card reader activation
	 * @param context
	 * @param terminalId
	 * @param sn
	 */
	public void startCardReaderActivation(Context context, String terminalId, String sn){
		// When busy, this returns without any broadcast, so the caller gets no response. mContext
		// is also left unchanged.
		if(!exchanging_frame){
			mContext = context;
			mServer = new ServerProcessing();
			mServer.startCardReaderActivation(mContext, mServerHandler, terminalId, sn);
		}
	}

	/**
	 * Start BIN Control
	 * @param context
	 * @param bin
	 */
	public void startBINControl(Context context, String bin){
		// Like activation, this is silently skipped while busy.
		if(!exchanging_frame){
			mContext = context;
			mServer = new ServerProcessing();
			mServer.startBINControl(mContext, mServerHandler, bin);
		}
	}

	/**
	 * Every processing broadcast carries all eight extras, with empty strings where nothing is
	 * known. It is sent through LocalBroadcastManager, so only receivers registered in this app
	 * process get it.
	 */
	private void returnProcessingState(int state, int step
			, String transaction_id, String approval, String amount_proceed
			, String message, String error, int code){
		Intent intent = new Intent(DIALIE_PROVIDER);
		Bundle extras = new Bundle();
		extras.putInt(DIALIE_ACTION, state);
		extras.putInt(STEP, step);
		extras.putString(TRANSACTION_ID, transaction_id);
		extras.putString(APPROVAL, approval);
		extras.putString(AMOUNT_PROCEED, amount_proceed);
		extras.putString(MESSAGE, message);
		extras.putString(ERROR, error);
		extras.putInt(CODE, code);
		intent.putExtras(extras);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	}

	//error is also used as result when code is CODE_SUCCESS
	private void returnCardReaderState(int state,  String error, int code){
		Intent intent = new Intent(DIALIE_PROVIDER);
		Bundle extras = new Bundle();
		extras.putInt(DIALIE_ACTION, state);
		extras.putString(ERROR, error);
		extras.putInt(CODE, code);
		intent.putExtras(extras);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	}

	//error is also used as result when code is CODE_SUCCESS
	private void returnSignatureState(int state, String error, int code){
		Intent intent = new Intent(DIALIE_PROVIDER);
		Bundle extras = new Bundle();
		extras.putInt(DIALIE_ACTION, state);
		extras.putString(ERROR, error);
		extras.putInt(CODE, code);
		intent.putExtras(extras);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	}
	
	/**
	 * A BIN broadcast carries the card details. They are empty strings for the started and failed
	 * states.
	 */
	private void returnBINControl(int state, String bin, String brand, String subBrand
			, String countryCode, String bank, String cardType, String cardCategory, int code){
		Intent intent = new Intent(DIALIE_PROVIDER);
		Bundle extras = new Bundle();
		extras.putInt(DIALIE_ACTION, state);
		extras.putString(BIN, bin);
		extras.putString(BRAND, brand);
		extras.putString(SUB_BRAND, subBrand);
		extras.putString(COUNTRY_CODE, countryCode);
		extras.putString(BANK, bank);
		extras.putString(CARD_TYPE, cardType);
		extras.putString(CARD_CATEGORY, cardCategory);
		extras.putInt(CODE, code);
		intent.putExtras(extras);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	}

	/**
	 * The no-argument Handler binds to the Looper of the thread that builds this provider, so that
	 * thread needs a Looper. All flag updates and broadcasts run there too.
	 */
	private final Handler mServerHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			// Every field defaults to an empty string, so the started broadcasts send empty values
			// rather than nulls.
			String transaction_id = "", approval = "", amount_proceed = ""
					, message = "", error = "", bin = "", brand = ""
					, sub_brand = "", country_code = "", bank = "", card_type = ""
					, card_category = "";
			int code = CODE_SUCCEES;

			switch (msg.what) {
			case SERVER_PROCESSING_STARTED:
				// A started message marks the provider busy until the matching failed or final
				// message arrives.
				exchanging_frame = true;
				error = "";
				returnProcessingState(msg.what, msg.arg1
						, transaction_id, approval, amount_proceed
						, message, error, code);
				break;
			case SERVER_PROCESSING_FAILED:
				exchanging_frame = false;
				// The error and code are read from the Message bundle. Bundle.getInt returns 0
				// when "code" is missing.
				error = msg.getData().getString("error");
				code = msg.getData().getInt("code");
				returnProcessingState(msg.what, msg.arg1
						, transaction_id, approval, amount_proceed
						, message, error, code);
				break;
			case SERVER_PROCESSING_APPROVED:
				exchanging_frame = false;
				// Approved and declined messages copy the full result from the bundle and force
				// the step to STEP_EXCHANGE.
				transaction_id = msg.getData().getString("transaction_id");
				approval = msg.getData().getString("approval");
				amount_proceed = msg.getData().getString("amount_proceed");
				message = msg.getData().getString("message");
				error = msg.getData().getString("error");
				code = msg.getData().getInt("code");
				returnProcessingState(msg.what, STEP_EXCHANGE
						, transaction_id, approval, amount_proceed
						, message, error, code);
				break;
			case SERVER_PROCESSING_DECLINED:
				exchanging_frame = false;
				transaction_id = msg.getData().getString("transaction_id");
				approval = msg.getData().getString("approval");
				amount_proceed = msg.getData().getString("amount_proceed");
				message = msg.getData().getString("message");
				error = msg.getData().getString("error");
				code = msg.getData().getInt("code");
				returnProcessingState(msg.what, STEP_EXCHANGE
						, transaction_id, approval, amount_proceed
						, message, error, code);
				break;
			case SERVER_SIGNATURE_STARTED:
				exchanging_frame = true;
				error = "";
				returnSignatureState(msg.what, error, code);
				break;
			case SERVER_SIGNATURE_FAILED:
				exchanging_frame = false;
				error = msg.getData().getString("error");
				code = msg.getData().getInt("code");
				returnSignatureState(msg.what, error, code);
				break;
			case SERVER_SIGNATURE_SUCCEED:
				exchanging_frame = false;
				// On success the "error" entry holds the result, as noted above the signature
				// helper. The code stays CODE_SUCCEES.
				error = msg.getData().getString("error");
				returnSignatureState(msg.what, error, code);
				break;
			case SERVER_BIN_CONTROL_STARTED:
				exchanging_frame = true;
				returnBINControl(msg.what, bin, brand, sub_brand
						, country_code, bank, card_type, card_category, code);
				break;
			case SERVER_BIN_CONTROL_FAILED:
				exchanging_frame = false;
				// A failed BIN lookup sends the empty default details with the default code.
				returnBINControl(msg.what, bin, brand, sub_brand
						, country_code, bank, card_type, card_category, code);
				break;
			case SERVER_BIN_CONTROL_SUCCEED:
				exchanging_frame = false;
				// The server bundle uses the same BIN key constants that the broadcast uses.
				bin = msg.getData().getString(BIN);
				brand = msg.getData().getString(BRAND);
				sub_brand = msg.getData().getString(SUB_BRAND);
				country_code = msg.getData().getString(COUNTRY_CODE);
				bank = msg.getData().getString(BANK);
				card_type = msg.getData().getString(CARD_TYPE);
				card_category = msg.getData().getString(CARD_CATEGORY);
				returnBINControl(msg.what, bin, brand, sub_brand
						, country_code, bank, card_type, card_category, code);
				break;
			case SERVER_CARD_READER_ACTIVATION_STARTED:
				exchanging_frame = true;
				error = "";
				returnCardReaderState(msg.what, error, code);
				break;
			case SERVER_CARD_READER_ACTIVATION_FAILED:
				exchanging_frame = false;
				error = msg.getData().getString("error");
				code = msg.getData().getInt("code");
				returnCardReaderState(msg.what, error, code);
				break;
			case SERVER_CARD_READER_ACTIVATION_SUCCEED:
				exchanging_frame = false;
				error = msg.getData().getString("error");
				returnCardReaderState(msg.what, error, code);
				// A what value not listed here is ignored and leaves the busy flag unchanged.
				break;
			}
		}
	};

	/**
	 * This returns true only when the transaction is non-null, its card number passes
	 * isCardNumberValid, the derived payment method is not PAYMENT_METHOD_CASH, and the expiry
	 * month and year pass isValidDate.
	 */
	private boolean isValidPayment(Transaction transaction){
		boolean result = false;
		try {
			if(transaction != null){
				if(Transaction.isCardNumberValid(transaction.getCardNumber())){
					transaction.setPaymentMethod(Transaction.getPaymentMethodId(transaction.getCardNumber()));
					if(!transaction.getPaymentMethod().equals(Transaction.PAYMENT_METHOD_CASH)){
						if(Transaction.isValidDate(transaction.getCardExpirationMonth()
								, transaction.getCardExpirationYear())){
							result = true;
						}
					}
				}
			}
		} catch (Exception e) {
			result = false;
		}
		return result;
	}
}
