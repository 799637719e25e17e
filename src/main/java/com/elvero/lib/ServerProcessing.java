/*
 * Drives one gateway exchange as a small state machine on the caller's Looper. A start method sets
 * mType and takes the class-wide lock, and nextStep picks the first missing key step. post hands
 * each request to HttpConnection, whose reply reaches onReply through mHttpHandler. onReply
 * chooses by mStep between the next request and the single end message. end releases the lock and
 * sets mFinished, after which late replies are dropped. KeyManager keeps the public, temporary and
 * symmetric keys from one exchange to the next.
 */
package com.elvero.lib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs one exchange with the gateway and reports it to the caller's Handler: a *_STARTED message
 * (for a payment one per step, arg1 = step), then exactly one end message whose Bundle holds the
 * keys ProcessingProvider reads. String values are never null.
 * 
 * Wire format: each request is an HTTP POST to URL_SERVER carrying one url-encoded form field;
 * the field name names the request and its value is a JSON object. K is the temporary AES key,
 * S the stored symmetric key (see AESCipher and RSACipher for the encodings).
 *   keyp       {"terminal_id"}                     -> the RSA public key as Base64 X.509 text
 *   keys       {"terminal_id", "key": RSA(K)}      -> AES_K({"code", "error"}); code 120 confirms K
 *   frame      {"terminal_id", "data": AES_S(sale)} -> AES_S({"transaction_id", "approval",
 *                                                     "amount_proceed", "message", "error", "code"})
 *   activation {"terminal_id", "data": AES_S({"card_reader_sn"})} -> AES_S({"code", "error"})
 *   bin        {"bin"}                             -> {"bin", "brand", "sub_brand", "country_code",
 *                                                     "bank", "card_type", "card_category"}
 * A missing "code" counts as 120 (CODE_SUCCEES). Any status other than 200 is a request error.
 */
@SuppressLint("HandlerLeak")
public class ServerProcessing {
	static final String URL_SERVER = "http://payments.example/gateway/elvero";
	static final int TIME_OUT = 60000;

	/**
	 * mType decides the request chain and which end messages fire; the BIN type skips the key
	 * steps entirely.
	 */
	private static final int TYPE_PAYMENT = 0;
	private static final int TYPE_ACTIVATION = 1;
	private static final int TYPE_BIN = 2;

	/**
	 * Shared by every instance: ProcessingProvider builds a new ServerProcessing per call.
	 */
	private static boolean sExchanging = false;
	/**
	 * True only while this instance holds sExchanging, so end knows whether to release the lock
	 * and fail knows whether the transaction belongs to this exchange.
	 */
	private boolean mLocked = false;
	/**
	 * Set by end; mHttpHandler then ignores every further message, so the caller never receives a
	 * second end message.
	 */
	private boolean mFinished = false;

	private Context mContext;
	private Handler mHandler;
	private Handler mHttpHandler;
	private int mType;
	/**
	 * Starts at STEP_UNKNOWN and is changed only by step() and refuse(); onReply matches a reply
	 * to its request by this value, and payment failures carry it in arg1.
	 */
	private int mStep = ProcessingProvider.STEP_UNKNOWN;
	private Transaction mTransaction;
	private String mTerminalId = "";
	private String mSerialNumber = "";

	public void startProcessTrip(Context context, Handler handler, Transaction transaction) {
		init(context, handler, TYPE_PAYMENT);
		mTransaction = transaction;
		// The transaction's terminal id is sent with every request of this payment.
		mTerminalId = orEmpty(transaction.getTerminalId());
		if (!lock()) {
			refuse();
		} else if (KeyManager.isUsingAsDemo(mContext)) {
			demoPayment();
		} else {
			nextStep();
		}
	}

	public void startCardReaderActivation(Context context, Handler handler, String terminalId, String sn) {
		init(context, handler, TYPE_ACTIVATION);
		mTerminalId = orEmpty(terminalId);
		mSerialNumber = orEmpty(sn);
		if (!lock()) {
			refuse();
		} else {
			// Activation reports STARTED once, here; step() sends no per-step messages for it.
			mHandler.obtainMessage(ProcessingProvider.SERVER_CARD_READER_ACTIVATION_STARTED).sendToTarget();
			nextStep();
		}
	}

	public void startBINControl(Context context, Handler handler, String bin) {
		init(context, handler, TYPE_BIN);
		if (!lock()) {
			refuse();
			return;
		}
		// A BIN lookup needs no key, so it posts straight away and its reply is plain JSON.
		mHandler.obtainMessage(ProcessingProvider.SERVER_BIN_CONTROL_STARTED).sendToTarget();
		try {
			post("bin", new JSONObject().put("bin", orEmpty(bin)).toString());
		} catch (JSONException e) {
			binFailed();
		}
	}

	private void init(Context context, Handler handler, int type) {
		mContext = context;
		mHandler = handler;
		mType = type;
		// Built on the caller's Looper, so replies are handled on the caller's thread, one at a
		// time and in order after earlier messages.
		mHttpHandler = new Handler(handler.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (mFinished)
					return;
				switch (msg.what) {
				case HttpConnection.DID_ERROR:
					LogManager.writeLogError(mContext, "HTTP Error", String.valueOf(msg.obj));
					onReply(null);
					break;
				case HttpConnection.DID_SUCCEED:
					// A success whose obj is not a String is handled like an error, with a null
					// result.
					onReply(msg.obj instanceof String ? (String) msg.obj : null);
					break;
				}
			}
		};
	}

	/**
	 * Static synchronized, so the check and the set happen as one step across all instances and
	 * threads.
	 */
	private static synchronized boolean tryLock() {
		if (sExchanging)
			return false;
		sExchanging = true;
		return true;
	}

	private boolean lock() {
		mLocked = tryLock();
		return mLocked;
	}

	/**
	 * Sends the one end message, after releasing the lock if this exchange holds it.
	 */
	private void end(Message msg, Bundle data) {
		// Set first, so a reply arriving after this point is dropped by mHttpHandler.
		mFinished = true;
		if (mLocked) {
			// Uses the same class monitor as tryLock, so a release cannot interleave with an
			// acquisition.
			synchronized (ServerProcessing.class) {
				sExchanging = false;
			}
			mLocked = false;
		}
		if (data != null)
			msg.setData(data);
		// The lock is already free when the message is sent, so the receiver can start a new
		// exchange from its handler.
		msg.sendToTarget();
	}

	/**
	 * Another exchange runs: this call still gets its STARTED and one end message, and the running
	 * exchange keeps the lock.
	 */
	private void refuse() {
		switch (mType) {
		case TYPE_PAYMENT:
			mStep = ProcessingProvider.STEP_EXCHANGE;
			mHandler.obtainMessage(ProcessingProvider.SERVER_PROCESSING_STARTED, mStep, 0).sendToTarget();
			break;
		case TYPE_ACTIVATION:
			mHandler.obtainMessage(ProcessingProvider.SERVER_CARD_READER_ACTIVATION_STARTED).sendToTarget();
			break;
		case TYPE_BIN:
			mHandler.obtainMessage(ProcessingProvider.SERVER_BIN_CONTROL_STARTED).sendToTarget();
			// Returns before fail, because fail would send a payment or activation failure instead
			// of the BIN one.
			binFailed();
			return;
		}
		// mLocked is false here, so end leaves sExchanging set for the exchange that is running.
		fail(ProcessingProvider.CODE_EXCHANGING_FRAME);
	}

	/**
	 * Public key first when none is stored or it is over a week old, then a symmetric key when
	 * none is stored, then the frame itself.
	 */
	private void nextStep() {
		// An empty or renewal-due public key forces both key requests, because onReply clears the
		// symmetric key whenever a new public key is stored.
		if (KeyManager.getPublicKeyEnc(mContext).equals("") || KeyManager.isPublicKeyRenewal(mContext)) {
			requestPublicKey();
		} else if (KeyManager.getSymmetricKey(mContext).equals("")) {
			requestSymmetricKey();
		} else {
			sendFrame();
		}
	}

	private void step(int step) {
		mStep = step;
		// Only payments report each step to the caller.
		if (mType == TYPE_PAYMENT)
			mHandler.obtainMessage(ProcessingProvider.SERVER_PROCESSING_STARTED, step, 0).sendToTarget();
	}

	private void requestPublicKey() {
		step(ProcessingProvider.STEP_INIT_1);
		try {
			post("keyp", new JSONObject().put("terminal_id", mTerminalId).toString());
		} catch (JSONException e) {
			fail(ProcessingProvider.CODE_KEYP_REQ_CREATION_ERROR);
		}
	}

	private void requestSymmetricKey() {
		step(ProcessingProvider.STEP_INIT_2);
		// A new temporary key is made for each request. It becomes the symmetric key only after
		// the server confirms it with CODE_SUCCEES.
		KeyManager.updateTempSymmetricKey(mContext);
		String tempKey = KeyManager.getTempSymmetricKey(mContext);
		String encrypted = tempKey.equals("") ? null
				: HttpConnection.encryptRSAMessage(mContext, tempKey, KeyManager.getPublicKeyEnc(mContext));
		try {
			if (encrypted == null)
				throw new JSONException("no key");
			post("keys", new JSONObject().put("terminal_id", mTerminalId).put("key", encrypted).toString());
		} catch (JSONException e) {
			fail(ProcessingProvider.CODE_KEYS_REQ_CREATION_ERROR);
		}
	}

	private void sendFrame() {
		step(ProcessingProvider.STEP_EXCHANGE);
		String frame;
		try {
			if (mType == TYPE_PAYMENT)
				frame = createPaymentFrame(mTransaction);
			else
				frame = new JSONObject().put("card_reader_sn", mSerialNumber).toString();
		} catch (Exception e) {
			fail(ProcessingProvider.CODE_FRAME_CREATION_ERROR);
			return;
		}
		// The symmetric key is read at send time; onReply decrypts the answer with the key stored
		// at that later moment.
		String encrypted = HttpConnection.encryptAESMessage(mContext, frame, KeyManager.getSymmetricKey(mContext));
		try {
			if (encrypted == null)
				throw new JSONException("not encrypted");
			post(mType == TYPE_PAYMENT ? "frame" : "activation",
					new JSONObject().put("terminal_id", mTerminalId).put("data", encrypted).toString());
		} catch (JSONException e) {
			fail(ProcessingProvider.CODE_FRAME_REQ_CREATION_ERROR);
		}
	}

	private void post(String request, String data) {
		// Each request gets its own HttpConnection, bound to this exchange's mHttpHandler.
		HttpConnection connection = new HttpConnection(mHttpHandler);
		connection.post(mContext, URL_SERVER, 0, data, request, TIME_OUT);
	}

	/**
	 * result is null after a network error or a status other than 200.
	 */
	private void onReply(String result) {
		// BIN replies do not depend on mStep, which stays STEP_UNKNOWN for them.
		if (mType == TYPE_BIN) {
			onBINReply(result);
			return;
		}
		switch (mStep) {
		case ProcessingProvider.STEP_INIT_1:
			if (result == null) {
				fail(ProcessingProvider.CODE_HTTP_KEYP_REQ_ERROR);
			} else {
				// The reply body is the key text itself. It is stored only if toKey yields a
				// PublicKey, so a private key or unparsable text fails with
				// CODE_KEYP_PARSING_ERROR.
				String publicKey = result.trim();
				try {
					if (!(RSACipher.toKey(publicKey) instanceof java.security.PublicKey))
						throw new IllegalArgumentException("not a public key");
				} catch (Exception e) {
					fail(ProcessingProvider.CODE_KEYP_PARSING_ERROR);
					return;
				}
				KeyManager.setPublicKeyEnc(mContext, publicKey);
				// This time stamp is what isPublicKeyRenewal later compares against.
				KeyManager.setPublicKeyRenew(mContext, System.currentTimeMillis());
				// A new public key always means a new symmetric key.
				KeyManager.setSymmetricKey(mContext, "");
				// Goes straight on to the symmetric-key request without going back through
				// nextStep.
				requestSymmetricKey();
			}
			break;
		case ProcessingProvider.STEP_INIT_2:
			if (result == null) {
				fail(ProcessingProvider.CODE_HTTP_KEYS_REQ_ERROR);
			} else {
				String tempKey = KeyManager.getTempSymmetricKey(mContext);
				// The confirmation is encrypted with the temporary key just sent, not the stored
				// one. A failed decryption gives null, which parse turns into null.
				JSONObject reply = parse(HttpConnection.decryptAESMessage(mContext, result, tempKey));
				if (reply == null) {
					fail(ProcessingProvider.CODE_KEYS_PARSING_ERROR);
				} else if (reply.optInt("code", ProcessingProvider.CODE_SUCCEES) != ProcessingProvider.CODE_SUCCEES) {
					// The stored symmetric key stays empty after a refusal, so the next exchange
					// requests one again.
					fail(reply.optInt("code"), stringOf(reply, "error"));
				} else {
					// Only now does the temporary key become the symmetric key, and the frame goes
					// out within the same exchange.
					KeyManager.setSymmetricKey(mContext, tempKey);
					sendFrame();
				}
			}
			break;
		case ProcessingProvider.STEP_EXCHANGE:
			if (result == null) {
				fail(ProcessingProvider.CODE_HTTP_FRAME_REQ_ERROR);
				return;
			}
			String decrypted = HttpConnection.decryptAESMessage(mContext, result, KeyManager.getSymmetricKey(mContext));
			// A failed decryption and a failed JSON parse get different codes; the first maps to
			// the "Key Error" text.
			if (decrypted == null) {
				fail(ProcessingProvider.CODE_FRAME_REQ_PARSING_ERROR);
				return;
			}
			JSONObject reply = parse(decrypted);
			if (reply == null) {
				fail(ProcessingProvider.CODE_FRAME_PARSING_ERROR);
			} else if (mType == TYPE_PAYMENT) {
				// Every decoded payment reply ends here whatever its code; only the approval
				// decides between approved and declined.
				paymentAnswered(stringOf(reply, "transaction_id"), stringOf(reply, "approval"), stringOf(reply, "amount_proceed"),
						stringOf(reply, "message"), stringOf(reply, "error"), reply.optInt("code", ProcessingProvider.CODE_SUCCEES));
			} else {
				// Activation fails on any code except CODE_SUCCEES; a missing code counts as
				// success.
				int code = reply.optInt("code", ProcessingProvider.CODE_SUCCEES);
				if (code == ProcessingProvider.CODE_SUCCEES) {
					Bundle data = new Bundle();
					data.putString(ProcessingProvider.ERROR, stringOf(reply, "error"));
					data.putInt(ProcessingProvider.CODE, code);
					end(mHandler.obtainMessage(ProcessingProvider.SERVER_CARD_READER_ACTIVATION_SUCCEED), data);
				} else {
					fail(code, stringOf(reply, "error"));
				}
			}
			break;
		}
	}

	private void onBINReply(String result) {
		// The BIN reply is not encrypted; it is only trimmed before parsing.
		JSONObject reply = result == null ? null : parse(result.trim());
		if (reply == null) {
			binFailed();
			return;
		}
		Bundle data = new Bundle();
		String[] keys = { ProcessingProvider.BIN, ProcessingProvider.BRAND, ProcessingProvider.SUB_BRAND,
				ProcessingProvider.COUNTRY_CODE, ProcessingProvider.BANK, ProcessingProvider.CARD_TYPE,
				ProcessingProvider.CARD_CATEGORY };
		// Each ProcessingProvider constant is used both as the JSON field name and as the Bundle
		// key, so the constants must equal the server's field names.
		for (String key : keys)
			data.putString(key, stringOf(reply, key));
		end(mHandler.obtainMessage(ProcessingProvider.SERVER_BIN_CONTROL_SUCCEED), data);
	}

	private void binFailed() {
		end(mHandler.obtainMessage(ProcessingProvider.SERVER_BIN_CONTROL_FAILED), null);
	}

	/**
	 * APPROVED exactly when the approval is non-empty; the reply is kept on the transaction.
	 */
	private void paymentAnswered(String transactionId, String approval, String amountProceed, String message,
			String error, int code) {
		// The transaction is updated before the message is sent, so the receiver finds the reply
		// on it; amountProceed goes only into the Bundle.
		mTransaction.setTransactionId(transactionId);
		mTransaction.setApproval(approval);
		mTransaction.setTransactionMessage(message);
		mTransaction.setTransactionError(error);
		// An empty approval, including a missing or JSON-null one turned into "" by stringOf,
		// means declined.
		Message msg = mHandler.obtainMessage(approval.equals("") ? ProcessingProvider.SERVER_PROCESSING_DECLINED
				: ProcessingProvider.SERVER_PROCESSING_APPROVED, ProcessingProvider.STEP_EXCHANGE, 0);
		Bundle data = new Bundle();
		data.putString(ProcessingProvider.TRANSACTION_ID, transactionId);
		data.putString(ProcessingProvider.APPROVAL, approval);
		data.putString(ProcessingProvider.AMOUNT_PROCEED, amountProceed);
		data.putString(ProcessingProvider.MESSAGE, message);
		data.putString(ProcessingProvider.ERROR, error);
		data.putInt(ProcessingProvider.CODE, code);
		end(msg, data);
	}

	/**
	 * Demo mode answers without a server: every payment is approved, numbered by the demo
	 * indicator of its payment type, which then moves on by one.
	 */
	private void demoPayment() {
		step(ProcessingProvider.STEP_EXCHANGE);
		// Each payment type has its own demo counter, read and then advanced by one.
		int type = mTransaction.getPaymentType();
		int ind;
		if (type == Transaction.PAYMENT_TYPE_MANUAL_NON_ENCRYPTED) {
			ind = KeyManager.getDemoManualInd(mContext);
			KeyManager.setDemoManualInd(mContext, ind + 1);
		} else if (type == Transaction.PAYMENT_TYPE_SWIPED_ENCRYPTED) {
			ind = KeyManager.getDemoSwipedEncInd(mContext);
			KeyManager.setDemoSwipedEncInd(mContext, ind + 1);
		} else {
			ind = KeyManager.getDemoSwipedDecInd(mContext);
			KeyManager.setDemoSwipedDecInd(mContext, ind + 1);
		}
		// For example, payment type 2 with indicator 7 gives the id D200007 and the approval
		// 000007; the approval is never empty, so the demo payment is approved.
		paymentAnswered(String.format(Locale.US, "D%d%05d", type, ind), String.format(Locale.US, "%06d", ind),
				String.valueOf(mTransaction.getTotalAmount()), "Demo Approved", "", ProcessingProvider.CODE_SUCCEES);
	}

	private void fail(int code) {
		fail(code, errorText(code));
	}

	private void fail(int code, String error) {
		// An empty error from the server is replaced by the default text for its code.
		if (error == null || error.equals(""))
			error = errorText(code);
		// A refused call leaves the running exchange's transaction alone.
		if (mTransaction != null && mLocked)
			mTransaction.setTransactionError(error);
		Message msg;
		// Every non-payment failure is reported as an activation failure, because BIN requests
		// never reach fail.
		if (mType == TYPE_PAYMENT) {
			msg = mHandler.obtainMessage(ProcessingProvider.SERVER_PROCESSING_FAILED, mStep, 0);
		} else {
			msg = mHandler.obtainMessage(ProcessingProvider.SERVER_CARD_READER_ACTIVATION_FAILED);
		}
		Bundle data = new Bundle();
		// The same string keys as a payment success are filled with "", so the receiver can read
		// every key without null checks.
		data.putString(ProcessingProvider.TRANSACTION_ID, "");
		data.putString(ProcessingProvider.APPROVAL, "");
		data.putString(ProcessingProvider.AMOUNT_PROCEED, "");
		data.putString(ProcessingProvider.MESSAGE, "");
		data.putString(ProcessingProvider.ERROR, error);
		data.putInt(ProcessingProvider.CODE, code);
		end(msg, data);
	}

	private static String errorText(int code) {
		switch (code) {
		case ProcessingProvider.CODE_HTTP_FRAME_REQ_ERROR:
			return "Frame Request Error";
		case ProcessingProvider.CODE_HTTP_KEYS_REQ_ERROR:
			return "Symmetric Key Request Error";
		case ProcessingProvider.CODE_HTTP_KEYP_REQ_ERROR:
			return "Public Key Request Error";
		case ProcessingProvider.CODE_FRAME_CREATION_ERROR:
			return "Frame Creation Error";
		case ProcessingProvider.CODE_FRAME_REQ_CREATION_ERROR:
			return "Frame Request Creation Error";
		case ProcessingProvider.CODE_KEYS_REQ_CREATION_ERROR:
			return "Symmetric Key Request Creation Error";
		case ProcessingProvider.CODE_KEYP_REQ_CREATION_ERROR:
			return "Public Key Request Creation Error";
		case ProcessingProvider.CODE_FRAME_REQ_PARSING_ERROR:
			return "Key Error";
		case ProcessingProvider.CODE_FRAME_PARSING_ERROR:
			return "Frame Parsing Error";
		case ProcessingProvider.CODE_KEYS_PARSING_ERROR:
			return "Symmetric Key Parsing Error";
		case ProcessingProvider.CODE_KEYP_PARSING_ERROR:
			return "Public Key Parsing Error";
		case ProcessingProvider.CODE_EXCHANGING_FRAME:
			return "Exchanging Frame";
		}
		// Unknown codes, including codes the server sends, get the generic text.
		return "Error";
	}

	/**
	 * Field names follow the Transaction members; amounts are in cents, the date in milliseconds.
	 */
	private static String createPaymentFrame(Transaction t) throws JSONException {
		JSONObject frame = new JSONObject();
		frame.put("terminal_id", orEmpty(t.getTerminalId()));
		frame.put("transaction_date", t.getTransactionDate());
		frame.put("transaction_latitude", t.getTransactionLatitude());
		frame.put("transaction_longitude", t.getTransactionLongitude());
		frame.put("transaction_amount", t.getTransactionAmount());
		frame.put("tax_amount", t.getTaxAmount());
		frame.put("gratuity_amount", t.getGratuityAmount());
		frame.put("total_amount", t.getTotalAmount());
		frame.put("payment_type", t.getPaymentType());
		frame.put("payment_method", orEmpty(t.getPaymentMethod()));
		frame.put("card_holder_name", orEmpty(t.getCardHolderName()));
		frame.put("card_number", orEmpty(t.getCardNumber()));
		frame.put("card_expiration_month", orEmpty(t.getCardExpirationMonth()));
		frame.put("card_expiration_year", orEmpty(t.getCardExpirationYear()));
		frame.put("card_cvv", orEmpty(t.getCardCvv()));
		frame.put("card_additional_data", orEmpty(t.getCardAdditionalData()));
		JSONArray encrypted = new JSONArray();
		// A null list becomes an empty array, and null parts become empty strings.
		if (t.getCardEncryptedData() != null) {
			for (String part : t.getCardEncryptedData())
				encrypted.put(orEmpty(part));
		}
		frame.put("card_encrypted_data", encrypted);
		frame.put("billing_address", orEmpty(t.getBillingAddress()));
		frame.put("billing_zip_code", orEmpty(t.getBillingZipCode()));
		frame.put("force_transaction", t.getForceTransaction());
		frame.put("signature", orEmpty(t.getSignature64()));
		JSONArray items = new JSONArray();
		List<Item> cart = t.getCartList();
		if (cart != null) {
			for (Item item : cart) {
				items.put(new JSONObject().put("id", item.getId()).put("name", orEmpty(item.getName()))
						.put("amount", item.getAmount()).put("amount_type", item.getAmountType())
						.put("unit_type", item.getUnitType()));
			}
		}
		frame.put("items", items);
		return frame.toString();
	}

	private static JSONObject parse(String text) {
		if (text == null)
			return null;
		try {
			return new JSONObject(text);
		} catch (JSONException e) {
			return null;
		}
	}

	private static String stringOf(JSONObject json, String key) {
		// isNull covers both a missing key and JSON null; optString would turn JSON null into the
		// text "null". Numbers come back as their text.
		return json.isNull(key) ? "" : json.optString(key, "");
	}

	private static String orEmpty(String value) {
		return value == null ? "" : value;
	}
}
