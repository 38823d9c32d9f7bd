/*
 * WS-Addressing Action element for a SOAP Header, built under the wsa prefix. FQN is the name used
 * to find such an element through SOAPEnvelope.getHeaders(); the tests find it under both the w
 * and the a prefix.
 */
package net.lannevia.ws.soap;

import net.lannevia.ws.xml.Name;
import net.lannevia.ws.xml.Namespace;
import net.lannevia.ws.xml.XmlElement;

/**
 * WS-Addressing Action header holding the action as its value.
 */
public class SOAPAction extends XmlElement
{
	private static final long serialVersionUID = 201403191302L;

	public static final String NAMESPACE_URI = "http://www.w3.org/2005/08/addressing";

	/**
	 * Without a prefix, so that it matches an Action in this namespace under any prefix.
	 */
	public static final Name FQN = new Name(new Namespace(null, NAMESPACE_URI), "Action");

	public SOAPAction(String action)
	{
		super(new Name(new Namespace("wsa", NAMESPACE_URI), "Action"));
		setValue(action);
	}
}
