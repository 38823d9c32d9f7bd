/*
 * SOAP Body built around one payload element or around a SOAPFault made from a Throwable. The
 * protected no-argument form gives SOAPEnvelope.parse() an empty Body to fill.
 */
package net.lannevia.ws.soap;

import net.lannevia.ws.xml.XmlElement;

public class SOAPBody extends XmlElement
{
	private static final long serialVersionUID = 201403191304L;

	protected SOAPBody()
	{
		super(SOAPEnvelope.name("Body"));
	}

	public SOAPBody(XmlElement payload) throws SOAPException
	{
		this();
		if (payload == null)
			throw new SOAPException("No payload for the SOAP Body.");
		addChild(payload);
	}

	public SOAPBody(Throwable fault)
	{
		this();
		addChild(new SOAPFault(fault));
	}
}
