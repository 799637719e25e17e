/*
 * Plain stand-in for the sign-in service that OLDServerCommunication talks to: the handler of a
 * small HTTP server on this machine (see StandInServer), not the real service. It reads the form field "data", decrypts it with the same
 * SimpleProtector key as server/Crypto, checks the login and password of an "AL;login;password;..."
 * message against the accounts it was started with and answers "AL1;...;<account user>;;" or a
 * declined "AL0;;". Runs and tests point the URL's host name at this machine (see README).
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.Map;

import com.pos.whitelabel.server.Crypto;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class SignInServer implements HttpHandler {

	/** login -> { password, account user } */
	private final Map<String, String[]> accounts;

	public SignInServer(Map<String, String[]> accounts) {
		this.accounts = accounts;
	}

	static String readForm(HttpExchange exchange, String field) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;)
			body.write(buffer, 0, n);
		for (String pair : body.toString("UTF-8").split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), "UTF-8").equals(field))
				return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
		}
		return "";
	}

	static void reply(HttpExchange exchange, int status, String text) throws IOException {
		byte[] bytes = text.getBytes("UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String message;
		try {
			message = Crypto.decrypt(Crypto.cryptKey, readForm(exchange, "data"));
		} catch (Exception e) {
			reply(exchange, 400, "");
			return;
		}
		String[] fields = message.split(";", -1);
		String answer = "AL0;;";
		if (fields.length > 2 && fields[0].equals("AL")) {
			String[] account = accounts.get(fields[1]);
			if (account != null && account[0].equals(fields[2]))
				answer = "AL1;;;;;;" + account[1] + ";;";
		}
		try {
			reply(exchange, 200, Crypto.encrypt(Crypto.cryptKey, answer));
		} catch (Exception e) {
			reply(exchange, 500, "");
		}
	}
}
