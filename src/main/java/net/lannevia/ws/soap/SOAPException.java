/*
 * Raised for well-formed XML that is not valid SOAP, or for a Body built without a payload.
 */
package net.lannevia.ws.soap;

import net.lannevia.ws.xml.XmlException;

/**
 * Unchecked, like XmlException.
 */
public class SOAPException extends XmlException
{
	private static final long serialVersionUID = 201403191259L;

	public SOAPException(String detailMessage)
	{
		super(detailMessage);
	}
}
