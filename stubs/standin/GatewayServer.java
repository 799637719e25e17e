/*
 * Plain stand-in for the elvero payment gateway that com.elvero.lib.ServerProcessing talks to: the
 * handler of a small HTTP server on this machine (see StandInServer), not the real gateway. It
 * speaks the exchange written in ServerProcessing's header for real: it holds an RSA key pair,
 * decrypts each terminal's temporary AES key and keeps it as that terminal's key, decrypts frames
 * with it and encrypts its answers with it. Answers are computed from the request:
 *   payment: declined when the card number fails the brand (prefix and length) or Luhn check, the
 *     card has expired (valid through its expiry month) or the total is 0 or less; a duplicate
 *     when the same terminal already had an approval for the same card and total and the frame is
 *     not forced (the earlier transaction id and approval, error "Duplicate request
 *     <yyyyMMddHHmmssZ>" with the earlier time); approved otherwise, with a new transaction id and
 *     an approval code.
 *   activation: records the card reader serial number for the terminal (an empty one is refused).
 *   bin: the brand from the prefix, the category from the first digit (the major industry
 *     identifier) and, as this stand-in holds no issuer table, card_type DEBIT for Visa and
 *     MasterCard BINs with an odd last digit, CREDIT otherwise; an unknown brand is a 404.
 * A frame or activation from a terminal whose key the gateway does not hold, or that does not
 * decrypt with it, is answered with the plain text "Key Error" (the gateway has no key to encrypt
 * with); the app cannot decrypt that and reports code 8 "Key Error". forgetKey makes a terminal's
 * key stale that way.
 */
package standin;

import java.io.IOException;
import java.net.URLDecoder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class GatewayServer implements HttpHandler {

	/** terminal id -> Base64 AES key; shared, so tests can reach it through forgetKey. */
	private static final Map<String, String> keys = new HashMap<String, String>();

	private final KeyPair rsa;
	private final SecureRandom random = new SecureRandom();
	/** Approved sales: { terminal, card, total, transaction id, approval, time }. */
	private final List<String[]> approved = new ArrayList<String[]>();
	/** terminal id -> activated card reader serial numbers. */
	private final Map<String, List<String>> readers = new HashMap<String, List<String>>();
	private long lastId;

	public GatewayServer() {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			rsa = generator.generateKeyPair();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Drops the key the gateway holds for this terminal. */
	public static void forgetKey(String terminalId) {
		synchronized (keys) {
			keys.remove(terminalId);
		}
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
		int eq = body.indexOf('=');
		if (eq <= 0) {
			SignInServer.reply(exchange, 400, "");
			return;
		}
		String request = URLDecoder.decode(body.substring(0, eq), "UTF-8");
		try {
			JSONObject in = new JSONObject(URLDecoder.decode(body.substring(eq + 1), "UTF-8"));
			String terminal = in.optString("terminal_id", "");
			if (request.equals("keyp")) {
				SignInServer.reply(exchange, 200, Base64.getEncoder().encodeToString(rsa.getPublic().getEncoded()));
			} else if (request.equals("keys")) {
				Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
				cipher.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
				String key = new String(cipher.doFinal(Base64.getDecoder().decode(in.getString("key"))), "UTF-8");
				synchronized (keys) {
					keys.put(terminal, key);
				}
				SignInServer.reply(exchange, 200, aes(true, key, new JSONObject().put("code", 120).put("error", "").toString()));
			} else if (request.equals("frame") || request.equals("activation")) {
				String key;
				synchronized (keys) {
					key = keys.get(terminal);
				}
				JSONObject data;
				try {
					data = new JSONObject(aes(false, key, in.getString("data")));
				} catch (Exception e) {
					SignInServer.reply(exchange, 200, "Key Error");
					return;
				}
				JSONObject answer = request.equals("frame") ? pay(terminal, data) : activate(terminal, data);
				SignInServer.reply(exchange, 200, aes(true, key, answer.toString()));
			} else if (request.equals("bin")) {
				JSONObject answer = bin(in.optString("bin", ""));
				SignInServer.reply(exchange, answer == null ? 404 : 200, answer == null ? "" : answer.toString());
			} else {
				SignInServer.reply(exchange, 404, "");
			}
		} catch (Exception e) {
			SignInServer.reply(exchange, 400, "");
		}
	}

	private JSONObject pay(String terminal, JSONObject sale) throws Exception {
		String card = sale.optString("card_number", "");
		int total = sale.optInt("total_amount", 0);
		String reason = null;
		if (brand(card, true) == null || !luhn(card))
			reason = "Invalid card number";
		else if (expired(sale.optString("card_expiration_month"), sale.optString("card_expiration_year")))
			reason = "Card expired";
		else if (total <= 0)
			reason = "Invalid amount";
		JSONObject answer = new JSONObject().put("code", 120);
		if (reason != null)
			return answer.put("transaction_id", newId()).put("approval", "").put("amount_proceed", "0")
					.put("message", "Declined").put("error", reason);
		if (!sale.optBoolean("force_transaction")) {
			for (String[] earlier : approved) {
				if (earlier[0].equals(terminal) && earlier[1].equals(card) && earlier[2].equals(String.valueOf(total)))
					return answer.put("transaction_id", earlier[3]).put("approval", earlier[4]).put("amount_proceed", "0")
							.put("message", "Duplicate").put("error", "Duplicate request " + earlier[5]);
			}
		}
		String id = newId();
		String approval = String.format(Locale.US, "%06d", Math.floorMod((id + card + total).hashCode(), 1000000));
		approved.add(new String[] { terminal, card, String.valueOf(total), id, approval,
				new SimpleDateFormat("yyyyMMddHHmmssZ", Locale.US).format(new Date()) });
		return answer.put("transaction_id", id).put("approval", approval).put("amount_proceed", String.valueOf(total))
				.put("message", "Approved").put("error", "");
	}

	private JSONObject activate(String terminal, JSONObject data) throws Exception {
		String sn = data.optString("card_reader_sn", "");
		if (sn.equals(""))
			return new JSONObject().put("code", 30).put("error", "Card reader serial number missing");
		List<String> list = readers.get(terminal);
		if (list == null)
			readers.put(terminal, list = new ArrayList<String>());
		if (!list.contains(sn))
			list.add(sn);
		return new JSONObject().put("code", 120).put("error", "Card reader " + sn + " activated");
	}

	private static JSONObject bin(String bin) throws Exception {
		String brand = brand(bin, false);
		if (brand == null)
			return null;
		String[] categories = { "", "AIRLINE", "AIRLINE", "TRAVEL AND ENTERTAINMENT", "BANKING AND FINANCIAL",
				"BANKING AND FINANCIAL", "MERCHANDISING AND BANKING", "PETROLEUM", "HEALTHCARE AND TELECOMMUNICATIONS",
				"NATIONAL ASSIGNMENT" };
		boolean debit = (brand.equals("VISA") || brand.equals("MASTERCARD")) && (bin.charAt(bin.length() - 1) - '0') % 2 == 1;
		return new JSONObject().put("bin", bin).put("brand", brand).put("sub_brand", "").put("country_code", "")
				.put("bank", "").put("card_type", debit ? "DEBIT" : "CREDIT")
				.put("card_category", categories[bin.charAt(0) - '0']);
	}

	/** The brand of a card number (whole, checking its length) or of a BIN of 6 or more digits. */
	private static String brand(String number, boolean whole) {
		if (!number.matches("\\d{" + (whole ? 13 : 6) + ",19}"))
			return null;
		int n = number.length();
		int p2 = Integer.parseInt(number.substring(0, 2));
		int p3 = Integer.parseInt(number.substring(0, 3));
		String p4 = number.substring(0, 4);
		if (number.startsWith("4") && (!whole || n == 13 || n == 16))
			return "VISA";
		if (p2 >= 51 && p2 <= 55 && (!whole || n == 16))
			return "MASTERCARD";
		if ((p2 == 34 || p2 == 37) && (!whole || n == 15))
			return "AMEX";
		if (((p4.equals("2014") || p4.equals("2149")) && (!whole || n == 15))
				|| ((p2 == 36 || p2 == 38 || (p3 >= 300 && p3 <= 305)) && (!whole || n == 14)))
			return "DINERS";
		if (p2 == 60 && (!whole || n == 16))
			return "DISCOVER";
		if (((p4.equals("2131") || p4.equals("1800")) && (!whole || n == 15)) || (p2 == 35 && (!whole || n == 16)))
			return "JCB";
		return null;
	}

	private static boolean luhn(String number) {
		int sum = 0;
		for (int i = 0; i < number.length(); i++) {
			int d = number.charAt(number.length() - 1 - i) - '0';
			if (i % 2 == 1)
				d = d * 2 > 9 ? d * 2 - 9 : d * 2;
			sum += d;
		}
		return sum % 10 == 0;
	}

	/** Valid through the last day of the expiry month; two-digit years are 20xx. */
	private static boolean expired(String month, String year) {
		try {
			int m = Integer.parseInt(month);
			int y = Integer.parseInt(year.length() == 2 ? "20" + year : year);
			Calendar now = Calendar.getInstance();
			int current = now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1;
			return m < 1 || m > 12 || y * 12 + m < current;
		} catch (Exception e) {
			return true;
		}
	}

	private String newId() {
		lastId = Math.max(lastId + 1, System.currentTimeMillis());
		return String.valueOf(lastId);
	}

	/** AES/CBC/PKCS5Padding, Base64 of IV followed by the cipher text, as com.elvero.lib.AESCipher. */
	private String aes(boolean encrypt, String key, String text) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		SecretKeySpec spec = new SecretKeySpec(Base64.getDecoder().decode(key), "AES");
		if (encrypt) {
			byte[] iv = new byte[16];
			random.nextBytes(iv);
			cipher.init(Cipher.ENCRYPT_MODE, spec, new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(text.getBytes("UTF-8"));
			byte[] out = new byte[16 + encrypted.length];
			System.arraycopy(iv, 0, out, 0, 16);
			System.arraycopy(encrypted, 0, out, 16, encrypted.length);
			return Base64.getEncoder().encodeToString(out);
		}
		byte[] in = Base64.getDecoder().decode(text.trim());
		cipher.init(Cipher.DECRYPT_MODE, spec, new IvParameterSpec(in, 0, 16));
		return new String(cipher.doFinal(in, 16, in.length - 16), "UTF-8");
	}
}
