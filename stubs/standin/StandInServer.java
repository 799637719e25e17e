/*
 * Plain stand-in for the payment company's web server: one small HTTP server on port 80 of the
 * address that "payments.example" resolves to and, over TLS with the test certificate of the
 * javax.net.ssl properties (see README), one on port 443, both serving the sign-in stand-in at the
 * path of OLDServer.URL_SERVER_DEFAULT and the gateway stand-in at ServerProcessing's path. Runs and
 * tests point that host name at this machine with a JVM hosts file (-Djdk.net.hosts.file, see README).
 */
package standin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class StandInServer {

	public static final String HOST = "payments.example";

	private final HttpServer server;
	private final HttpsServer tlsServer;

	public StandInServer() throws IOException, NoSuchAlgorithmException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(HOST), 80), 0);
		tlsServer = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(HOST), 443), 0);
		tlsServer.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		server.start();
		tlsServer.start();
	}

	public StandInServer serve(String path, HttpHandler handler) {
		server.createContext(path, handler);
		tlsServer.createContext(path, handler);
		return this;
	}

	public void stop() {
		server.stop(0);
		tlsServer.stop(0);
	}
}
