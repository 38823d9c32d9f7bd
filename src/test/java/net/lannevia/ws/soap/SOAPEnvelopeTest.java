/*
 * Exercises SOAPEnvelope parsing and SOAPRequestHandler's response wrapping without a server. It
 * covers a prefix other than soap, a missing header, a non-SOAP root and a round trip through
 * toString() and parse().
 */
package net.lannevia.ws.soap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;

import net.lannevia.ws.xml.Name;
import net.lannevia.ws.xml.XmlElement;
import net.lannevia.ws.xml.XmlException;

import org.junit.Test;

public class SOAPEnvelopeTest
{
	/**
	 * Envelope under the SOAP-ENV prefix, with a w-prefixed WS-Addressing Action and two payload
	 * elements in the Body.
	 */
	private static final String REQUEST = "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:m=\"urn:m\">"
			+ "<SOAP-ENV:Header><w:Action xmlns:w=\"http://www.w3.org/2005/08/addressing\">urn:m#Get</w:Action></SOAP-ENV:Header>"
			+ "<SOAP-ENV:Body><m:Get>1</m:Get><m:Get>2</m:Get></SOAP-ENV:Body></SOAP-ENV:Envelope>";

	@Test
	public void parsesAnEnvelopeUnderAnotherPrefix()
	{
		SOAPEnvelope envelope = SOAPEnvelope.parse(REQUEST);
		assertEquals("urn:m#Get", envelope.getHeaders(SOAPAction.FQN).get(0).getValue());
		List<XmlElement> body = envelope.getBody().getChildren();
		assertEquals(2, body.size());
		assertEquals("2", body.get(1).getValue());
		// A header that is absent gives an empty list, not null.
		assertEquals(0, envelope.getHeaders(new Name("Missing")).size());

		SOAPRequestHandler handler = new SOAPRequestHandler("/m", "urn:m#Get", null);
		XmlElement parsed = XmlElement.parse(REQUEST);
		// The handler reads the same action and payload from plain parsed XML, with no
		// SOAPEnvelope typing.
		assertEquals(Arrays.asList("urn:m#Get"), handler.extractSOAPAction(parsed));
		assertEquals(2, handler.extractSOAPBodyPayload(parsed).size());
	}

	@Test
	public void refusesWhatIsNoEnvelope()
	{
		try
		{
			// The root has the right local name but no SOAP namespace, so parse() refuses it with
			// a SOAPException.
			SOAPEnvelope.parse("<Envelope><Body/></Envelope>");
			fail();
		}
		catch (XmlException ex)
		{
			assertTrue(ex instanceof SOAPException);
		}
	}

	@Test
	public void wrappedResponseAndFaultReadBack()
	{
		SOAPEnvelope response = SOAPEnvelope.parse(SOAPRequestHandler.wrapResponse("urn:m#GetResponse", XmlElement.parse("<r:Got xmlns:r=\"urn:r\">ok</r:Got>")).toString());
		assertEquals("urn:m#GetResponse", response.getHeaders(SOAPAction.FQN).get(0).getValue());
		assertEquals("ok", response.getBody().getChildren().get(0).getValue());

		// Given a Throwable, wrapResponse builds a Fault whose faultstring is the exception
		// message.
		SOAPEnvelope fault = SOAPEnvelope.parse(SOAPRequestHandler.wrapResponse(null, new IllegalStateException("broken")).toString());
		XmlElement faultElement = fault.getBody().getChildren().get(0);
		assertEquals("Fault", faultElement.getName().getName());
		assertEquals("broken", faultElement.getChildren(new Name("faultstring")).get(0).getValue());
	}
}
