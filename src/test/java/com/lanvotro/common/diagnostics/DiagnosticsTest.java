package com.lanvotro.common.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanvotro.common.types.ClassName;
import com.lanvotro.common.types.MethodSignature;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;

import org.junit.Test;
import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.xmlpull.v1.XmlPullParser;

public class DiagnosticsTest {

    private static String toXml(Diagnostic diagnostic) throws Exception {
        KXmlSerializer serializer = new KXmlSerializer();
        StringWriter out = new StringWriter();
        serializer.setOutput(out);
        serializer.startDocument("UTF-8", null);
        diagnostic.toXml(serializer);
        serializer.endDocument();
        return out.toString();
    }

    private static Diagnostic parse(String xml) throws Exception {
        KXmlParser parser = new KXmlParser();
        parser.setInput(new StringReader(xml));
        parser.nextTag();
        Diagnostic result = Diagnostics.parseElement(parser);
        assertEquals(XmlPullParser.END_TAG, parser.getEventType());
        return result;
    }

    private static Diagnostic roundTrip(Diagnostic diagnostic) throws Exception {
        return parse(toXml(diagnostic));
    }

    @Test
    public void keysGiveBackWhatWasRecorded() {
        Diagnostics strings = Diagnostics.getKey("test.strings");
        strings.add("first");
        Diagnostics.getKey("test.strings").add("second");
        Exception error = new IllegalStateException("broken");
        strings.addError("failed", error);
        strings.addError("no exception", null);
        List list = Diagnostics.getKey("test.strings").getValue().toList();
        assertEquals(4, list.size());
        assertEquals(new StringDiagnostic("first"), list.get(0));
        assertEquals(new StringDiagnostic("second"), list.get(1));
        assertEquals(new ErrorDiagnostic("failed", error), list.get(2));
        assertEquals("no exception", list.get(3).toString());

        ClassName string = ClassName.get(String.class);
        Diagnostics.getKey("test.time", string).set(42L);
        Diagnostics.getKey("test.time", ClassName.get(Integer.class)).set(7L);
        assertEquals(42.0, Diagnostics.getKey("test.time", ClassName.get("java.lang.String")).getValue().toNumber(), 0.0);
        assertEquals(7.0, Diagnostics.getKey("test.time", ClassName.get(Integer.class)).getValue().toNumber(), 0.0);

        Diagnostics.getKey("test.avg", new MethodSignature("p.C.m(int)")).set(2.5);
        assertEquals(2.5, Diagnostics.getKey("test.avg", new MethodSignature("p.C.m(int)")).getValue().toNumber(), 0.0);
        assertNotSame(Diagnostics.getKey("test.avg", new MethodSignature("p.C.m(int)")),
                Diagnostics.getKey("test.avg", new MethodSignature("p.C.m(long)")));
        assertSame(Diagnostics.getKey("test.avg"), Diagnostics.getKey("test.avg"));
    }

    @Test
    public void eachKindReadsBackFromXml() throws Exception {
        Exception error = new IllegalStateException("outer <&\"> failure",
                new IOException("inner"));
        ErrorDiagnostic errorDiagnostic = new ErrorDiagnostic("while loading", error);
        TestDiagnostic test = new TestDiagnostic();
        test.setFailingReason("expected 1 but was 2");
        test.setFailingOperation("p.C.m()");
        test.setCoverage("80%");
        test.setMockLevel(2);
        test.setSourceCode("int x = 1;\nassertEquals(1, x);");
        test.setFailingCause(new ErrorDiagnostic(null, new RuntimeException("cause")));
        ListDiagnostic list = new ListDiagnostic();
        list.add(new StringDiagnostic("plain"));
        list.add(errorDiagnostic);
        list.add(test);
        list.add(new FractionDiagnostic(3, 4));
        ListDiagnostic inner = new ListDiagnostic();
        inner.add(new StringDiagnostic("nested"));
        list.add(inner);

        Diagnostic back = roundTrip(list);
        assertEquals(list, back);
        List items = back.toList();
        ErrorDiagnostic errorBack = (ErrorDiagnostic) items.get(1);
        assertEquals(errorDiagnostic.toString(), errorBack.toString());
        assertEquals(error.getStackTrace().length, errorBack.getTrace().length);
        assertEquals(errorDiagnostic.getCause(), errorBack.getCause());
        assertEquals("inner", errorBack.getCause().getExceptionMessage());
        assertEquals(test.getSourceCode(), ((TestDiagnostic) items.get(2)).getSourceCode());
        assertEquals(0.75, ((Diagnostic) items.get(3)).toNumber(), 0.0);

        Diagnostics.getKey("test.xml.long").set(12L);
        Diagnostics.getKey("test.xml.double").set(0.25);
        assertEquals(12.0, roundTrip(Diagnostics.getKey("test.xml.long").getValue()).toNumber(), 0.0);
        assertEquals(0.25, roundTrip(Diagnostics.getKey("test.xml.double").getValue()).toNumber(), 0.0);
    }

    @Test
    public void listToStringReadsTheBundle() {
        ListDiagnostic list = new ListDiagnostic();
        assertEquals("none", list.toString());
        assertTrue(list.isPlural());
        String[] expected = {"a", "a and b", "a, b and c", "a, b, c and more", "a, b, c and more"};
        for (int i = 0; i < expected.length; i++) {
            list.add(new StringDiagnostic(String.valueOf((char) ('a' + i))));
            assertEquals(expected[i], list.toString());
            assertEquals(i != 0, list.isPlural());
        }
    }

    @Test
    public void errorAndFractionDisplay() {
        IOException cause = new IOException("io");
        cause.setStackTrace(new StackTraceElement[] {
                new StackTraceElement("p.Reader", "read", null, -1)});
        Exception error = new IllegalStateException("bad", cause);
        error.setStackTrace(new StackTraceElement[] {
                new StackTraceElement("p.Loader", "load", "Loader.java", 12),
                new StackTraceElement("p.Main", "main", "Main.java", -2),
                new StackTraceElement("p.Boot", "run", "Boot.java", 3)});
        assertEquals("loading (IllegalStateException: \"bad\" at Loader.load:12 at Main.main()"
                + ", caused by IOException: \"io\" at Reader.read())",
                new ErrorDiagnostic("loading", error).toString());
        assertEquals("3/4 (75%)", new FractionDiagnostic(3, 4).toString());
        try {
            new FractionDiagnostic(5, 4);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void badElementsAreReported() throws Exception {
        Diagnostic fallback = parse("<diagnostic type='fraction' numerator='x' denominator='4'/>");
        assertEquals(new StringDiagnostic("Bad fraction: x/4"), fallback);
        try {
            parse("<diagnostic type='unknown'/>");
            fail();
        } catch (ReportException expected) {
        }
        try {
            parse("<diagnostic type='list'><diagnostic type='unknown'/></diagnostic>");
            fail();
        } catch (ReportException expected) {
        }
        try {
            parse("<diagnostic type='string' string='s'><extra/></diagnostic>");
            fail();
        } catch (ReportException expected) {
        }
    }
}
