package com.lanvotro.common.asm31;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanvotro.common.asm.TestSupport;
import com.lanvotro.org.objectweb.asm.ClassReader;
import com.lanvotro.org.objectweb.asm.ClassWriter;
import com.lanvotro.org.objectweb.asm.MethodVisitor;
import com.lanvotro.org.objectweb.asm.Opcodes;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * Same checks as the test in com.lanvotro.common.asm, through the com.lanvotro.org.objectweb.asm
 * API, whose visitMethod also takes a signature.
 */
public class AbstractClassInstrumenterTest {

    /** A caller's instrumenter: changes nothing, notes what isInstrumentable answers. */
    static class Recorder extends AbstractClassInstrumenter {
        final Map answers = new HashMap();

        /**
         * Answers are keyed by dotted class name plus method name. Overloads share a key, so the
         * last one visited wins.
         */
        public MethodVisitor visitMethod(int access, String name, String desc,
                String signature, String[] exceptions) {
            answers.put(getDottedClassName() + "." + name, Boolean.valueOf(isInstrumentable(access, name)));
            return super.visitMethod(access, name, desc, signature, exceptions);
        }
    }

    @Test
    public void passesEveryEventOnUnchanged() throws Exception {
        // Covers an anonymous class, an interface, a static initializer, a synthetic accessor and
        // ordinary methods.
        String[] classes = {"junit.framework.TestSuite", "junit.framework.TestSuite$1",
                "junit.framework.Test", "junit.framework.JUnit4TestAdapterCache",
                "org.apache.commons.cli.Option$Builder", "org.apache.commons.cli.OptionBuilder",
                "org.apache.commons.cli.HelpFormatter"};
        // One recorder serves every class, and setNext swaps its target for each one.
        Recorder recorder = new Recorder();
        for (int i = 0; i < classes.length; i++) {
            byte[] original = TestSupport.classBytes(classes[i]);
            // Flags 0 compute neither frames nor maxima and skip nothing, so both copies can match
            // byte for byte.
            ClassWriter direct = new ClassWriter(0);
            new ClassReader(original).accept(direct, 0);
            ClassWriter chained = new ClassWriter(0);
            recorder.setNext(chained);
            new ClassReader(original).accept(recorder, 0);
            // A chain that changes nothing must write exactly the bytes a direct copy writes.
            assertArrayEquals(classes[i], direct.toByteArray(), chained.toByteArray());
        }
        Map a = recorder.answers;
        assertEquals(Boolean.TRUE, a.get("junit.framework.TestSuite.<init>"));
        assertEquals(Boolean.TRUE, a.get("junit.framework.TestSuite$1.runTest"));
        assertEquals(Boolean.FALSE, a.get("junit.framework.TestSuite$1.<init>")); // anonymous class
        assertEquals(Boolean.FALSE, a.get("junit.framework.Test.countTestCases")); // abstract
        assertEquals(Boolean.FALSE, a.get("junit.framework.JUnit4TestAdapterCache.<clinit>"));
        assertEquals(Boolean.FALSE, a.get("org.apache.commons.cli.Option$Builder.access$000")); // synthetic
        assertEquals(Boolean.TRUE, a.get("org.apache.commons.cli.HelpFormatter.findWrapPos"));
    }

    @Test
    public void isInstrumentableRules() {
        Recorder r = new Recorder();
        r.setNext(new ClassWriter(0));
        // This API takes the generic signature before the super name, passed here as null.
        r.visit(Opcodes.V1_5, Opcodes.ACC_PUBLIC | Opcodes.ACC_ENUM, "p/Color", null, "java/lang/Enum", null);
        int ps = Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC;
        // The compiler-made values and valueOf are refused only inside an enum. The plain class
        // below accepts values.
        assertFalse(r.isInstrumentable(ps, "values"));
        assertFalse(r.isInstrumentable(ps, "valueOf"));
        assertTrue(r.isInstrumentable(Opcodes.ACC_PRIVATE, "<init>"));
        assertFalse(r.isInstrumentable(Opcodes.ACC_NATIVE, "run"));
        // Static, final and synchronized do not block instrumenting, whereas native does.
        assertTrue(r.isInstrumentable(ps | Opcodes.ACC_FINAL | Opcodes.ACC_SYNCHRONIZED, "run"));
        r.visit(Opcodes.V1_5, Opcodes.ACC_PUBLIC, "p/Plain", null, "java/lang/Object", null);
        assertTrue(r.isInstrumentable(ps, "values"));
        // A new visit changes the current class. A class nested in an anonymous class ($2) refuses
        // its constructor.
        r.visit(Opcodes.V1_5, 0, "p/Plain$2$Inner", null, "java/lang/Object", null);
        assertFalse(r.isInstrumentable(0, "<init>")); // inside an anonymous class
        assertTrue(r.isInstrumentable(0, "run"));
    }
}
