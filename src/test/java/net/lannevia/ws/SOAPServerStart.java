/*
 * Runs the whole SOAP stack inside Robolectric. startServices() and stopServices() bring both
 * services up and down, and EchoReceiver stands in for a client app's endpoint. serve() keeps the
 * main looper turning so that broadcasts are delivered while HTTP requests arrive.
 * SOAPServerServiceTest reuses the same pieces.
 */
package net.lannevia.ws;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import net.lannevia.ws.http.HTTPServerService;
import net.lannevia.ws.soap.ISOAPServerService;
import net.lannevia.ws.soap.SOAPServerService;
import net.lannevia.ws.xml.Name;
import net.lannevia.ws.xml.Namespace;
import net.lannevia.ws.xml.XmlElement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start. Android starts this service; here Robolectric is the host, and this class plays
 * Android's part (it creates HTTPServerService and SOAPServerService and binds them) and one client
 * app's part (it binds ISOAPServerService and registers an echo endpoint on /echo for the action
 * urn:example#Echo). It then serves for the seconds given as -Dseconds (60 by default):
 * mvn test -Dtest=SOAPServerStart -Dseconds=60
 */
@RunWith(RobolectricTestRunner.class)
public class SOAPServerStart
{
	public static final String ECHO_ACTION = "net.lannevia.ws.example.ECHO";

	/**
	 * Static, so tests can reach the running services and stopServices() can destroy what
	 * startServices() created.
	 */
	public static ServiceController<HTTPServerService> http;

	public static ServiceController<SOAPServerService> soap;

	/**
	 * Android's part: creates both services, hands the HTTP service's binder to bindService and
	 * returns the binder that SOAPServerService.onBind gives a client app.
	 */
	public static IBinder startServices()
	{
		Application app = RuntimeEnvironment.getApplication();
		http = Robolectric.buildService(HTTPServerService.class).create();
		// Registered before SOAPServerService is created, so any bindService() for
		// HTTPServerService made while it starts is answered with this binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, HTTPServerService.class), http.get().onBind(null));
		soap = Robolectric.buildService(SOAPServerService.class).create();
		// Runs queued main-looper work, such as service-connection callbacks, before the binder is
		// returned.
		idle();
		return soap.get().onBind(new Intent("net.lannevia.ws.soap.ISOAPServerService"));
	}

	public static void stopServices()
	{
		soap.destroy();
		http.destroy();
	}

	public static void idle()
	{
		// Runs everything queued on the main looper, where Robolectric delivers broadcasts and
		// service callbacks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The client app's receiver: answers with an EchoResponse holding the request's elements, or
	 * with a fault when the Body is empty.
	 */
	public static class EchoReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			XmlElement[] request = (XmlElement[]) intent.getSerializableExtra("request");
			// getResultExtras(true) creates the result Bundle when there is none, so the values
			// put here travel back as the ordered broadcast's result.
			Bundle result = getResultExtras(true);
			// An empty Body arrives without a request extra. faultFromTheApp expects status 400
			// with this message as the faultstring.
			if (request == null)
			{
				result.putSerializable("soap_fault", new IllegalArgumentException("Nothing to echo"));
				return;
			}
			XmlElement response = new XmlElement(new Name(new Namespace("ex", "urn:example"), "EchoResponse"));
			for (XmlElement element : request)
				response.addChild(element);
			result.putSerializable("response", response);
			// The tests read this action back from the reply's wsa:Action header.
			result.putString("soap_action_response", "urn:example#EchoResponse");
		}
	}

	/**
	 * Registers a client app's receiver for the broadcasts of the endpoint registered with
	 * new Intent(action).
	 */
	public static void registerReceiver(BroadcastReceiver receiver, String action) throws Exception
	{
		IntentFilter filter = new IntentFilter(action);
		filter.addCategory("net.lannevia.ws.ENDPOINT_CALLBACK");
		filter.addDataType("text/xml");
		// The filter admits only broadcasts with this action, category and type, and only from
		// senders holding the REGISTER_ENDPOINT permission.
		RuntimeEnvironment.getApplication().registerReceiver(receiver, filter, "net.lannevia.ws.REGISTER_ENDPOINT", null);
	}

	@Test
	public void serve() throws Exception
	{
		ShadowLog.stream = System.out;
		ISOAPServerService service = ISOAPServerService.Stub.asInterface(startServices());
		registerReceiver(new EchoReceiver(), ECHO_ACTION);
		service.register("/echo", "urn:example#Echo", new Intent(ECHO_ACTION));
		// Defaults to 60 when -Dseconds is unset; a value that is not a number fails the run.
		long seconds = Long.parseLong(System.getProperty("seconds", "60"));
		Log.i(Constants.LOG_TAG, "Serving SOAP on http://127.0.0.1:" + Constants.HTTP_PORT + "/echo for " + seconds + "s");
		long end = System.currentTimeMillis() + seconds * 1000L;
		// Idling every 10 ms keeps broadcasts flowing to EchoReceiver while server threads wait
		// for their results.
		while (System.currentTimeMillis() < end)
		{
			idle();
			Thread.sleep(10);
		}
		stopServices();
	}
}
