/*
 * Static helpers that emit bytecode through an ASM MethodVisitor. They push int constants with the
 * shortest instruction, push a zero value for a type, box and unbox primitives, and build an
 * Object[] from a method's arguments. Boxing and unboxing look up wrapper classes in
 * WRAPPER_CLASSES, indexed by the ASM Type sort. Shared name constants are set in the static
 * initializer, and canMock filters class, instruction and method names. MethodDescription captures
 * an owner, name, descriptor and invoke opcode, checks by reflection at construction that the
 * target exists, and later emits the call in visitMethod.
 */
package com.lanvotro.common.asm31;

import static com.lanvotro.org.objectweb.asm.Opcodes.AASTORE;
import static com.lanvotro.org.objectweb.asm.Opcodes.ACC_SYNTHETIC;
import static com.lanvotro.org.objectweb.asm.Opcodes.ACONST_NULL;
import static com.lanvotro.org.objectweb.asm.Opcodes.ALOAD;
import static com.lanvotro.org.objectweb.asm.Opcodes.ANEWARRAY;
import static com.lanvotro.org.objectweb.asm.Opcodes.BIPUSH;
import static com.lanvotro.org.objectweb.asm.Opcodes.CHECKCAST;
import static com.lanvotro.org.objectweb.asm.Opcodes.DUP;
import static com.lanvotro.org.objectweb.asm.Opcodes.DUP2;
import static com.lanvotro.org.objectweb.asm.Opcodes.DUP2_X1;
import static com.lanvotro.org.objectweb.asm.Opcodes.DUP2_X2;
import static com.lanvotro.org.objectweb.asm.Opcodes.ICONST_0;
import static com.lanvotro.org.objectweb.asm.Opcodes.INVOKESPECIAL;
import static com.lanvotro.org.objectweb.asm.Opcodes.INVOKESTATIC;
import static com.lanvotro.org.objectweb.asm.Opcodes.INVOKEVIRTUAL;
import static com.lanvotro.org.objectweb.asm.Opcodes.IOR;
import static com.lanvotro.org.objectweb.asm.Opcodes.ISHL;
import static com.lanvotro.org.objectweb.asm.Opcodes.NEW;
import static com.lanvotro.org.objectweb.asm.Opcodes.POP;
import static com.lanvotro.org.objectweb.asm.Opcodes.POP2;
import static com.lanvotro.org.objectweb.asm.Opcodes.SIPUSH;

import com.lanvotro.common.types.ClassName;
import com.lanvotro.org.objectweb.asm.MethodVisitor;
import com.lanvotro.org.objectweb.asm.Opcodes;
import com.lanvotro.org.objectweb.asm.Type;

import java.lang.reflect.Method;

public abstract class AsmUtil {

    private static final String JAVA_LANG_OBJECT;

    public static final Type JAVA_LANG_OBJECT_TYPE;

    public static final Type JAVA_LANG_CLASS_TYPE;

    public static final Type JAVA_LANG_CLASS_LOADER_TYPE;

    public static final String CONSTRUCTOR_NAME;

    public static final String CLASS_INIT_NAME;

    public static final String CLASS_LOADER_FIELD_NAME;

    /**
     * ICONST_0 + value relies on ICONST_0 through ICONST_5 being consecutive opcodes. For example,
     * 3 gives ICONST_3, -1 gives BIPUSH (ICONST_M1 is not used), 200 gives SIPUSH and 40000 gives
     * LDC.
     */
    public static void visitShortestInt(MethodVisitor mv, int value) {
        if (value >= 0 && value <= 5)
            mv.visitInsn(ICONST_0 + value);
        else if (value >= Byte.MIN_VALUE && value <= Byte.MAX_VALUE)
            mv.visitIntInsn(BIPUSH, value);
        else if (value >= Short.MIN_VALUE && value <= Short.MAX_VALUE)
            mv.visitIntInsn(SIPUSH, value);
        else
            mv.visitLdcInsn(Integer.valueOf(value));
    }

    /**
     * Loads a 0/null/false value onto the stack. The value is determined from
     * the specified type.
     */
    public static void loadZero(MethodVisitor mv, Type type) {
        // VOID pushes nothing, and all int-like sorts including boolean share ICONST_0. Any other
        // sort reaches the assertion and, with assertions disabled, emits nothing.
        switch (type.getSort()) {
            case Type.VOID:
                break;
            case Type.BYTE:
            case Type.CHAR:
            case Type.SHORT:
            case Type.INT:
                mv.visitInsn(Opcodes.ICONST_0);
                break;
            case Type.BOOLEAN:
                mv.visitInsn(Opcodes.ICONST_0);
                break;
            case Type.LONG:
                mv.visitInsn(Opcodes.LCONST_0);
                break;
            case Type.FLOAT:
                mv.visitInsn(Opcodes.FCONST_0);
                break;
            case Type.DOUBLE:
                mv.visitInsn(Opcodes.DCONST_0);
                break;
            case Type.ARRAY:
            case Type.OBJECT:
                mv.visitInsn(ACONST_NULL);
                break;
            default:
                assert false : stringTable[3];
        }
    }

    /**
     * Expects an Object on the stack. VOID pops it, ARRAY casts by descriptor, and OBJECT skips
     * the cast for java/lang/Object. A primitive is cast to its wrapper and its xxxValue method is
     * called. For int the call is java/lang/Integer.intValue with descriptor "()I".
     */
    public static void unbox(MethodVisitor mv, Type unboxedType) {
        switch (unboxedType.getSort()) {
            case Type.VOID:
                mv.visitInsn(POP);
                break;
            case Type.ARRAY:
                mv.visitTypeInsn(CHECKCAST, unboxedType.getDescriptor());
                break;
            case Type.OBJECT:
                if (!JAVA_LANG_OBJECT.equals(unboxedType.getInternalName())) {
                    mv.visitTypeInsn(CHECKCAST, unboxedType.getInternalName());
                }
                break;
            default:
                // WRAPPER_CLASSES is indexed by ASM sort (VOID 0, BOOLEAN 1, CHAR 2, BYTE 3, SHORT
                // 4, INT 5, FLOAT 6, LONG 7, DOUBLE 8), so the array order must follow those sort
                // values.
                String className = WRAPPER_CLASSES[unboxedType.getSort()];
                mv.visitTypeInsn(CHECKCAST, className);
                mv.visitMethodInsn(INVOKEVIRTUAL, className, unboxedType
                        .getClassName() + stringTable[1],
                        stringTable[0] + unboxedType.getDescriptor());
        }
    }

    /**
     * Leaves a new Object[] on the stack holding each argument boxed. Local slots start at 1 for
     * instance methods, since slot 0 holds this, and long and double take two slots. For an
     * instance method "(IJLjava/lang/String;)V", the int is read from slot 1, the long from slot 2
     * and the String from slot 4.
     */
    public static void createArgumentArray(MethodVisitor mv, String methodDesc,
            boolean isStatic) {
        Type[] types = Type.getArgumentTypes(methodDesc);

        visitShortestInt(mv, types.length);
        mv.visitTypeInsn(ANEWARRAY, JAVA_LANG_OBJECT);

        int index = isStatic ? 0 : 1;
        for (int i = 0; i < types.length; i++) {
            Type type = types[i];
            // AASTORE consumes the array, the index and the value, so DUP keeps the array
            // reference on the stack for the next element and as the final result.
            mv.visitInsn(DUP);
            visitShortestInt(mv, i);
            box(mv, type, index);
            mv.visitInsn(AASTORE);
            index += type.getSize();
        }
    }

    /**
     * Reads local slot index and pushes one reference. Objects and arrays are loaded as they are.
     * A primitive is built as NEW wrapper, DUP, a typed load, then the wrapper constructor.
     * getOpcode(ILOAD) picks LLOAD for long, and the constructor descriptor becomes, for example,
     * "(J)V".
     */
    public static void box(MethodVisitor mv, Type type, int index) {
        if (type.getSort() == Type.OBJECT || type.getSort() == Type.ARRAY) {
            mv.visitVarInsn(ALOAD, index);
        } else {
            String className = WRAPPER_CLASSES[type.getSort()];

            mv.visitTypeInsn(NEW, className);
            mv.visitInsn(DUP);
            mv.visitVarInsn(type.getOpcode(Opcodes.ILOAD), index);
            mv.visitMethodInsn(INVOKESPECIAL, className, CONSTRUCTOR_NAME, "("
                    + type.getDescriptor() + stringTable[2]);
        }
    }

    /**
     * Pushes a boxed copy of the value on top of the stack, keeping the
     * original value below it.
     */
    public static void boxStack(MethodVisitor mv, Type type) {
        // Example with a long d and wrapper w: DUP2 gives d d, NEW gives d d w, DUP gives d d w w,
        // DUP2_X2 gives d w w d w w, POP2 gives d w w d, and the constructor consumes w d, leaving
        // d w. The default branch does the same for one-word values using DUP2_X1. VOID has no
        // value to copy, so it pushes null.
        int sort = type.getSort();
        switch (sort) {
            case Type.ARRAY:
            case Type.OBJECT:
                mv.visitInsn(DUP);
                break;
            case Type.VOID:
                mv.visitInsn(ACONST_NULL);
                break;
            case Type.LONG:
            case Type.DOUBLE:
                mv.visitInsn(DUP2); // d d
                mv.visitTypeInsn(NEW, WRAPPER_CLASSES[sort]);
                mv.visitInsn(DUP); // d d w w
                mv.visitInsn(DUP2_X2); // d w w d w w
                mv.visitInsn(POP2); // d w w d
                mv.visitMethodInsn(INVOKESPECIAL, WRAPPER_CLASSES[sort],
                        CONSTRUCTOR_NAME, "(" + type.getDescriptor()
                                + stringTable[2]);
                break;
            default:
                mv.visitInsn(DUP);
                mv.visitTypeInsn(NEW, WRAPPER_CLASSES[sort]);
                mv.visitInsn(DUP);
                mv.visitInsn(DUP2_X1);
                mv.visitInsn(POP2);
                mv.visitMethodInsn(INVOKESPECIAL, WRAPPER_CLASSES[sort],
                        CONSTRUCTOR_NAME, "(" + type.getDescriptor()
                                + stringTable[2]);
                break;
        }
    }

    /**
     * Returns a dotted name. Primitives map to their wrapper, so int gives "java.lang.Integer".
     * For an array the internal name is its descriptor, so "[I" comes back unchanged.
     */
    public static String getWrapperClassName(Type type) {
        if (type.getSort() == Type.OBJECT || type.getSort() == Type.ARRAY) {
            return type.getInternalName().replace('/', '.');
        }
        return WRAPPER_CLASSES[type.getSort()].replace('/', '.');
    }

    /**
     * The order must match the ASM sort values because box, unbox, boxStack and
     * getWrapperClassName index this array by getSort().
     */
    private static final String[] WRAPPER_CLASSES = {
            "java/lang/Void",
            "java/lang/Boolean",
            "java/lang/Character",
            "java/lang/Byte",
            "java/lang/Short",
            "java/lang/Integer",
            "java/lang/Float",
            "java/lang/Long",
            "java/lang/Double" };

    static {
        // Runs after WRAPPER_CLASSES is initialized, because static initializers run in textual
        // order.
        CONSTRUCTOR_NAME = "<init>";
        CLASS_INIT_NAME = "<clinit>";
        JAVA_LANG_OBJECT = "java/lang/Object";
        CLASS_LOADER_FIELD_NAME = "__lanvotroClassLoader";
        JAVA_LANG_OBJECT_TYPE = Type.getType(classForName("java.lang.Object"));
        JAVA_LANG_CLASS_TYPE = Type.getType(classForName("java.lang.Class"));
        JAVA_LANG_CLASS_LOADER_TYPE = Type.getType(classForName("java.lang.ClassLoader"));
    }

    /**
     * Whether we allow mocking an instruction in the specified class/method.
     */
    public static boolean canMock(String className, String insnName,
            String methodName) {
        // Returns false for instruction names starting with class$ or access$, for code inside the
        // static initializer and for classes under com/lanvotro/ or java/lang/reflect/. It also
        // returns false for AssertionError, for names ending in ClassLoader and, when an
        // instruction name is given, for java/lang/Object. For example, ("java/lang/Integer",
        // "<init>", "m") gives false, while ("java/lang/Integer", "parseInt", "m") gives true.
        if (insnName != null
                && (insnName.startsWith(stringTable[6]) || insnName
                        .startsWith(stringTable[5])))
            return false;
        if (methodName != null && methodName.equals(CLASS_INIT_NAME))
            return false;
        // A null class name passes only after the instruction-name and method-name checks above
        // have been applied.
        if (className == null)
            return true;
        if (className.startsWith(stringTable[4])
                || className.equals(Type
                        .getType(classForName(stringTable[7]))
                        .getInternalName()))
            return false;
        if (insnName != null && className.equals(stringTable[8]))
            return false;
        if (className.startsWith(stringTable[10]))
            return false;
        if (className.endsWith(stringTable[9]))
            return false;
        // Boxed primitive classes are blocked only for their constructors, or when no instruction
        // name is given.
        if (ClassName.BOXED_PRIMITIVE_STRINGS.contains(className.replace('/', '.'))
                && (insnName == null || insnName.equals(CONSTRUCTOR_NAME)))
            return false;
        return true;
    }

    /**
     * Whether the specified access represents synthesized code.
     */
    public static boolean isSynthetic(int access) {
        // ACC_SYNTHETIC is a single positive bit, so any nonzero result of the mask means the flag
        // is set.
        return (access & ACC_SYNTHETIC) > 0;
    }

    private AsmUtil() {
    }

    /**
     * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError that keeps
     * the original as its cause.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

    /**
     * The methods above read these entries by index, so entries must not be reordered or removed.
     */
    private static final String[] stringTable = {
            "()", // 0
            "Value", // 1
            ")V", // 2
            "Unknown type", // 3
            "com/lanvotro/", // 4
            "access$", // 5
            "class$", // 6
            "java.lang.AssertionError", // 7
            "java/lang/Object", // 8
            "ClassLoader", // 9
            "java/lang/reflect/" // 10
    };

    private static char[] stringToChars(final String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x59;
        }
        return chars;
    }

    private static String decryptString(char[] chars) {
        char xor;
        for (int i = 0, n = chars.length; i < n; i++) {
            switch (i % 5) {
                case 0:
                    xor = 53;
                    break;
                case 1:
                    xor = 105;
                    break;
                case 2:
                    xor = 76;
                    break;
                case 3:
                    xor = 22;
                    break;
                default:
                    xor = 89;
                    break;
            }
            chars[i] ^= xor;
        }
        return new String(chars).intern();
    }

    /**
     * Describes one method call site: the owner Type, the name, the descriptor and the invoke
     * opcode.
     */
    public static class MethodDescription {

        /**
         * Builds a JVM descriptor. For example, {int.class, String.class} with a boolean return
         * gives "(ILjava/lang/String;)Z".
         */
        public static String getDescriptor(Class[] argTypes, Class returnType) {
            StringBuffer d = new StringBuffer();
            d.append("(");
            for (int i = 0; i < argTypes.length; i++)
                d.append(Type.getType(argTypes[i]).getDescriptor());
            d.append(")");
            d.append(Type.getType(returnType).getDescriptor());
            return d.toString();
        }

        public void visitMethod(MethodVisitor mv) {
            mv.visitMethodInsn(invokeType, type.getInternalName(), methodName,
                    description);
        }

        public final Type type;

        public final String methodName;

        public final String description;

        private final int invokeType;

        /**
         * Describes a constructor: it uses <init>, a void return and INVOKESPECIAL.
         */
        public MethodDescription(Class type, Class[] paramTypes) {
            this(type, stringTable[1], paramTypes, void.class, INVOKESPECIAL);
        }

        /**
         * When no opcode is given, the call is emitted as INVOKESTATIC.
         */
        public MethodDescription(Class type, String methodName,
                Class[] paramTypes, Class returnType) {
            this(type, methodName, paramTypes, returnType, INVOKESTATIC);
        }

        /**
         * Fields and the descriptor are set before validation. <clinit> skips the checks, and
         * <init> requires a public constructor through getConstructor. Other names must be
         * declared in the class itself (getDeclaredMethod does not search superclasses) with
         * exactly the given return type. Any failure, including the mismatch Error raised inside
         * the try, is wrapped in a new Error.
         */
        public MethodDescription(Class type, String methodName,
                Class[] paramTypes, Class returnType, int invokeType) {
            this.type = Type.getType(type);
            this.methodName = methodName;
            this.description = getDescriptor(paramTypes, returnType);
            this.invokeType = invokeType;

            if (methodName.equals(stringTable[2])) {
                return;
            }
            if (methodName.equals(stringTable[1])) {
                try {
                    type.getConstructor(paramTypes);
                } catch (Throwable e) {
                    throw new Error(e);
                }
            } else {
                try {
                    Method m = type.getDeclaredMethod(methodName, paramTypes);
                    if (!m.getReturnType().equals(returnType)) {
                        throw new Error(stringTable[0]
                                + m.getReturnType().getName() + stringTable[3]
                                + returnType.getName() + ".");
                    }
                } catch (Throwable e) {
                    throw new Error(e);
                }
            }
        }

        private static final String[] stringTable = {
                "Method returns ", // 0
                "<init>", // 1
                "<clinit>", // 2
                " but the description says " // 3
        };

        private static char[] stringToChars(final String s) {
            char[] chars = s.toCharArray();
            if (chars.length < 2) {
                chars[0] ^= 0x73;
            }
            return chars;
        }

        private static String decryptString(char[] chars) {
            char xor;
            for (int i = 0, n = chars.length; i < n; i++) {
                switch (i % 5) {
                    case 0:
                        xor = 64;
                        break;
                    case 1:
                        xor = 58;
                        break;
                    case 2:
                        xor = 111;
                        break;
                    case 3:
                        xor = 80;
                        break;
                    default:
                        xor = 115;
                        break;
                }
                chars[i] ^= xor;
            }
            return new String(chars).intern();
        }
    }
}
