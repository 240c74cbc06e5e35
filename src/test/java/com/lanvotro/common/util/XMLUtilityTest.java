/*
 * Checks XMLUtility's parsing, element and attribute lookups, attribute writing and escaping, and
 * writing of documents and nodes, mostly by writing XML and parsing it back. The sample has a
 * DOCTYPE, padded attribute values, a number too large for an int, and text with an entity and
 * accented letters.
 */
package com.lanvotro.common.util;

import static org.junit.Assert.*;

import java.io.*;
import java.nio.file.Files;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.*;

public class XMLUtilityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<!DOCTYPE root SYSTEM \"http://lanvotro.invalid/none.dtd\">\n"
            + "<root flag=\"true\" off=\"false\" count=\" 42 \" big=\"12345678901\" name=\" padded \">\n"
            + "  <list><item>first</item><item> second </item></list>\n"
            + "  <single>caf\u00e9 &amp; cr\u00e8me</single>\n"
            + "</root>\n";

    private File file() throws Exception {
        File f = tmp.newFile("in.xml");
        Files.write(f.toPath(), XML.getBytes("UTF-8"));
        return f;
    }

    @Test
    public void parseAFileAndReadItsElements() throws Exception {
        File f = file();
        Element root = XMLUtility.parse(f).getDocumentElement();
        Element list = XMLUtility.getElement(root, "list", f);
        Element single = XMLUtility.getElement(root, "single", f);
        // Only element children count, list and single, and not the whitespace text between them.
        assertEquals(2, XMLUtility.getElements(root.getChildNodes()).length);
        assertEquals(2, XMLUtility.getElementsByTagName(list, "item").length);
        // Item texts come back trimmed, so " second " becomes "second".
        assertArrayEquals(new String[] {"first", "second"}, XMLUtility.getChildrenAsTextNodes(list, "item"));
        // The &amp; entity is decoded, and the UTF-8 accents survive.
        assertEquals("caf\u00e9 & cr\u00e8me", XMLUtility.getValueOfTextNode(single));

        assertTrue(XMLUtility.getBooleanAttribute(root, "flag", false));
        assertFalse(XMLUtility.getBooleanAttribute(root, "off", true));
        // " 42 " still reads as 42 despite its padding.
        assertEquals(42, XMLUtility.getIntAttribute(root, "count", 0));
        // 12345678901 is above the int maximum of 2147483647, so it needs the long reader.
        assertEquals(12345678901L, XMLUtility.getLongAttribute(root, "big", 0));
        // The attribute value comes back trimmed.
        assertEquals("padded", XMLUtility.getAttribute(root, "name"));

        Node[] leaves = XMLUtility.getLeaves(list);
        assertEquals(2, leaves.length);
        // Leaves are the raw text nodes, so their padding is kept.
        assertEquals(" second ", leaves[1].getNodeValue());
    }

    @Test
    public void elementAndTextLookupsRejectUnexpectedElements() throws Exception {
        File f = file();
        Element root = XMLUtility.parse(f).getDocumentElement();
        try {
            // getElement needs exactly one matching child, but list holds two items, so it throws
            // XMLException.
            XMLUtility.getElement(XMLUtility.getElement(root, "list", f), "item", f);
            fail("two items");
        } catch (XMLException expected) {
        }
        try {
            // Reading root's list children as text is expected to raise XMLException.
            XMLUtility.getChildrenAsTextNodes(root, "list");
            fail("single is not a list");
        } catch (XMLException expected) {
        }
    }

    @Test
    public void writeAttributesAndEscape() {
        // All five special characters become entities. The result starts with a space so it can
        // follow a tag name.
        assertEquals(" a=\"x&lt;y&gt;&amp;&quot;&apos;\"", XMLUtility.writeAttribute("a", "x<y>&\"'"));
        StringBuffer buf = new StringBuffer();
        XMLUtility.writeTrue("t", buf);
        XMLUtility.writeFalse("f", buf);
        XMLUtility.writeAttribute("i", -3, buf);
        // Each call appends one attribute with its leading space.
        assertEquals(" t=\"true\" f=\"false\" i=\"-3\"", buf.toString());
        // null is written as the word "null" rather than rejected.
        assertEquals("null", XMLUtility.escape(null));
        // End tags end with the platform line separator.
        assertEquals("</x>" + LanvotroProperties.LINE_SEPARATOR, XMLUtility.getEndTag("x"));
    }

    @Test
    public void writeDocumentParsesBackTheSame() throws Exception {
        Document doc = XMLUtility.getDocumentBuilder().newDocument();
        Element root = doc.createElement("root");
        // writeDocument must escape the quotes and angle brackets here, and the & in the text, for
        // them to parse back unchanged.
        root.setAttribute("name", "a \"quoted\" <value>");
        Element child = doc.createElement("child");
        child.appendChild(doc.createTextNode("caf\u00e9 & more"));
        root.appendChild(child);
        doc.appendChild(root);
        File out = new File(tmp.getRoot(), "out.xml");
        XMLUtility.writeDocument(doc, out);

        Element back = XMLUtility.parse(out).getDocumentElement();
        assertEquals("a \"quoted\" <value>", back.getAttribute("name"));
        assertEquals("caf\u00e9 & more", XMLUtility.getValueOfTextNode(XMLUtility.getElement(back, "child", out)));
    }

    @Test
    public void writeNodeWritesTextAndComments() throws Exception {
        Element root = XMLUtility.parse(new StringReader(
                "<root a=\"1\"><b>x &lt; y</b><c/></root>")).getDocumentElement();
        root.appendChild(root.getOwnerDocument().createComment("kept"));
        StringWriter sw = new StringWriter();
        XMLUtility.writeNode(new PrintWriter(sw), root);
        String text = sw.toString();
        // Comments are written with one space on each side of their text.
        assertTrue(text, text.indexOf("<!-- kept -->") > 0);
        Element back = XMLUtility.parse(new StringReader(text)).getDocumentElement();
        assertEquals("1", back.getAttribute("a"));
        // The decoded "<" must be escaped again when written, or the output would not parse.
        assertEquals("x < y", XMLUtility.getValueOfTextNode(XMLUtility.getElementsByTagName(back, "b")[0]));
    }
}
