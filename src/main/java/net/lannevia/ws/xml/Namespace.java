/*
 * Holds one prefix-to-URI namespace binding, normalising prefixes taken from "xmlns" attribute
 * names, and renders itself as the declaring attribute. As with Name, a null prefix or null URI on
 * either side matches any value in equals(), so hashCode() uses only the prefix. XmlElement stores
 * these per element, and XmlBuilder compares them to decide which declarations to write.
 */
package net.lannevia.ws.xml;

import java.io.Serializable;

public class Namespace implements Serializable {
    private static final long serialVersionUID = 201403191301L;

    public final static String NAMESPACE_ATTRIBUTE_KEY = "xmlns";
    protected final static int NAMESPACE_ATTRIBUTE_KEY_LENGTH = NAMESPACE_ATTRIBUTE_KEY.length();

    protected String namespaceUri;
    protected String prefix;

    protected String string = null;
    protected Integer hashCode = null;


    /**
     * Normalisation: "xmlns" alone becomes null, meaning the default namespace. "xmlns:soap"
     * becomes "soap", any other text starting with "xmlns" becomes null, and anything else, ""
     * included, is kept as given.
     */
    public Namespace(String prefix, String namespaceUri) {
        this.namespaceUri = namespaceUri;
        if (prefix != null) {
            if (prefix.startsWith(NAMESPACE_ATTRIBUTE_KEY)) {
                int prefixLength = prefix.length();
                if (NAMESPACE_ATTRIBUTE_KEY_LENGTH == prefixLength) {
                    this.prefix = null;
                } else {
                    if (prefix.charAt(NAMESPACE_ATTRIBUTE_KEY_LENGTH) == ':' && prefixLength > NAMESPACE_ATTRIBUTE_KEY_LENGTH) {
                        this.prefix = prefix.substring(NAMESPACE_ATTRIBUTE_KEY_LENGTH + 1);
                    } else {
                        this.prefix = null;
                    }
                }
            } else {
                this.prefix = prefix;
            }
        } else {
            this.prefix = null;
        }
    }


    public String getUri() {
        return namespaceUri;
    }


    /**
     * Clears only the cached text, since the hash comes from the prefix alone.
     */
    public void setNamespaceUri(String namespaceURI) {
        this.namespaceUri = namespaceURI;
        string = null;
    }


    public String getPrefix() {
        return prefix;
    }


    public void setPrefix(String prefix) {
        this.prefix = prefix;
        string = null;
        hashCode = null;
    }


    @Override
    public int hashCode() {
        if (hashCode == null) {
            // Only the prefix, since equals() lets a null URI match any other.
            hashCode = Integer.valueOf(prefix != null ? prefix.hashCode() : 0);
        }

        return hashCode.intValue();
    }


    @Override
    public String toString() {
        if (string == null) {
            // Prefix "s" and URI "u" give xmlns:s="u"; a null or empty prefix gives xmlns="u". The
            // URI is not escaped here, unlike in XmlBuilder.
            string = (prefix != null && prefix.length() > 0 ? (NAMESPACE_ATTRIBUTE_KEY + ":" + prefix) : NAMESPACE_ATTRIBUTE_KEY) + "=\"" + namespaceUri + "\"";
        }

        return string;
    }


    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj instanceof Namespace) {
            Namespace that = (Namespace) obj;

            String thisPrefix = prefix;
            String thisNamespaceUri = namespaceUri;

            String thatPrefix = that.prefix;
            String thatNamespaceUri = that.namespaceUri;

            if ((thisPrefix == null || thatPrefix == null || thisPrefix == thatPrefix || thisPrefix.equals(thatPrefix)) && (thisNamespaceUri == null || thatNamespaceUri == null || thisNamespaceUri == thatNamespaceUri || thisNamespaceUri.equals(thatNamespaceUri))) {
                return true;
            }
        }

        return false;
    }


    /**
     * An empty prefix counts as present here, although toString() renders it as the default
     * namespace.
     */
    public boolean hasPrefix() {
        if (prefix != null) {
            return true;
        }
        return false;
    }


    /**
     * Unlike hasPrefix(), an empty value counts as absent.
     */
    public boolean hasUri() {
        if (namespaceUri != null && namespaceUri.length() > 0) {
            return true;
        }

        return false;
    }
}
