/*
 * Checks XmlElement parsing and printing: output equals input, prefixes and namespace declarations
 * stay where they were, and lookups by name and by attribute work.
 */
package net.lannevia.ws.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.junit.Test;

public class XmlElementTest {
    @Test
    public void parsedDocumentPrintsAsTheSameXml() {
        String xml = "<m:order xmlns:m=\"urn:m\" id=\"7\"><m:item m:sku=\"a&amp;b\">two &lt; three</m:item><m:item/><note>n</note></m:order>";
        XmlElement order = XmlElement.parse(xml);
        assertEquals(xml, order.toString());

        // Both m:item children match, while a name with no match gives null rather than an empty
        // list.
        List<XmlElement> items = order.getChildren(new Name(new Namespace("m", "urn:m"), "item"));
        assertEquals(2, items.size());
        assertEquals("two < three", items.get(0).getValue());
        // Values read back unescaped, so &amp; becomes & and &lt; becomes <.
        assertEquals("a&b", items.get(0).getAttribute(new Name("sku")));
        assertNull(order.getChildren(new Name("missing")));
    }


    @Test
    public void siblingsKeepTheirOwnDeclarations() {
        String xml = "<r><a:x xmlns:a=\"urn:a\"/><a:y xmlns:a=\"urn:a\"><a:z xmlns:a=\"urn:b\"/></a:y></r>";
        assertEquals(xml, XmlElement.parse(xml).toString());
    }


    @Test
    public void defaultNamespaceIsKept() {
        // The XML is parsed, printed and parsed again, so the default namespace must survive
        // printing and still apply to the unprefixed child.
        XmlElement root = XmlElement.parse(XmlElement.parse("<r xmlns=\"urn:r\"><c>1</c></r>").toString());
        assertEquals("urn:r", root.getName().getNamespace().getUri());
        assertEquals("urn:r", root.getChildren().get(0).getName().getNamespace().getUri());
    }
}
