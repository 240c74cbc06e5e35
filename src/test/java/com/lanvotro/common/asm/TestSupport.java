package com.lanvotro.common.asm;

import java.io.InputStream;

/**
 * Class bytes and class loaders for the instrumentation tests of both ASM APIs.
 */
public class TestSupport
{
   /** Values that visitShortestInt pushes: each edge of each instruction's range. */
   public static final int[] INTS = {Integer.MIN_VALUE, -32769, -32768, -1000, -129, -128, -1, 0, 5, 6,
           127, 128, 32767, 32768, 1 << 30, Integer.MAX_VALUE};

   /** Rewrites the bytes of one class. */
   public interface Rewrite
   {
      byte[] apply(byte[] b);
   }

   /**
    * Reads from the test class path. A missing class gives a null stream and so a
    * NullPointerException.
    */
   public static byte[] classBytes(String className) throws Exception
   {
      InputStream in = TestSupport.class.getClassLoader()
              .getResourceAsStream(className.replace('.', '/') + ".class");
      try
      {
         return in.readAllBytes();
      }
      finally
      {
         in.close();
      }
   }

   /**
    * A loader that defines the commons-cli classes itself (so that they
    * share one package), the one named rewritten.
    */
   public static ClassLoader cliLoader(final String rewritten, final Rewrite rewrite)
   {
      return new ClassLoader(TestSupport.class.getClassLoader())
      {
         // Only commons-cli classes are defined here. Others go to the parent, so a rewritten
         // class can still reach test classes such as AsmUtilTest.
         protected synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException
         {
            if (!name.startsWith("org.apache.commons.cli."))
            {
               return super.loadClass(name, resolve);
            }
            // Reuses a class already defined, since one loader cannot define the same name twice.
            Class c = findLoadedClass(name);
            if (c == null)
            {
               try
               {
                  byte[] b = classBytes(name);
                  b = name.equals(rewritten) ? rewrite.apply(b) : b;
                  c = defineClass(name, b, 0, b.length);
               }
               catch (Exception e)
               {
                  // An exception while reading or rewriting surfaces as ClassNotFoundException,
                  // with the cause kept.
                  throw new ClassNotFoundException(name, e);
               }
            }
            return c;
         }
      };
   }

   /** Defines a generated class and returns its only method. */
   public static java.lang.reflect.Method onlyMethod(final String name, final byte[] b)
   {
      // A fresh loader each call, so the same generated class name can be defined again.
      return new ClassLoader(TestSupport.class.getClassLoader())
      {
         Class define()
         {
            // Which method comes first is unspecified, so the class must declare exactly one.
            return defineClass(name, b, 0, b.length);
         }
      }.define().getDeclaredMethods()[0];
   }
}
