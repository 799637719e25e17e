/*
 * Wraps a single HTTP request as a Runnable. The request methods record the verb, URL, body,
 * timeout and context, then create queues the object with ConnectionManager. When run executes, it
 * posts DID_START, then either DID_SUCCEED with a String, Bitmap or byte array, or DID_ERROR with
 * the exception, to the handler. Last, it shuts down its private client and reports completion to
 * ConnectionManager. Static helpers wrap AESCipher and RSACipher, turning failures or 404-like
 * plaintext into null. mContext is static, so every instance and helper shares whichever context
 * was set last.
 */
package com.elvero.lib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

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
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/**
 * Class for handling http connection calls to the server.
 */
@SuppressLint("DefaultLocale")
public class HttpConnection implements Runnable {
	/**
	 * Message what codes posted to the handler over the course of one request.
	 */
	protected static final int DID_START = 0;
	protected static final int DID_ERROR = 1;
	protected static final int DID_SUCCEED = 2;
	// Constants for identifying the HTTP conn method to use
	private final static int GET = 0;
	/**
	 * The numeric order matters: run treats codes below BITMAP (7) as text responses and codes
	 * above it as byte responses, so a new code must sit on the correct side of 7.
	 */
	private final static int POST = 1;
	private final static int PUT = 5;
	private final static int DELETE = 6;
	private final static int BITMAP = 7;
	private final static int FILE = 8;

	/**
	 * Static, so each request method and each cipher helper overwrites the one value shared by all
	 * instances.
	 */
	static Context mContext;
	/**
	 * Milliseconds, used for both the connect and the socket timeout; 0 means the client waits
	 * indefinitely.
	 */
	int mTimeOut;
	/**
	 * Form field name under which a POST sends data; null or empty means the form body has no
	 * fields.
	 */
	String mRequest;

	private HttpClient httpClient;
	private Handler handler;

	private String url;
	private String data;
	private int method;

	/**
	 * new Handler() binds to the calling thread's Looper, so this constructor must run on a thread
	 * that has one.
	 */
	protected HttpConnection() {
		this(new Handler());
	}

	protected HttpConnection(Handler _handler) {
		handler = _handler;
	}

	/**
	 * The fields are assigned before push so that run, once the manager starts it, sees the
	 * complete request.
	 */
	protected void create(int method, String url, String data) {
		this.method = method;
		this.url = url;
		this.data = data;
		ConnectionManager.getInstance().push(this);
	}

	/**
	 * ctx is not stored here, and mTimeOut and mRequest keep whatever an earlier call on this
	 * instance set; on a fresh instance they are 0 and null.
	 */
	protected void get(Context ctx, String url) {
		create(GET, url, null);
	}
	
	/**
	 * data is sent as the value of the single form field named request, URL-encoded as UTF-8. For
	 * example, request "q" with data "a b" gives the body q=a+b.
	 */
	protected void post(Context ctx, String url, int dataType, String data,
			String request, int timeOut) {
		LogManager.writeLogError(ctx, "URL", url);
		mContext = ctx;
		mRequest = request;
		mTimeOut = timeOut;
		create(POST, url, data);
	}

	protected void get(Context ctx, String url, int timeOut) {
		LogManager.writeLogError(ctx, "URL", url);
		mContext = ctx;
		mRequest = "";
		mTimeOut = timeOut;
		create(GET, url, null);
	}

	/**
	 * The body is data itself as a UTF-8 string entity, not a form.
	 */
	protected void put(Context ctx, String url, String data, int timeOut) {
		mContext = ctx;
		mTimeOut = timeOut;
		create(PUT, url, data);
	}

	protected void delete(Context ctx, String url, int timeOut) {
		mContext = ctx;
		mTimeOut = timeOut;
		create(DELETE, url, null);
	}
	
	protected void bitmap(Context ctx, String url, int timeOut) {
		mContext = ctx;
		mTimeOut = timeOut;
		create(BITMAP, url, null);
	}
	
	protected void file(Context ctx, String url, int timeOut) {
		mContext = ctx;
		mTimeOut = timeOut;
		create(FILE, url, null);
	}

	public void run() {
		// Posted before any network work, so the receiver sees DID_START even when the request
		// later fails.
		handler.sendMessage(Message.obtain(handler, DID_START));

		httpClient = new DefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), mTimeOut);
		HttpConnectionParams.setSoTimeout(httpClient.getParams(), mTimeOut);

		try {
			HttpResponse response = null;
			List<NameValuePair> params;
			switch (method) {
			case GET:
				HttpGet httpGet = new HttpGet(url);
				response = httpClient.execute(httpGet);
				break;
			case DELETE:
				HttpDelete httpDelete = new HttpDelete(url);
				response = httpClient.execute(httpDelete);
				break;
			case POST:
				HttpPost httpPost = new HttpPost(url);
				params = new ArrayList<NameValuePair>();

				// With no field name, the POST still carries an entity, just an empty form.
				if (mRequest != null && !mRequest.equals("")) {
					params.add(new BasicNameValuePair(mRequest, data));
				}

				UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params, "UTF-8");
				httpPost.setEntity(ent);

				response = httpClient.execute(httpPost);
				break;
			case PUT:
				HttpPut httpPut = new HttpPut(url);
				httpPut.setEntity(new StringEntity(data, "UTF-8"));
				response = httpClient.execute(httpPut);
				break;
			// BITMAP sends its own DID_SUCCEED here without checking the status code.
			// BitmapFactory yields null when the bytes are not an image, and that null is still
			// sent as success.
			case BITMAP:
				HttpGet httpBitmap = new HttpGet(url);
				response = httpClient.execute(httpBitmap);
				processBitmapEntity(response.getEntity());
				break;
			case FILE:
				HttpGet httpFile = new HttpGet(url);
				response = httpClient.execute(httpFile);
				break;
			}
			String result;
			// Covers GET, POST, PUT and DELETE. A non-200 status, or a failure reading it, drops
			// the entity, so the receiver gets DID_SUCCEED with a null String; a 404 reply to a
			// GET arrives that way, not as DID_ERROR.
			if (method < BITMAP ) {
				HttpEntity entity = response.getEntity();
				try {
					int status;
					status = response.getStatusLine().getStatusCode();
					if (status != HttpStatus.SC_OK)
						entity = null;
				} catch (Exception e) {
					entity = null;
				}

				if (entity != null) {
					result = EntityUtils.toString(entity);
				} else {
					result = null;
				}
				processEntity(result);
			} else if (method > BITMAP) {
				HttpEntity entity = response.getEntity();
				try {
					int status;
					status = response.getStatusLine().getStatusCode();
					if (status != HttpStatus.SC_OK)
						entity = null;
				} catch (Exception e) {
					entity = null;
				}

				byte[] resultByte;
				if (entity != null) {
					resultByte = EntityUtils.toByteArray(entity);
				} else {
					resultByte = null;
				}
				
				processFileEntity(resultByte);
			}

		} catch (Exception e) {
			// Any exception from executing, encoding or reading lands here and is sent as the
			// message object; no DID_SUCCEED follows for this request.
			handler.sendMessage(Message.obtain(handler, DID_ERROR, e));
		}
		// Reached on both the success and the error path. The client served this request alone.
		httpClient.getConnectionManager().shutdown();
		// Called last, after the client is closed, so the manager is told only once the connection
		// resources are released.
		ConnectionManager.getInstance().didComplete(this);
	}

	private void processEntity(String result) throws IllegalStateException, IOException {
		handler.sendMessage(Message.obtain(handler, DID_SUCCEED, result));
	}
	
	
	private void processBitmapEntity(HttpEntity entity) throws IOException {
		// Buffering reads the whole body into memory before decoding.
		BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
		Bitmap bm = BitmapFactory.decodeStream(bufHttpEntity.getContent());
		handler.sendMessage(Message.obtain(handler, DID_SUCCEED, bm));
	}
	
	private void processFileEntity(byte[] fileByte) throws IOException {
		handler.sendMessage(Message.obtain(handler, DID_SUCCEED, fileByte));
	}

	/**
	 * Returns null when AESCipher.encrypt throws.
	 */
	protected static String encryptAESMessage(Context ctx,
			String message, String key) {
		mContext = ctx;
		final String METHOD_NAME = "Encrypt AES Error";
		String toBeReturned = null;
		try {
			toBeReturned = AESCipher.encrypt(message, key);
		}

		catch (final Exception e) {
			LogManager.writeLogError(mContext, METHOD_NAME, toBeReturned);
			e.printStackTrace();
		}

		return toBeReturned;
	}

	/**
	 * Returns null when decryption throws, or when the plaintext contains a 404 marker. For
	 * example, "Error 404 Not Found" becomes "" in checkError404, fails the length test, and
	 * yields null.
	 */
	protected static String decryptAESMessage(Context ctx,
			String message, String key) {
		mContext = ctx;
		final String METHOD_NAME = "Decrypt AES Error";
		String toBeReturned = null;

		String stageDecrypted = null;
		try {
			stageDecrypted = AESCipher.decrypt(message, key);
		}

		catch (final Exception e) {
			LogManager.writeLogError(mContext, METHOD_NAME, stageDecrypted);
			e.printStackTrace();
		}

		if (stageDecrypted != null) {
			stageDecrypted = checkError404(stageDecrypted);

			if (stageDecrypted.length() != 0) {
				toBeReturned = stageDecrypted;
			}
		}

		return toBeReturned;
	}

	/**
	 * Returns null when RSACipher.encrypt throws.
	 */
	protected static String encryptRSAMessage(Context ctx, String message,
			String key) {
		mContext = ctx;
		final String METHOD_NAME = "Encrypt RSA Error";
		String toBeReturned = null;

		try {
			toBeReturned = RSACipher.encrypt(message, key);
		}

		catch (final Exception e) {
			LogManager.writeLogError(mContext, METHOD_NAME, toBeReturned);
			e.printStackTrace();
		}

		return toBeReturned;
	}

	/**
	 * Same flow as decryptAESMessage, using RSACipher: null on failure or on 404-like text.
	 */
	protected static String decryptRSAMessage(Context ctx,
			String message, String key) {
		mContext = ctx;
		final String METHOD_NAME = "Decrypt RSA Error";
		String toBeReturned = null;

		String stageDecrypted = null;

		try {
			stageDecrypted = RSACipher.decrypt(message, key);
		}

		catch (final Exception e) {
			LogManager.writeLogError(mContext, METHOD_NAME, stageDecrypted);
			e.printStackTrace();
		}

		if (stageDecrypted != null) {
			stageDecrypted = checkError404(stageDecrypted);

			if (stageDecrypted.length() != 0) {
				toBeReturned = stageDecrypted;
			}
		}

		return toBeReturned;
	}

	/**
	 * Case-insensitive substring match against each phrase, lowercased in the default locale. Any
	 * match returns "", no match returns the input unchanged, and null returns null. For example,
	 * "<h1>HTTP 404</h1>" yields "". Branch order does not affect the result, since every branch
	 * returns "".
	 */
	protected static String checkError404(String userDecrypt) {
		if (userDecrypt != null) {
			if (userDecrypt.toLowerCase(Locale.getDefault()).contains(
					"404 Error".toLowerCase())) {
				userDecrypt = "";
			} else if (userDecrypt.toLowerCase(Locale.getDefault()).contains(
					"404 Not Found".toLowerCase())) {
				userDecrypt = "";
			} else if (userDecrypt.toLowerCase(Locale.getDefault()).contains(
					"Error 404".toLowerCase())) {
				userDecrypt = "";
			} else if (userDecrypt.toLowerCase(Locale.getDefault()).contains(
					"was not found on this server".toLowerCase())) {
				userDecrypt = "";
			} else if (userDecrypt.toLowerCase(Locale.getDefault()).contains(
					"HTTP 404".toLowerCase())) {
				userDecrypt = "";
			} else if (userDecrypt.toLowerCase(Locale.getDefault()).contains(
					"Error 404 Not Found".toLowerCase())) {
				userDecrypt = "";
			} else if (userDecrypt.toLowerCase(Locale.getDefault()).contains(
					"404 File or Directory Not Found".toLowerCase())) {
				userDecrypt = "";
			} else if (userDecrypt.toLowerCase(Locale.getDefault()).contains(
					"HTTP 404 Not Found".toLowerCase())) {
				userDecrypt = "";
			} else if (userDecrypt.toLowerCase(Locale.getDefault()).contains(
					"404 Page Not Found".toLowerCase())) {
				userDecrypt = "";
			}

		}

		return userDecrypt;
	}

	/**
	 * "-1" is returned as is without decrypting; any other message is AES-decrypted, with null on
	 * failure. message must not be null, because equals is called on it.
	 */
	protected static String decodeSignatureMessage(Context ctx, String message,
			String key) {
		mContext = ctx;
		String toBeReturned = message;

		if (!message.equals("-1")) {
			try {
				toBeReturned = AESCipher.decrypt(message, key);
			} catch (Exception e) {
				toBeReturned = null;
				e.printStackTrace();
			}
		}

		return toBeReturned;
	}
}
