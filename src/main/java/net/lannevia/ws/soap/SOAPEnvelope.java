/*
 * Builds and reads SOAP 1.1 envelopes on top of XmlElement. The constructor nests an optional
 * SOAPHeader and a SOAPBody. parse() turns generic XML into the same typed shape, replacing Header
 * and Body with SOAPHeader and SOAPBody copies. Because getBody() and getHeaders() find those
 * parts by type, this lets them work on parsed messages too.
 */
package net.lannevia.ws.soap;

import java.util.ArrayList;
import java.util.List;

import net.lannevia.ws.xml.Name;
import net.lannevia.ws.xml.Namespace;
import net.lannevia.ws.xml.XmlElement;
import net.lannevia.ws.xml.XmlException;

/**
 * SOAP 1.1 Envelope.
 */
public class SOAPEnvelope extends XmlElement
{
	private static final long serialVersionUID = 201403191306L;

	public static final String NAMESPACE_URI = "http://schemas.xmlsoap.org/soap/envelope/";

	public static final String PREFIX = "soap";

	protected static Name name(String localName)
	{
		return new Name(new Namespace(PREFIX, NAMESPACE_URI), localName);
	}

	protected SOAPEnvelope()
	{
		super(name("Envelope"));
	}

	public SOAPEnvelope(SOAPHeader header, SOAPBody body)
	{
		this();
		if (header != null)
			addChild(header);
		addChild(body);
	}

	public SOAPBody getBody()
	{
		// Returns the first Body child, or null when there is none.
		for (XmlElement element : getChildren())
			if (element instanceof SOAPBody)
				return (SOAPBody) element;
		return null;
	}

	public List<XmlElement> getHeaders(Name name)
	{
		for (XmlElement element : getChildren())
			if (element instanceof SOAPHeader)
			{
				// getChildren(name) gives null when nothing matches, so the search goes on to
				// later Headers and ends in an empty list rather than null.
				List<XmlElement> headers = element.getChildren(name);
				if (headers != null)
					return headers;
			}
		return new ArrayList<XmlElement>();
	}

	/**
	 * Recognises Envelope, Header and Body by the SOAP 1.1 namespace URI, whatever their prefix.
	 */
	public static SOAPEnvelope parse(String xml) throws XmlException
	{
		XmlElement root = XmlElement.parse(xml);
		if (!isSOAP(root, "Envelope"))
			throw new SOAPException("Not a SOAP 1.1 Envelope.");
		SOAPEnvelope envelope = new SOAPEnvelope();
		envelope.copyFrom(root);
		for (XmlElement part : root.getChildren())
		{
			if (isSOAP(part, "Header"))
				part = adopt(new SOAPHeader(), part);
			else if (isSOAP(part, "Body"))
				part = adopt(new SOAPBody(), part);
			// Children that are neither Header nor Body are added unchanged.
			envelope.addChild(part);
		}
		return envelope;
	}

	protected static boolean isSOAP(XmlElement element, String localName)
	{
		return element != null && localName.equals(element.getName().getName()) && NAMESPACE_URI.equals(element.getName().getNamespace().getUri());
	}

	protected static XmlElement adopt(XmlElement target, XmlElement source)
	{
		// The source's own name is kept, so a parsed envelope prints with its original prefix,
		// such as SOAP-ENV, rather than soap.
		target.setName(source.getName()).setAttributes(source.getAttributes()).setNamespaces(source.getNamespaces());
		for (XmlElement child : source.getChildren())
			target.addChild(child);
		return target;
	}
}
