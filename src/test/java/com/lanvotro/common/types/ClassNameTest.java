/*
 * Tests ClassName, a value type for Java type names that can be built from source, bytecode,
 * slashed or internal-signature strings, or from Class objects. The cases check that each form
 * yields the same dotted name, package, simple name and bytecode descriptor, and that primitive
 * and boxed types convert both ways. They also check how generics, varargs, inner and anonymous
 * classes are named, how the comparators order numbered classes, and which inputs are refused and
 * with what message. Constants such as STRING, INT and JL_INTEGER are compared by identity where
 * the factory is expected to return the shared instance.
 */
package com.lanvotro.common.types;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.lanvotro.InternalException;

public class ClassNameTest {

    /**
     * Box and RunBox supply type variables with and without bounds for fromClass and
     * interfaceBoundLosesItsKeyword. Box also serves as a nested class in
     * innerAndAnonymousClasses.
     */
    static class Box<T extends Number, U> {
    }

    static class RunBox<T extends Runnable, N extends Number> {
    }

    @Test
    public void sourceArrayName() throws Exception {
        // The source form keeps the "$". The simple name is the part after the last "$" with the
        // array suffix kept. The bytecode form is one "[" per dimension, then "L", the slashed
        // name and ";".
        ClassName c = ClassName.get("java.util.Map$Entry[]");
        assertEquals("java.util.Map$Entry[]", c.getName());
        assertEquals("java.util", c.getPackageName());
        assertEquals("Entry[]", c.getSimpleName());
        assertEquals("[Ljava/util/Map$Entry;", c.getBytecodeName());
        assertEquals(1, c.getArrayDims());
        assertFalse(c.isPrimitive());
        // The name resolves to the same Class object the language gives for Map.Entry[].
        assertSame(Map.Entry[].class, c.toClass());
        assertEquals("java.util.Map$Entry", c.getComponentType().getName());
    }

    @Test
    public void bytecodeAndSlashedNames() throws Exception {
        ClassName c = ClassName.get("[Ljava/lang/String;");
        assertEquals("java.lang.String[]", c.getName());
        assertEquals("java.lang", c.getPackageName());
        assertEquals("String[]", c.getSimpleName());
        assertEquals("[Ljava/lang/String;", c.getBytecodeName());
        assertSame(String[].class, c.toClass());
        // "[[I" is two array dimensions of descriptor I, which gives int[][].
        assertEquals("int[][]", ClassName.get("[[I").getName());
        ClassName s = ClassName.get("java/lang/String");
        // A slashed name without descriptor wrapping is read as a plain class and equals the
        // STRING constant.
        assertEquals(ClassName.STRING, s);
        assertEquals("java.lang", s.getPackageName());
        assertEquals("Ljava/lang/String;", s.getBytecodeName());
    }

    @Test
    public void primitiveBoxAndUnbox() throws Exception {
        ClassName i = ClassName.get("int");
        assertTrue(i.isPrimitive());
        // A primitive has an empty package and a one-letter descriptor.
        assertEquals("", i.getPackageName());
        assertEquals("I", i.getBytecodeName());
        assertSame(int.class, i.toClass());
        assertSame(Integer.class, i.box());
        assertSame(int.class, ClassName.JL_INTEGER.unbox());
        // Looking up int.class returns the same INT instance, not an equal copy.
        assertSame(ClassName.INT, ClassName.get(int.class));
        // byte and boolean share a first letter
        assertSame(Byte.class, ClassName.BYTE.box());
        assertSame(Boolean.class, ClassName.BOOLEAN.box());
        assertSame(byte.class, ClassName.JL_BYTE.unbox());
        assertSame(boolean.class, ClassName.JL_BOOLEAN.unbox());
        // void boxes to Void.class just like the other primitives.
        assertSame(Void.class, ClassName.VOID.box());
        // Because "B" is taken by byte, boolean's descriptor is "Z", and long's is "J".
        assertEquals("Z", ClassName.BOOLEAN.getBytecodeName());
        assertEquals("J", ClassName.LONG.getBytecodeName());
        try {
            // Boxing a non-primitive, or unboxing a type that is not a boxed primitive, throws
            // InternalException naming the type.
            ClassName.STRING.box();
            fail();
        } catch (InternalException e) {
            assertEquals("Not a primitive type: java.lang.String", e.getMessage());
        }
        try {
            ClassName.STRING.unbox();
            fail();
        } catch (InternalException e) {
            assertEquals("Not a boxed primitive type: java.lang.String", e.getMessage());
        }
    }

    @Test
    public void typeTests() {
        // Category 2 covers only the primitives long and double, which take two JVM stack slots;
        // their boxes are single references and do not count.
        assertTrue(ClassName.LONG.isCategory2Type());
        assertTrue(ClassName.DOUBLE.isCategory2Type());
        assertFalse(ClassName.JL_LONG.isCategory2Type());
        // The integral, character and floating-point tests accept the primitive and the boxed form
        // alike.
        assertTrue(ClassName.JL_SHORT.isIntegral());
        assertFalse(ClassName.JL_FLOAT.isIntegral());
        assertTrue(ClassName.CHAR.isCharacter() && ClassName.JL_CHARACTER.isCharacter());
        assertTrue(ClassName.FLOAT.isFloatingPoint() && ClassName.JL_DOUBLE.isFloatingPoint());
        assertTrue(ClassName.VOID.isVoid());
        assertTrue(ClassName.JL_DOUBLE.isBoxedPrimitive());
        assertFalse(ClassName.STRING.isBoxedPrimitive());
        // java.lang.Void counts as a boxed primitive, matching VOID.box().
        assertTrue(ClassName.get("java.lang.Void").isBoxedPrimitive());
    }

    @Test
    public void varargsName() {
        // "..." is stored as one array dimension. getName shows "[]" while getSourceName keeps the
        // "..." that was given.
        ClassName c = ClassName.get("java.lang.String...");
        assertEquals("java.lang.String[]", c.getName());
        assertEquals("java.lang.String...", c.getSourceName());
        assertEquals(1, c.getArrayDims());
        assertEquals("[Ljava/lang/String;", c.getBytecodeName());
    }

    @Test
    public void genericName() {
        // Type arguments are kept apart from the raw name. getName and getBytecodeName use only
        // java.util.List, while getFullTypeName and getSimpleTypeName include the arguments, the
        // latter with every name shortened.
        ClassName c = ClassName.get("java.util.List<java.lang.String>");
        assertEquals("java.util.List", c.getName());
        assertEquals("java.util", c.getPackageName());
        assertEquals("List", c.getSimpleName());
        assertEquals("Ljava/util/List;", c.getBytecodeName());
        assertTrue(c.isGeneric());
        assertEquals("java.util.List<java.lang.String>", c.getFullTypeName());
        assertEquals("List<String>", c.getSimpleTypeName());
        assertEquals(Arrays.asList(new ClassName[] {ClassName.STRING}),
            Arrays.asList(c.getParameters()));
        // A generic with concrete arguments is not unbound. fromClass shows that a ClassName made
        // from a generic Class is unbound.
        assertFalse(c.isUnboundGeneric());
        // With varargs on a generic, the array suffix follows the type arguments in the full type
        // name and is appended to the raw name in getName.
        ClassName v = ClassName.get("java.util.List<java.lang.String>...");
        assertEquals("java.util.List[]", v.getName());
        assertEquals("java.util.List<java.lang.String>[]", v.getFullTypeName());
        assertFalse(ClassName.STRING.isGeneric());
        assertEquals(0, ClassName.STRING.getParameters().length);
    }

    @Test
    public void fromClass() {
        // From a Class, the declared type variables become parameters. A bound is written as "T
        // extends ...", and an unbounded variable is written alone, as Box's U shows.
        ClassName m = ClassName.get(Map.class);
        assertEquals("java.util.Map", m.getName());
        assertEquals("java.util.Map<K,V>", m.getSourceName());
        assertTrue(m.isUnboundGeneric());
        assertEquals("java.util.Map$Entry<K,V>", ClassName.get(Map.Entry.class).getFullTypeName());
        // A recursive bound is written out in full, with the variable named inside its own bound.
        assertEquals("java.lang.Enum<E extends java.lang.Enum<E>>",
            ClassName.get(Enum.class).getSourceName());
        assertEquals(Box.class.getName() + "<T extends java.lang.Number,U>",
            ClassName.get(Box.class).getSourceName());
        // The Class form of a two-dimensional array still gives the dotted name with one "[]" per
        // dimension.
        assertEquals("java.lang.String[][]", ClassName.get(String[][].class).getName());
        assertEquals("java.lang.Class<T>", ClassName.CLASS.getSourceName());
    }

    @Test
    public void interfaceBoundLosesItsKeyword() {
        ClassName c = ClassName.get(RunBox.class);
        // An interface bound is written with "extends" just like a class bound.
        assertEquals(RunBox.class.getName() + "<T extends java.lang.Runnable,N extends java.lang.Number>",
            c.getSourceName());
        // The parameter's ClassName is the bound type itself, here java.lang.Runnable, not the
        // variable T.
        assertEquals("java.lang.Runnable", c.getParameters()[0].getName());
    }

    @Test
    public void innerAndAnonymousClasses() {
        // For "a.B$1$2" the simple name is the last segment, "2". The containing class drops one
        // segment and the outermost class drops them all. The source file comes from the outermost
        // class, while the class file keeps the full name.
        ClassName anon = ClassName.get("a.B$1$2");
        assertTrue(anon.isInnerClass());
        assertTrue(anon.isAnonymous());
        assertEquals("2", anon.getSimpleName());
        assertEquals("B$1$2", anon.getNameWithoutPackage());
        assertEquals("a.B$1", anon.getContainingClass().getName());
        assertEquals("a.B", anon.getOutermostClass().getName());
        assertEquals("a/B.java", anon.getSourceFileName());
        assertEquals("a/B$1$2.class", anon.getClassFileName());
        ClassName inner = ClassName.get(Box.class);
        assertTrue(inner.isInnerClass());
        assertFalse(inner.isAnonymous());
        // A nested class's source file is that of its outermost class, with the package turned
        // into directories.
        assertEquals("com/lanvotro/common/types/ClassNameTest.java", inner.getSourceFileName());
        assertEquals("Box", inner.getSimpleName());
        assertEquals(ClassName.get(ClassNameTest.class), inner.getContainingClass());
        // A compiler-made anonymous class is recognised from its Class object as well as from a
        // string.
        assertTrue(ClassName.get(new Object() { }.getClass()).isAnonymous());
        assertFalse(ClassName.STRING.isInnerClass());
        // A top-level class is not inner and has no containing class.
        assertNull(ClassName.STRING.getContainingClass());
    }

    @Test
    public void fromInternal() {
        // Internal signatures may carry generics and wildcards. The JVM's "+" wildcard marker
        // becomes "? extends" in the source name.
        assertEquals("long[][]", ClassName.fromInternal("[[J").getName());
        assertEquals("java.util.List<java.lang.String>",
            ClassName.fromInternal("Ljava/util/List<Ljava/lang/String;>;").getSourceName());
        assertEquals("java.util.List<? extends java.lang.Number>",
            ClassName.fromInternal("Ljava/util/List<+Ljava/lang/Number;>;").getSourceName());
        assertEquals("java.util.Map$Entry[]",
            ClassName.fromInternal("[Ljava/util/Map$Entry;").getName());
        try {
            // Input that is not a recognised signature throws IllegalArgumentException with the
            // input as the message.
            ClassName.fromInternal("X");
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("X", e.getMessage());
        }
    }

    @Test
    public void comparatorsOrderNumberedClassesByNumber() {
        // Numbered classes compare by number, so B$9 comes before B$10 even though "1" sorts
        // before "9" as text.
        ClassName b2 = ClassName.get("a.B$2"), b9 = ClassName.get("a.B$9"), b10 = ClassName.get("a.B$10");
        List expected = Arrays.asList(new ClassName[] {b2, b9, b10});
        List list = new ArrayList(Arrays.asList(new ClassName[] {b10, b9, b2}));
        Collections.sort(list);
        assertEquals(expected, list);
        Collections.reverse(list);
        Collections.sort(list, ClassName.COMPARE_BY_NAME_WO_PACKAGE);
        assertEquals(expected, list);
        assertTrue(ClassName.COMPARE_BY_NAME.compare(b9, b10) < 0);
        // COMPARE_BY_NAME still orders by the whole name first, so b.B$9 sorts after a.B$10.
        assertTrue(ClassName.COMPARE_BY_NAME.compare(ClassName.get("b.B$9"), ClassName.get("a.B$10")) > 0);
        // The comparators disagree on a.Zed and b.Abc. By simple name, or by name without package,
        // Zed follows Abc; by full name, package a comes first.
        assertTrue(ClassName.COMPARE_BY_SIMPLE_NAME.compare(ClassName.get("a.Zed"), ClassName.get("b.Abc")) > 0);
        assertTrue(ClassName.COMPARE_BY_NAME.compare(ClassName.get("a.Zed"), ClassName.get("b.Abc")) < 0);
        assertTrue(ClassName.COMPARE_BY_NAME_WO_PACKAGE.compare(ClassName.get("a.Zed"), ClassName.get("b.Abc")) > 0);
    }

    @Test
    public void invalidNamesAreRefused() {
        // A trailing dot, an empty string and a bare type-argument list are refused with the name
        // quoted in the message.
        String[] bad = {"a.b.", "", "<T>"};
        for (int i = 0; i < bad.length; i++) {
            try {
                ClassName.get(bad[i]);
                fail(bad[i]);
            } catch (IllegalArgumentException e) {
                assertEquals("Invalid class name '" + bad[i] + "'", e.getMessage());
            }
        }
        // Unbalanced brackets are refused with the input itself as the message.
        String[] brackets = {"x.Y<", "int[", "a.D]"};
        for (int i = 0; i < brackets.length; i++) {
            try {
                ClassName.get(brackets[i]);
                fail(brackets[i]);
            } catch (IllegalArgumentException e) {
                assertEquals(brackets[i], e.getMessage());
            }
        }
        try {
            // A null name given to the string factory also throws IllegalArgumentException.
            ClassName.get((String) null);
            fail();
        } catch (IllegalArgumentException e) {
            // expected
        }
        try {
            // The ClassName5 constructor rejects null with a message of its own.
            new ClassName5(null);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("The class name must not be null", e.getMessage());
        }
    }
}
