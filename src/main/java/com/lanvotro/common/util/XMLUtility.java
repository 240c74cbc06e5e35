/*
 * Static helpers for writing XML fragments into a StringBuffer, reading elements, text and
 * attributes out of DOM trees, parsing files, streams and readers into Documents, and serializing
 * Documents or Nodes back out. The attribute writers emit a leading space, the name and a quoted
 * value whose text passes through escape, so their output can be appended straight after an open
 * tag name. Parsing goes through getDocumentBuilder, which configures one shared factory lazily
 * and hands out a fresh builder with EmptyResolver attached on each call. Literal fragments such
 * as quote-equals sequences, entity references and output property names come from the positional
 * strings table at the end of the class, so every caller depends on its order.
 */
package com.lanvotro.common.util;

import com.lanvotro.common.logging.LanvotroLevel;
import com.lanvotro.common.logging.LanvotroLogger;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public final class XMLUtility {
	public static final String FALSE = "false";

	public static final String TRUE = "true";

	/**
	 * Shared factory, created and configured once inside the synchronized getDocumentBuilder; it
	 * stays null until the first parse.
	 */
	private static DocumentBuilderFactory DOCUMENT_FACTORY;

	public static String writeAttribute(String attrName, String value) {
		assert !StringUtility.nullOrEmpty(attrName);
		assert value != null;
		// Capacity guess: name length plus value length grown by half for entity expansion, plus
		// 50 spare. For example, a name of length 4 and a value of length 10 give 4 + 15 + 50 =
		// 69. The buffer still grows if escaping needs more.
		StringBuffer buf = new StringBuffer(attrName.length() + value.length()
				* 3 / 2 + 50);
		writeAttribute(attrName, value, buf);
		return buf.toString();
	}

	/**
	 * Appends a space, the name and the fixed ="true" from strings[7], giving for example '
	 * enabled="true"'. Nothing goes through escape.
	 */
	public static void writeTrue(String attrName, StringBuffer buf) {
		assert !StringUtility.nullOrEmpty(attrName);
		buf.append(' ');
		buf.append(attrName);
		buf.append(strings[7]);
	}

	public static void writeFalse(String attrName, StringBuffer buf) {
		assert !StringUtility.nullOrEmpty(attrName);
		buf.append(' ');
		buf.append(attrName);
		buf.append(strings[0]);
	}

	/**
	 * The value is escaped, so a<b is written as name="a&lt;b". A null value writes an empty
	 * quoted pair, because escape(String, StringBuffer) returns without appending anything.
	 */
	public static void writeAttribute(String attrName, String value,
			StringBuffer buf) {
		assert !StringUtility.nullOrEmpty(attrName);
		buf.append(' ');
		buf.append(attrName);
		buf.append(strings[8]);
		escape(value, buf);
		buf.append('"');
	}

	public static void writeAttribute(String attrName, boolean value,
			StringBuffer buf) {
		assert !StringUtility.nullOrEmpty(attrName);
		buf.append(' ');
		buf.append(attrName);
		buf.append(strings[8]);
		buf.append(value ? TRUE : FALSE);
		buf.append('"');
	}

	/**
	 * Numbers are formatted by TypeFormat directly into the buffer and need no escaping; the long
	 * overload below works the same way.
	 */
	public static void writeAttribute(String attrName, int value,
			StringBuffer buf) {
		assert !StringUtility.nullOrEmpty(attrName);
		buf.append(' ');
		buf.append(attrName);
		buf.append(strings[8]);
		TypeFormat.format(value, buf);
		buf.append('"');
	}

	public static void writeAttribute(String attrName, long value,
			StringBuffer buf) {
		assert !StringUtility.nullOrEmpty(attrName);
		buf.append(' ');
		buf.append(attrName);
		buf.append(strings[8]);
		TypeFormat.format(value, buf);
		buf.append('"');
	}

	public static String getEndTag(String tagName) {
		assert !StringUtility.nullOrEmpty(tagName);
		StringBuffer buf = new StringBuffer(32);
		writeEndTag(tagName, buf);
		return buf.toString();
	}

	/**
	 * Appends '</', the name and '>' followed by the platform line separator from
	 * LanvotroProperties, so consecutive end tags each land on their own line.
	 */
	public static void writeEndTag(String tagName, StringBuffer buf) {
		assert !StringUtility.nullOrEmpty(tagName);
		assert buf != null;
		buf.append(strings[12]);
		buf.append(tagName);
		buf.append(">"); //$NON-NLS-1$
		buf.append(LanvotroProperties.LINE_SEPARATOR);
	}

	/**
	 * Scans only the direct children of parentElement. It returns null when no child has the name,
	 * and throws XMLException naming the tag and file as soon as a second match appears, so a
	 * non-null result is the unique match.
	 */
	public static Element getElement(Element parentElement, String tagName,
			File file) throws XMLException {
		assert !StringUtility.nullOrEmpty(tagName);
		NodeList list = parentElement.getChildNodes();
		Element rv = null;
		for (int i = 0; i < list.getLength(); i++) {
			Node node = list.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE
					&& node.getNodeName().equals(tagName)) {
				if (rv != null) {
					throw new XMLException(strings[10] + tagName, file);
				}
				rv = (Element) node;
			}
		}
		return rv;
	}

	/**
	 * Keeps element nodes in document order and drops text, comments and all other node types. An
	 * empty list yields an empty array.
	 */
	public static Element[] getElements(NodeList list) {
		ArrayList elementList = new ArrayList();
		for (int i = 0; i < list.getLength(); i++) {
			Node node = list.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				elementList.add(node);
			}
		}
		return (Element[]) elementList.toArray(new Element[] {});
	}

	/**
	 * Matches direct children only, by exact case-sensitive tag name. This differs from DOM's
	 * Element.getElementsByTagName, which searches all descendants.
	 */
	public static Element[] getElementsByTagName(Element parentElement,
			String tag) {
		assert parentElement != null;
		assert tag != null;
		NodeList nodes = parentElement.getChildNodes();
		int len = nodes.getLength();
		ArrayList elements = new ArrayList(len + 1);
		for (int i = 0; i < len; i++) {
			Node node = nodes.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element element = (Element) node;
				String tagName = element.getTagName();
				if (tagName != null && tagName.equals(tag)) {
					elements.add(element);
				}
			}
		}
		Element[] elementArray = new Element[elements.size()];
		elements.toArray(elementArray);
		return elementArray;
	}

	/**
	 * This method encodes the following characters: <, >, &, ", '. All other
	 * characters are handed to StringEscape.encodeUndefinedUnicodeChar.
	 * 
	 * @param in
	 *            Input string
	 * @return Encoded string
	 */
	public static String escape(final String in) {
		if (in == null) {
			// A null input yields the four-letter text from strings[6] rather than an empty
			// string, while the buffer overload appends nothing for null.
			return strings[6];
		}
		StringBuffer out = new StringBuffer(in.length() * 3 / 2);
		escape(in, out);
		return out.toString();
	}

	/**
	 * This method encodes the following characters: <, >, &, ", '. All other
	 * characters are handed to StringEscape.encodeUndefinedUnicodeChar.
	 * 
	 * @param in
	 *            Input string
	 * @param out
	 *            Encoded output buffer
	 */
	public static void escape(final String in, StringBuffer out) {
		if (in == null) {
			return;
		}

		int length = in.length();
		char ca[] = new char[length];
		// Copies the characters once up front so the loop indexes a plain array.
		in.getChars(0, length, ca, 0);
		for (int i = 0; i < length; i++) {
			char c = ca[i];

			switch (c) {
			// These 5 characters need to be escaped.
			case '&':
				out.append(strings[2]);
				break;
			case '<':
				out.append(strings[5]);
				break;
			case '>':
				out.append(strings[4]);
				break;
			case '"':
				out.append(strings[3]);
				break;
			case '\'':
				out.append(strings[1]);
				break;

			// All other characters are handed to StringEscape.
			default:
				StringEscape.encodeUndefinedUnicodeChar(out, c, false);
				break;
			}
		}
	}

	/**
	 * Every element child must carry the given name. The first element child with a different name
	 * aborts with XMLException, while non-element children such as whitespace text are skipped.
	 * Elements without a text child add nothing, so the result can be shorter than the number of
	 * matching children.
	 */
	public static String[] getChildrenAsTextNodes(Node node, String name)
			throws XMLException {
		assert !StringUtility.nullOrEmpty(name);
		ArrayList rv = new ArrayList();
		NodeList list = node.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			Node child = list.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				Node cdNode = null;
				if (name.equals(child.getNodeName())) {
					cdNode = child;
				}
				if (cdNode == null) {
					throw new XMLException(strings[9] + child.getNodeName());
				}
				String nodeValue = getValueOfTextNode(child);
				if (nodeValue != null) {
					rv.add(nodeValue);
				}
			}
		}
		return StringUtility.strings(rv);
	}

	/**
	 * Returns the trimmed value of the first direct text child only; later text siblings are
	 * ignored. Null means the node has no text child at all.
	 */
	public static String getValueOfTextNode(Node node) {
		assert node != null;
		String value = null;
		for (Node childnode = node.getFirstChild(); childnode != null; childnode = childnode
				.getNextSibling()) {
			if (childnode.getNodeType() == Node.TEXT_NODE) {
				value = StringUtility.trim(childnode.getNodeValue());
				break;
			}
		}
		return value;
	}

	/**
	 * A null element yields an empty string instead of failing. DOM getAttribute returns an empty
	 * string for a missing attribute, so an absent attribute and an empty one look the same.
	 */
	public static String getAttribute(Element element, String attrName) {
		assert !StringUtility.nullOrEmpty(attrName);
		if (element == null) {
			return ""; //$NON-NLS-1$
		}
		return StringUtility.trim(element.getAttribute(attrName));
	}

	/**
	 * Only exact lower-case true or false, after trimming, are recognized. Anything else,
	 * including TRUE or a missing attribute, returns dflt.
	 */
	public static boolean getBooleanAttribute(Element element, String attrName,
			boolean dflt) {
		assert element != null && !StringUtility.nullOrEmpty(attrName);
		String val = StringUtility.trim(element.getAttribute(attrName));
		if (TRUE.equals(val)) {
			return true;
		} else if (FALSE.equals(val)) {
			return false;
		}
		return dflt;
	}

	/**
	 * Empty or missing values fall back to dflt. A non-numeric value such as 12a reaches
	 * Integer.parseInt and throws NumberFormatException; getLongAttribute behaves the same with
	 * Long.parseLong.
	 */
	public static int getIntAttribute(Element element, String attrName,
			int dflt) {
		assert element != null && !StringUtility.nullOrEmpty(attrName);
		String val = StringUtility.trim(element.getAttribute(attrName));
		return !StringUtility.nullOrEmpty(val) ? Integer.parseInt(val) : dflt;
	}

	public static long getLongAttribute(Element element, String attrName,
			long dflt) {
		assert element != null && !StringUtility.nullOrEmpty(attrName);
		String val = StringUtility.trim(element.getAttribute(attrName));
		return !StringUtility.nullOrEmpty(val) ? Long.parseLong(val) : dflt;
	}

	/**
	 * Unlike getBooleanAttribute, this comparison ignores case, so " True " gives true; any other
	 * text, including null, gives false.
	 */
	public static boolean string2Boolean(String s) {
		return TRUE.equalsIgnoreCase(StringUtility.trim(s));

	}

	public static String boolean2String(boolean b) {
		return b ? TRUE : FALSE;
	}

	/**
	 * Collects every descendant without children, depth first in document order. A node with no
	 * children returns itself, so the array always holds at least one node, as the assertion
	 * expects.
	 */
	public static final Node[] getLeaves(Node node) {
		assert node != null;
		ArrayList arrayList = new ArrayList();
		getLeaves(node, arrayList);
		Node rv[] = new Node[arrayList.size()];
		assert rv.length > 0;
		arrayList.toArray(rv);
		return rv;
	}

	/**
	 * Recurses through every child node type, so text nodes, comments and empty elements all count
	 * as leaves.
	 */
	public static final void getLeaves(Node node, ArrayList arrayList) {
		assert arrayList != null;
		if (!node.hasChildNodes()) {
			arrayList.add(node);
		} else {
			NodeList list = node.getChildNodes();
			for (int i = 0; i < list.getLength(); i++) {
				getLeaves(list.item(i), arrayList);
			}
		}
		return;
	}


	public static void writeDocument(Document doc, File file) throws FileNotFoundException,
	TransformerException
	{
		writeDocument(doc, file, null);
	}
	
	/**
	 * A null or empty encoding falls back to UTF-8 from strings[11]. The same name is used for the
	 * OutputStreamWriter and for the transformer's encoding property, so the declaration matches
	 * the written bytes. Indentation is turned on with indent=yes.
	 */
	public static void writeDocument(Document doc, File file, String encoding)
			throws FileNotFoundException, TransformerException {
		DOMSource source = new DOMSource(doc);
		String encoderName = encoding != null && !encoding.equals("") ? encoding : strings[11];
        FileOutputStream fos = null;
        OutputStreamWriter os = null;
		try  {
            fos = new FileOutputStream(file);
            os = new OutputStreamWriter(fos, encoderName);
			StreamResult result = new StreamResult(os);
			Transformer transformer = XMLParsers.getTransformerFactory()
					.newTransformer();
			transformer.setOutputProperty(strings[16], encoderName);
			transformer.setOutputProperty(strings[18], strings[15]);
			transformer.transform(source, result);
		} catch (UnsupportedEncodingException e) {
			LanvotroLogger.getDiagnosticLogger(strings[13]).log(LanvotroLevel.SEVERE,
                    ExceptionUtility.getMessageFromThrowable(e), e);
			throw new TransformerException(strings[17] + e.getMessage());
		} finally {
            // Closing the writer also closes the stream beneath it, so fos is closed directly only
            // when the writer was never created. Close failures are logged, not thrown.
            try {
                if (os != null) {
                    os.close();
                } else if (fos != null) {
                    fos.close();
                }
            } catch (IOException ioe) {
                LanvotroLogger.getDiagnosticLogger(strings[13]).log(
                        LanvotroLevel.SEVERE,
                        ExceptionUtility.getMessageFromThrowable(ioe), ioe);
            }
        }
	}

	public static void writeNode(PrintWriter writer, Node node) throws IOException {
		writeElement(new XmlWriter(writer, false), node);
	}
	
	/**
	 * Non-element nodes stop here: comments go to writeComment, other nodes with a non-empty value
	 * such as text go to writeText, and nodes without a value are dropped. Elements write the
	 * start tag, every attribute, their children recursively, then the end tag and a raw newline.
	 */
	private static void writeElement(XmlWriter writer, Node node) throws IOException {
		if (node.getNodeType() != Node.ELEMENT_NODE) {
			if (node.getNodeType() == Node.COMMENT_NODE)
				writer.writeComment(node.getNodeValue());
			else if (!StringUtility.nullOrEmpty(node.getNodeValue()))
				writer.writeText(node.getNodeValue());
			return;
		}
		writer.startElement(node.getNodeName());
		for(int i = 0; i < node.getAttributes().getLength(); i++){
			Node a = node.getAttributes().item(i);
			writer.writeAttribute(a.getNodeName(), a.getNodeValue());
		}
		if ( node.getFirstChild() != null)
				for(int i = 0; i < node.getChildNodes().getLength(); i++) {
					writeElement(writer, node.getChildNodes().item(i));
				}
		if (!StringUtility.nullOrEmpty(node.getNodeValue()))
			writer.writeText(node.getNodeValue());
		writer.endElement(node.getNodeName());
		writer.writeUnescapedText("\n");
	}
	
	/**
	 * Synchronized so the shared factory is created and configured only once. The class named in
	 * strings[14] is tried reflectively first; any Throwable, including a missing class, falls
	 * back to the JAXP default lookup.
	 */
	public static final synchronized DocumentBuilder getDocumentBuilder() {
		if (DOCUMENT_FACTORY == null) {
			try {
				DOCUMENT_FACTORY = (DocumentBuilderFactory) Class.forName(
						strings[14]).newInstance();
			} catch (Throwable t) {
				DOCUMENT_FACTORY = DocumentBuilderFactory.newInstance();
			}
			// Coalescing folds CDATA into adjacent text, so getValueOfTextNode sees that content
			// as TEXT_NODE. Comments are dropped from parsed trees and DTD validation is off.
			DOCUMENT_FACTORY.setCoalescing(true);
			DOCUMENT_FACTORY.setIgnoringComments(true);
			DOCUMENT_FACTORY.setIgnoringElementContentWhitespace(true);
			DOCUMENT_FACTORY.setNamespaceAware(true);
			DOCUMENT_FACTORY.setValidating(false);
			try {
				// keep external entities from being loaded while parsing
				DOCUMENT_FACTORY.setFeature("http://xml.org/sax/features/external-general-entities", false);
				DOCUMENT_FACTORY.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Throwable t) {
				// the factory does not support these features
			}
		}

		// Each call returns a new DocumentBuilder from the shared factory. A configuration failure
		// is logged and yields null.
		try {
			DocumentBuilder parser = DOCUMENT_FACTORY.newDocumentBuilder();
            parser.setEntityResolver(new EmptyResolver());
			return parser;
		} catch (Exception ex) {
			LanvotroLogger.getDiagnosticLogger(strings[13]).log(LanvotroLevel.SEVERE,
                    ExceptionUtility.getMessageFromThrowable(ex), ex);
			return null;
		}
	}

	/**
	 * The file is read through a buffer, and its path string becomes the system ID, so relative
	 * references resolve against it. The stream is closed in finally even when parsing fails.
	 */
	public static Document parse(File file) throws SAXException, IOException {
		InputStream fis = new BufferedInputStream(new FileInputStream(file));
		try {
			return parse(fis, file.toString());
		} finally {
			fis.close();
		}
	}

	/**
	 * Decodes the bytes as UTF-8 whatever the document declares, and closes the caller's stream
	 * once parsing ends.
	 */
	public static Document parse(InputStream inputStream) throws SAXException, IOException {
		try {
			return parse(new InputStreamReader(inputStream, strings[11]));
		} finally {
			if (inputStream != null) {
				inputStream.close();
			}

		}
	}
	
	/**
	 * The reader is closed after parsing in every case, so callers cannot reuse it.
	 */
	public static Document parse(Reader reader) throws IOException, SAXException {
		try {
			DocumentBuilder builder = getDocumentBuilder();
			return builder.parse(new InputSource(reader));
		} finally {
			if (reader != null) {
				reader.close();
			}
		}
	}

	private static Document parse(InputStream fis, String file) throws SAXException,
			IOException {
		DocumentBuilder builder = getDocumentBuilder();
		Document doc = builder.parse(fis, file);
		fis.close();
		return doc;
	}

	private XMLUtility() {
	}
	
	private static class EmptyResolver implements EntityResolver {
	    private static String dtdPrefix = "http://";

	    private EmptyResolver() {
	    }
	    
	    public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
	        if (systemId != null && systemId.startsWith(dtdPrefix)) {
                InputSource inputSource = new InputSource();
                inputSource.setByteStream(new ByteArrayInputStream("".getBytes()));
                return inputSource;
            } else {
                return null;
            }
	    }

		private static char[] decode(String p) {
			char c[] = p.toCharArray();
			if (c.length < 2) {
				c[0] ^= 0x1d;
			}
			return c;
		}

		private static String decode(final char[] charArray) {
			char[] strings = charArray;
			for (int i = 0, l = strings.length; i < l; i++) {
				int xor = 29;
				switch (i % 5) {
				case 0:
					xor = 79;
					break;
				case 1:
					xor = 71;
					break;
				case 2:
					xor = 31;
					break;
				case 3:
					xor = 114;
					break;
				}
				strings[i] = (char) (strings[i] ^ xor);
			}
			return new String(strings).intern();
		}
	}

	private static char[] decode(String p) {
		char c[] = p.toCharArray();
		if (c.length < 2) {
			c[0] ^= 't';
		}
		return c;
	}

	private static String decode(final char[] charArray) {
		char[] strings = charArray;
		for (int i = 0, l = strings.length; i < l; i++) {
			int xor = 't';
			switch (i % 5) {
			case 0:
				xor = 84;
				break;
			case 1:
				xor = 't';
				break;
			case 2:
				xor = 78;
				break;
			case 3:
				xor = 49;
				break;
			}
			strings[i] = (char) (strings[i] ^ xor);
		}
		return new String(strings).intern();
	}

	/**
	 * Positional table referenced by index throughout the class: for example, 8 is the =" opener,
	 * 11 the default UTF-8 encoding and 13 the logger name. New entries belong at the end so
	 * existing indices stay valid.
	 */
	private static String[] strings = new String[] { "=\"false\"", 
		"&apos;",
		"&amp;", 
		"&quot;",
		"&gt;", 
		"&lt;",
		"null", 
		"=\"true\"",
		"=\"", 
		"Unexpected element: ",
		"More than one element named ", 
		"UTF-8",
		"</", 
		"xml",
		"org.apache.xerces.jaxp.DocumentBuilderFactoryImpl", 
		"yes",
		"encoding", 
		"Unsupported encoding: ",
		"indent" };

}
