/*
 * Plain stand-in for the payment company's web server: one small HTTP server on port 80 of the
 * address that "payments.example" resolves to, serving the sign-in stand-in at the path of
 * OLDServer.URL_SERVER_DEFAULT and the gateway stand-in at ServerProcessing's path. Runs and tests
 * point that host name at this machine with a JVM hosts file (-Djdk.net.hosts.file, see README).
 */
package standin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class StandInServer {

	public static final String HOST = "payments.example";

	private final HttpServer server;

	public StandInServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(HOST), 80), 0);
		server.start();
	}

	public StandInServer serve(String path, HttpHandler handler) {
		server.createContext(path, handler);
		return this;
	}

	public void stop() {
		server.stop(0);
	}
}
