/*
 * Checks the base instrumenter two ways: it must forward every class-file event unchanged, and
 * isInstrumentable must answer as the tests expect. The first test reads real library classes
 * twice, once straight into a ClassWriter and once through a Recorder chained to another
 * ClassWriter, and compares the bytes. The second test calls visit directly with made-up class
 * headers and then asks isInstrumentable about single methods, so each answer depends on the class
 * header visited last.
 */
package com.lanvotro.common.asm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.objectweb.asm.Attribute;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.CodeVisitor;
import org.objectweb.asm.Constants;

public class AbstractClassInstrumenterTest
{
   /** A caller's instrumenter: changes nothing, notes what isInstrumentable answers. */
   static class Recorder extends AbstractClassInstrumenter
   {
      /**
       * Keys are the dotted class name, a dot and the method name, so overloads share a key and
       * the last one visited wins.
       */
      final Map answers = new HashMap();

      public CodeVisitor visitMethod(int access, String name, String desc,
                                     String[] exceptions, Attribute attrs)
      {
         // The answer is taken while the class header from the latest visit is current, which is
         // what getDottedClassName reports.
         answers.put(getDottedClassName() + "." + name, Boolean.valueOf(isInstrumentable(access, name)));
         return super.visitMethod(access, name, desc, exceptions, attrs);
      }
   }

   @Test
   public void passesEveryEventOnUnchanged() throws Exception
   {
      String[] classes = {"junit.framework.TestSuite", "junit.framework.TestSuite$1",
              "junit.framework.Test", "junit.framework.JUnit4TestAdapterCache",
              "org.apache.commons.cli.Option$Builder", "org.apache.commons.cli.OptionBuilder",
              "org.apache.commons.cli.HelpFormatter"};
      // One Recorder serves every class: setNext is pointed at a fresh writer for each class, and
      // answers collect across all of them.
      Recorder recorder = new Recorder();
      for (int i = 0; i < classes.length; i++)
      {
         byte[] original = TestSupport.classBytes(classes[i]);
         ClassWriter direct = new ClassWriter(false);
         new ClassReader(original).accept(direct, AsmUtil.getDefaultAttributes(), false);
         ClassWriter chained = new ClassWriter(false);
         recorder.setNext(chained);
         new ClassReader(original).accept(recorder, AsmUtil.getDefaultAttributes(), false);
         // Equal bytes show that the chain adds, drops and reorders nothing.
         assertArrayEquals(classes[i], direct.toByteArray(), chained.toByteArray());
      }
      Map a = recorder.answers;
      assertEquals(Boolean.TRUE, a.get("junit.framework.TestSuite.<init>"));
      assertEquals(Boolean.TRUE, a.get("junit.framework.TestSuite$1.runTest"));
      // Same class as runTest above, which is instrumentable, so the refusal comes from the
      // constructor of a numbered inner class, not from the class as a whole.
      assertEquals(Boolean.FALSE, a.get("junit.framework.TestSuite$1.<init>")); // anonymous class
      assertEquals(Boolean.FALSE, a.get("junit.framework.Test.countTestCases")); // abstract
      assertEquals(Boolean.FALSE, a.get("junit.framework.JUnit4TestAdapterCache.<clinit>"));
      assertEquals(Boolean.FALSE, a.get("org.apache.commons.cli.Option$Builder.access$000")); // synthetic
      assertEquals(Boolean.TRUE, a.get("org.apache.commons.cli.HelpFormatter.findWrapPos"));
   }

   @Test
   public void isInstrumentableRules()
   {
      Recorder r = new Recorder();
      // A next visitor must be set first, because visit forwards the header to it.
      r.setNext(new ClassWriter(false));
      r.visit(Constants.V1_5, Constants.ACC_PUBLIC | 0x4000, "p/Color", "java/lang/Enum", null, null);
      int ps = Constants.ACC_PUBLIC | Constants.ACC_STATIC;
      assertFalse(r.isInstrumentable(ps, "values"));
      assertFalse(r.isInstrumentable(ps, "valueOf"));
      assertTrue(r.isInstrumentable(Constants.ACC_PRIVATE, "<init>"));
      assertFalse(r.isInstrumentable(Constants.ACC_NATIVE, "run"));
      assertTrue(r.isInstrumentable(ps | Constants.ACC_FINAL | Constants.ACC_SYNCHRONIZED, "run"));
      r.visit(Constants.V1_5, Constants.ACC_PUBLIC, "p/Plain", "java/lang/Object", null, null);
      // The same access and name that were refused for the class extending java/lang/Enum pass
      // here, so the enum superclass alone caused the earlier refusals.
      assertTrue(r.isInstrumentable(ps, "values"));
      r.visit(Constants.V1_5, 0, "p/Plain$2$Inner", "java/lang/Object", null, null);
      // The numbered segment is in the middle of the name, not last, and constructors are still
      // refused while ordinary methods pass.
      assertFalse(r.isInstrumentable(0, "<init>")); // inside an anonymous class
      assertTrue(r.isInstrumentable(0, "run"));
   }
}
