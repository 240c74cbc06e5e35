/*
 * Tests the bytecode helpers of AsmUtil by building code with them and running it. One test
 * rewrites the commons-cli HelpFormatter so that findWrapPos passes its arguments, a marker and
 * the class loader field to the static hook, then loads the class and checks what hook received
 * through the static seen fields. Another test generates a class gen/G whose single method sends
 * each argument type through unbox and boxStack and each entry of TestSupport.INTS through
 * visitShortestInt and box. The rest check names and descriptors built without running code.
 */
package com.lanvotro.common.asm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Method;

import org.junit.Test;
import org.objectweb.asm.Attribute;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.CodeVisitor;
import org.objectweb.asm.Constants;
import org.objectweb.asm.Type;

public class AsmUtilTest
{
   /**
    * Written by hook and read back by the test after the reflective call, so they hold only the
    * latest call.
    */
   static Object[] seenArgs;
   static int seenMarker;
   static ClassLoader seenLoader;

   /** Called by the rewritten method. */
   public static Object hook(Object[] args, int marker, ClassLoader loader)
   {
      seenArgs = args;
      seenMarker = marker;
      seenLoader = loader;
      // The rewritten method unboxes this to int, so findWrapPos returns -7 whatever its
      // arguments.
      return Integer.valueOf(-7);
   }

   /** A caller's instrumenter: findWrapPos hands its arguments to hook and returns its answer. */
   static class Rewriter extends AbstractClassInstrumenter implements TestSupport.Rewrite
   {
      public byte[] apply(byte[] b)
      {
         // ClassWriter(true) computes the stack and local sizes, which the inserted instructions
         // change.
         ClassWriter cw = new ClassWriter(true);
         setNext(cw);
         new ClassReader(b).accept(this, AsmUtil.getDefaultAttributes(), false);
         return cw.toByteArray();
      }

      public void visit(int version, int access, String name, String superName,
                        String[] interfaces, String sourceFile)
      {
         super.visit(version, access, name, superName, interfaces, sourceFile);
         AsmUtil.addLanvotroClassLoaderField(getNextVisitor(), true);
      }

      public CodeVisitor visitMethod(int access, String name, String desc,
                                     String[] exceptions, Attribute attrs)
      {
         CodeVisitor cv = super.visitMethod(access, name, desc, exceptions, attrs);
         // The inserted instructions come before the original body and end in IRETURN, so the
         // original body is never reached. The stack holds the argument array, the int marker and
         // the loader when hook is called, matching its descriptor.
         if (name.equals("findWrapPos") && isInstrumentable(access, name))
         {
            AsmUtil.createArgumentArray(cv, desc, false);
            AsmUtil.visitShortestInt(cv, 100000);
            AsmUtil.visitClassLoaderField(getSlashedClassName(), cv);
            new AsmUtil.MethodDescription(AsmUtilTest.class, "hook", new Class[] {Object[].class,
                    int.class, ClassLoader.class}, Object.class).visitMethod(cv);
            AsmUtil.unbox(cv, Type.INT_TYPE);
            cv.visitInsn(Constants.IRETURN);
         }
         return cv;
      }

      public void visitEnd()
      {
         // Without this call HelpFormatter would get no static initializer at all.
         AsmUtil.addClinit(getNextVisitor(), getSlashedClassName()); // HelpFormatter has none
         super.visitEnd();
      }
   }

   @Test
   public void rewrittenMethodRunsWithTheChange() throws Exception
   {
      ClassLoader loader = TestSupport.cliLoader("org.apache.commons.cli.HelpFormatter", new Rewriter());
      Class cls = loader.loadClass("org.apache.commons.cli.HelpFormatter");
      Method m = cls.getDeclaredMethod("findWrapPos", new Class[] {String.class, int.class, int.class});
      // Needed because getDeclaredMethod can return a method that is not public.
      m.setAccessible(true);
      Object[] args = {"some text", Integer.valueOf(4), Integer.valueOf(2)};
      // The arguments are "some text", 4 and 2, and hook returns -7, so getting -7 back proves the
      // inserted code ran in place of the original body.
      assertEquals(Integer.valueOf(-7), m.invoke(cls.getConstructor(new Class[0]).newInstance(new Object[0]), args));
      // Boxed by createArgumentArray, the int arguments arrive as Integers equal to 4 and 2.
      assertArrayEquals(args, seenArgs);
      assertEquals(100000, seenMarker);
      assertSame(loader, seenLoader);
      // getField finds only public fields and get(null) works only for static ones; the field must
      // hold the loader that defined the class.
      assertSame(loader, cls.getField(AsmUtil.CLASS_LOADER_FIELD_NAME).get(null));
   }

   @Test
   public void wrapperClassNamesAreDotted()
   {
      assertEquals("java.lang.Integer", AsmUtil.getWrapperClassName(Type.INT_TYPE));
      assertEquals("java.lang.String", AsmUtil.getWrapperClassName(Type.getType(String.class)));
      // An array type gives the Class.getName form, not a dotted element name.
      assertEquals(String[].class.getName(), AsmUtil.getWrapperClassName(Type.getType(String[].class)));
   }

   @Test
   public void methodDescriptionBuildsDescriptorsAndRefusesMissingMethods()
   {
      AsmUtil.MethodDescription d = new AsmUtil.MethodDescription(String.class, "valueOf",
              new Class[] {int.class}, String.class);
      assertEquals("(I)Ljava/lang/String;", d.description);
      d = new AsmUtil.MethodDescription(StringBuffer.class, new Class[] {String.class});
      assertEquals("<init>", d.methodName);
      assertEquals("(Ljava/lang/String;)V", d.description);
      // No method named <clinit> exists to look up by reflection, so the descriptor is built from
      // the given types alone.
      assertEquals("()V", new AsmUtil.MethodDescription(String.class, "<clinit>", new Class[0],
              void.class).description); // not looked up
      // A missing name, a wrong return type and a constructor with no such parameter list must
      // each throw an Error; an Exception would escape the catch and fail the test.
      Object[][] refused = {{"noSuchMethod", new Class[0], void.class},
              {"valueOf", new Class[] {int.class}, Object.class}, {"<init>", new Class[] {Thread.class}, void.class}};
      for (int i = 0; i < refused.length; i++)
      {
         Error error = null;
         try
         {
            new AsmUtil.MethodDescription(String.class, (String) refused[i][0], (Class[]) refused[i][1],
                    (Class) refused[i][2]);
         }
         catch (Error e)
         {
            error = e;
         }
         assertNotNull((String) refused[i][0], error);
      }
   }

   /**
    * Eleven arguments; the method is static, so they fill locals 0 to 12, with the long and the
    * double taking two slots each. Local 13 then holds the argument array, 14 the result array, 15
    * a boxed value and 16 an int.
    */
   static final String DESC = "(ZBCSIFJDLjava/lang/String;[ILjava/lang/Object;)[Ljava/lang/Object;";
   static final Type[] TYPES = Type.getArgumentTypes(DESC);

   /**
    * Emits out[index] = local, using the result array kept in local 14.
    */
   private static void store(CodeVisitor cv, int index, int local)
   {
      cv.visitVarInsn(Constants.ALOAD, 14);
      AsmUtil.visitShortestInt(cv, index);
      cv.visitVarInsn(Constants.ALOAD, local);
      cv.visitInsn(Constants.AASTORE);
   }

   /** A Java 5 class whose m(DESC) returns its arguments through createArgumentArray, unbox and
    * boxStack, and the INTS pushed by visitShortestInt. */
   @Test
   public void bytecodeHelpersForEveryType() throws Exception
   {
      ClassWriter cw = new ClassWriter(true);
      cw.visit(Constants.V1_5, Constants.ACC_PUBLIC, "gen/G", "java/lang/Object", null, null);
      CodeVisitor cv = cw.visitMethod(Constants.ACC_PUBLIC | Constants.ACC_STATIC, "m", DESC, null, null);
      int n = TYPES.length; // arguments take locals 0-12
      AsmUtil.createArgumentArray(cv, DESC, true);
      cv.visitVarInsn(Constants.ASTORE, 13);
      AsmUtil.visitShortestInt(cv, n + TestSupport.INTS.length);
      cv.visitTypeInsn(Constants.ANEWARRAY, "java/lang/Object");
      cv.visitVarInsn(Constants.ASTORE, 14);
      for (int i = 0; i < n; i++)
      {
         cv.visitVarInsn(Constants.ALOAD, 13);
         AsmUtil.visitShortestInt(cv, i);
         cv.visitInsn(Constants.AALOAD);
         AsmUtil.unbox(cv, TYPES[i]);
         AsmUtil.boxStack(cv, TYPES[i]);
         cv.visitVarInsn(Constants.ASTORE, 15);
         // ASTORE 15 has taken the box from the top of the stack, so the primitive that boxStack
         // left under it must be popped, with POP2 for a long or a double.
         cv.visitInsn(TYPES[i].getSize() == 2 ? Constants.POP2 : Constants.POP); // the value boxStack kept
         store(cv, i, 15);
      }
      for (int i = 0; i < TestSupport.INTS.length; i++)
      {
         AsmUtil.visitShortestInt(cv, TestSupport.INTS[i]);
         cv.visitVarInsn(Constants.ISTORE, 16);
         AsmUtil.box(cv, Type.INT_TYPE, 16);
         cv.visitVarInsn(Constants.ASTORE, 15);
         store(cv, n + i, 15);
      }
      cv.visitVarInsn(Constants.ALOAD, 14);
      cv.visitInsn(Constants.ARETURN);
      // Zeros are fine here because the writer computes the real sizes.
      cv.visitMaxs(0, 0);
      cw.visitEnd();

      // The values go past each smaller type's range: -300 needs a short, 70000 needs an int, 1L
      // << 40 needs a long.
      Object[] args = {Boolean.TRUE, Byte.valueOf((byte) -3), Character.valueOf('x'), Short.valueOf((short) -300),
              Integer.valueOf(70000), Float.valueOf(1.5f), Long.valueOf(1L << 40), Double.valueOf(2.25), "s",
              new int[] {1}, new Object()};
      // m is the only method visited into gen/G, and it is static, so it is invoked with a null
      // target.
      Object[] out = (Object[]) TestSupport.onlyMethod("gen.G", cw.toByteArray()).invoke(null, args);
      for (int i = 0; i < n; i++)
      {
         // For the int[] and the Object, equals is identity, so the same instances must come back.
         assertEquals(TYPES[i].toString(), args[i], out[i]);
      }
      for (int i = 0; i < TestSupport.INTS.length; i++)
      {
         assertEquals(TestSupport.INTS[i], ((Integer) out[n + i]).intValue());
      }
   }
}
