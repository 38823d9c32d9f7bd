package net.lannevia.ws.soap;

import android.content.Intent;

interface ISOAPServerService
{
	boolean isOnline();

	Intent lookup(String pattern, String action);

	Intent register(String pattern, String action, in Intent intent);

	Intent unregister(String pattern, String action);
}
