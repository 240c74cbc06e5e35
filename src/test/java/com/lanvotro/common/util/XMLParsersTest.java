/*
 * Checks the factories XMLParsers hands out. A document builder parses a small document, and a
 * transformer built from an XSLT stream turns it into one element. setSystemProperties must set
 * the JAXP factory properties to the classes of the factories its getters return.
 */
package com.lanvotro.common.util;

import static org.junit.Assert.*;

import java.io.*;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.junit.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class XMLParsersTest {
    /**
     * Outputs an out element whose count is the number of item children of root and whose text is
     * the second item. The XML declaration is left out so the result can be compared as a plain
     * string.
     */
    private static final String XSLT = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
            + "<xsl:output method=\"xml\" omit-xml-declaration=\"yes\"/>"
            + "<xsl:template match=\"/root\"><out count=\"{count(item)}\"><xsl:value-of select=\"item[2]\"/></out></xsl:template>"
            + "</xsl:stylesheet>";

    @Test
    public void factoriesParseAndTransform() throws Exception {
        Document doc = XMLParsers.getDocumentBuilderFactory().newDocumentBuilder()
                .parse(new InputSource(new StringReader("<root><item>a</item><item>b</item></root>")));
        StringWriter out = new StringWriter();
        XMLParsers.newTransformer(new ByteArrayInputStream(XSLT.getBytes("UTF-8")))
                .transform(new DOMSource(doc), new StreamResult(out));
        // There are two items, and b is the second.
        assertEquals("<out count=\"2\">b</out>", out.toString());
    }

    @Test
    public void setSystemPropertiesNamesTheFactoriesInUse() {
        XMLParsers.setCache(true);
        // With these properties set, JAXP newInstance calls elsewhere pick the same factory
        // classes.
        XMLParsers.setSystemProperties();
        assertEquals(XMLParsers.getTransformerFactory().getClass().getName(),
                System.getProperty("javax.xml.transform.TransformerFactory"));
        assertEquals(XMLParsers.getDocumentBuilderFactory().getClass().getName(),
                System.getProperty("javax.xml.parsers.DocumentBuilderFactory"));
        assertEquals(XMLParsers.getSaxParserFactory().getClass().getName(),
                System.getProperty("javax.xml.parsers.SAXParserFactory"));
    }
}
