/*
 * Integer what-codes for handler messages. In SocketThread the MY_ codes go to the main handler,
 * and SEND_MESSAGE and DISCONNECT go to socketHandler. The values must stay distinct for switch
 * dispatch.
 */
package me.key.iwifimanager2.util;

public class Global {
	public static final int MY_CONNECT_SUCCESS = 110;
	public static final int MY_RECEIVE_MESSAGE = 111;
	public static final int MY_UPDATE_BUTTON = 112;
	public static final int MY_CONNECT_FAILED = 113;
	public static final int MY_DISCONNECT = 114;
	public static final int MY_RECONNECT = 115;
	public static final int SEND_MESSAGE = 120;
	public static final int DISCONNECT = 121;
	public static final int TEST = 129;
	public static final int MY_UPDATE_VOLTS=126;

	public static final String[] MODE = {"TOGGLE", "MOMENTARY", "LATCHING"};
}
