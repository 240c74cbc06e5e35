/*
 * Records the result of one test run and converts it to and from a `diagnostic` element of type
 * `test`. The recorded fields are the outcome exception class, the failure reason, the failing
 * operation, coverage, mock level, optional source text and an optional nested ErrorDiagnostic
 * cause. Serialization runs startTag, addAttributes, addChildElements and endTag, and writes the
 * cause through the same four calls. parseElement reads attributes from the parser's current start
 * tag, then walks forward to the closing tag, gathering the source text and the cause. The setters
 * are public and used by the parser, so instances are mutable and hashCode changes when fields do.
 */
package com.lanvotro.common.diagnostics;

import com.lanvotro.common.types.ClassName;
import com.lanvotro.common.util.StringEscape;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class TestDiagnostic extends AbstractDiagnostic {
    public static final String TYPE;

    private static final String SOURCE_ELEMENT_NAME;
    private static final String REASON_ATTR;
    private static final String MOCK_LEVEL_ATTR;
    private static final String OPERATION_ATTR ;
    private static final String COVERAGE_ATTR;
    private static final String OUTCOME_ATTR;

    /**
     * Defaults to the class named in strings[0]. This works because the static block fills strings
     * when the class loads, before any instance field initializer runs. parseElement replaces the
     * default only when a non-empty outcome attribute is present.
     */
    private ClassName outcome = ClassName.get(strings[0]);
    private String sourceCode;
    private String failingReason;
    private ErrorDiagnostic failingCause;
    private String failingOperation;
    private String coverage;
    /**
     * Stays 0 unless set; parseElement also falls back to 0 when the attribute is missing or is
     * not an integer.
     */
    private int mockLevel;
    private static String[] strings;

    static {
		TYPE = "test";
		REASON_ATTR = "reason";
		OUTCOME_ATTR = "outcome";
		OPERATION_ATTR = "operation";
		COVERAGE_ATTR = "coverage";
		MOCK_LEVEL_ATTR = "mockLevel";
		SOURCE_ELEMENT_NAME = "source";
		
		String[] strTemp = new String[6];
        strTemp[0] = "junit.framework.AssertionFailedError";
        strTemp[1] = ": ";
        strTemp[2] = "type";
        strTemp[3] = "string";
        strTemp[4] = "diagnostic";
        strTemp[5] = "Could not read a test diagnostic.";
        strings = strTemp;
    }

    public String toString() {
        // Joins the outcome's name without package, ": " and the reason. String concatenation
        // renders a null reason as the text null.
        return outcome.getNameWithoutPackage() + strings[1] + failingReason;
    }

    public void startTag(XmlSerializer serializer)
        throws IllegalArgumentException, IllegalStateException, IOException {
        serializer.startTag(null, strings[4]);
    }

    public void addAttributes(XmlSerializer serializer)
        throws IllegalArgumentException, IllegalStateException, IOException {
        serializer.attribute(null, strings[2], TYPE);
        // The `string` attribute holds toString() as a summary; parseElement never reads it back
        // and rebuilds outcome and reason from their own attributes.
        serializer.attribute(null, strings[3], encode(toString()));
        // mockLevel is always written, even when 0. The attributes below are skipped when null, so
        // a round trip restores null for them.
        serializer.attribute(null, MOCK_LEVEL_ATTR, Integer.toString(mockLevel));
        if (failingReason != null) {
            serializer.attribute(null, REASON_ATTR, encode(failingReason));
        }
        if (failingOperation != null) {
            serializer.attribute(null, OPERATION_ATTR, encode(failingOperation));
        }
        if (coverage != null) {
            serializer.attribute(null, COVERAGE_ATTR, encode(coverage));
        }
        if (outcome != null) {
            serializer.attribute(null, OUTCOME_ATTR, encode(outcome.toString()));
        }
    }

    public void addChildElements(XmlSerializer serializer)
        throws IllegalArgumentException, IllegalStateException, IOException {
        if (sourceCode != null) {
            serializer.startTag(null, SOURCE_ELEMENT_NAME);
            serializer.text(encode(sourceCode));
            serializer.endTag(null, SOURCE_ELEMENT_NAME);
        }

        // The cause is nested as a full child element through the same four-step sequence. This is
        // how parseElement finds it: as a child start tag named `diagnostic`.
        if (failingCause != null) {
            failingCause.startTag(serializer);
            failingCause.addAttributes(serializer);
            failingCause.addChildElements(serializer);
            failingCause.endTag(serializer);
        }
    }

    public void endTag(XmlSerializer serializer)
        throws IllegalArgumentException, IllegalStateException, IOException {
        serializer.endTag(null, strings[4]);
    }

    /**
     * Expects the parser to sit on this element's start tag, since all attributes are read from
     * the current event before the first call to next().
     */
    public static TestDiagnostic parseElement(XmlPullParser parser) throws ReportException {
        TestDiagnostic result = new TestDiagnostic();

        int mockLevelVal = 0;
        // Any parse failure, such as mockLevel="abc", is swallowed and leaves 0 rather than
        // failing the whole read.
        try {
            String mockLevelString = parser.getAttributeValue(null, MOCK_LEVEL_ATTR);
            mockLevelVal = mockLevelString == null ? 0 : Integer.parseInt(mockLevelString);
        } catch (Exception ignore) {}
        result.setMockLevel(mockLevelVal);

        result.setFailingReason(parser.getAttributeValue(null, REASON_ATTR));
        result.setFailingOperation(parser.getAttributeValue(null, OPERATION_ATTR));
        result.setCoverage(parser.getAttributeValue(null, COVERAGE_ATTR));
        String outcomeValue = parser.getAttributeValue(null, OUTCOME_ATTR);
        if(outcomeValue != null && outcomeValue.length() > 0){
            result.setOutcome(ClassName.get(outcomeValue));
        }
        // now handle any child elements
        try {
            // Scans events until the closing `diagnostic` tag and returns there. If the document
            // ends first, the loop exits and the partly filled result is still returned below.
            // Start tags with other names are ignored, and their events are stepped through by
            // this same loop.
            for (int eventType = parser.next();
                 eventType != XmlPullParser.END_DOCUMENT;
                 eventType = parser.next()) {
                if (eventType == XmlPullParser.END_TAG && strings[4].equals(parser.getName())) {
                    return result;
                } else if (eventType == XmlPullParser.START_TAG) {
                    if (SOURCE_ELEMENT_NAME.equals(parser.getName())) {
                        StringBuffer sourceBuf = new StringBuffer();
                        // Concatenates every TEXT event up to the closing `source` tag, so text
                        // delivered as several events, e.g. "ab" then "c", becomes "abc".
                        for (eventType = parser.next();
                             !(eventType == XmlPullParser.END_TAG && SOURCE_ELEMENT_NAME.equals(parser.getName()));
                             eventType = parser.next()) {
                            if (eventType == XmlPullParser.TEXT) {
                                sourceBuf.append(parser.getText());
                            }
                        }
                        result.setSourceCode(sourceBuf.toString());
                    } else if (strings[4].equals(parser.getName())) {
                        // A nested `diagnostic` start tag is read as the failing cause by
                        // ErrorDiagnostic's own parser, which continues from the current parser
                        // position.
                        result.setFailingCause(ErrorDiagnostic.parseElement(parser));
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while walking is wrapped in a single ReportException with this message,
            // including a ReportException from the nested parser.
            throw new ReportException(strings[5], e);
        }
        return result;
    }

    private static String encode(String value) {
        return StringEscape.encodeUndefinedUnicodeChar(value);
    }
    
    @Override
    public List toList() {
        return Collections.singletonList(this);
    }
    
    @Override
    public double toNumber() {
        // Returns NaN for every test result, whatever its fields hold; any numeric comparison
        // against NaN is false.
        return Double.NaN;
    }

    public String getCoverage() {
        return coverage;
    }

    public void setCoverage(String coverage) {
        this.coverage = coverage;
    }

    public ErrorDiagnostic getFailingCause() {
        return failingCause;
    }

    public void setFailingCause(ErrorDiagnostic failingCause) {
        this.failingCause = failingCause;
    }

    public String getFailingOperation() {
        return failingOperation;
    }

    public void setFailingOperation(String failingOperation) {
        this.failingOperation = failingOperation;
    }

    public String getFailingReason() {
        return failingReason;
    }

    public void setFailingReason(String failingReason) {
        this.failingReason = failingReason;
    }

    public int getMockLevel() {
        return mockLevel;
    }

    public void setMockLevel(int mockLevel) {
        this.mockLevel = mockLevel;
    }

    public String getSourceCode() {
        return sourceCode;
    }

    public void setSourceCode(String sourceCode) {
        this.sourceCode = sourceCode;
    }

    public ClassName getOutcome() {
        return outcome;
    }

    public void setOutcome(ClassName outcome) {
        this.outcome = outcome;
    }

    public boolean isPlural() {
        return false;
    }

    public int hashCode() {
        // Folds each field in the same order that equals checks them, multiplying the running
        // value by 31 before each add, with nulls counting as 0. For example, with every field
        // null (outcome cleared through setOutcome) and mockLevel 0, the result is 31^7 =
        // 27512614111, which wraps to 1742810335 as an int.
        final int PRIME = 31;
        int result = 1;
        result = PRIME * result + ((coverage == null) ? 0 : coverage.hashCode());
        result = PRIME * result + ((failingCause == null) ? 0 : failingCause.hashCode());
        result = PRIME * result + ((failingOperation == null) ? 0 : failingOperation.hashCode());
        result = PRIME * result + ((failingReason == null) ? 0 : failingReason.hashCode());
        result = PRIME * result + mockLevel;
        result = PRIME * result + ((outcome == null) ? 0 : outcome.hashCode());
        result = PRIME * result + ((sourceCode == null) ? 0 : sourceCode.hashCode());
        return result;
    }

    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // The getClass comparison means a subclass instance never equals a TestDiagnostic, even
        // with identical fields.
        if (getClass() != obj.getClass())
            return false;
        final TestDiagnostic other = (TestDiagnostic) obj;
        // Each pair of fields matches when both are null or both are equal; the first mismatch
        // returns false.
        if (coverage == null) {
            if (other.coverage != null)
                return false;
        } else if (!coverage.equals(other.coverage))
            return false;
        if (failingCause == null) {
            if (other.failingCause != null)
                return false;
        } else if (!failingCause.equals(other.failingCause))
            return false;
        if (failingOperation == null) {
            if (other.failingOperation != null)
                return false;
        } else if (!failingOperation.equals(other.failingOperation))
            return false;
        if (failingReason == null) {
            if (other.failingReason != null)
                return false;
        } else if (!failingReason.equals(other.failingReason))
            return false;
        if (mockLevel != other.mockLevel)
            return false;
        if (outcome == null) {
            if (other.outcome != null)
                return false;
        } else if (!outcome.equals(other.outcome))
            return false;
        if (sourceCode == null) {
            if (other.sourceCode != null)
                return false;
        } else if (!sourceCode.equals(other.sourceCode))
            return false;
        return true;
    }

private static char[] toCharBuffer(String input) {
char[] chars = input.toCharArray();
if(chars.length < 2){
chars[0] = (char)(chars[0] ^ 10);
}
return chars;
}

// Decodes an XOR-masked string constant in place.
private static String unmaskString(char[] input) {
char[] bytes = input;
int len = bytes.length;
for (int i = 0; i < len; i++) {
char inputChar = bytes[i];
char maskChar;
int lenDiff = i % 5;
switch(lenDiff){
case 0: maskChar = 'C';
break;
case 1: maskChar = 'O';
break;
case 2: maskChar = 'r';
break;
case 3: maskChar = '1';
break;
default: maskChar = '\n';
break;
}
bytes[i] = (char)(inputChar ^ maskChar);
}
return new String(bytes).intern();
}
}
