/*
 * SOAP 1.1 Fault that reports a Throwable as a server fault, with its message as faultstring.
 */
package net.lannevia.ws.soap;

import net.lannevia.ws.xml.Name;
import net.lannevia.ws.xml.XmlElement;

public class SOAPFault extends XmlElement
{
	private static final long serialVersionUID = 201403191305L;

	public SOAPFault(Throwable fault)
	{
		super(SOAPEnvelope.name("Fault"));
		// The soap:Server value relies on the soap prefix declared by the enclosing Envelope's
		// name.
		addChild(new XmlElement(new Name("faultcode")).setValue(SOAPEnvelope.PREFIX + ":Server"));
		addChild(new XmlElement(new Name("faultstring")).setValue(fault.getMessage()));
	}
}
