package com.pos.whitelabel;

import java.util.HashMap;
import java.util.Map;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import standin.GatewayServer;
import standin.SignInServer;
import standin.StandInServer;

/**
 * The servers the tests talk to, started once per test JVM: the stand-in web server (sign-in and
 * gateway) on payments.example:80 and, over TLS, :443, which the test hosts file points at this
 * machine, and a local SMTP server that GMailSender is pointed at.
 */
public final class TestServers {

	public static final String LOGIN = "7654321";
	public static final String PASSWORD = "4321";
	public static final String ACCOUNT_USER = "Jane Merchant";

	public static final String MAIL_ACCOUNT = "receipts@mail.example";
	public static final String MAIL_PASSWORD = "YOUR_EMAIL_PASSWORD";

	private static StandInServer web;
	private static GatewayServer gateway;
	private static GreenMail mail;

	public static synchronized void startWeb() throws Exception {
		if (web == null) {
			Map<String, String[]> accounts = new HashMap<String, String[]>();
			accounts.put(LOGIN, new String[] { PASSWORD, ACCOUNT_USER });
			web = new StandInServer().serve("/gateway/faces/GatewayAndroid", new SignInServer(accounts))
					.serve("/gateway/elvero", gateway = new GatewayServer());
		}
	}

	/** The gateway; it answers no request while a caller holds its lock. */
	public static GatewayServer gateway() {
		return gateway;
	}

	public static synchronized void stopWeb() {
		if (web != null)
			web.stop();
		web = null;
	}

	/** The running SMTP server, emptied of earlier mail. */
	public static synchronized GreenMail mail() {
		if (mail == null) {
			mail = new GreenMail(new ServerSetup(3025, "localhost", ServerSetup.PROTOCOL_SMTP));
			mail.start();
			mail.setUser(MAIL_ACCOUNT, MAIL_ACCOUNT, MAIL_PASSWORD);
			System.setProperty("gmail.smtp.host", "localhost");
			System.setProperty("gmail.smtp.port", "3025");
		}
		try {
			mail.purgeEmailFromAllMailboxes();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return mail;
	}
}
