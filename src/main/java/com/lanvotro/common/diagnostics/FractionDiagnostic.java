/*
 * Represents a count out of a total, such as 3 of 4, that renders as a fraction with a
 * whole-percent figure and as a number from 0 to 1. The constructor enforces 0 <= numerator <=
 * denominator, and toNumber, toString and the XML attributes are all derived from those two ints.
 * parseElement reads the numerator and denominator attributes back, falls back to a
 * StringDiagnostic when they do not form a valid fraction, and requires the element to have no
 * content.
 */
package com.lanvotro.common.diagnostics;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class FractionDiagnostic extends AbstractDiagnostic {
    public static final String TYPE = "fraction";

    /**
     * The percent pattern multiplies by 100 and rounds to a whole number, so 2/3 shows as 67%.
     */
    private static final NumberFormat FORMAT = new DecimalFormat("0%");

    private final int numerator;
    private final int denominator;

    public FractionDiagnostic(int numerator, int denominator) {
        // 0/0 passes this check; toNumber then yields 0.0 instead of dividing by zero.
        if (numerator < 0 || denominator < 0 || numerator > denominator) {
            throw new IllegalArgumentException(
                    new StringBuffer()
                            .append(numerator)
                            .append(" ")
                            .append(denominator).toString());
        }

        this.numerator = numerator;
        this.denominator = denominator;
    }

    public String toString() {
        // For 3/4 this gives 3/4 (75%), and for 0/0 it gives 0/0 (0%).
        return new StringBuffer()
                .append(numerator)
                .append("/")
                .append(denominator)
                .append(strings[5])
                .append(FORMAT.format(toNumber()))
                .append(")").toString();
    }

    public double toNumber() {
        return denominator == 0 ? 0.0 : (double) numerator / denominator;
    }

    public int getDenominator() {
        return denominator;
    }

    public int getNumerator() {
        return numerator;
    }

    public List toList() {
        return Collections.singletonList(this);
    }

    public void startTag(XmlSerializer serializer)
            throws IllegalArgumentException, IllegalStateException, IOException {
        serializer.startTag(null, strings[4]);
    }

    public void addAttributes(XmlSerializer serializer)
            throws IllegalArgumentException, IllegalStateException, IOException {
        // The number and string attributes are written, but parseElement ignores them and rebuilds
        // the value from numerator and denominator alone.
        serializer.attribute(null, strings[7], TYPE);
        serializer.attribute(null, strings[0], String.valueOf(numerator));
        serializer.attribute(null, strings[1], String.valueOf(denominator));
        // Include the number value as well.
        serializer.attribute(null, strings[8], String.valueOf(toNumber()));
        serializer.attribute(null, strings[6], toString());
    }

    public void addChildElements(XmlSerializer serializer)
            throws IllegalArgumentException, IllegalStateException, IOException {
    }

    public void endTag(XmlSerializer serializer)
            throws IllegalArgumentException, IllegalStateException, IOException {
        serializer.endTag(null, strings[4]);
    }

    public static Diagnostic parseElement(XmlPullParser parser)
            throws XmlPullParserException, IOException, ReportException {
        // Both a missing attribute, which makes parseInt throw, and a pair the constructor rejects
        // land in the catch, so numerator 5 over denominator 2 becomes a StringDiagnostic reading
        // Bad fraction: 5/2.
        String numeratorValue = parser.getAttributeValue(null, strings[0]);
        String denominatorValue = parser.getAttributeValue(null, strings[1]);
        Diagnostic result;
        try {
            int numerator = Integer.parseInt(numeratorValue);
            int denominator = Integer.parseInt(denominatorValue);
            result = new FractionDiagnostic(numerator, denominator);
        } catch (Exception e) {
            // Something went wrong turning the attributes into a fraction so just make a
            // StringDiagnostic of them.
            result = new StringDiagnostic(
                    new StringBuffer()
                            .append(strings[3])
                            .append(numeratorValue)
                            .append("/")
                            .append(denominatorValue).toString());
        } finally {
            // The element must be closed right after its attributes.
            if (XmlPullParser.END_TAG != parser.nextTag()) {
                // Thrown from the finally block, this replaces any result or exception from the
                // try, so a fraction element with child elements fails even when its attributes
                // parse.
                throw new ReportException(strings[2]);
            }
        }
        return result;
    }

    public boolean isPlural() {
        return false;
    }

    public int hashCode() {
        // Packs the numerator above the denominator: 3/4 gives 3 << 16 | 4 = 196612; denominators
        // of 65536 or more overlap the numerator bits, which only adds collisions because equals
        // compares both fields.
        return (numerator << 16) |
                denominator;
    }

    public boolean equals(Object object) {
        boolean result;
        if (object instanceof FractionDiagnostic) {
            FractionDiagnostic diagnostic = (FractionDiagnostic) object;
            result =
                    numerator == diagnostic.numerator
                            && denominator == diagnostic.denominator;
        } else {
            result = false;
        }
        return result;
    }

    private static String[] strings;

    static {
        strings = new String[9];
        strings[0] = "numerator";
        strings[1] = "denominator";
        strings[2] = "A fraction diagnostic must be closed right after its attributes.";
        strings[3] = "Bad fraction: ";
        strings[4] = "diagnostic";
        strings[5] = " (";
        strings[6] = "string";
        strings[7] = "type";
        strings[8] = "number";
    }

    private static char[] xorChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x55;
        }
        return chars;
    }

    private static String decodeString(char[] array) {
        for (int i = 0, len = array.length; i < len; i++) {
            array[i] = (char) (array[i] ^
                    (i % 5 == 0
                            ? 0x45 : i % 5 == 1
                                    ? 0x12 : i % 5 == 2
                                            ? 0x1
                                            : i % 5 == 3 ? 0x4e : 0x55));
        }
        return new String(array).intern();
    }
}
