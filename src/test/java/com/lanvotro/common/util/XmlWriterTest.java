package com.lanvotro.common.util;

import static org.junit.Assert.*;

import java.io.*;
import java.nio.file.Files;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.*;

public class XmlWriterTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writesWellFormedXmlThatParsesBack() throws Exception {
        File f = new File(tmp.getRoot(), "w.xml");
        XmlWriter w = new XmlWriter(f);
        w.writeDocType("root", "-//Lanvotro//Test//EN", "http://lanvotro.invalid/test.dtd");
        w.startElement("root");
        w.writeAttribute("a", "1 < 2 & \"3\"");
        w.writeAttribute("n", 5);
        w.writeComment("a note");
        w.startElement("text");
        w.writeText("a & b <c> \u00e9\u4e2d");
        w.endElement("text");
        w.writeCDATASection("<raw> & ]");
        w.startElement("empty");
        w.endElement("empty");
        w.endElement("root");
        w.close();

        String xml = new String(Files.readAllBytes(f.toPath()), "UTF-8");
        assertTrue(xml, xml.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"));
        assertTrue(xml, xml.indexOf("<!-- a note -->") > 0);
        Document doc = XMLUtility.parse(f);
        assertEquals("-//Lanvotro//Test//EN", doc.getDoctype().getPublicId());
        assertEquals("http://lanvotro.invalid/test.dtd", doc.getDoctype().getSystemId());
        Element root = doc.getDocumentElement();
        assertEquals("1 < 2 & \"3\"", root.getAttribute("a"));
        assertEquals("5", root.getAttribute("n"));
        assertEquals("a & b <c> \u00e9\u4e2d", XMLUtility.getValueOfTextNode(XMLUtility.getElementsByTagName(root, "text")[0]));
        assertEquals("<raw> & ]", XMLUtility.getElementsByTagName(root, "text")[0].getNextSibling().getNodeValue().trim());
        assertEquals(1, XMLUtility.getElementsByTagName(root, "empty").length);
    }

    @Test
    public void fixedEncodingEscapesAndWritesCharacterReferences() throws Exception {
        XmlWriter w = new XmlWriter(new StringWriter(), false);
        w.setFixEncodingBug(true);
        assertEquals("&lt;&gt;&amp;&quot;&apos;&#1;\u00e9", w.escape("<>&\"'\u0001\u00e9"));
        assertEquals("null", w.escape(null));
    }
}
