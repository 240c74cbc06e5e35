/*
 * Holds diagnostic values in a process-wide table of named slots, each created on first lookup and
 * then shared by every caller that asks for the same key. Callers either set a number, which
 * replaces the slot's value, or append strings and errors, which build up a list. Reports are read
 * back by parseElement, which sends each diagnostic element to the parser of the type named by its
 * type attribute. NumberDiagnostic is the number kind.
 */
package com.lanvotro.common.diagnostics;

import com.lanvotro.common.types.ClassName;
import com.lanvotro.common.types.MethodSignature;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * A diagnostic value recorded under a key. Keys are shared by the whole
 * process and may be used from any thread.
 */
public class Diagnostics {
    /**
     * Maps key string to its Diagnostics. It is guarded by synchronizing on the map itself, so two
     * threads asking for a new key get the same object.
     */
    private static final Map keys = new HashMap();

    /**
     * Guarded by this object's monitor. It is null until the first set or append.
     */
    private Diagnostic value;

    private Diagnostics() {
    }

    /**
     * @return the diagnostics recorded under the given key.
     */
    public static Diagnostics getKey(String key) {
        synchronized (keys) {
            Diagnostics result = (Diagnostics) keys.get(key);
            if (result == null) {
                result = new Diagnostics();
                keys.put(key, result);
            }
            return result;
        }
    }

    /**
     * @return the diagnostics recorded under the given key for a class.
     */
    public static Diagnostics getKey(String key, ClassName className) {
        // Class and method keys are the key, a colon and the name; for example key "x" with class
        // name "a.B" gives "x:a.B".
        return getKey(key + ':' + className.getName());
    }

    /**
     * @return the diagnostics recorded under the given key for a method.
     */
    public static Diagnostics getKey(String key, MethodSignature signature) {
        return getKey(key + ':' + signature.getFullKey());
    }

    /**
     * @return the value recorded under this key, or null if none.
     */
    public synchronized Diagnostic getValue() {
        return value;
    }

    /**
     * Appends a string to the list recorded under this key.
     */
    public void add(String string) {
        append(new StringDiagnostic(string));
    }

    /**
     * Appends an error to the list recorded under this key.
     * 
     * @param throwable the error, or null
     */
    public void addError(String message, Throwable throwable) {
        append(new ErrorDiagnostic(message, throwable));
    }

    /**
     * A value that is not a list (null or a number from set) is discarded and replaced by an empty
     * list before adding. Mixing set and add on one key therefore keeps only the later kind.
     */
    private synchronized void append(Diagnostic diagnostic) {
        if (!(value instanceof ListDiagnostic)) {
            value = new ListDiagnostic();
        }
        ((ListDiagnostic) value).add(diagnostic);
    }

    /**
     * Records a number under this key.
     */
    public synchronized void set(long number) {
        // Replaces any current value, including a list built by add.
        value = new NumberDiagnostic(number);
    }

    /**
     * Records a number under this key.
     */
    public synchronized void set(double number) {
        value = new NumberDiagnostic(number);
    }

    /**
     * Reads the diagnostic element the parser is on. The parser is left on
     * the element's end tag.
     */
    public static Diagnostic parseElement(XmlPullParser parser)
            throws XmlPullParserException, IOException, ReportException {
        // Throws XmlPullParserException unless the parser is on a start tag named "diagnostic".
        parser.require(XmlPullParser.START_TAG, null, NumberDiagnostic.ELEMENT);
        String type = parser.getAttributeValue(null, NumberDiagnostic.TYPE_ATTR);
        Diagnostic result;
        // A missing type attribute gives null, matches no type and ends in the ReportException
        // below.
        if (StringDiagnostic.TYPE.equals(type)) {
            result = StringDiagnostic.parseElement(parser);
        } else if (ListDiagnostic.TYPE.equals(type)) {
            result = ListDiagnostic.parseElement(parser);
        } else if (ErrorDiagnostic.TYPE.equals(type)) {
            result = ErrorDiagnostic.parseElement(parser);
        } else if (FractionDiagnostic.TYPE.equals(type)) {
            result = FractionDiagnostic.parseElement(parser);
        } else if (TestDiagnostic.TYPE.equals(type)) {
            result = TestDiagnostic.parseElement(parser);
        } else if (NumberDiagnostic.TYPE.equals(type)) {
            result = NumberDiagnostic.parseElement(parser);
        } else {
            throw new ReportException("Unknown diagnostic type: " + type);
        }
        return result;
    }

    /**
     * A number recorded with <code>set</code>.
     */
    static class NumberDiagnostic extends AbstractDiagnostic {
        static final String TYPE = "number";
        static final String ELEMENT = "diagnostic";
        static final String TYPE_ATTR = "type";
        static final String VALUE_ATTR = "value";
        static final String STRING_ATTR = "string";

        private final double number;
        /**
         * Remembers which constructor was used, so toString prints set(3L) as "3" but set(3.0) as
         * "3.0".
         */
        private final boolean integral;

        NumberDiagnostic(long number) {
            this.number = number;
            this.integral = true;
        }

        NumberDiagnostic(double number) {
            this.number = number;
            this.integral = false;
        }

        public String toString() {
            return integral ? String.valueOf((long) number) : String.valueOf(number);
        }

        public double toNumber() {
            return number;
        }

        public List toList() {
            return Collections.singletonList(this);
        }

        public boolean isPlural() {
            // Picks plural wording: 1 is singular, while 0 or 2.5 are plural.
            return number != 1.0;
        }

        public void startTag(XmlSerializer serializer)
                throws IllegalArgumentException, IllegalStateException, IOException {
            serializer.startTag(null, ELEMENT);
        }

        public void addAttributes(XmlSerializer serializer)
                throws IllegalArgumentException, IllegalStateException, IOException {
            serializer.attribute(null, TYPE_ATTR, TYPE);
            // Value and string attributes carry the same text; parseElement reads only the value.
            serializer.attribute(null, VALUE_ATTR, toString());
            serializer.attribute(null, STRING_ATTR, toString());
        }

        public void addChildElements(XmlSerializer serializer)
                throws IllegalArgumentException, IllegalStateException, IOException {
        }

        public void endTag(XmlSerializer serializer)
                throws IllegalArgumentException, IllegalStateException, IOException {
            serializer.endTag(null, ELEMENT);
        }

        static Diagnostic parseElement(XmlPullParser parser)
                throws XmlPullParserException, IOException, ReportException {
            String value = parser.getAttributeValue(null, VALUE_ATTR);
            Diagnostic result;
            try {
                // Trying long first makes "3" read back as integral and reproduce the same text;
                // "3.0" or "1e5" fall through to double.
                result = new NumberDiagnostic(Long.parseLong(value));
            } catch (NumberFormatException notLong) {
                try {
                    result = new NumberDiagnostic(Double.parseDouble(value));
                } catch (RuntimeException e) {
                    throw new ReportException("Bad number diagnostic: " + value, e);
                }
            }
            // The element must be empty: nextTag must reach its own end tag, which leaves the
            // parser there as parseElement promises.
            if (XmlPullParser.END_TAG != parser.nextTag()) {
                throw new ReportException("Number diagnostic not closed.");
            }
            return result;
        }

        public int hashCode() {
            // Uses the same bit folding as Double.hashCode, so equal values give equal hashes.
            // This holds even for NaN, which Double.compare treats as equal to itself.
            long bits = Double.doubleToLongBits(number);
            return (int) (bits ^ (bits >>> 32));
        }

        public boolean equals(Object object) {
            // Ignores the integral flag, so set(3L) and set(3.0) are equal although they print
            // differently.
            return object instanceof NumberDiagnostic
                    && Double.compare(number, ((NumberDiagnostic) object).number) == 0;
        }
    }
}
