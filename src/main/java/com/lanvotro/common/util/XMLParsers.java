package com.lanvotro.common.util;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class XMLParsers {
	private static TransformerFactory transformerFactory;

	private static DocumentBuilderFactory documentBuilderFactory;

	private static SAXParserFactory saxParserFactory;

    private static boolean caching;

	private static String[] strings = {"http://xml.org/sax/features/namespaces", 
		"javax.xml.transform.TransformerFactory",
		"javax.xml.parsers.SAXParserFactory", 
		"javax.xml.parsers.DocumentBuilderFactory"};

	public static DocumentBuilderFactory getDocumentBuilderFactory() {
		init();
		return documentBuilderFactory;
	}

	public static SAXParserFactory getSaxParserFactory() {
		init();
		return saxParserFactory;
	}

	public static TransformerFactory getTransformerFactory() {
		init();
		return transformerFactory;
	}

	public static Transformer newTransformer(InputStream stream)
			throws TransformerConfigurationException, SAXException, ParserConfigurationException {
		init();		
		XMLReader xmlReader = saxParserFactory.newSAXParser()
				.getXMLReader();
		xmlReader.setFeature(strings[0], true);
		SAXSource source = new SAXSource(xmlReader, new InputSource(stream));
		return transformerFactory.newTransformer(source);
	}
	
	public static void setCache(boolean cache) {
		caching = cache;
		if (caching) {
			init();
		}
	}

    public static void init() {
        if (transformerFactory == null || !caching) {
            transformerFactory = TransformerFactory.newInstance();
        }
        if (documentBuilderFactory == null || !caching) {
            documentBuilderFactory = DocumentBuilderFactory.newInstance();
        }
        if (saxParserFactory == null || !caching) {
            saxParserFactory = SAXParserFactory.newInstance();
        }
    }

    public static void setSystemProperties() {
        if (transformerFactory != null) {
            System.setProperty(strings[1], transformerFactory.getClass().getName());
        }
        if (documentBuilderFactory != null) {
            System.setProperty(strings[3], documentBuilderFactory.getClass().getName());
        }
        if (saxParserFactory != null) {
            System.setProperty(strings[2], saxParserFactory
                            .getClass().getName());
        }
    }

	private static char[] decode(String p) {
		char c[] = p.toCharArray();
		if (c.length < 2) {
			c[0] ^= 'x';
		}
		return c;
	}

	private static String decode(final char[] charArray) {
		char[] strings = charArray;
		for (int i = 0, l = strings.length; i < l; i++) {
			int xor = 'x';
			switch (i % 5) {
			case 0:
				xor = '{';
				break;
			case 1:
				xor = '#';
				break;
			case 2:
				xor = '>';
				break;
			case 3:
				xor = '\u000e';
				break;
			}
			strings[i] = (char) (strings[i] ^ xor);
		}
		return new String(strings).intern();
	}
}
