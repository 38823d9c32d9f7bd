/*
 * Serialises an XmlElement tree to XML text as the tree's traversal drives it. onNode writes each
 * start tag with its namespace declarations and attributes; onCloseNode writes leaf text and the
 * end tag. A declaration is written only when the binding already in force for its prefix differs,
 * so a child repeating its parent's binding adds no xmlns attribute.
 */
package net.lannevia.ws.xml;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import net.lannevia.tree.TraverseAction;

public class XmlBuilder extends TraverseAction<XmlElement> {
    protected StringBuilder builder;
    /**
     * Bindings in force at the current element, keyed by prefix (null for the default). Each
     * element's own declarations are added on open; the bindings before it are restored on close.
     */
    protected Map<String, Namespace> namespaces = new HashMap<String, Namespace>();
    /**
     * One saved binding map per open element, so every onNode must be matched by one onCloseNode
     * after its subtree, in nested order.
     */
    protected Stack<Map<String, Namespace>> scopes = new Stack<Map<String, Namespace>>();


    public XmlBuilder(StringBuilder builder) {
        this.builder = builder;
    }


    @Override
    public int onNode(XmlElement node, int level) {
        // The snapshot is taken before this element's own declarations are added, which lets
        // onCloseNode restore the parent's bindings.
        scopes.push(new HashMap<String, Namespace>(this.namespaces));
        builder.append("<").append(node.getName());
        Set<Namespace> namespaces = node.getNamespaces();
        if (namespaces != null && namespaces.size() > 0) {
            for (Namespace namespace : namespaces) {
                String prefix = namespace.getPrefix();
                // An unbound prefix makes get() return null, which never equals, so it is written.
                // A declaration with a null URI equals any binding of the same prefix and is
                // skipped. Example: parent s="u", child s="u" writes nothing on the child.
                if (!namespace.equals(this.namespaces.get(prefix))) {
                    this.namespaces.put(prefix, namespace);
                    builder.append(" ");
                    builder.append(Namespace.NAMESPACE_ATTRIBUTE_KEY);
                    if (prefix != null) {
                        builder.append(":").append(prefix);
                    }
                    builder.append("=").append("\"");
                    appendEscaped(namespace.getUri());
                    builder.append("\"");
                }
            }
        }

        Map<Name, CharSequence> attributes = node.getAttributes();
        if (attributes != null && attributes.size() > 0) {
            for (Map.Entry<Name, CharSequence> entry : attributes.entrySet()) {
                builder.append(" ").append(entry.getKey()).append("=").append("\"");
                appendEscaped(entry.getValue());
                builder.append("\"");
            }
        }

        CharSequence value = node.getValue();
        // Elements with children or non-empty text stay open; others close at once as "<name/>",
        // and onCloseNode then writes nothing for them.
        if (node.hasChildren()) {
            builder.append(">");
        } else if (value != null && value.length() > 0) {
            builder.append(">");
        } else {
            builder.append("/>");
        }

        return 0;
    }


    @Override
    public void onCloseNode(XmlElement node, int level) {
        namespaces = scopes.pop();
        CharSequence value = node.getValue();
        // A parent gets only its end tag, so its own text is never written; text is output for
        // leaves only.
        if (node.hasChildren()) {
            builder.append("</").append(node.getName()).append(">");
        } else if (value != null && value.length() > 0) {
            appendEscaped(node.getValue());
            builder.append("</").append(node.getName()).append(">");
        }
    }


    private void appendEscaped(CharSequence value) {
        // StringBuilder.append with a null CharSequence writes the four letters "null".
        if (value == null) {
            builder.append(value);
            return;
        }

        for (int index = 0; index < value.length(); index++) {
            char c = value.charAt(index);
            switch (c) {
                case '&':
                    builder.append("&amp;");
                    break;
                case '<':
                    builder.append("&lt;");
                    break;
                case '>':
                    builder.append("&gt;");
                    break;
                case '"':
                    builder.append("&quot;");
                    break;
                default:
                    builder.append(c);
            }
        }
    }
}
