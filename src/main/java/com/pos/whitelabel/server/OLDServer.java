/*
 * Constants for the authentication exchange: the default gateway URL, the command id and its wire
 * code, and the what values OLDServerCommunication sends to its caller's Handler.
 */
package com.pos.whitelabel.server;

public class OLDServer {
	public static final String URL_SERVER_DEFAULT = "https://payments.example/gateway/faces/GatewayAndroid";

	public static final int SERVER_AUTHENTICATION = -1;
	public static final String SERVER_AUTHENTICATION_CMD = "AL";

	public static final int STARTED = -2000;
	public static final int FAILED = -2001;
	public static final int SUCCEED = -2002;

	public static final int SERVER_RESPONSE_AUTHENTICATION_START = -1200;
	public static final int SERVER_RESPONSE_AUTHENTICATION_FAILED = -1201;
	public static final int SERVER_RESPONSE_AUTHENTICATION_APPROVED = -1202;
	public static final int SERVER_RESPONSE_AUTHENTICATION_DECLINED = -1203;

	/**
	 * Maps a command id to its wire code: SERVER_AUTHENTICATION (-1) maps to AL, and any other id
	 * gives an empty string.
	 */
	public static String getCommandFromId(int id) {
		String toBeReturned = "";
		switch (id) {
		case SERVER_AUTHENTICATION:
			toBeReturned = SERVER_AUTHENTICATION_CMD;
			break;
		}
		return toBeReturned;
	}
}
