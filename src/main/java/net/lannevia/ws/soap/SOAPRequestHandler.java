/*
 * Bridges incoming HTTP SOAP requests to Android broadcasts. handle gathers SOAPAction values from
 * the HTTP headers and from the parsed envelope's headers, then looks each one up in actionMap.
 * For each match it sends an ordered broadcast carrying the raw text, the parsed envelope and the
 * body children. The calling thread then blocks on a fresh HttpResponder until its onReceive
 * records a response or fault from the result extras, or 30 seconds pass, and writes an envelope
 * built by wrapResponse into the HTTP response. actionMap is shared between request threads and
 * the registration methods, which is why it is a synchronized map.
 */
package net.lannevia.ws.soap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.lannevia.tree.TraverseAction;
import net.lannevia.ws.Constants;
import net.lannevia.ws.xml.Name;
import net.lannevia.ws.xml.XmlElement;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ProtocolVersion;
import org.apache.http.RequestLine;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.util.EntityUtils;

public class SOAPRequestHandler implements HttpRequestHandler
{
	/**
	 * Result receiver for one ordered broadcast; onReceive stores a response or a fault and then
	 * sets received under this object's monitor, so the thread waiting in handle can see the
	 * outcome.
	 */
	public static class HttpResponder extends BroadcastReceiver
	{

		protected HttpResponder()
		{
		}

		private XmlElement response;

		private Throwable fault;

		/**
		 * Set even when the result extras hold neither value, so the waiting loop in handle ends
		 * at once instead of running to its 30 second deadline.
		 */
		private boolean received;

		protected XmlElement getResponse()
		{
			return response;
		}

		protected boolean wasResponseReceived()
		{
			if ((response != null) || (fault != null) || received)
				return true;
			return false;
		}

		public Throwable getFault()
		{
			return fault;
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Reads the result extras left by the last receiver of the ordered broadcast; passing
			// true creates an empty Bundle when none was set, so the lookups below give null
			// rather than throwing.
			Bundle bundle = getResultExtras(true);
			Object response = bundle.getSerializable("response");
			Object fault = bundle.getSerializable("soap_fault");
			Log.i(LOG_TAG, "----- " + getClass().getSimpleName() + " received Response for Intent \"" + intent.getAction() + "\" [" + bundle + "] - Response = "
					+ response + " -----");

			Log.i(LOG_TAG, "----- Intent Extras:");
			for (String key : bundle.keySet())
			{
				Object value = bundle.get(key);
				Log.i(LOG_TAG, "-----     Entry -> \"" + key + "\"=\"" + value + "\" of type " + (value == null ? "null" : value.getClass()));
			}
			try
			{
				// A fault wins over a response when both are present; the instanceof checks also
				// reject a null or wrongly typed extra, which falls through to the error log
				// below.
				if ((fault != null) && (fault instanceof Throwable))
				{
					Log.i(LOG_TAG, "----- Fault Received: " + fault);
					this.fault = (Throwable) fault;
				}
				else if ((response != null) && (response instanceof XmlElement))
				{
					Log.i(LOG_TAG, "----- Response Received: " + response);
					this.response = (XmlElement) response;
				}
				else
				{
					Log.e(LOG_TAG, "No Value in response Received [t=" + "\"" + (fault != null ? fault.getClass() : "null") + "\", o=\"" + (response != null ? response.getClass() : "null") + "\"]");
				}
			}
			catch (Exception ex)
			{
				Log.e(LOG_TAG, "Error processing response - " + ex.getMessage(), ex);
			}
			// notifyAll wakes the thread waiting on this receiver in handle; setting received
			// under the same lock that thread holds while checking means the wake-up cannot be
			// missed between its check and its wait.
			synchronized (this)
			{
				received = true;
				notifyAll();
			}
		}

	}

	public static final String LOG_TAG = Constants.LOG_TAG + "." + SOAPRequestHandler.class.getSimpleName();

	/**
	 * Maps a SOAP action to the Intent used as a template for each broadcast; the key "" serves
	 * requests that carry no action at all.
	 */
	private Map<String, Intent> actionMap = Collections.synchronizedMap(new HashMap<String, Intent>());

	private String pattern;

	private String description;

	public SOAPRequestHandler(String pattern, String action, Intent intent)
	{
		this.pattern = pattern;
		actionMap.put(action, intent);

		description = getClass().getSimpleName() + "[" + "action=" + "\"" + (action == null ? "" : action) + "\"" + ", " + "pattern=" + "\""
				+ (pattern == null ? "" : pattern) + "\"" + "]";
	}

	@Override
	public void handle(final HttpRequest request, final HttpResponse response, HttpContext context) throws HttpException, IOException
	{
		try
		{
			// LinkedHashSet keeps first-seen order and drops duplicates, so an action sent both as
			// an HTTP header and as an envelope header is broadcast only once.
			Set<CharSequence> actions = new LinkedHashSet<CharSequence>();
			for (Header header : request.getAllHeaders())
			{
				for (HeaderElement element : header.getElements())
				{
					String name = header.getName();
					// Matches a plain SOAPAction header or any header name ending in -SOAPAction,
					// e.g. X-SOAPAction; the whole header value becomes the action, added once per
					// header element and collapsed by the set.
					if ((name != null) && (name.equals("SOAPAction") || name.endsWith("-SOAPAction")))
						actions.add(header.getValue());
				}
			}

			RequestLine requestLine = request.getRequestLine();
			String uri = requestLine.getUri();
			String method = requestLine.getMethod();
			ProtocolVersion protocolVersion = requestLine.getProtocolVersion();
			String raw = null;
			if (request instanceof HttpEntityEnclosingRequest)
			{
				HttpEntityEnclosingRequest entityRequest = (HttpEntityEnclosingRequest) request;
				HttpEntity entity = entityRequest.getEntity();
				// The body is decoded as UTF-8; a request without an entity, such as a GET, leaves
				// raw null and no envelope is parsed.
				raw = EntityUtils.toString(entity, "UTF-8");
			}
			Log.i(LOG_TAG, getClass().getSimpleName() + " request (" + request.getClass().getCanonicalName() + ") [" + method + "] \"" + uri + "\" - \""
					+ (raw != null ? raw : "No Message") + "\"");
			XmlElement message = null;
			SOAPEnvelope envelope = null;
			if (raw != null)
				try
				{
					// A parse failure is only logged, so the request goes on with the raw text and
					// whatever actions came from the HTTP headers.
					message = envelope = SOAPEnvelope.parse(raw);
				}
				catch (Exception ex)
				{
					Log.e(LOG_TAG, "Error parsing SOAP Message - \"" + ex.getMessage() + "\"!", ex);
				}

			// The server calling handle must have stored the Android Context under this attribute;
			// without it, a matching action makes the broadcast step throw and the outer catch
			// answers 500.
			Context ctx = (Context) context.getAttribute("AndroidContext");

			List<XmlElement> requests = new ArrayList<XmlElement>();
			if (envelope != null)
			{
				SOAPBody body = envelope.getBody();
				if (body != null)
				{
					List<XmlElement> headers = envelope.getHeaders(SOAPAction.FQN);
					for (XmlElement header : headers)
					{
						CharSequence value = header.getValue();
						if (value != null)
							actions.add(value);
					}
					requests.addAll(body.getChildren());
				}
			}
			XmlElement[] requestsArray = requests.toArray(new XmlElement[requests.size()]);

			// With no action from either source the empty string is used, so only a registration
			// under "" can serve the request.
			if (actions.size() == 0)
				actions.add("");

			// Stays 404 unless some action maps to a registered Intent; when several actions
			// match, each is broadcast in turn and the status and entity written for the last one
			// remain.
			response.setStatusCode(HttpStatus.SC_NOT_FOUND);
			for (CharSequence action : actions)
			{
				Intent srcIntent = actionMap.get(action);
				if (srcIntent != null)
				{
					// cloneFilter copies action, data, type, component and categories but no
					// extras, so each request starts from the registered template without extras
					// left from earlier requests.
					Intent intent = srcIntent.cloneFilter().addCategory("net.lannevia.ws.ENDPOINT_CALLBACK").setType("text/xml"); //$NON-NLS-1$
					intent = intent.putExtra("uri_pattern", uri);
					intent = intent.putExtra("soap_action", action);
					intent = intent.putExtra("method", method);
					intent = intent.putExtra("protocol", protocolVersion.getProtocol());
					intent = intent.putExtra("protocol_version", protocolVersion.toString());
					if (srcIntent.getCategories() != null)
						for (String cat : srcIntent.getCategories())
							intent = intent.addCategory(cat);
					if (raw != null)
						intent = intent.putExtra("raw_message", raw);
					if (message != null)
						intent = intent.putExtra("message", message);
					if ((requestsArray != null) && (requestsArray.length > 0))
						intent = intent.putExtra("request", requestsArray);

					Log.i(LOG_TAG, getClass().getSimpleName() + " broadcasting Intent \"" + intent.getAction() + "\" [" + intent + "] to context \""
							+ ctx.getPackageName() + "\" [" + ctx + "]");
					HttpResponder receiver = new HttpResponder();
					// Only receivers holding the REGISTER_ENDPOINT permission get the broadcast.
					// With a null scheduler the result receiver runs on the context's main thread,
					// so handle must run on another thread or the wait below only ends at its
					// deadline.
					ctx.sendOrderedBroadcast(intent.addCategory("net.lannevia.ws.ENDPOINT_CALLBACK"), "net.lannevia.ws.REGISTER_ENDPOINT", receiver, null, -1, null, null);
					synchronized (receiver)
					{
						// Polls every 10 ms for at most 30 000 ms; wait releases the receiver's
						// monitor so onReceive can enter its synchronized block. An interrupt is
						// only logged and the loop keeps going.
						long start = System.currentTimeMillis();
						long end = start + 30000L;
						Log.i(LOG_TAG, getClass().getSimpleName() + " waiting for response.");
						long now = 0;
						while (((now = System.currentTimeMillis()) < end) && !receiver.wasResponseReceived())
						{
							try
							{
								receiver.wait(10);
							}
							catch (InterruptedException ex)
							{
								Log.i(LOG_TAG, getClass().getSimpleName() + " Interrupted");
							}
						}

						Log.w(LOG_TAG, getClass().getSimpleName() + " No response, waited for " + ((now - start) / 1000.0) + "s.");
						// A fault gives 400 with a SOAP fault body, a response gives 200 with the
						// wrapped payload, and neither (a timeout or an empty result) gives 400
						// with only a reason phrase.
						Throwable t = receiver.getFault();
						XmlElement soapResponse = receiver.getResponse();
						if (t != null)
						{
							Log.i(LOG_TAG, getClass().getSimpleName() + " fault received.");
							Log.i(LOG_TAG, "----- " + getClass().getSimpleName() + " writing fault \"" + new SOAPFault(t) + "\" to HttpResponse -----");
							response.setStatusCode(HttpStatus.SC_BAD_REQUEST);
							try
							{
								// The last receiver may put soap_action_response into the result
								// extras; when it is present and non-empty, wrapResponse adds it
								// as a SOAPAction header to the reply envelope.
								String soapAction = receiver.getResultExtras(true).getString("soap_action_response");
								StringEntity entity = new StringEntity(wrapResponse(soapAction, t).toString(), "UTF-8");
								// intent.getType() is the text/xml set when the Intent was built,
								// so every reply body carries that content type.
								entity.setContentType(intent.getType());
								response.setEntity(entity);
							}
							catch (UnsupportedCharsetException ex)
							{
								Log.i(LOG_TAG, "----- " + getClass().getSimpleName() + " Exception while writing fault \"" + new SOAPFault(t) + "\" to HttpResponse -----");
								response.setStatusCode(HttpStatus.SC_BAD_REQUEST);
								response.setReasonPhrase(ex.getMessage());
							}
						}
						else if (soapResponse != null)
						{
							Log.i(LOG_TAG, getClass().getSimpleName() + " response received.");
							Log.i(LOG_TAG, "----- " + getClass().getSimpleName() + " writing response \"" + soapResponse + "\" to HttpResponse -----");
							response.setStatusCode(HttpStatus.SC_OK);
							try
							{
								String soapAction = receiver.getResultExtras(true).getString("soap_action_response");
								StringEntity entity = new StringEntity(wrapResponse(soapAction, soapResponse).toString(), "UTF-8");
								entity.setContentType(intent.getType());
								response.setEntity(entity);
							}
							catch (UnsupportedCharsetException ex)
							{
								Log.i(LOG_TAG, "----- " + getClass().getSimpleName() + " Exception while writing response \"" + new SOAPFault(t) + "\" to HttpResponse -----");
								response.setStatusCode(HttpStatus.SC_BAD_REQUEST);
								response.setReasonPhrase(ex.getMessage());
							}
						}
						else
						{
							response.setStatusCode(HttpStatus.SC_BAD_REQUEST);
							response.setReasonPhrase("No response from registered application");
						}
					}
				}
				else
					Log.i(LOG_TAG, "Received HTTP Request for an unregistered Web Service [uri=\"" + uri + "\", action=\"" + action + "\"].");
			}
		}
		catch (Exception ex)
		{
			// Any other failure, including an IOException while reading the body, becomes a 500
			// with the exception message as the reason phrase.
			Log.e(LOG_TAG, "Error processing HTTP Request - " + ex.getMessage(), ex);
			response.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
			response.setReasonPhrase(ex.getMessage());
		}
	}

	/**
	 * If the payload cannot be wrapped in a SOAPBody, the SOAPException is sent back as a
	 * SOAPFault body instead; a null or empty action means the envelope gets no SOAP header.
	 */
	protected static SOAPEnvelope wrapResponse(String action, XmlElement response)
	{
		SOAPBody body = null;
		try
		{
			body = new SOAPBody(response);
		}
		catch (SOAPException ex)
		{
			body = new SOAPBody(new SOAPFault(ex));
		}
		return new SOAPEnvelope(action == null || action.length() <= 0 ? null : new SOAPHeader(new SOAPAction(action)), body);
	}

	protected static SOAPEnvelope wrapResponse(String action, Throwable fault)
	{
		return new SOAPEnvelope(action == null || action.length() <= 0 ? null : new SOAPHeader(new SOAPAction(action)), new SOAPBody(fault));
	}

	/**
	 * Collects the values of Action elements in the addressing namespace met while traversing
	 * element; returns null rather than an empty list when none is found.
	 */
	protected List<CharSequence> extractSOAPAction(XmlElement element)
	{
		final List<CharSequence> actions = new ArrayList<CharSequence>();

		element.traverse(new TraverseAction<XmlElement>()
		{
			Name actionName = new Name("Action");

			@Override
			public int onNode(XmlElement elem, int level)
			{
				Name name = elem.getName();
				if (actionName.equals(name) && "http://www.w3.org/2005/08/addressing".equals(name.getNamespace().getUri()))
				{
					actions.add(elem.getValue());
					return 1;
				}
				return 0;
			}
		});
		return actions.size() > 0 ? actions : null;
	}

	/**
	 * Gathers the children of every Body element in the SOAP envelope namespace met while
	 * traversing element; unlike extractSOAPAction it returns an empty list when none is found.
	 */
	protected List<XmlElement> extractSOAPBodyPayload(XmlElement element)
	{
		final List<XmlElement> payload = new ArrayList<XmlElement>();
		element.traverse(new TraverseAction<XmlElement>()
		{
			Name bodyName = new Name("Body");

			@Override
			public int onNode(XmlElement elem, int level)
			{
				Name name = elem.getName();
				if (bodyName.equals(name) && "http://schemas.xmlsoap.org/soap/envelope/".equals(name.getNamespace().getUri()))
				{
					payload.addAll(elem.getChildren());
					return 1;
				}
				return 0;
			}
		});
		return payload;
	}

	public String getPattern()
	{
		return pattern;
	}

	/**
	 * A live view of the map's keys, not a copy; changes made through putIntent and removeIntent
	 * show up in it.
	 */
	public Set<String> getActions()
	{
		return actionMap.keySet();
	}

	public Collection<Intent> getIntents()
	{
		return actionMap.values();
	}

	public void putIntent(String action, Intent intent)
	{
		actionMap.put(action, intent);
	}

	public Intent getIntent(String action)
	{
		return actionMap.get(action);
	}

	public Intent removeIntent(String action)
	{
		return actionMap.remove(action);
	}

	public boolean hasIntents()
	{
		if (actionMap.size() > 0)
			return true;
		return false;
	}

	@Override
	public int hashCode()
	{
		return pattern == null ? 0 : pattern.hashCode();
	}

	/**
	 * Handlers are equal when they share the pattern and the same set of action keys, e.g. "/ws"
	 * with {a, b} equals "/ws" with {b, a}; Intents are not compared, and hashCode uses only the
	 * pattern, which keeps the two consistent.
	 */
	@Override
	public boolean equals(Object other)
	{
		if (other instanceof SOAPRequestHandler)
		{
			SOAPRequestHandler handler = (SOAPRequestHandler) other;
			Set<String> keys = actionMap.keySet();
			Set<String> otherKeys = handler.actionMap.keySet();

			if ((keys.size() == otherKeys.size()) && ((keys.size() == 0) || keys.containsAll(otherKeys)) && ((pattern == handler.pattern) || (pattern != null && pattern.equals(handler.pattern))))
				return true;
			return false;
		}
		return false;
	}

	public String toString()
	{
		return description;
	}

}
