/*
 * Models one XML element as a tree node holding a qualified name, attributes in insertion order,
 * the namespace declarations made on the element (keyed by prefix) and a text value. Parent and
 * child links come from AbstractTree. parse() builds such a tree from an XML string with a
 * namespace-aware XmlPull parser, and toString() turns a tree back into text through XmlBuilder.
 * Namespace lookup climbs parent links, so an ancestor's binding is visible to a descendant only
 * once the descendant is attached. Mutators return this so calls can be chained, and several of
 * them lock the attributes or namespaces map while changing it.
 */
package net.lannevia.ws.xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import net.lannevia.tree.AbstractTree;
import net.lannevia.ws.soap.SOAPAction;
import net.lannevia.ws.soap.SOAPBody;
import net.lannevia.ws.soap.SOAPEnvelope;
import net.lannevia.ws.soap.SOAPException;
import net.lannevia.ws.soap.SOAPFault;
import net.lannevia.ws.soap.SOAPHeader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlElement extends AbstractTree<XmlElement, CharSequence> {
    protected static final long serialVersionUID = 201403191141L;

    /**
     * Shared parser factory, created on first use by xmlPullParserFactory().
     */
    protected static transient XmlPullParserFactory factory = null;

    public final static String NAMESPACE_ATTRIBUTE_KEY = "xmlns";


    protected Name name;
    @SuppressWarnings("javadoc")
    protected Map<Name, CharSequence> attributes = new LinkedHashMap<Name, CharSequence>();

    @SuppressWarnings("javadoc")
    protected Map<String, Namespace> namespaces = new LinkedHashMap<String, Namespace>();

    @SuppressWarnings("javadoc")
    protected CharSequence value;


    public XmlElement() {
        super();
    }


    public XmlElement(Name name) {
        this();
        setName(name);
    }


    /**
     * Replaces the attributes but merges the namespace declarations into the existing ones. The
     * name and value objects are shared, not copied, and children are not touched.
     */
    protected void copyFrom(XmlElement xmlElement) {
        synchronized (attributes) {
            attributes.clear();
            attributes.putAll(xmlElement.attributes);
        }

        name = xmlElement.name;

        synchronized (namespaces) {
            namespaces.putAll(xmlElement.namespaces);
        }

        value = xmlElement.value;
    }


    public CharSequence getValue() {
        return value;
    }


    public XmlElement setValue(CharSequence value) {
        this.value = value;
        return this;
    }


    public Name getName() {
        return name;
    }


    /**
     * The binding is recorded before the name is stored; see maintainNamespaces.
     */
    public XmlElement setName(Name name) {
        maintainNamespaces(name);
        this.name = name;
        return this;
    }


    @SuppressWarnings("unused")
    protected void maintainNamespaces(Name name) {
        Namespace ns = name.getNamespace();
        if (ns.hasPrefix()) {
            String prefix = ns.getPrefix();
            Namespace cachedNS = this.namespaces.get(prefix);
            if ((cachedNS == null || !cachedNS.hasUri()) && ns.hasUri() && (cachedNS == null || !ns.getUri().equals(cachedNS.getUri()))) {
                this.namespaces.put(prefix, name.getNamespace());
            }
        }
    }


    /**
     * Replaces all attributes. Only keys with a prefix and non-empty URI add declarations, and
     * those are recorded before the old attributes are cleared.
     */
    public XmlElement setAttributes(Map<Name, CharSequence> attributes) {
        Set<Name> names = attributes.keySet();
        for (Name name : names) {
            Namespace ns = name.getNamespace();
            if (ns.hasPrefix()) {
                if (ns.hasUri()) {
                    maintainNamespaces(name);
                }
            }
        }

        synchronized (this.attributes) {
            this.attributes.clear();
            this.attributes.putAll(attributes);
        }

        return this;
    }


    public XmlElement addAttributes(Map<Name, CharSequence> attributes) throws XmlException {
        synchronized (this.attributes) {
            for (Map.Entry<Name, CharSequence> entry : attributes.entrySet()) {
                Name key = entry.getKey();
                CharSequence value = entry.getValue();
                // The duplicate check uses Name.equals, so an unprefixed "id" clashes with an
                // existing "p:id". On a clash, entries already added by this call stay added.
                if (this.attributes.containsKey(key)) {
                    throw new XmlException("Attribute \"" + key + "\" already exists.");
                }
                maintainNamespaces(key);
                this.attributes.put(key, value);
            }

            return this;
        }
    }


    public XmlElement addAttribute(Name name, CharSequence value) throws XmlException {
        synchronized (attributes) {
            // The binding is recorded before the duplicate check, so it remains even when this
            // call throws.
            maintainNamespaces(name);
            if (attributes.containsKey(name)) {
                throw new XmlException("Attribute \"" + name + "\" already exists.");
            }

            attributes.put(name, value);
        }

        return this;
    }


    public XmlElement setAttribute(Name name, CharSequence value) {
        synchronized (attributes) {
            maintainNamespaces(name);
            // For an equal key, the map keeps the first key object and its position and replaces
            // only the value.
            attributes.put(name, value);
        }
        return this;
    }


    public Map<Name, CharSequence> getAttributes() {
        synchronized (attributes) {
            // A read-only view, not a copy, so later changes to this element show through it.
            return Collections.unmodifiableMap(attributes);
        }
    }


    public CharSequence getAttribute(Name name) {
        // Matching uses Name.equals, so a name with a null prefix or URI finds a prefixed
        // attribute with the same local name.
        return attributes.get(name);
    }


    /**
     * Returns the nearest declaration for the prefix, checking this element and then each parent
     * in turn. A null prefix asks for the default namespace. Returns null when nothing up to the
     * root declares it.
     */
    public Namespace getNamespace(String prefix) {
        XmlElement node = this;
        Namespace ns = null;
        while (node != null && ns == null) {
            ns = node.namespaces.get(prefix);
            node = node.parent;
        }

        return ns;
    }


    public Set<Namespace> getNamespaces() {
        synchronized (namespaces) {
            // A snapshot copy of this element's own declarations; inherited bindings are not
            // included.
            return new LinkedHashSet<Namespace>(namespaces.values());
        }
    }


    /**
     * Clears the local map, then re-adds each entry through setNamespace, which skips any whose
     * URI an ancestor already binds.
     */
    public XmlElement setNamespaces(Set<Namespace> namespaces) {
        synchronized (this.namespaces) {
            this.namespaces.clear();
            for (Namespace namespace : namespaces) {
                setNamespace(namespace);
            }

            return this;
        }
    }


    public XmlElement setNamespace(Namespace namespace) {
        synchronized (namespaces) {
            String prefix = namespace.getPrefix();
            // This lookup includes ancestors. Example: with a parent declaring s="u",
            // setNamespace(s="u") on the child stores nothing. s="v", or an existing binding
            // without a URI, stores it locally.
            Namespace ns = getNamespace(prefix);
            if (ns == null) {
                namespaces.put(prefix, namespace);
            } else {
                String uri = ns.getUri();
                if (uri == null || uri.length() == 0 || uri.equals(namespace.getUri()) == false) {
                    namespaces.put(prefix, namespace);
                }
            }
        }

        return this;
    }


    /**
     * Checks only this element's own map: a new prefix is stored, the same prefix with an equal
     * URI is ignored, and a different URI throws. Entries processed before the throw remain.
     */
    public XmlElement addNamespaces(Set<Namespace> namespaces) throws XmlException {
        synchronized (this.namespaces) {
            for (Namespace namespace : namespaces) {
                String prefix = namespace.getPrefix();
                if (this.namespaces.containsKey(prefix) == false) {
                    this.namespaces.put(prefix, namespace);
                } else {
                    Namespace existing = this.namespaces.get(prefix);
                    if (namespace.getUri().equals(existing != null ? existing.getUri() : null) == false) {
                        throw new XmlException("Namespace \"" + namespace + "\" already exists.");
                    }
                }
            }

            return this;
        }
    }


    public XmlElement addNamespace(Namespace... namespaces) throws XmlException {
        // The arguments pass through a LinkedHashSet, so entries equal under Namespace.equals
        // collapse to the first.
        return addNamespaces(new LinkedHashSet<Namespace>(Arrays.asList(namespaces)));
    }


    @Override
    public XmlElement add(XmlElement newNode, int mode) throws XmlException {
        return super.add(newNode, mode);
    }


    @Override
    public XmlElement addChild(XmlElement newNode) throws XmlException {
        // Uses the same add mode that parse() uses when attaching children.
        return add(newNode, 2);
    }


    public List<XmlElement> getChildren(Name name) {
        List<XmlElement> results = new ArrayList<XmlElement>();
        List<XmlElement> elements = Collections.unmodifiableList(getChildren());
        for (XmlElement element : elements) {
            if (name.equals(element.getName())) {
                results.add(element);
            }
        }

        // Returns null, not an empty list, when no child matches; a null prefix or URI in the
        // given name acts as a wildcard.
        return results.size() == 0 ? null : results;
    }


    public List<XmlElement> getChildren(int start, int end) {
        // A view over the children; indexes outside the list throw as List.subList does.
        return Collections.unmodifiableList(getChildren()).subList(start, end);
    }


    /**
     * Locks this element, then attributes, then namespaces; toString() takes attributes before
     * namespaces in the same order. The child link, text, attributes and declarations are dropped,
     * but the name is kept.
     */
    public synchronized XmlElement clear() {
        synchronized (attributes) {
            synchronized (namespaces) {
                this.child = null;
                this.value = null;
                this.attributes.clear();
                this.namespaces.clear();
            }
        }

        return this;
    }


    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        // Only this element's two maps are locked during the traversal; its children's maps are
        // not.
        synchronized (attributes) {
            synchronized (namespaces) {
                traverse(new XmlBuilder(builder));
            }
        }

        return builder.toString();
    }


    public static XmlElement parse(CharSequence xml) throws XmlException {
        try {
            XmlPullParser xpp = xmlPullParserFactory().newPullParser();
            xpp.setInput(new StringReader(xml.toString()));

            Stack<XmlElement> stack = new Stack<XmlElement>();

            XmlElement rootElement = null;
            XmlElement currentElement = null;
            XmlElement parentElement = null;

            int eventType = xpp.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (xpp.getEventType()) {
                    case XmlPullParser.START_TAG: {
                        Set<Namespace> namespaces = new LinkedHashSet<Namespace>();
                        Map<String, String> namespaceMap = new LinkedHashMap<String, String>();
                        // The declarations made on this tag are the parser's namespace entries
                        // between the count at the parent's depth and the count at this depth.
                        // Example: a root declaring two prefixes has counts 0 at depth 0 and 2 at
                        // depth 1, giving indexes 0 and 1.
                        int startNS = xpp.getNamespaceCount(xpp.getDepth() - 1);
                        int endNS = xpp.getNamespaceCount(xpp.getDepth());
                        int len = endNS - startNS;
                        if (len > 0) {
                            namespaces = new LinkedHashSet<Namespace>();
                            for (int index = startNS; index < endNS; index++) {
                                String prefix = xpp.getNamespacePrefix(index);
                                String uri = xpp.getNamespaceUri(index);
                                // Default-namespace declarations have a null prefix.
                                namespaceMap.put(prefix, uri);
                                Namespace namespace = new Namespace(prefix, uri);
                                namespaces.add(namespace);
                            }
                        }

                        Map<Name, CharSequence> attributes = null;
                        int attributeCount = xpp.getAttributeCount();
                        if (attributeCount > 0) {
                            attributes = new LinkedHashMap<Name, CharSequence>();
                            for (int index = 0; index < attributeCount; index++) {
                                String attrNamespaceUri = xpp.getAttributeNamespace(index);
                                String attrPrefix = xpp.getAttributePrefix(index);
                                String attrName = xpp.getAttributeName(index);
                                String attrValue = xpp.getAttributeValue(index);
                                Name name = new Name(new Namespace(attrPrefix, attrNamespaceUri), attrName);
                                attributes.put(name, attrValue);
                            }
                        }


                        // The element is linked to its parent only at its END_TAG, so here it has
                        // no parent and can't reach ancestor bindings.
                        currentElement = new XmlElement();
                        if (!stack.isEmpty()) {
                            parentElement = stack.peek();
                        }

                        String prefix = xpp.getPrefix();
                        String nsUri = xpp.getNamespace();
                        // With namespace processing on, getNamespace() gives the resolved URI, and
                        // this branch runs only when that is empty.
                        if (nsUri == null || nsUri.length() == 0) {
                            nsUri = namespaceMap.get(prefix);

                            if (parentElement != null) {
                                Namespace ns = currentElement.getNamespace(prefix);
                                if (ns != null) {
                                    nsUri = ns.getUri();
                                } else {
                                    nsUri = null;
                                }
                            }
                        }

                        currentElement.setName(new Name(new Namespace(prefix, nsUri), xpp.getName()));

                        if (attributes != null) {
                            currentElement.setAttributes(attributes);
                        }

                        // namespaces is never null here, so this always runs. It clears whatever
                        // setName and setAttributes recorded and stores exactly the declarations
                        // written on this tag, since no parent is linked yet to hide any of them.
                        if (namespaces != null) {
                            currentElement.setNamespaces(namespaces);
                        }

                        // The stack holds the open elements: the top one receives text, and the
                        // one below it becomes the parent of the next element to close.
                        stack.push(currentElement);

                        // GC old elements
                        attributes = null;
                        namespaces = null;
                        namespaceMap = null;

                        break;
                    }

                    case XmlPullParser.END_TAG: {
                        // Children are attached as they close, and a sibling closes before the
                        // next one opens, so children keep document order. The element that closes
                        // on an empty stack is the result.
                        currentElement = stack.pop();
                        if (!stack.isEmpty()) {
                            parentElement = stack.peek();
                        } else {
                            parentElement = null;
                        }

                        if (parentElement != null) {
                            parentElement.add(currentElement, 2);
                        } else {
                            rootElement = currentElement;
                        }

                        break;
                    }

                    case XmlPullParser.TEXT: {
                        currentElement = stack.peek();

                        if (currentElement != null) {
                            CharSequence value = currentElement.getValue();
                            String text = xpp.getText();

                            // Text events for the top element are concatenated, including
                            // whitespace between its child tags.
                            currentElement.setValue((value == null ? "" : value.toString()) + (text == null ? "" : text));
                        }

                        break;
                    }

                    // next() reports only start tags, end tags, text and end of document after the
                    // initial START_DOCUMENT, so these cases do nothing.
                    case XmlPullParser.CDSECT:
                        break;

                    case XmlPullParser.COMMENT:
                        break;

                    case XmlPullParser.DOCDECL:
                        break;

                    case XmlPullParser.ENTITY_REF:
                        break;

                    case XmlPullParser.IGNORABLE_WHITESPACE:
                        break;

                    case XmlPullParser.PROCESSING_INSTRUCTION:
                        break;

                    case XmlPullParser.START_DOCUMENT:
                        break;
                }

                eventType = xpp.next();
            }

            xpp.setInput(null);

            return rootElement;
        } catch (XmlPullParserException e) {
            // Parser and I/O failures leave as the unchecked XmlException.
            throw XmlException.wrap(e);
        } catch (IOException e) {
            throw XmlException.wrap(e);
        }
    }


    protected synchronized static XmlPullParserFactory xmlPullParserFactory() throws XmlPullParserException {
        // The factory is configured in a local variable and published to the static field only
        // when fully set up. The method's lock keeps creation to a single instance.
        if (factory == null) {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // parse() relies on namespace processing, here turned on both as the namespace-aware
            // flag and as the feature, for resolved URIs and per-depth namespace counts.
            factory.setNamespaceAware(true);
            factory.setValidating(false);
            factory.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);

            XmlElement.factory = factory;
        }

        return factory;
    }


    /**
     * Builds a sample response element whose child carries a text value, wraps it in a SOAP
     * envelope with an action header, and prints the XML. If building the body throws
     * SOAPException, a fault body is used instead.
     */
    public static void main(String... args) {
        XmlElement response;
        response = new XmlElement(new Name(new Namespace("device", "http://www.smpte-ra.org/schemas/st2071/2014/device"), "getUDNResponse"));
        response.addChild(
            new XmlElement(new Name(new Namespace("identity", "http://www.smpte-ra.org/schemas/st2071/2014/identity"), "UDN"))
                .setValue("urn:smpte:udn:org.smpte:test")
        );

        String soapAction = "test:Action";
        SOAPHeader header = new SOAPHeader();
        if (soapAction != null && soapAction.length() > 0) {
            header.addChild(new SOAPAction(soapAction));
        }

        SOAPBody body = null;
        try {
            body = new SOAPBody(response);
        } catch (SOAPException e) {
            body = new SOAPBody(new SOAPFault(e));
        }
        SOAPEnvelope envelope = new SOAPEnvelope(header, body);

        System.out.println(envelope.toString());
    }
}
