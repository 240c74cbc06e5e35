/*
 * Groups any number of diagnostics into one, with toNumber giving the member count and toString
 * producing a localized summary that names up to three members. Members are added one at a time
 * through add, which refuses null. Serialization writes a diagnostic element of type list whose
 * children are each member's own XML. parseElement reverses that by handing every child start tag
 * to Diagnostics.parseElement.
 */
package com.lanvotro.common.diagnostics;

import com.lanvotro.common.logging.LanvotroLevel;
import com.lanvotro.common.logging.LanvotroLogger;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

class ListDiagnostic extends AbstractDiagnostic {
    public static final String TYPE = "list";

    /**
     * Insertion order is kept, and it is the order of both the toString arguments and the XML
     * children.
     */
    private final List diagnostics = new ArrayList();

    public void add(Diagnostic diagnostic) {
        // A null is dropped with a warning; the new Exception records the stack of whoever tried
        // to add it, and a null child from parseElement is skipped rather than stored.
        if (diagnostic != null) {
            diagnostics.add(diagnostic);
        } else {
            LanvotroLogger.getDiagnosticLogger(strings[9]).log(
                    LanvotroLevel.WARNING,
                    strings[8],
                    new Exception());
        }
    }

    public String toString() {
        // Each size picks its own resource pattern; above three only the first three members are
        // passed, so a list of five gives the list.more pattern the same arguments that three
        // members would give list.three.
        switch (diagnostics.size()) {
            case 0:
                return DiagnosticResources.getResource(strings[3]);
            case 1:
                return MessageFormat.format(
                        DiagnosticResources.getResource(strings[4]),
                        diagnostics.get(0));
            case 2:
                return MessageFormat.format(
                        DiagnosticResources.getResource(strings[1]),
                        diagnostics.get(0),
                        diagnostics.get(1));
            case 3:
                return MessageFormat.format(
                        DiagnosticResources.getResource(strings[2]),
                        diagnostics.get(0),
                        diagnostics.get(1),
                        diagnostics.get(2));
            default:
                return MessageFormat.format(
                        DiagnosticResources.getResource(strings[0]),
                        diagnostics.get(0),
                        diagnostics.get(1),
                        diagnostics.get(2));
        }
    }

    /**
     * The member count doubles as the numeric value, so an empty list gives 0.0.
     */
    public double toNumber() {
        return diagnostics.size();
    }

    public List toList() {
        // Returns the backing list itself, so changes made through it change this diagnostic, its
        // hash and its equality.
        return diagnostics;
    }

    public void startTag(XmlSerializer serializer)
            throws IllegalArgumentException, IllegalStateException, IOException {
        serializer.startTag(null, strings[6]);
    }

    public void addAttributes(XmlSerializer serializer)
            throws IllegalArgumentException, IllegalStateException, IOException {
        // Only the type is written; the members appear as child elements, not attributes.
        serializer.attribute(null, strings[5], TYPE);
    }

    public void addChildElements(XmlSerializer serializer)
            throws IllegalArgumentException, IllegalStateException, IOException {
        for (Iterator it = diagnostics.iterator(); it.hasNext(); ) {
            Diagnostic diagnostic = (Diagnostic) it.next();
            diagnostic.toXml(serializer);
        }
    }

    public void endTag(XmlSerializer serializer)
            throws IllegalArgumentException, IllegalStateException, IOException {
        serializer.endTag(null, strings[6]);
    }

    public static Diagnostic parseElement(XmlPullParser parser)
            throws ReportException {
        // Entered positioned on the list's start tag; nextTag skips whitespace and throws on other
        // text, which the catch turns into a ReportException.
        ListDiagnostic diagnostic = new ListDiagnostic();
        try {
            // Iterate over parse events until we find the end tag for this element.
            int event = parser.nextTag();
            // Members use the same element name, so each child parse must leave the parser on that
            // child's end tag; otherwise this condition would stop the loop at the child's end
            // tag.
            while (event != XmlPullParser.END_TAG || !strings[6].equals(
                    parser.getName())) {
                // Check for an unexpected end of the document.
                if (event == XmlPullParser.END_DOCUMENT) {
                    // Raised inside the try, so it is caught below and rewrapped with the same
                    // message.
                    throw new ReportException(strings[7]);
                } else if (event == XmlPullParser.START_TAG) {
                    // Try to parse a contained element as a Diagnostic.
                    Diagnostic childDiagnostic = Diagnostics.parseElement(parser);
                    // Add it to the list.
                    diagnostic.add(childDiagnostic);
                }
                event = parser.nextTag();
            }
        } catch (final Exception e) {
            throw new ReportException(
                    strings[7],
                    e);
        }
        return diagnostic;
    }

    public boolean isPlural() {
        // Zero members count as plural, as do two or more.
        return diagnostics.size() != 1;
    }

    public int hashCode() {
        return diagnostics.hashCode();
    }

    public boolean equals(Object object) {
        boolean result;
        if (object instanceof ListDiagnostic) {
            Diagnostic diagnostic = (Diagnostic) object;
            // Two lists are equal when they hold equal members in the same order, matching
            // hashCode, which is built from the same list.
            result = diagnostics.equals(diagnostic.toList());
        } else {
            result = false;
        }
        return result;
    }

    private static String[] strings;

    static {
        strings = new String[10];
        strings[0] = "list.more";
        strings[1] = "list.two";
        strings[2] = "list.three";
        strings[3] = "list.none";
        strings[4] = "list.one";
        strings[5] = "type";
        strings[6] = "diagnostic";
        strings[7] = "Could not read a list diagnostic.";
        strings[8] = "A null diagnostic cannot be added to a list.";
        strings[9] = "diagnostics";
    }

    private static char[] xorChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x72;
        }
        return chars;
    }

    private static String decodeString(char[] array) {
        for (int i = 0, len = array.length; i < len; i++) {
            array[i] = (char) (array[i] ^
                    (i % 5 == 0
                            ? 0x7a
                            : i % 5 == 1
                                    ? 0x38
                                    : i % 5 == 2
                                            ? 0x59
                                            : i % 5 == 3 ? 0x3 : 0x72));
        }
        return new String(array).intern();
    }
}
