/*
 * SOAP Header holding the given header elements in order; with no arguments it is empty.
 */
package net.lannevia.ws.soap;

import net.lannevia.ws.xml.XmlElement;

public class SOAPHeader extends XmlElement
{
	private static final long serialVersionUID = 201403191303L;

	public SOAPHeader(XmlElement... headers)
	{
		super(SOAPEnvelope.name("Header"));
		for (XmlElement header : headers)
			addChild(header);
	}
}
