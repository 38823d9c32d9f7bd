/*
 * Drives SOAPServerService through its AIDL interface and through real HTTP POSTs to /echo. Each
 * test starts both services in setUp() and stops them in tearDown(), so no registration carries
 * over. Requests run on a worker thread while the test thread idles the main looper, because the
 * endpoint broadcasts and their results are delivered there.
 */
package net.lannevia.ws.soap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import net.lannevia.ws.Constants;
import net.lannevia.ws.SOAPServerStart;
import net.lannevia.ws.xml.XmlElement;

import org.apache.http.protocol.HttpRequestHandler;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SOAPServerServiceTest
{
	/**
	 * The first %s takes an optional Header and the second the Body payload; when both are empty,
	 * the Body is empty.
	 */
	private static final String ENVELOPE = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">%s<s:Body>%s</s:Body></s:Envelope>";

	/**
	 * The é checks that non-ASCII text survives UTF-8 in both directions.
	 */
	private static final String ECHO = "<ex:Echo xmlns:ex=\"urn:example\">h\u00e9</ex:Echo>";

	private ISOAPServerService service;

	/**
	 * Set by the second receiver in registerEcho(), so tests can check the extras the service
	 * broadcast.
	 */
	private Intent received;

	@Before
	public void setUp()
	{
		service = ISOAPServerService.Stub.asInterface(SOAPServerStart.startServices());
	}

	@After
	public void tearDown()
	{
		SOAPServerStart.stopServices();
	}

	@Test
	public void bindActionResolvesToTheService()
	{
		// Resolution goes through the package manager, so this checks the declared service and its
		// intent filter.
		Intent intent = new Intent("net.lannevia.ws.soap.ISOAPServerService").setPackage("net.lannevia.ws");
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
		assertEquals(SOAPServerService.class.getName(), info.serviceInfo.name);
	}

	@Test
	public void actionsShareAPatternUntilTheLastIsUnregistered() throws Exception
	{
		Intent first = new Intent("first");
		Intent second = new Intent("second");
		assertTrue(service.isOnline());
		// register() returns the Intent stored for the pattern and action. A repeated a1 keeps
		// first and ignores "again".
		assertSame(first, service.register("/p", "a1", first));
		assertSame(second, service.register("/p", "a2", second));
		assertSame(first, service.register("/p", "a1", new Intent("again")));
		assertSame(first, service.lookup("/p", "a1"));
		assertSame(second, service.lookup("/p", "a2"));

		assertSame(first, service.unregister("/p", "a1"));
		assertNull(service.lookup("/p", "a1"));
		// Removing a1 leaves the HTTP pattern in place while a2 still uses it. Removing a2, the
		// last action, removes the HTTP handler too.
		assertTrue(SOAPServerStart.http.get().lookup("/p") instanceof SOAPRequestHandler);
		assertSame(second, service.unregister("/p", "a2"));
		assertNull(SOAPServerStart.http.get().lookup("/p"));
	}

	@Test
	public void patternOfAPlainHandlerIsRefused() throws Exception
	{
		SOAPServerStart.http.get().register("/plain", (HttpRequestHandler) (request, response, context) -> {});
		try
		{
			// /plain already holds a handler that is not a SOAPRequestHandler, so the SOAP service
			// must refuse the pattern.
			service.register("/plain", "a", new Intent("x"));
			fail();
		}
		catch (RuntimeException ex)
		{
			assertTrue(ex.getMessage().contains("non-SOAP"));
		}
	}

	@Test
	public void responseByHTTPHeaderAction() throws Exception
	{
		registerEcho("urn:example#Echo");
		// Here the action comes from the SOAPAction HTTP header, since the Envelope has no Header.
		String[] reply = post("urn:example#Echo", String.format(ENVELOPE, "", ECHO));
		assertEquals("200", reply[0]);
		SOAPEnvelope envelope = SOAPEnvelope.parse(reply[1]);
		assertEquals("urn:example#EchoResponse", envelope.getHeaders(SOAPAction.FQN).get(0).getValue());
		XmlElement response = envelope.getBody().getChildren().get(0);
		assertEquals("EchoResponse", response.getName().getName());
		assertEquals("h\u00e9", response.getChildren().get(0).getValue());

		// The service puts these extras on each endpoint broadcast; raw_message is the body
		// exactly as posted.
		assertEquals("/echo", received.getStringExtra("uri_pattern"));
		assertEquals("urn:example#Echo", received.getStringExtra("soap_action"));
		assertEquals("POST", received.getStringExtra("method"));
		assertEquals("HTTP", received.getStringExtra("protocol"));
		assertEquals("HTTP/1.1", received.getStringExtra("protocol_version"));
		assertEquals(String.format(ENVELOPE, "", ECHO), received.getStringExtra("raw_message"));
		assertTrue(received.getSerializableExtra("message") instanceof SOAPEnvelope);
		assertEquals(1, ((XmlElement[]) received.getSerializableExtra("request")).length);
	}

	@Test
	public void responseByWsaAction() throws Exception
	{
		registerEcho("urn:example#Echo");
		String header = "<s:Header><a:Action xmlns:a=\"http://www.w3.org/2005/08/addressing\">urn:example#Echo</a:Action></s:Header>";
		// With no SOAPAction header, the action must come from the wsa:Action inside the Envelope.
		String[] reply = post(null, String.format(ENVELOPE, header, ECHO));
		assertEquals("200", reply[0]);
		assertEquals("urn:example#Echo", received.getStringExtra("soap_action"));
	}

	@Test
	public void faultFromTheApp() throws Exception
	{
		registerEcho("urn:example#Echo");
		String[] reply = post("urn:example#Echo", String.format(ENVELOPE, "", ""));
		// A fault from the app gives status 400. Its faultstring is the Fault's second child,
		// after faultcode.
		assertEquals("400", reply[0]);
		XmlElement fault = SOAPEnvelope.parse(reply[1]).getBody().getChildren().get(0);
		assertEquals("Fault", fault.getName().getName());
		assertEquals("Nothing to echo", fault.getChildren().get(1).getValue());
	}

	@Test
	public void noAnswerFromTheApp() throws Exception
	{
		// No receiver listens for SILENT, so the broadcast returns no result and the service
		// answers 400 with that reason phrase.
		service.register("/echo", "urn:example#Silent", new Intent("net.lannevia.ws.example.SILENT"));
		String[] reply = post("urn:example#Silent", String.format(ENVELOPE, "", ECHO));
		assertEquals("400 No response from registered application", reply[0] + " " + reply[2]);
	}

	private void registerEcho(String action) throws Exception
	{
		// Two receivers share the action: EchoReceiver supplies the result, and the anonymous one
		// only records the Intent.
		service.register("/echo", action, new Intent(SOAPServerStart.ECHO_ACTION));
		SOAPServerStart.registerReceiver(new SOAPServerStart.EchoReceiver(), SOAPServerStart.ECHO_ACTION);
		SOAPServerStart.registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				received = intent;
			}
		}, SOAPServerStart.ECHO_ACTION);
	}

	/**
	 * POSTs to /echo from another thread while the main looper runs the broadcasts; returns the
	 * status code, the body and the reason phrase.
	 */
	private String[] post(final String soapAction, final String body) throws Exception
	{
		FutureTask<String[]> call = new FutureTask<String[]>(new Callable<String[]>()
		{
			@Override
			public String[] call() throws Exception
			{
				HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + Constants.HTTP_PORT + "/echo").openConnection();
				connection.setDoOutput(true);
				if (soapAction != null)
					connection.setRequestProperty("SOAPAction", soapAction);
				connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
				int status = connection.getResponseCode();
				// Error bodies come from getErrorStream(), which can be null; that case gives an
				// empty string.
				InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
				String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
				return new String[] { String.valueOf(status), text, connection.getResponseMessage() };
			}
		});
		new Thread(call).start();
		// Without idling, the broadcast would wait on the main looper while the server thread
		// waits for its result, and the call could not complete.
		while (!call.isDone())
		{
			SOAPServerStart.idle();
			Thread.sleep(10);
		}
		return call.get();
	}
}
