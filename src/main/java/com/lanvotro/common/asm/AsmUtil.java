/*
 * Static helpers that emit bytecode through an ASM CodeVisitor: pushing int constants and zero
 * values, boxing and unboxing between primitives and their wrappers, and packing a method's
 * arguments into an Object array. They also add a static synthetic ClassLoader field to a class
 * and generate a static initializer that fills it by loading the class by name. canMock applies a
 * fixed chain of name and return-type rules to decide whether a mock may be inserted. The nested
 * MethodDescription builds a method descriptor, checks it against the real method by reflection
 * when constructed, and later emits the matching invoke instruction.
 */
package com.lanvotro.common.asm;

import com.lanvotro.common.types.ClassName;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.objectweb.asm.Attribute;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.CodeVisitor;
import org.objectweb.asm.Constants;
import org.objectweb.asm.Label;
import org.objectweb.asm.Type;
import org.objectweb.asm.attrs.Attributes;
import org.objectweb.asm.attrs.EnclosingMethodAttribute;
import org.objectweb.asm.attrs.SignatureAttribute;

public class AsmUtil
{

   public static final String CONSTRUCTOR_NAME = "<init>";
   public static final String CLASS_INIT_NAME = "<clinit>";
   public static final String CLASS_LOADER_FIELD_NAME = "__lanvotroClassLoader";
   public static final Type JAVA_LANG_OBJECT_TYPE = Type.getType(Object.class);
   public static final Type JAVA_LANG_CLASS_TYPE = Type.getType(Class.class);
   public static final Type JAVA_LANG_CLASS_LOADER_TYPE = Type.getType(ClassLoader.class);
   /**
    * Attribute prototypes for signatures, enclosing methods and stack map tables, merged with
    * ASM's defaults by getDefaultAttributes.
    */
   public static final Attribute[] AttrProtos = new Attribute[] {new SignatureAttribute(), new EnclosingMethodAttribute(), new Attribute("StackMapTable") {
   }};
   private static final String JAVA_LANG_OBJECT = "java/lang/Object";

   private static final String ASSERTION_ERROR_INTERNAL_NAME =
           Type.getType(AssertionError.class).getInternalName();
   /**
    * Indexed directly by Type.getSort(), so the order must follow ASM's sort constants: VOID 0,
    * BOOLEAN 1, CHAR 2, BYTE 3, SHORT 4, INT 5, FLOAT 6, LONG 7, DOUBLE 8.
    */
   private static final String[] WRAPPER_CLASSES = new String[] {
      "java/lang/Void", "java/lang/Boolean", "java/lang/Character",
      "java/lang/Byte", "java/lang/Short", "java/lang/Integer",
      "java/lang/Float", "java/lang/Long", "java/lang/Double"};

   /**
    * Computed as "(Ljava/lang/String;)Ljava/lang/Class;", the descriptor of Class.forName.
    */
   private static final String CLASS_FOR_NAME_DESC =
           MethodDescription.getDescriptor(new Class[] {String.class}, Class.class);
   private static final String GET_CLASS_LOADER_DESC = MethodDescription.getDescriptor(new Class[0], ClassLoader.class);

   public static void visitClassLoaderField(String owner, CodeVisitor cv)
   {
      cv.visitFieldInsn(Constants.GETSTATIC, owner, CLASS_LOADER_FIELD_NAME, JAVA_LANG_CLASS_LOADER_TYPE.getDescriptor());
   }

   private AsmUtil()
   {
      // static functions only
   }

   /**
    * A HashSet removes duplicate entries, so the order of the returned array is not fixed.
    */
   public static Attribute[] getDefaultAttributes() {
      HashSet set = new HashSet();
      set.addAll(Arrays.asList(AttrProtos));
      set.addAll(Arrays.asList(Attributes.getDefaultAttributes()));
      return (Attribute[]) set.toArray(new Attribute[set.size()]);
   }

   /**
    * Most efficient way to visit an int instruction
    */
   public static void visitShortestInt(CodeVisitor methodVisitor, int l)
   {

      // Relies on ICONST_0 to ICONST_5 being consecutive opcodes: 3 emits ICONST_3, 100 emits
      // BIPUSH, 1000 emits SIPUSH, 40000 emits LDC. Negative values such as -1 go to BIPUSH.
      if (l >= 0 && l <= 5)
      {
         methodVisitor.visitInsn(Constants.ICONST_0 + l);
      }
      else
      {
         if (l >= Byte.MIN_VALUE && l <= Byte.MAX_VALUE)
         {
            methodVisitor.visitIntInsn(Constants.BIPUSH, l);

         }
         else if (l >= Short.MIN_VALUE && l <= Short.MAX_VALUE)
         {
            methodVisitor.visitIntInsn(Constants.SIPUSH, l);
         }
         else
         {
            methodVisitor.visitLdcInsn(Integer.valueOf(l));
         }
      }
   }
   /**
    * Visit a zero or null for a Type.
    */
   public static void loadZero(CodeVisitor cv, Type type)
   {
      // VOID pushes nothing, so callers must not expect a stack value for it.
      switch (type.getSort())
      {
         case Type.VOID:
            {
               break;
            }
         case Type.BOOLEAN:
         case Type.BYTE:
         case Type.SHORT:
         case Type.CHAR:
         case Type.INT:
            {
               //push 0
               cv.visitInsn(Constants.ICONST_0);
               break;
            }
         case Type.LONG:
            {
               //push 0L
               cv.visitInsn(Constants.LCONST_0);
               break;
            }
         case Type.FLOAT:
            {
               //push 0.0f
               cv.visitInsn(Constants.FCONST_0);
               break;
            }
         case Type.DOUBLE:
            {
               //push 0.0
               cv.visitInsn(Constants.DCONST_0);
               break;
            }
         case Type.ARRAY:
         case Type.OBJECT:
            {
               //push null
               cv.visitInsn(Constants.ACONST_NULL);
               break;
            }
         default:
            {
               // Only fails when assertions are enabled; otherwise an unknown sort emits no
               // instruction.
               assert false : encodedStrings[7];
            }

      }
   }

   /**
    * Reverse of box( ) -> converts the class to a primitive.
    * The argument will be an object of the wrapper node or if it is a
    * ref type, an object of that class (or subclass).
    *
    * @param cv  CodeVisitor to emit instructions to
    * @param type The type of the class we want to unwrap.
    */
   public static void unbox(CodeVisitor cv, Type type)
   {
      // Expects the boxed value on the stack and replaces it with the unboxed one. Example for
      // INT: CHECKCAST java/lang/Integer, then INVOKEVIRTUAL intValue with descriptor "()I", built
      // from getClassName() plus "Value".
      switch (type.getSort())
      {
         case Type.ARRAY:
            {
               // For arrays the descriptor, such as "[I", serves as the type operand of CHECKCAST.
               cv.visitTypeInsn(Constants.CHECKCAST, type.getDescriptor());
               break;
            }
         case Type.OBJECT:
            {
               // No cast is needed when the target is Object, since every reference already is
               // one.
               if (!JAVA_LANG_OBJECT.equals(type.getInternalName()))
               {
                  cv.visitTypeInsn(Constants.CHECKCAST, type.getInternalName());
               }
               break;
            }
         case Type.VOID:
            {
               // For void there is no result to keep, so the value on the stack is dropped.
               cv.visitInsn(Constants.POP);
               break;
            }
         default:
            {
               String wrapperClass = WRAPPER_CLASSES[type.getSort()];
               cv.visitTypeInsn(Constants.CHECKCAST, wrapperClass);
               cv.visitMethodInsn(
                       Constants.INVOKEVIRTUAL,
                       wrapperClass,
                       type.getClassName() + encodedStrings[10],
                       encodedStrings[9] + type.getDescriptor());
            }
      }

   }

   /**
    * Creates an array which represents the arg values of a call
    *
    * @param cv   CodeVisitor to emit instructions on
    * @param desc Descriptor of the method we are creating an array for
    * @param isStatic true if the method is static
    */
   public static void createArgumentArray(CodeVisitor cv, String desc, boolean isStatic)
   {
      // Leaves the filled Object array on the operand stack. Example: instance method "(JI)V"
      // gives a size-2 array; the long is read from slot 1 and the int from slot 3, because slot 0
      // holds this and a long takes two slots.
      Type[] argTypes = Type.getArgumentTypes(desc);
      //Create array
      //load int for object array size
      visitShortestInt(cv, argTypes.length);
      //Create objectarray of that size
      cv.visitTypeInsn(Constants.ANEWARRAY, JAVA_LANG_OBJECT);
      int argCount = isStatic ? 0 : 1;
      //For each arg copy it over to the objectArray
      for (int i = 0; i < argTypes.length; i++)
      {
         Type argType = argTypes[i];
         //Dup the object array
         cv.visitInsn(Constants.DUP);
         //push i
         visitShortestInt(cv, i);

         //If argType is not object ref type box it
         //Copy the arg into the stack

         box(cv, argType, argCount);
         //Store to array at appropriate index
         cv.visitInsn(Constants.AASTORE);
         // Keep track of the local variable slot since longs and doubles
         // take two slots.
         argCount += argType.getSize();
      }
   }

   /**
    * Loads local slot argCount and leaves a reference on the stack; primitives are wrapped with
    * new Wrapper(value), for example LLOAD and the constructor "(J)V" for a long.
    */
   public static void box(CodeVisitor cv, Type argType, int argCount)
   {
      if (argType.getSort() == Type.OBJECT || argType.getSort() == Type.ARRAY)
      {
         cv.visitVarInsn(Constants.ALOAD, argCount);
      }
      else
      {
         String className = WRAPPER_CLASSES[argType.getSort()];
         cv.visitTypeInsn(Constants.NEW, className);
         cv.visitInsn(Constants.DUP);
         // getOpcode picks the typed load, ILOAD, LLOAD, FLOAD or DLOAD, matching the argument's
         // sort.
         cv.visitVarInsn(argType.getOpcode(Constants.ILOAD), argCount);
         cv.visitMethodInsn(
             Constants.INVOKESPECIAL,
             className,
             CONSTRUCTOR_NAME,
             "(" + argType.getDescriptor() + encodedStrings[6]);
      }
   }

   /**
    * Leaves the original value in place and pushes a boxed copy above it; for objects the copy is
    * the same reference, and for void only null is pushed.
    */
   public static void boxStack(CodeVisitor cv, Type type)
   {
      int sort = type.getSort();
      switch (sort)
      {
         // Nothing to box for void; push null.
         case Type.VOID:
            {
               cv.visitInsn(Constants.ACONST_NULL);
               break;
            }
         case Type.LONG:
         case Type.DOUBLE:
            {
               // Long or double trace with value v (two slots): DUP2 gives v v, NEW and DUP give v
               // v r r, DUP2_X2 gives v r r v r r, POP2 gives v r r v, and the constructor call
               // consumes r v, leaving v r.
               cv.visitInsn(Constants.DUP2);
               cv.visitTypeInsn(Constants.NEW, WRAPPER_CLASSES[sort]);
               cv.visitInsn(Constants.DUP);
               cv.visitInsn(Constants.DUP2_X2);
               cv.visitInsn(Constants.POP2);
               cv.visitMethodInsn(
                       Constants.INVOKESPECIAL,
                       WRAPPER_CLASSES[sort],
                       CONSTRUCTOR_NAME,
                       "(" + type.getDescriptor() + encodedStrings[6]);
               break;
            }
         case Type.OBJECT:
         case Type.ARRAY:
            {
               cv.visitInsn(Constants.DUP);
               break;
            }
         default:
            {
               // Single-slot trace: DUP gives v v, NEW and DUP give v v r r, DUP2_X1 gives v r r v
               // r r, POP2 gives v r r v, and the constructor leaves v r.
               cv.visitInsn(Constants.DUP);
               cv.visitTypeInsn(Constants.NEW, WRAPPER_CLASSES[sort]);
               cv.visitInsn(Constants.DUP);
               cv.visitInsn(Constants.DUP2_X1);
               cv.visitInsn(Constants.POP2);
               cv.visitMethodInsn(
                       Constants.INVOKESPECIAL,
                       WRAPPER_CLASSES[sort],
                       CONSTRUCTOR_NAME,
                       "(" + type.getDescriptor() + encodedStrings[6]);
            }
      }
   }

   /**
    * Returns a dotted name usable with Class.forName: "[Ljava.lang.String;" for a String array,
    * "java.lang.Integer" for int, "java.lang.Void" for void.
    */
   public static String getWrapperClassName(Type type)
   {
      if (type.getSort() == Type.OBJECT || type.getSort() == Type.ARRAY)
      {
         // ASM 1.5's getInternalName() only holds for object types
         return (type.getSort() == Type.ARRAY ? type.getDescriptor() : type.getInternalName()).replace('/','.');
      }
      else
      {
         return WRAPPER_CLASSES[type.getSort()].replace('/','.');
      }
   }

   /**
    * The field is always static, synthetic and final; only its visibility depends on isPublic.
    */
   public static void addLanvotroClassLoaderField(ClassVisitor classVisitor, boolean isPublic) {
      classVisitor.visitField((isPublic ? Constants.ACC_PUBLIC : Constants.ACC_PRIVATE) | Constants.ACC_STATIC | Constants.ACC_SYNTHETIC | Constants.ACC_FINAL, CLASS_LOADER_FIELD_NAME, JAVA_LANG_CLASS_LOADER_TYPE.getDescriptor(), null, null);
   }

   /**
    * Writes null to the field first, so it still has a value when the class lookup fails. Inside
    * the try range it calls Class.forName with the dotted class name and stores that class's
    * loader in the field. A ClassNotFoundException is stored into local 0 and dropped, leaving the
    * field null; in both cases control reaches the jump label.
    */
   public static void initLanvotroClassLoaderField(CodeVisitor md, String instruName) {
      md.visitInsn(Constants.ACONST_NULL);
      md.visitFieldInsn(Constants.PUTSTATIC, instruName, CLASS_LOADER_FIELD_NAME, JAVA_LANG_CLASS_LOADER_TYPE.getDescriptor());
      Label begin =  new Label();
      md.visitLabel(begin);
      md.visitLdcInsn(instruName.replace('/','.'));
      md.visitMethodInsn(Constants.INVOKESTATIC, JAVA_LANG_CLASS_TYPE.getInternalName(), encodedStrings[12], CLASS_FOR_NAME_DESC);
      md.visitMethodInsn(Constants.INVOKEVIRTUAL, JAVA_LANG_CLASS_TYPE.getInternalName(), encodedStrings[11], GET_CLASS_LOADER_DESC);
      md.visitFieldInsn(Constants.PUTSTATIC, instruName, CLASS_LOADER_FIELD_NAME, JAVA_LANG_CLASS_LOADER_TYPE.getDescriptor());
      Label jump = new Label();
      md.visitJumpInsn(Constants.GOTO, jump);
      Label exception = new Label();
      md.visitLabel(exception);
      md.visitVarInsn(Constants.ASTORE, 0);
      md.visitLabel(jump);
      md.visitTryCatchBlock(begin, exception, exception, Type.getType(ClassNotFoundException.class).getInternalName());
   }
   /**
    * The generated initializer has descriptor "()V" and contains only the field setup followed by
    * RETURN.
    */
   public static void addClinit(ClassVisitor classVisitor, String instrumName) {
      CodeVisitor md = classVisitor.visitMethod(Constants.ACC_STATIC, CLASS_INIT_NAME, encodedStrings[8], null, null);
      initLanvotroClassLoaderField(md, instrumName);
      md.visitInsn(Constants.RETURN);
      md.visitMaxs(0,0);
   }

   /**
    * ClassLoader methods that canMock never allows to be mocked.
    */
   private static final Set BAD_CLASS_LOADER_METHODS = new HashSet();

   static
   {
      BAD_CLASS_LOADER_METHODS.add("loadClass");
      BAD_CLASS_LOADER_METHODS.add("defineClass");
      BAD_CLASS_LOADER_METHODS.add("findClass");
   }
   /**
    * Checks whether one can insert a mock.
    *
    * @return true - if the mock can be inserted
    */
   public static boolean canMock(String retType, String mockName, String
           javaName)
   {
      // && binds tighter than ||, so the check is: mockName starts with "class$" or "access$", or
      // javaName is "<clinit>". It runs before the null return-type check, so such names are
      // refused even when retType is null.
      if (mockName != null && (mockName.startsWith(encodedStrings[3]) || mockName.startsWith
              (encodedStrings[0]))
              || javaName != null && CLASS_INIT_NAME.equals(javaName))
      {
         return false;
      }
      else if (retType == null)
      {
         return true;
      }
      else if (retType.startsWith(encodedStrings[4]) || retType.equals(ASSERTION_ERROR_INTERNAL_NAME))
      {
         return false;
      }
      else if (mockName != null && retType.equals(encodedStrings[5]))
      {
         return false;
      }
      else if (retType.startsWith(encodedStrings[2]))
      {
         return false;
      }
      else if (retType.endsWith(encodedStrings[1]))
      {
         return !BAD_CLASS_LOADER_METHODS.contains(mockName);
      }
      else if (ClassName.BOXED_PRIMITIVE_STRINGS.contains(retType.replace('/', '.')) &&
              (mockName == null || CONSTRUCTOR_NAME.equals(mockName)))
      {
         // boxed primitive classes: no mock for their constructors
         // or when no mock name is given
         return false;
      }
      return true;
   }

   /**
    * Assigned during class initialization after the static fields above it, so none of their
    * initializers may read it; the methods read it only after initialization has finished.
    */
   private static String[] encodedStrings =
   {
      "access$",
      "ClassLoader",
      "java/lang/reflect/",
      "class$",
      "com/lanvotro/",
      "java/lang/Object",
      ")V",
      "Unknown type",
      "()V",
      "()",
      "Value",
      "getClassLoader",
      "forName",
      "java/lang/AssertionError"
   };

   public static class MethodDescription
   {
      /**
       * Example: params {String.class} with ret Class.class gives
       * "(Ljava/lang/String;)Ljava/lang/Class;"; an empty params array gives "()" plus the return
       * descriptor.
       */
      public static String getDescriptor(Class[] params, Class ret)
      {
         StringBuffer buf = new StringBuffer();
         buf.append("(");
         for (int i = 0; i < params.length; i++)
         {
            buf.append(Type.getType(params[i]).getDescriptor());
         }
         buf.append(")");
         buf.append(Type.getType(ret).getDescriptor());
         return buf.toString();
      }

      public final String methodName;
      public final String description;
      public final Type type;
      /**
       * Opcode used by visitMethod: INVOKESTATIC from the four-argument constructor, INVOKESPECIAL
       * for constructors.
       */
      private final int invokeType;
      private static String[] encodedStrings = {"<clinit>",
              " but the description says ", "<init>",
              "Method returns "};

      public MethodDescription(Class owner, String method, Class[] params, Class ret)
      {
         this(owner, method, params, ret, Constants.INVOKESTATIC);
      }
      /**
       * Describes a constructor of owner: name "<init>", void return, INVOKESPECIAL.
       */
      public MethodDescription(Class owner, Class[] params)
      {
         this(owner, encodedStrings[2], params, void.class, Constants.INVOKESPECIAL);
      }

      /**
       * The caller must already have pushed the receiver, if any, and the arguments the descriptor
       * requires.
       */
      public void visitMethod(CodeVisitor md) {
         md.visitMethodInsn(invokeType, type.getInternalName(), methodName, description);
      }
      public MethodDescription(Class owner, String method, Class[] params, Class ret, int invokeType)
      {
         this.type = Type.getType(owner);
         methodName = method;
         this.description = getDescriptor(params, ret);
         this.invokeType = invokeType;
         //Check if it is a real method and description matches
         if (!method.equals(encodedStrings[0]))
         {
            if (method.equals(encodedStrings[2]))
            {
               try
               {

                  // getConstructor finds only public constructors.
                  owner.getConstructor(params);
               }
               catch (Throwable t)
               {
                  throw new Error(t);
               }
            }
            else
            {
               try
               {
                  // getDeclaredMethod searches only methods declared on owner itself, not
                  // inherited ones.
                  Method m = owner.getDeclaredMethod(method, params);
                  // The mismatch Error is thrown inside the try, so it reaches callers wrapped in
                  // a second Error by the catch below.
                  if (!m.getReturnType().equals(ret))
                  {
                     //XXX Would be nice to use logging here
                     throw new Error(encodedStrings[3] + m.getReturnType()
                             .getName() + encodedStrings[1] + ret.getName()
                             + ".");
                  }
               }
               catch (Throwable err)
               {
                  throw new Error(err);
               }
            }
         }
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
                  key = 80;
                  break;
               case 1:
                  key = 19;
                  break;
               case 2:
                  key = 16;
                  break;
               case 3:
                  key = 118;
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

   /**
    * Same shape as the nested helper, but with a different key for the single-character case.
    */
   private static final char[] toXorChars(String string)
   {
      char[] c = string.toCharArray();
      if (c.length < 2)
      {
         c[0] = (char) (c[0] ^ (char) 0x49);
      }
      return c;
   }

   /**
    * Applies its own five position-based keys in place and returns the interned string.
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
               key = 12;
               break;
            case 1:
               key = 113;
               break;
            case 2:
               key = 19;
               break;
            case 3:
               key = 30;
               break;
            default:
               key = 73;
               break;
         }
         c[i] = (char) (c[i] ^ key);
      }
      return new String(c).intern();
   }

}
