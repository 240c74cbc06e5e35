/*
 * Forwards every class-visitor event unchanged to a chained next visitor, while the six-argument
 * visit also records the visited class's internal name, its access flags and whether its direct
 * superclass is java/lang/Enum. Subclasses read that state through the protected getters and use
 * isInstrumentable to choose which methods to rewrite. setNext must be called before any event
 * arrives, and visit must run before the name getters or isInstrumentable are used, because the
 * recorded fields are empty until then.
 */
package com.lanvotro.common.asm;

import com.lanvotro.common.types.TypeName;

import org.objectweb.asm.Attribute;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.CodeVisitor;
import org.objectweb.asm.Constants;

public class AbstractClassInstrumenter implements ClassInstrumenter
{
   /**
    * Receives every forwarded event; it stays null until setNext is called.
    */
   private ClassVisitor next;
   private String className;
   /**
    * Set on each six-argument visit, so it always describes the most recently visited class.
    */
   private boolean isEnum;
   private int access;
   // access flags (synthetic, abstract, native) of methods that are never instrumented
   private static final int CANT = Constants.ACC_SYNTHETIC | Constants.ACC_ABSTRACT | Constants.ACC_NATIVE;
   /**
    * Index 0 is the error message of the unsupported visit form; indices 1 to 5 are the method
    * names and superclass name matched by visit and isInstrumentable.
    */
   private static String[] encodedStrings = {"This form of visit is not supported",
           "values", "<init>",
           "<clinit>", "valueOf",
           "java/lang/Enum"};

   public void setNext(ClassVisitor next)
   {
      this.next = next;
   }

   /**
    * This form is not supported and always throws.
    */
   public final void visit(int version, String name, String superName, String[]
           interfaces, String sourceFile)
   {
      throw new Error(encodedStrings[0]);
   }

   public void visit(int version, int access, String className, String
           superName, String[] interfaces, String sourceFile)
   {
      // The event is passed on before the fields are updated, so the next visitor sees the class
      // header first.
      next.visit(version, access, className, superName, interfaces,
              sourceFile);
      // Only the direct superclass is checked, so an enum constant with a body, whose superclass
      // is the enum type itself, is not treated as an enum here.
      isEnum = superName != null && superName.equals(encodedStrings[5]);
      this.className = className;
      this.access = access;
   }

   public void visitInnerClass(String name, String outerName, String
           innerName, int access)
   {
      next.visitInnerClass(name, outerName, innerName, access);
   }

   public void visitField(int access, String name, String desc, Object
           value, Attribute attrs)
   {
      next.visitField(access, name, desc, value, attrs);
   }

   public CodeVisitor visitMethod(int access, String name, String desc,
                                  String[] exceptions, Attribute attrs)
   {
      return next.visitMethod(access, name, desc, exceptions, attrs);
   }

   public void visitAttribute(Attribute attrs)
   {
      next.visitAttribute(attrs);
   }

   public void visitEnd()
   {
      next.visitEnd();
   }

   protected ClassVisitor getNextVisitor()
   {
      return next;
   }

   protected ClassInstrumenter getNextInstrumenter()
   {
      // Throws ClassCastException when the next visitor is a plain ClassVisitor rather than a
      // ClassInstrumenter.
      return (ClassInstrumenter) next;
   }

   protected String getSlashedClassName()
   {
      return className;
   }

   protected String getDottedClassName()
   {
      // For example "a/b/Outer$Inner" becomes "a.b.Outer$Inner"; the '$' is kept.
      return className.replace('/', '.');
   }

   /**
    * The method name is checked against "<clinit>" (always excluded), "<init>" (excluded only when
    * TypeName says the visited class is anonymous) and "values"/"valueOf" (excluded only in
    * enums). Example: a public static method named valueOf with no CANT flag gives true in an
    * ordinary class but false in a class extending java/lang/Enum.
    */
   protected boolean isInstrumentable(int access, String methodName)
   {
      // skip methods with any of the CANT flags, some method names,
      // constructors of anonymous classes and some methods of enums
      return (access & CANT) == 0 &&
              !encodedStrings[3].equals(methodName) &&
              !(encodedStrings[2].equals(methodName) &&
              TypeName.get(className).isAnonymous()) &&
              !(isEnum && (encodedStrings[1].equals(methodName) || encodedStrings[4].equals(methodName)));
   }

   protected int getAccess()
   {
      return access;
   }

   /**
    * Changes only a one-character string, XORing that character in place; longer strings are
    * returned unchanged as a char array.
    */
   private static final char[] toXorChars(String string)
   {
      char[] c = string.toCharArray();
      if (c.length < 2)
      {
         c[0] = (char) (c[0] ^ (char) 21);
      }
      return c;
   }

   /**
    * XORs each character in place with one of five keys picked by its position modulo 5, then
    * returns the interned result.
    */
   private static final String decryptString(char[] c)
   {
      int len = c.length;
      int key;
      for (int i = 0; len > i; i++)
      {
         switch (i % 5)
         {
            case 0:
               key = 'B';
               break;
            case 1:
               key = 31;
               break;
            case 2:
               key = 'j';
               break;
            case 3:
               key = 'E';
               break;
            default:
               key = 21;
               break;
         }
         c[i] = (char) (c[i] ^ key);
      }
      return new String(c).intern();
   }
}
