/*
 * A pass-through ClassVisitor that forwards each class event to the visitor given to setNext, and
 * records a few facts about the class from visit. It records the class's internal name, its access
 * flags and whether its direct superclass is java/lang/Enum. Subclasses read that state through
 * the protected getters and use isInstrumentable to decide which methods to alter. setNext must be
 * called before any event, because every forwarder dereferences next. visit must run before the
 * name getters or isInstrumentable are used, since they depend on className and isEnum.
 */
package com.lanvotro.common.asm31;

import com.lanvotro.common.types.TypeName;
import com.lanvotro.org.objectweb.asm.AnnotationVisitor;
import com.lanvotro.org.objectweb.asm.Attribute;
import com.lanvotro.org.objectweb.asm.ClassVisitor;
import com.lanvotro.org.objectweb.asm.FieldVisitor;
import com.lanvotro.org.objectweb.asm.MethodVisitor;
import com.lanvotro.org.objectweb.asm.Opcodes;

/**
 * <p/>
 * Base implementation of {@link ClassInstrumenter}. It passes every
 * {@link ClassVisitor} event through to the next visitor in the chain.
 *
 */
public class AbstractClassInstrumenter implements ClassInstrumenter {

    /**
     * Receives every forwarded event; it stays null until setNext is called.
     */
    private ClassVisitor next;
    /**
     * Slash-separated internal name, such as "a/b/C$D", set in visit and null before it.
     */
    private String className;
    private int access;
    /**
     * True only when the direct superclass is java/lang/Enum, so a class that extends an enum
     * class (such as a constant body) leaves it false.
     */
    private boolean isEnum;

    public void setNext(final ClassVisitor next) {
        this.next = next;
    }

    /**
     * @see com.lanvotro.org.objectweb.asm.ClassVisitor#visit(int, int, java.lang.String,
     *      java.lang.String, java.lang.String, java.lang.String[])
     */
    public void visit(final int version, final int access, final String name,
                      final String signature, final String superName, final String[] interfaces) {
        // The event is forwarded before the state is recorded, so the next visitor sees the class
        // header first.
        this.next.visit(version, access, name, signature, superName,
                interfaces);
        // superName is null for java/lang/Object, and the null check keeps that case from
        // throwing.
        isEnum = superName != null
                && superName.equals(stringTable[4]);
        className = name;
        this.access = access;
    }

    /**
     * @see com.lanvotro.org.objectweb.asm.ClassVisitor#visitInnerClass(java.lang.String,
     *      java.lang.String, java.lang.String, int)
     */
    public void visitInnerClass(final String name, final String outerName,
                                final String innerName, final int access) {
        next.visitInnerClass(name, outerName, innerName, access);
    }

    /**
     * @see com.lanvotro.org.objectweb.asm.ClassVisitor#visitField(int, java.lang.String,
     *      java.lang.String, java.lang.String, java.lang.Object)
     */
    public FieldVisitor visitField(final int access, final String name,
                                   final String desc, final String signature, final Object value) {
        return next.visitField(access, name, desc, signature, value);
    }

    /**
     * @see com.lanvotro.org.objectweb.asm.ClassVisitor#visitMethod(int, java.lang.String,
     *      java.lang.String, java.lang.String, java.lang.String[])
     */
    public MethodVisitor visitMethod(final int access, final String name,
                                     final String desc, final String signature, final String[] exceptions) {
        return this.next.visitMethod(access, name, desc, signature, exceptions);
    }

    /**
     * @see com.lanvotro.org.objectweb.asm.ClassVisitor#visitAttribute(com.lanvotro.org.objectweb.asm.Attribute)
     */
    public void visitAttribute(final Attribute attr) {
        this.next.visitAttribute(attr);
    }

    /**
     * @see com.lanvotro.org.objectweb.asm.ClassVisitor#visitEnd()
     */
    public void visitEnd() {
        this.next.visitEnd();
    }

    protected ClassVisitor getNextVisitor() {
        return this.next;
    }

    protected ClassInstrumenter getNextInstrumenter() {
        // This cast throws ClassCastException when next is a plain ClassVisitor and not a
        // ClassInstrumenter.
        return (ClassInstrumenter) this.next;
    }

    protected String getSlashedClassName() {
        return this.className;
    }

    protected String getDottedClassName() {
        // For example, "a/b/C$D" becomes "a.b.C$D"; this throws NullPointerException if visit has
        // not run.
        return this.className.replace('/', '.');
    }

    /**
     * The method is rejected if it is abstract, native or synthetic, or if it is the static
     * initializer. Constructors are rejected when TypeName reports the class as anonymous, and in
     * enums any method named values or valueOf is rejected whatever its descriptor. For example,
     * valueOf in an enum gives false, while a method named values in an ordinary class gives true.
     */
    protected boolean isInstrumentable(final int access, final String name) {
        return
        // not an abstract, native, or synthetic method
        (access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE | Opcodes.ACC_SYNTHETIC)) == 0
                && !stringTable[2].equals(name)
                // excluded in anonymous classes
                && !(stringTable[0].equals(name) && TypeName.get(
                className).isAnonymous())
                // excluded in enums
                && !(isEnum && (stringTable[1].equals(name) || stringTable[3]
                .equals(name)));
    }

    /**
     * Returns the class access flags recorded by visit, which are distinct from the method access
     * passed to isInstrumentable.
     */
    protected int getAccess() {
        return this.access;
    }


    /**
     * Simply passes the annotation visit further along.
     */
    public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
        return next.visitAnnotation(desc, visible);
    }

    /**
     * Simply passes the visitOuterClass event further along.
     */
    public void visitOuterClass(String owner, String name, String desc) {
        next.visitOuterClass(owner, name, desc);
    }

    /**
     * Simply passes the visitSource event further along.
     */
    public void visitSource(String source, String debug) {
        next.visitSource(source, debug);
    }

    private static final int CANT = 5376;

    /**
     * visit and isInstrumentable read these entries by index, so reordering them changes which
     * names are excluded.
     */
    private static String[] stringTable = {
            "<init>", // 0
            "values", // 1
            "<clinit>", // 2
            "valueOf", // 3
            "java/lang/Enum" // 4
    };

    private static char[] stringToChars(final String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x74;
        }
        return chars;
    }

    private static String decryptString(char[] chars) {
        char xor;
        for (int i = 0, n = chars.length; i < n; i++) {
            switch (i % 5) {
                case 0:
                    xor = 20;
                    break;
                case 1:
                    xor = 10;
                    break;
                case 2:
                    xor = 66;
                    break;
                case 3:
                    xor = 23;
                    break;
                default:
                    xor = 116;
                    break;
            }
            chars[i] ^= xor;
        }
        return new String(chars).intern();
    }
}
