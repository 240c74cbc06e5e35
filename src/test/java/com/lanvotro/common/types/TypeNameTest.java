/*
 * Checks TypeName, which parses Java type names and renders them under a mask of naming options.
 * The names can carry generic arguments, wildcards, array brackets, varargs and nested classes.
 * Other cases cover conversion to and from bytecode names, equality that ignores type arguments,
 * the shared constants for common types, and the messages given for invalid input.
 */
package com.lanvotro.common.types;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class TypeNameTest {

    @Test
    public void namesByMask() {
        // Spaces inside the argument list are dropped, so FULL prints Map<K,V>[].
        TypeName t = TypeName.get("java.util.Map<K, V>[]");
        assertEquals("java.util.Map<K,V>[]", t.getName(TypeName.FULL));
        assertEquals("Map<K,V>[]", t.getName(TypeName.SIMPLE));
        // ERASED drops the type arguments but keeps the array brackets; BASE drops both, leaving
        // the class that the class-file and source-file names below are built from.
        assertEquals("java.util.Map[]", t.getName(TypeName.ERASED));
        assertEquals("Map<K,V>[]", t.getName(TypeName.WO_PACKAGE));
        assertEquals("java.util.Map", t.getName(TypeName.BASE));
        assertEquals("java.util", t.getPackageName());
        // One [ per array dimension, then L, the slash-separated class and a semicolon, with type
        // arguments erased.
        assertEquals("[Ljava/util/Map;", t.getBytecodeName());
        assertEquals(1, t.getArrayDims());
        assertEquals("java/util/Map.class", t.getClassFileName());
        assertEquals("java/util/Map.java", t.getSourceFileName());
        // Entry is written with its dollar sign; WO_PACKAGE strips packages from the outer type
        // and from every nested argument.
        TypeName inner = TypeName.get("java.util.Map$Entry<java.lang.String,java.util.List<java.lang.Integer>>");
        assertEquals("Map$Entry<String,List<Integer>>", inner.getName(TypeName.WO_PACKAGE));
        assertEquals("java.util.Map$Entry", inner.getName(TypeName.BASE));
        // The containing class is the part before the dollar sign.
        assertEquals(TypeName.get("java.util.Map"), inner.getContainingClass());
    }

    @Test
    public void parameters() {
        // Bounded wildcards keep ? as their variable and store the bound type with an EXTENDS or
        // SUPER constraint.
        TypeName.Wildcard[] p = TypeName.get("java.util.Map<? extends java.lang.Number, ? super T>").getParameters();
        assertEquals(2, p.length);
        assertEquals(TypeName.Wildcard.CONSTRAINT_EXTENDS, p[0].getConstraintType());
        assertEquals("?", p[0].getVar());
        assertEquals(TypeName.get("java.lang.Number"), p[0].getConstraint());
        assertEquals("? extends Number", p[0].getName(TypeName.SIMPLE));
        assertEquals(TypeName.Wildcard.CONSTRAINT_SUPER, p[1].getConstraintType());
        assertEquals("T", p[1].getConstraint().getName(TypeName.FULL));
        assertEquals("? super T", p[1].toString());
        // A plain argument is an EQUALS constraint with no variable, and String resolves to the
        // shared STRING instance.
        TypeName.Wildcard[] q = TypeName.get("java.util.List<java.lang.String>").getParameters();
        assertEquals(TypeName.Wildcard.CONSTRAINT_EQUALS, q[0].getConstraintType());
        assertNull(q[0].getVar());
        assertSame(TypeName.STRING, q[0].getConstraint());
        // A type variable such as T as an argument makes the type an unbound generic.
        assertTrue(TypeName.get("java.util.List<T>").isUnboundGeneric());
        assertFalse(TypeName.get("java.lang.String").isGeneric());
    }

    @Test
    public void equalNamesHashAlike() {
        // equals and hashCode use the erased name, so List<String> equals List<Integer>;
        // isSameType also compares the arguments.
        TypeName strings = TypeName.get("java.util.List<java.lang.String>");
        TypeName integers = TypeName.get("java.util.List<java.lang.Integer>");
        assertEquals(strings, integers);
        assertEquals(strings.hashCode(), integers.hashCode());
        assertFalse(strings.isSameType(integers));
    }

    @Test
    public void firstKeywordDecidesTheBound() {
        // Only the outer keyword sets the bound: the inner ? super T stays inside the bound type.
        TypeName.Wildcard p = TypeName.get("java.lang.Class<? extends java.lang.Comparable<? super T>>").getParameters()[0];
        assertEquals(TypeName.Wildcard.CONSTRAINT_EXTENDS, p.getConstraintType());
        assertEquals("java.lang.Comparable<? super T>", p.getConstraint().getName(TypeName.FULL));
    }

    @Test
    public void fromBytecode() {
        // fromBytecode inverts getBytecodeName: each leading [ adds a dimension, and L...; names a
        // class.
        assertEquals(TypeName.get("java.lang.String[]"), TypeName.fromBytecode("[Ljava/lang/String;"));
        assertEquals("boolean[][]", TypeName.fromBytecode("[[Z").getName(TypeName.FULL));
        // codes and classes are parallel arrays; each letter, V included, must give a primitive
        // equal to the type built from its class and must render back to the same letter.
        String[] codes = {"B", "C", "D", "F", "I", "J", "S", "V", "Z"};
        Class[] classes = {byte.class, char.class, double.class, float.class, int.class, long.class,
            short.class, void.class, boolean.class};
        for (int i = 0; i < codes.length; i++) {
            TypeName t = TypeName.fromBytecode(codes[i]);
            assertTrue(t.isPrimitive());
            assertEquals(codes[i], t.getBytecodeName());
            assertEquals(TypeName.get(classes[i]), t);
        }
        try {
            // An unknown letter fails, with the input as the message.
            TypeName.fromBytecode("X");
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("X", e.getMessage());
        }
    }

    @Test
    public void normalisationAndErrors() throws Exception {
        // The varargs suffix is normalised to one array dimension, and the result resolves to the
        // String[] class.
        TypeName v = TypeName.get("java.lang.String...");
        assertEquals("java.lang.String[]", v.getName(TypeName.FULL));
        assertSame(String[].class, v.toClass());
        assertEquals(TypeName.get(int[][].class), TypeName.get("int[][]"));
        // get(Class) returns the shared OBJECT constant for Object, and VOID counts as primitive.
        assertSame(TypeName.OBJECT, TypeName.get(Object.class));
        assertEquals("java.lang.Throwable", TypeName.THROWABLE.getName(TypeName.FULL));
        assertTrue(TypeName.VOID.isPrimitive());
        try {
            // A name ending in a dot is rejected, and the message quotes the input.
            TypeName.get("a.b.");
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Invalid type name 'a.b.'", e.getMessage());
        }
        try {
            // The cast selects the String overload of get, and null gets its own message.
            TypeName.get((String) null);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("The type name must not be null", e.getMessage());
        }
    }
}
