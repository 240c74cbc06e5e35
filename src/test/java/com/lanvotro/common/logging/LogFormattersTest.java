package com.lanvotro.common.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class LogFormattersTest {
    /** Writes two records, the second with an exception, and parses the output. */
    private static Document write(Formatter formatter, String message) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        StreamHandler handler = new StreamHandler(bytes, formatter);
        handler.setEncoding("UTF-8");
        LogRecord plain = new LogRecord(Level.INFO, message);
        plain.setLoggerName("com.lanvotro.userlog.a");
        LogRecord failed = new LogRecord(Level.SEVERE, "failed");
        failed.setThrown(new IOException("disk <full>"));
        handler.publish(plain);
        handler.publish(failed);
        handler.close();
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(bytes.toByteArray()));
    }

    @Test
    public void htmlFormatterWritesAPage() throws Exception {
        Document page = write(new LanvotroHTMLFormatter(), "a < b & c");
        assertEquals("html", page.getDocumentElement().getNodeName());
        NodeList rows = page.getElementsByTagName("tr");
        assertEquals(3, rows.getLength());
        assertEquals(4, page.getElementsByTagName("th").getLength());
        String row1 = rows.item(1).getTextContent();
        assertTrue(row1, row1.contains("com.lanvotro.userlog.a") && row1.contains("INFO") && row1.contains("a < b & c"));
        String row2 = rows.item(2).getTextContent();
        assertTrue(row2, row2.contains("SEVERE") && row2.contains("disk <full>") && row2.contains("LogFormattersTest"));
        NodeList breaks = page.getElementsByTagName("br");
        assertEquals(row2, "java.io.IOException: disk <full>", breaks.item(0).getNextSibling().getTextContent());
        assertTrue(row2, breaks.item(1).getNextSibling().getTextContent().matches("com\\.lanvotro\\.common\\.logging\\.LogFormattersTest\\.write:\\d+"));
    }

    @Test
    public void htmlFormatterShowsMissingMessage() throws Exception {
        Document page = write(new LanvotroHTMLFormatter(), null);
        assertTrue(page.getElementsByTagName("tr").item(1).getTextContent().contains("<null>"));
    }

    @Test
    public void xmlFormatterWritesADocument() throws Exception {
        Document doc = write(new LanvotroXMLFormatter(), "a < b & c");
        assertEquals("log", doc.getDocumentElement().getNodeName());
        assertEquals(2, doc.getElementsByTagName("record").getLength());
        assertEquals("a < b & c", doc.getElementsByTagName("message").item(0).getTextContent());
        assertEquals(1, doc.getElementsByTagName("exception").getLength());
        assertEquals("UTF-8", doc.getXmlEncoding());
    }

    @Test
    public void xmlFormatterEscapesNonPrintableCharacters() throws Exception {
        Document doc = write(new LanvotroXMLFormatter(), "bell\u0007 caf\u00e9\ttab");
        assertEquals("bell\\u7 caf\\ue9\ttab", doc.getElementsByTagName("message").item(0).getTextContent());
    }

    @Test
    public void xmlFormatterWritesARecordWithoutMessage() throws Exception {
        Document doc = write(new LanvotroXMLFormatter(), null);
        assertEquals(2, doc.getElementsByTagName("record").getLength());
    }
}
