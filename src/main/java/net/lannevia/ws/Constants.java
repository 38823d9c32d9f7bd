/*
 * Shared log tag prefix and the fixed TCP port of the HTTP server.
 */
package net.lannevia.ws;

public class Constants
{
	public static final String LOG_TAG = "net.lannevia.ws";

	public static final int HTTP_PORT = 8080;
}
