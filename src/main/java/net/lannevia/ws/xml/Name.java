/*
 * Represents an XML qualified name: a Namespace (prefix and URI) plus a local name. XmlElement
 * uses it for element names and attribute keys, and XmlBuilder writes it out through toString().
 * In equality, a null prefix or null URI on either side matches any value, but the local name must
 * match exactly; hashCode() therefore depends only on the local name.
 */
package net.lannevia.ws.xml;

import java.io.Serializable;

public class Name implements Serializable {
    private static final long serialVersionUID = 201403191301L;

    protected String name;
    /**
     * toString() and hashCode() each compute their value on first call and then return the stored
     * value until a setter changes the name.
     */
    protected String string = null;
    protected Integer hashCode = null;

    private Namespace namespace = null;


    public Name(Namespace namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }


    public Name(String prefix, String name) {
        this.namespace = new Namespace(prefix, null);
        this.name = name;
    }


    /**
     * Splits at the first colon. "a:b" gives prefix "a" and local name "b", "b" gives a null
     * prefix, and ":b" gives prefix "". The prefix still goes through Namespace's constructor, so
     * "xmlns:p" yields a null prefix and local name "p".
     */
    public Name(String fqn) {
        String prefix = null;
        String name = null;
        int pos = -1;
        if ((pos = fqn.indexOf(':')) >= 0) {
            prefix = fqn.substring(0, pos);
            if (fqn.length() >= pos + 1) {
                name = fqn.substring(pos + 1);
            }
        } else {
            name = fqn;
        }

        this.namespace = new Namespace(prefix, null);
        this.name = name;
    }


    public Namespace getNamespace() {
        return namespace;
    }


    /**
     * Only the cached text is reset; the hash depends on the local name alone, so it stays valid.
     */
    public void setNamespace(Namespace namespace) {
        this.namespace = namespace;
        string = null;
    }


    public String getPrefix() {
        return namespace.getPrefix();
    }


    /**
     * An existing Namespace is changed in place, so every Name or element holding that same object
     * sees the new prefix.
     */
    public void setPrefix(String prefix) {
        if (this.namespace == null) {
            this.namespace = new Namespace(prefix, null);
        } else {
            this.namespace.setPrefix(prefix);
        }
        string = null;
    }


    public String getName() {
        return name;
    }


    public void setName(String name) {
        this.name = name;
        string = null;
        hashCode = null;
    }


    @Override
    public int hashCode() {
        if (hashCode == null) {
            // Only the local name, since equals() lets a null prefix or URI match any other.
            hashCode = Integer.valueOf(name != null ? name.hashCode() : 0);
        }

        return hashCode.intValue();
    }


    @Override
    public String toString() {
        if (string == null) {
            String prefix = namespace.getPrefix();
            // Prefix "s" and name "Body" give "s:Body"; a null prefix gives "Body", and an empty
            // prefix gives ":Body".
            string = (prefix != null ? prefix + ":" : "") + (name != null ? name : "");
        }

        return string;
    }


    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj instanceof Name) {
            Name that = (Name) obj;

            String thisName = name;
            String thatName = that.name;

            String thisPrefix = namespace.getPrefix();
            String thisNamespaceUri = namespace.getUri();

            String thatPrefix = that.namespace.getPrefix();
            String thatNamespaceUri = that.namespace.getUri();

            // Example: "s:Body" with a null URI equals a name with prefix "s", URI "u" and local
            // name "Body", but not one with prefix "t".
            if ((thisNamespaceUri == null || thatNamespaceUri == null || thisNamespaceUri == thatNamespaceUri || thisNamespaceUri.equals(thatNamespaceUri)) && (thisPrefix == null || thatPrefix == null || thisPrefix == thatPrefix || thisPrefix.equals(thatPrefix)) &&
                (thisName == thatName || (thisName != null && thisName.equals(thatName)))) {
                return true;
            }
        }

        return false;
    }
}
