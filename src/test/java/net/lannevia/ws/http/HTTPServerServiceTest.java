/*
 * Checks HTTPServerService end to end over a real socket. A registered pattern answers, unknown
 * and removed patterns get 501, and the port closes after destroy.
 */
package net.lannevia.ws.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;

import net.lannevia.ws.Constants;

import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpRequestHandler;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class HTTPServerServiceTest
{
	@Test
	public void servesRegisteredPatternsUntilDestroyed() throws Exception
	{
		ServiceController<HTTPServerService> controller = Robolectric.buildService(HTTPServerService.class).create();
		HTTPServerService service = controller.get();
		// Answers with the request URI and whether the context's AndroidContext attribute is this
		// service, so "/plain/x true" proves the interceptor ran.
		service.register("/plain/*", (HttpRequestHandler) (request, response, context) -> response
				.setEntity(new StringEntity(request.getRequestLine().getUri() + " " + (context.getAttribute("AndroidContext") == service))));
		try
		{
			assertEquals("200 /plain/x true", get("/plain/x"));
			assertEquals("501", get("/other").substring(0, 3));
			service.unregister("/plain/*");
			assertEquals("501", get("/plain/x").substring(0, 3));
		}
		finally
		{
			controller.destroy();
		}
		try
		{
			// After destroy nothing listens on the port, so connecting must fail with
			// ConnectException.
			new Socket("127.0.0.1", Constants.HTTP_PORT).close();
			fail();
		}
		catch (ConnectException ex)
		{
		}
	}

	private String get(String path) throws Exception
	{
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + Constants.HTTP_PORT + path).openConnection();
		int status = connection.getResponseCode();
		// From 400 up only the code is returned, since getInputStream() throws for error statuses.
		// For example, status 200 with body x gives "200 x".
		return status + (status < 400 ? " " + new String(connection.getInputStream().readAllBytes(), "UTF-8") : "");
	}
}
