/*
 * Runs an HTTP request and reports its progress as Handler messages. A verb method records the
 * timeout code, the shared debug flag and the body, then create() stores method, URL and data and
 * pushes the instance onto ConnectionManager. run() posts DID_START, builds a fresh
 * DefaultHttpClient and sends the request. It then posts DID_SUCCEED with a String, Bitmap or byte
 * array, or DID_ERROR with the exception, and finally calls didComplete. The static helpers build
 * and read the ';'-separated, encrypted command strings carried in the data form field.
 */
package com.pos.whitelabel.server;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import com.pos.whitelabel.res.Logging;
import com.pos.whitelabel.res.util.AppPreferences;
import com.pos.whitelabel.res.util.Tools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * Http connection object, queued on the ConnectionManager and reporting its progress to a Handler.
 * 
 */

@SuppressLint("DefaultLocale")
public class HttpConnection implements Runnable {
	/**
	 * Request kinds stored in method; run() relies on their order, treating values below BITMAP as
	 * text responses and the value above it as a byte response.
	 */
	private static final int GET = 0;
	private static final int POST = 1;
	private static final int POST_XML = 2;
	private static final int POST_JSON = 3;
	private static final int POST_NEWS = 4;
	private static final int PUT = 5;
	private static final int DELETE = 6;
	private static final int BITMAP = 7;
	private static final int FILE = 8;
	/**
	 * what codes of the messages run() sends to the handler; they share numbers with the request
	 * kinds but are never compared with them.
	 */
	public static final int DID_START = 0;
	public static final int DID_ERROR = 1;
	public static final int DID_SUCCEED = 2;
	private Handler handler;
	private String url;
	/**
	 * A code, not milliseconds: run() maps 0 and 4 to 25 s, 1 to 60 s, 2 to 90 s and 3 to 20 s,
	 * and other values keep the client's defaults.
	 */
	int mTimeOut;
	private String data;
	private int method;
	/**
	 * Static, so every verb call and decode helper overwrites it for all instances, and logging
	 * follows whichever call set it last.
	 */
	private static boolean debugEnabled = false;
	/**
	 * Created anew in each run() and shut down at its end.
	 */
	private HttpClient httpClient;

	/**
	 * new Handler() binds to the constructing thread's Looper, so this constructor needs a thread
	 * that has one, and the messages are handled on that thread.
	 */
	public HttpConnection() {
		this(new Handler());
	}

	public HttpConnection(Handler _handler) {
		handler = _handler;
	}

	/**
	 * The fields are set before push because run() reads them when the instance is run; a second
	 * call overwrites the same fields.
	 */
	public void create(int method, String url, String data) {
		this.method = method;
		this.url = url;
		this.data = data;
		ConnectionManager.getInstance().push(this);
	}

	/**
	 * Reads no context and sets neither mTimeOut nor the debug flag, so a fresh instance runs with
	 * code 0, which gives 25 s.
	 */
	public void get(Context ctx, String url) {
		create(GET, url, null);
	}

	/**
	 * Sends the encrypted command string built by encodeMessage as the data form field;
	 * encodeMessage strips ';' from the caller's array in place.
	 */
	public void post(Context ctx, String url, int command, String[] message, boolean fakeSend, int timeOut) {
		debugEnabled = AppPreferences.isDebuggingEnabled(ctx);
		this.mTimeOut = timeOut;
		this.data = encodeMessage(debugEnabled, command, message, fakeSend);
		create(POST, url, data);
	}

	public void postXML(Context ctx, String url, String message, int timeOut) {
		debugEnabled = AppPreferences.isDebuggingEnabled(ctx);
		this.mTimeOut = timeOut;
		create(POST_XML, url, message);
	}

	public void postNews(Context ctx, String url, String message, int timeOut) {
		debugEnabled = AppPreferences.isDebuggingEnabled(ctx);
		this.mTimeOut = timeOut;
		create(POST_NEWS, url, message);
	}

	public void postJSON(Context ctx, String url, String message, int timeOut) {
		debugEnabled = AppPreferences.isDebuggingEnabled(ctx);
		this.mTimeOut = timeOut;
		create(POST_JSON, url, message);
	}

	/**
	 * Produces the same encrypted string post() would send for these arguments, without queueing a
	 * request.
	 */
	public static final String encodeData(Context ctx, int command, String[] message) {
		debugEnabled = AppPreferences.isDebuggingEnabled(ctx);
		return encodeMessage(debugEnabled, command, message, false);
	}

	/**
	 * Uses the same layout as encodeMessage but neither strips ';' from the parameters nor
	 * encrypts, so a parameter containing ';' adds fields. Example: command -1 with {"a","b"}
	 * sends AL;a;b;.
	 */
	public void postClear(Context ctx, String url, int command, String[] message, boolean fakeSend, int timeOut) {
		debugEnabled = AppPreferences.isDebuggingEnabled(ctx);
		this.mTimeOut = timeOut;

		data = OLDServer.getCommandFromId(command) + ";";

		if (message != null) {
			for (int i = 0; i < message.length; i++) {
				data += message[i] + ";";
			}
		}
		try {
			if (fakeSend)
				Logging.writeLogError(debugEnabled, "Server", "Fake Send : " + data);
			else
				Logging.writeLogError(debugEnabled, "Server", "Send : " + data);
		} catch (Exception e) {
			if (fakeSend)
				Logging.writeLogError(debugEnabled, "Server", "Fake Send : Error Crypt");
			else
				Logging.writeLogError(debugEnabled, "Server", "Send : Error Crypt");
			e.printStackTrace();
		}
		create(POST, url, data);
	}

	/**
	 * Sends message as it is in the data form field, with no command prefix and no encryption.
	 */
	public void post(Context ctx, String url, String message, int timeOut) {
		debugEnabled = AppPreferences.isDebuggingEnabled(ctx);
		this.mTimeOut = timeOut;
		create(POST, url, message);
	}

	public void put(Context ctx, String url, String message, int timeOut) {
		debugEnabled = AppPreferences.isDebuggingEnabled(ctx);
		this.mTimeOut = timeOut;
		create(PUT, url, message);
	}

	public void delete(Context ctx, String url, int timeOut) {
		debugEnabled = AppPreferences.isDebuggingEnabled(ctx);
		this.mTimeOut = timeOut;
		create(DELETE, url, null);
	}

	/**
	 * The response is decoded into a Bitmap without any status check.
	 */
	public void bitmap(Context ctx, String url, int timeOut) {
		debugEnabled = AppPreferences.isDebuggingEnabled(ctx);
		this.mTimeOut = timeOut;
		create(BITMAP, url, null);
	}

	/**
	 * Delivers the raw response bytes, or null when the status is not 200.
	 */
	public void file(Context ctx, String url, int timeOut) {
		debugEnabled = AppPreferences.isDebuggingEnabled(ctx);
		this.mTimeOut = timeOut;
		create(FILE, url, null);
	}

	public void run() {
		// Posted before any network work, so the handler sees it even when the request then fails.
		handler.sendMessage(Message.obtain(handler, DID_START));

		httpClient = new DefaultHttpClient();
		// The platform's SSLSocketFactory (with its certificate and host name checks) takes the place of
		// httpclient's, and is no SchemeSocketFactory: https is registered with it as a LayeredSocketFactory.
		httpClient.getConnectionManager().getSchemeRegistry().register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

		// The connect timeout and the per-read socket timeout get the same limit; a code outside 0
		// to 4 sets neither.
		if (mTimeOut == 0) {
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 25000); // Timeout Limit
			HttpConnectionParams.setSoTimeout(httpClient.getParams(), 25000); // Socket Timeout Limit
		} else if (mTimeOut == 2) {
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 90000); // Timeout Limit
			HttpConnectionParams.setSoTimeout(httpClient.getParams(), 90000); // Socket Timeout Limit
		} else if (mTimeOut == 1) {
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 60000); // Timeout Limit
			HttpConnectionParams.setSoTimeout(httpClient.getParams(), 60000); // Socket Timeout Limit
		} else if (mTimeOut == 3) {
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 20000); // Timeout Limit
			HttpConnectionParams.setSoTimeout(httpClient.getParams(), 20000); // Socket Timeout Limit
		} else if (mTimeOut == 4) {
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 25000); // Timeout Limit
			HttpConnectionParams.setSoTimeout(httpClient.getParams(), 25000); // Socket Timeout Limit
			HttpConnectionParams.setSocketBufferSize(httpClient.getParams(), 16384);
		}

		try {
			HttpResponse response = null;
			switch (method) {
			case GET:
				HttpGet request = new HttpGet(url);
				response = httpClient.execute(request);
				break;
			// The body travels as one URL-encoded UTF-8 form field named data, the field that
			// encodeMessage's output is sent in.
			case POST:
				HttpPost httpPost = new HttpPost(url);
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("data", data));
				UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params, HTTP.UTF_8);
				httpPost.setEntity(ent);
				response = httpClient.execute(httpPost);
				break;
			// Same as POST but the single form field is named format.
			case POST_NEWS:
				HttpPost newsPost = new HttpPost(url);
				List<NameValuePair> newsParams = new ArrayList<NameValuePair>();
				newsParams.add(new BasicNameValuePair("format", data));
				UrlEncodedFormEntity newsEntity = new UrlEncodedFormEntity(newsParams, HTTP.UTF_8);
				newsPost.setEntity(newsEntity);
				response = httpClient.execute(newsPost);
				break;
			// The body is sent raw as UTF-8 XML, and an XML reply is requested.
			case POST_XML:
				Logging.writeLogError(debugEnabled, "HTTP", "Methode POST XML");
				HttpPost xmlPost = new HttpPost(url);
				xmlPost.addHeader("Accept", "text/xml");
				xmlPost.addHeader("Content-Type", "application/xml;charset=UTF-8");
				StringEntity entity = new StringEntity(data, HTTP.UTF_8);
				entity.setContentType("application/xml");
				xmlPost.setEntity(entity);
				response = httpClient.execute(xmlPost);
				break;
			// The body is sent raw as UTF-8 under a JSON Content-type header.
			case POST_JSON:
				Logging.writeLogError(debugEnabled, "HTTP", "Methode POST JSON");
				HttpPost jsonPost = new HttpPost(url.toString());
				jsonPost.setHeader("Content-type", "application/json");
				StringEntity jsonEntity = new StringEntity(data, HTTP.UTF_8);
				jsonEntity.setContentEncoding(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
				jsonPost.setEntity(jsonEntity);
				response = httpClient.execute(jsonPost);
				break;
			case PUT:
				HttpPut httpPut = new HttpPut(url);
				httpPut.setEntity(new StringEntity(data, HTTP.UTF_8));
				response = httpClient.execute(httpPut);
				break;
			case DELETE:
				HttpDelete httpDelete = new HttpDelete(url);
				response = httpClient.execute(httpDelete);
				break;
			// Decoding and dispatch happen here, before the status branches below; when
			// BitmapFactory cannot decode the body, the message carries null.
			case BITMAP:
				request = new HttpGet(url);
				response = httpClient.execute(request);
				processBitmapEntity(response.getEntity());
				break;
			case FILE:
				request = new HttpGet(url);
				response = httpClient.execute(request);
				break;
			}

			// GET through DELETE: any status other than 200, or a failure reading the status line,
			// yields DID_SUCCEED with a null String rather than DID_ERROR, so receivers must check
			// for null.
			if (method < BITMAP) {
				HttpEntity resEntity = response.getEntity();
				int responseStatutCode = 0;
				try {
					responseStatutCode = response.getStatusLine().getStatusCode();
					String statusReason = response.getStatusLine().getReasonPhrase();

					if (responseStatutCode != HttpStatus.SC_OK) {
						resEntity = null;
						Logging.writeLogError(debugEnabled, "HTTP", "Entity Code Not 200 " + statusReason);
					}
				} catch (Exception e) {
					resEntity = null;
					Logging.writeLogError(debugEnabled, "HTTP", "Response Exception");
				}

				String serverResponse = null;

				if (resEntity != null) {
					String status = response.getStatusLine().toString();
					Logging.writeLogError(debugEnabled, "HTTP", "Status: " + status);
					// EntityUtils.toString uses the entity's declared charset and falls back to
					// ISO-8859-1 when none is declared.
					serverResponse = EntityUtils.toString(resEntity);
				} else {
					Logging.writeLogError(debugEnabled, "HTTP", "Server Response null " + method + " (" + responseStatutCode + ")");
				}
				processEntity(serverResponse);
			} else if (method > BITMAP) {
				HttpEntity resEntity = response.getEntity();
				try {
					int responseStatutCode = response.getStatusLine().getStatusCode();
					if (responseStatutCode != HttpStatus.SC_OK) {
						resEntity = null;
					}
				} catch (Exception e) {
					resEntity = null;
				}

				byte[] serverResponseByte = null;

				if (resEntity != null) {
					serverResponseByte = EntityUtils.toByteArray(resEntity);
				}
				processFileEntity(serverResponseByte);
			}
		} catch (Exception e) {
			handler.sendMessage(Message.obtain(handler, DID_ERROR, e));
		}
		// Reached after both success and error, so the client's connections are released and
		// ConnectionManager always learns that this request has finished.
		httpClient.getConnectionManager().shutdown();
		ConnectionManager.getInstance().didComplete(this);
	}

	/**
	 * Dispatches the response text (or null) to the handler
	 * 
	 * @param result
	 */
	private void processEntity(String result) throws IllegalStateException, IOException {
		handler.sendMessage(Message.obtain(handler, DID_SUCCEED, result));
	}

	/**
	 * Dispatches the url loaded as a Bitmap in the obj of a handler Message
	 * 
	 * @param entity
	 *            : entity retrieved from a Get request
	 */
	private void processBitmapEntity(HttpEntity entity) throws IOException {
		BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
		Bitmap bm = BitmapFactory.decodeStream(bufHttpEntity.getContent());

		handler.sendMessage(Message.obtain(handler, DID_SUCCEED, bm));
	}

	/**
	 * Dispatches the url loaded as a fileByte in the obj of a handler Message
	 * 
	 * @param fileByte
	 *            : fileByte retrieved from a Get request
	 */
	private void processFileEntity(byte[] fileByte) throws IOException {
		handler.sendMessage(Message.obtain(handler, DID_SUCCEED, fileByte));
	}

	/**
	 * Builds command;param1;param2; and encrypts it. ';' is removed from each parameter in place,
	 * so the caller's array changes and no value can split into extra fields; a null element
	 * throws NullPointerException. Example: command -1 with {"ab;c","d"} gives AL;abc;d; before
	 * encryption. An unknown command id gives an empty prefix, so the text starts with ';'.
	 */
	public static String encodeMessage(boolean debug, int command, String[] message, boolean fakeSend) {
		debugEnabled = debug;
		String toBeReturned = OLDServer.getCommandFromId(command) + ";";

		if (message != null) {
			for (int i = 0; i < message.length; i++) {
				message[i] = message[i].replaceAll(";", "");
			}

			for (int i = 0; i < message.length; i++) {
				toBeReturned += message[i] + ";";
			}
		}

		try {
			if (fakeSend)
				Logging.writeLogError(debugEnabled, "Server", "Fake Send : " + toBeReturned);
			else
				Logging.writeLogError(debugEnabled, "Server", "Send : " + toBeReturned);
			toBeReturned = Crypto.encrypt(Crypto.cryptKey, toBeReturned);
		} catch (Exception e) {
			if (fakeSend)
				Logging.writeLogError(debugEnabled, "Server", "Fake Send : Error Crypt");
			else
				Logging.writeLogError(debugEnabled, "Server", "Send : Error Crypt");
			e.printStackTrace();
		}
		return toBeReturned;
	}

	/**
	 * Encrypts a message that is already built; command is never read, and logging uses the debug
	 * flag left by the last call that set it.
	 */
	public static String encodeBuildMessage(int command, String message, boolean fakeSend) {
		String toBeReturned = message;

		try {
			if (fakeSend)
				Logging.writeLogError(debugEnabled, "Server", "Fake Send : " + toBeReturned);
			else
				Logging.writeLogError(debugEnabled, "Server", "Send : " + toBeReturned);
			toBeReturned = Crypto.encrypt(Crypto.cryptKey, toBeReturned);
		} catch (Exception e) {
			if (fakeSend)
				Logging.writeLogError(debugEnabled, "Server", "Fake Send : Error Crypt");
			else
				Logging.writeLogError(debugEnabled, "Server", "Send : Error Crypt");
			e.printStackTrace();
		}
		return toBeReturned;
	}

	/**
	 * Returns null for null input, for the no-reply marker "-1", for an empty string, for a failed
	 * decryption and for a reply that checkError404 blanks. Otherwise it returns the plain text
	 * split on ';' by Tools.split2.
	 */
	public static String[] decodeMessage(boolean debug, String message, boolean fakeSend) {
		debugEnabled = debug;
		String[] toBeReturned = null;

		if (message != null) {

			if (!message.equals("-1") && !message.equals("")) {
				// Fake replies are plaintext, so they skip decryption.
				if (!fakeSend) {
					try {
						Logging.writeLogError(debugEnabled, "Server", "Received Encoded: " + message);
						message = Crypto.decrypt(Crypto.cryptKey, message);
					} catch (Exception e) {
						if (fakeSend)
							Logging.writeLogError(debugEnabled, "Server", "Fake Received : Error Decrypt");
						else
							Logging.writeLogError(debugEnabled, "Server", "Received : Error Decrypt");
						message = null;
						e.printStackTrace();
					}
				}

				if (message != null) {
					// Runs after decryption, so it matches against the plain reply.
					message = checkError404(message);

					if (fakeSend)
						Logging.writeLogError(debugEnabled, "Server", "Fake Received : " + message);
					else
						Logging.writeLogError(debugEnabled, "Server", "Received : " + message);

					if (message.length() != 0)
						toBeReturned = Tools.split2(message, ";");
				}
			} else {
				if (message.equals("-1")) {
					if (fakeSend)
						Logging.writeLogError(debugEnabled, "Server", "Fake Received : No Return");
					else
						Logging.writeLogError(debugEnabled, "Server", "Received :  No Return");
				} else if (message.equals("")) {
					if (fakeSend)
						Logging.writeLogError(debugEnabled, "Server", "Fake Received : Return empty");
					else
						Logging.writeLogError(debugEnabled, "Server", "Received :  Return empty");
				}

			}
		}
		return toBeReturned;
	}

	/**
	 * Matches each fixed 404 page phrase as a case-insensitive substring; any match replaces the
	 * whole message with an empty string, which decodeMessage then turns into null. Null passes
	 * through unchanged.
	 */
	public static String checkError404(String message) {
		if (message != null) {
			boolean errorFound = false;

			if (message.toLowerCase(Locale.getDefault()).contains("404 Error".toLowerCase())) {
				errorFound = true;
				message = "";
			} else if (message.toLowerCase(Locale.getDefault()).contains("404 Not Found".toLowerCase())) {
				errorFound = true;
				message = "";
			} else if (message.toLowerCase(Locale.getDefault()).contains("Error 404".toLowerCase())) {
				errorFound = true;
				message = "";
			} else if (message.toLowerCase(Locale.getDefault()).contains("was not found on this server".toLowerCase())) {
				errorFound = true;
				message = "";
			} else if (message.toLowerCase(Locale.getDefault()).contains("HTTP 404".toLowerCase())) {
				errorFound = true;
				message = "";
			} else if (message.toLowerCase(Locale.getDefault()).contains("Error 404 Not Found".toLowerCase())) {
				errorFound = true;
				message = "";
			} else if (message.toLowerCase(Locale.getDefault()).contains("404 File or Directory Not Found".toLowerCase())) {
				errorFound = true;
				message = "";
			} else if (message.toLowerCase(Locale.getDefault()).contains("HTTP 404 Not Found".toLowerCase())) {
				errorFound = true;
				message = "";
			} else if (message.toLowerCase(Locale.getDefault()).contains("404 Page Not Found".toLowerCase())) {
				errorFound = true;
				message = "";
			}

			if (errorFound) {
				Logging.writeLogError(debugEnabled, "Server", "Received :  Error 4040");
			}
		}

		return message;
	}

	/**
	 * Like decodeMessage, but it returns the decrypted string unsplit and never runs
	 * checkError404. "-1" comes back unchanged, a failed decryption returns null, and null input
	 * throws NullPointerException at the first equals.
	 */
	public static String decodeSignatureMessage(boolean debug, String message, boolean fakeSend) {
		debugEnabled = debug;

		if (!message.equals("-1")) {
			try {
				message = Crypto.decrypt(Crypto.cryptKey, message);
			} catch (Exception e) {
				if (fakeSend)
					Logging.writeLogError(debugEnabled, "Server", "Fake Received : Error Decrypt");
				else
					Logging.writeLogError(debugEnabled, "Server", "Received : Error Decrypt");
				message = null;
				e.printStackTrace();
			}

			if (message != null) {
				if (fakeSend)
					Logging.writeLogError(debugEnabled, "Server", "Fake Received : " + message);
				else
					Logging.writeLogError(debugEnabled, "Server", "Received : " + message);
			}
		} else {
			if (fakeSend)
				Logging.writeLogError(debugEnabled, "Server", "Fake Received : No Return");
			else
				Logging.writeLogError(debugEnabled, "Server", "Received :  No Return");
		}

		return message;
	}
}
