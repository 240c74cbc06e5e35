/*
 * Wraps a non-null string as a diagnostic that serializes to an empty `diagnostic` element, whose
 * `type` attribute is `string` and whose `string` attribute holds the escaped text, and rebuilds
 * it from such an element. Writing runs startTag, addAttributes, addChildElements (which writes
 * nothing) and endTag in that order. parseElement reads the same attribute back and then requires
 * the element's end tag to follow directly.
 */
package com.lanvotro.common.diagnostics;

import com.lanvotro.common.util.StringEscape;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class StringDiagnostic extends AbstractDiagnostic {
    /**
     * Serves twice: as the value written in the `type` attribute and as the name of the attribute
     * that carries the text, which is why parseElement looks the text up under TYPE.
     */
    public static final String TYPE;

    private final String value;
    private static String[] strings;

    static {
		TYPE = "string";
		
        String[] strTemp = new String[3];
        strTemp[0] = "diagnostic";
        strTemp[1] = "A string diagnostic must be closed right after its attributes.";
        strTemp[2] = "type";
        strings = strTemp;
    }

    public StringDiagnostic(String value) {
        // Rejecting null keeps toString, hashCode and equals free of null checks; parseElement
        // relies on this, since a missing attribute reaches the constructor as null.
        if (value == null) {
            throw new NullPointerException();
        }
        this.value = value;
    }
    
    @Override
    public String toString() {
        return value;
    }
    
    @Override
    public double toNumber() {
        // The text is never converted to a number: any value, even "42", yields 0.0.
        return 0.0;
    }

    @Override
    public List toList() {
        return Collections.singletonList(this);
    }

    @Override
    public void startTag(XmlSerializer serializer)
    throws IllegalArgumentException, IllegalStateException, IOException {
        serializer.startTag(null, strings[0]);
    }

    @Override
    public void addAttributes(XmlSerializer serializer)
    throws IllegalArgumentException, IllegalStateException, IOException {
        serializer.attribute(null, strings[2], TYPE);
        // The text is passed through StringEscape before writing; parseElement hands the attribute
        // value to the constructor exactly as the parser returns it.
        serializer.attribute(null, TYPE, StringEscape.encodeUndefinedUnicodeChar(value));
    }

    public void addChildElements(XmlSerializer serializer)
    throws IllegalArgumentException, IllegalStateException, IOException {
        // no child elements
    }

    public void endTag(XmlSerializer serializer)
    throws IllegalArgumentException, IllegalStateException, IOException {
        serializer.endTag(null, strings[0]);
    }

    public static StringDiagnostic parseElement(XmlPullParser parser)
    throws XmlPullParserException, IOException, ReportException {
        // The finally block runs even when the constructor throws, so the parser is always
        // advanced with nextTag. If the next tag is not an end tag, the ReportException raised
        // there replaces any earlier exception, such as the NullPointerException for a missing
        // attribute.
        try {
            String value = parser.getAttributeValue(null, TYPE);
            return new StringDiagnostic(value);
        } finally {
        // now expect an end tag
        if (XmlPullParser.END_TAG != parser.nextTag()) {
            throw new ReportException(strings[1]);
        }
    }
       }

    public boolean isPlural() {
        return false;
    }
    
    public int hashCode() {
        return value.hashCode();
    }
    
    public boolean equals(Object obj) {
        boolean result = false;
        // instanceof lets a subclass instance compare equal when its text matches; hashCode uses
        // only value, which keeps it consistent with this test.
        if (obj instanceof StringDiagnostic) {
            StringDiagnostic sd = (StringDiagnostic) obj;
            result = value.equals(sd.value);
        }
        return result;
    }

private static char[] toCharBuffer(String input) {
char[] chars = input.toCharArray();
if(chars.length < 2){
chars[0] = (char)(chars[0] ^ 0x77);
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
case 0: maskChar = 'k';
break;
case 1: maskChar = '[';
break;
case 2: maskChar = '8';
break;
case 3: maskChar = '\u0018';
break;
default: maskChar = 'w';
break;
}
bytes[i] = (char)(inputChar ^ maskChar);
}
return new String(bytes).intern();
}
}
