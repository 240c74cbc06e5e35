/*
 * Streams XML to a Writer with tab indentation. startElement leaves the start tag open so that
 * writeAttribute calls can add to it, and the next content call or endElement closes it with '>'
 * or as a self-closing '/>'. The flags empty and newLine, together with depth, are shared state
 * that decides whether a pending tag must be closed and whether to break the line and indent
 * before the next output. Callers must write attributes right after startElement, before any text,
 * child or comment. Each startElement must be paired with an endElement.
 */
package com.lanvotro.common.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

public class XmlWriter {
	private Writer out;
	/**
	 * Count of open elements, which sets how many tabs follow each line break.
	 */
	private int depth;
	/**
	 * True when the next start or end tag should begin on a new indented line.
	 */
	private boolean newLine;
	/**
	 * True while the latest start tag has no '>' yet, so attributes can still be added and
	 * endElement can emit '/>'.
	 */
	private boolean empty;
	private static final String XML_DECLARATION = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
	
	/**
	 * When false, escape delegates to XMLUtility.escape.
	 */
	private boolean fixEncodingBug;

	public void setFixEncodingBug(boolean bug) {
		fixEncodingBug = bug;
	}

	public XmlWriter(Writer out) throws IOException {
		this(out, true);
	}

	public XmlWriter(Writer out, boolean writeDeclaration) throws IOException {
		if (out == null) {
			throw new NullPointerException(decodedStrings[6]);
		}
		this.out = out;
		if (writeDeclaration) {
			out.write(XML_DECLARATION);
			// Makes the first element start on its own line after the declaration.
			newLine = true;
		}
	}

	public XmlWriter(File file) throws IOException, UnsupportedEncodingException {
		this(new OutputStreamWriter(new FileOutputStream(file), decodedStrings[7]));
	}

	public void startElement(String name) throws IOException {
		closeElement();
		writeln();
		out.write('<');
		out.write(name);
		empty = true;
		newLine = true;
		depth++;
	}

	public void endElement(String name) throws IOException {
		// Decrementing before writing makes a closing tag indent one level less than its children.
		assert depth > 0;
		depth--;
		// For example, startElement("a") then endElement("a") writes "<a/>". With a child in
		// between, it writes "<a>", the child, a newline and "</a>".
		if (empty) {
			out.write('/');
			out.write('>');
		} else {
			writeln();
			out.write('<');
			out.write('/');
			out.write(name);
			out.write('>');
		}
		empty = false;
		newLine = true;
	}

	public void writeAttribute(String name, int value) throws IOException {
		writeAttribute(name, Integer.toString(value));
	}

	public void writeAttribute(String name, long value) throws IOException {
		writeAttribute(name, Long.toString(value));
	}

	public void writeAttribute(String name, double value) throws IOException {
		writeAttribute(name, Double.toString(value));
	}

	public void writeAttribute(String name, boolean value) throws IOException {
		writeAttribute(name, Boolean.toString(value));
	}

	/**
	 * This only lands inside the tag while a start tag is still open, that is, right after
	 * startElement or another attribute.
	 */
	public void writeAttribute(String name, String value) throws IOException {
		out.write(' ');
		out.write(name);
		out.write('=');
		out.write('\"');
		out.write(escape(value));
		out.write('\"');
	}

	public void writeCDATASection(String text) throws IOException {
		closeElement();
		writeln(true);
		out.write(decodedStrings[4]);
		writeln(true);
		// The section text is written as is, without escaping.
		out.write(text);
		out.write(decodedStrings[5]);
		empty = false;
	}

	public void writeComment(String text) throws IOException {
		closeElement();
		writeln(true);
		out.write(decodedStrings[14]);
		out.write(escape(text));
		out.write(decodedStrings[15]);
		writeln(true);
		empty = false;
	}

	public void writeNewLine() throws IOException {
		closeElement();
		writeln(true);
		empty = false;
	}

	public void writeText(String text) throws IOException {
		writeUnescapedText(escape(text));
	}

	public void writeUnescapedText(String text) throws IOException {
		closeElement();
		empty = false;
		// Clearing newLine keeps the end tag on the text's line, as in "<b>hi</b>".
		newLine = false;
		out.write(text);
	}

	private void closeElement() throws IOException {
		if (empty) {
			out.write('>');
		}
	}

	/**
	 * Writes a line separator and depth tabs only when writeLn is true, and clears newLine. The
	 * no-arg form passes newLine as the flag.
	 */
	private void writeln(boolean writeLn) throws IOException {
		if (writeLn) {
			newLine = false;
			out.write(LanvotroProperties.LINE_SEPARATOR);
			for (int i = 0; i < depth; i++) {
				out.write('\t');
			}
		}
	}

	private void writeln() throws IOException {
		writeln(newLine);
	}

	/**
	 * Errors from the final line break or from closing are swallowed, so close never throws.
	 */
	public void close() {
		try {
			writeln();
			out.close();
		} catch (IOException ex) {
			// ignored
		}
	}

	/**
	 * Writes a line break, then "<!DOCTYPE docType PUBLIC "publicID" "dtdSource">". It does not
	 * close a pending start tag, so call it before the first startElement.
	 */
	public void writeDocType(String docType, String publicID, String dtdSource)
			throws IOException {
		StringBuffer buffer = new StringBuffer();
		buffer.append(LanvotroProperties.LINE_SEPARATOR);
		buffer.append(decodedStrings[1]);
		buffer.append(docType);
		buffer.append(' ');
		buffer.append(decodedStrings[0]);
		buffer.append(publicID);
		buffer.append(decodedStrings[2]);
		buffer.append('"');
		buffer.append(dtdSource);
		buffer.append(decodedStrings[3]);
		out.write(buffer.toString());
	}

	public String escape(String source) {
		if (!fixEncodingBug) {
			return XMLUtility.escape(source);
		}
		// In this mode a null source escapes to the text "null".
		if (source == null) {
			return decodedStrings[16];
		}
		// Initial capacity is 1.5 times the input, so 10 chars reserve 15, leaving room for some
		// entity growth.
		StringBuffer buffer = new StringBuffer((source.length() * 3) / 2);
		if (source != null) {
			int length = source.length();
			char[] array = new char[length];
			source.getChars(0, length, array, 0);
			for (int i = 0; i < length; i++) {
				encodeAndAppend(buffer, array[i]);
			}
		}
		return buffer.toString();
	}

	private void encodeAndAppend(StringBuffer b, char c) {
		// Each of the five XML-significant characters maps to its named entity. For example, "a<b"
		// becomes "a&lt;b".
		switch (c) {
		case '<':
			b.append(decodedStrings[13]);
			break;
		case '>':
			b.append(decodedStrings[10]);
			break;
		case '&':
			b.append(decodedStrings[12]);
			break;
		case '"':
			b.append(decodedStrings[11]);
			break;
		case '\'':
			b
					.append(decodedStrings[9]);
			break;
		default:
			// characters not allowed in XML are written as numeric references
			if (!StringEscape.isValidXmlCharset(c)) {
				// For example, char 1 becomes "&#1;".
				b.append(decodedStrings[8]).append((int) c).append(';');
			} else {
				b.append(c);
			}
			break;
		}
	}

	private static final String[] decodedStrings = new String[] {
			"PUBLIC \"", // 0
			"<!DOCTYPE ", // 1
			"\" ", // 2
			"\">", // 3
			"<![CDATA[", // 4
			"]]>", // 5
			"The writer must not be null", // 6
			"UTF-8", // 7
			"&#", // 8
			"&apos;", // 9
			"&gt;", // 10
			"&quot;", // 11
			"&amp;", // 12
			"&lt;", // 13
			"<!-- ", // 14
			" -->", // 15
			"null" // 16
	};

	// first step of decoding an obfuscated string constant
	private static char[] toXorChars(String s) {
		char[] xca = s.toCharArray();
		if (xca.length < 2) {
			xca[0] ^= (char) 0x77;
		}
		return xca;
	}

	// xors the characters with a repeating five-value key and interns the result
	private static String xorDecode(char[] xca) {
		char[] xcb = xca;
		char xcode = (char) 0;
		for (int ix = 0, xs = 0, xl = xcb.length; ix < xl; ix++) {
			// With xs fixed at 0, the key position is ix % 5, so index 7 uses the third value.
			switch ((xs + ix) % 5) {
				case 0: xcode = (char) 0x66; break;
				case 1: xcode = (char) 0x32; break;
				case 2: xcode = (char) 0x10; break;
				case 3: xcode = (char) 0x58; break;
				default: xcode = (char) 0x77;
			}
			xcb[ix] ^= xcode;
		}
		return new String(xcb).intern();
	}
}
