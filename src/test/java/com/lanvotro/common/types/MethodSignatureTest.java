/*
 * Checks MethodSignature, which parses a method signature string, with or without a separate class
 * name, into a class, a name, parameter types and names and a return type. It then renders that
 * signature as several text forms, bytecode descriptors and keys. Signatures are built from
 * source-like strings, from parts, from full keys and from reflected Method and Constructor
 * objects, and each rendering is compared with a literal. Parameters that lack a name come back as
 * argN, counted from one. The malformed-input cases pin down both the exception type and its exact
 * message.
 */
package com.lanvotro.common.types;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.lanvotro.InternalException;

public class MethodSignatureTest {

    /**
     * Only the parameter lists of these two constructors matter: fromReflection and
     * junit3TestMethods look them up reflectively, so the bodies stay empty.
     */
    public static class Target {
        public Target() {
        }

        public Target(int a, String[] b) {
        }
    }

    @Test
    public void fromLongString() {
        // The full input form is the return type, then the qualified class and method name, then
        // typed and named parameters; the return type is split off the front and kept only for
        // toString.
        MethodSignature m = new MethodSignature("java.lang.String a.b.C.foo(int x, java.lang.String[] y)");
        assertEquals("a.b.C.foo(int x, java.lang.String[] y)", m.getLongForm());
        assertEquals("foo(int x, java.lang.String[] y)", m.getShortForm());
        // The display form strips packages from types but keeps the names; the shortest form also
        // drops the names, while the no-names long form keeps packages and separates with a bare
        // comma.
        assertEquals("foo(int x, String[] y)", m.getDisplayForm());
        assertEquals("foo(int, String[])", m.getShortestForm());
        assertEquals("a.b.C.foo(int,java.lang.String[])", m.getLongFormNoNames());
        assertEquals("(I[Ljava/lang/String;)Ljava/lang/String;", m.getBytecodeForm());
        assertEquals("java.lang.String a.b.C.foo(int x, java.lang.String[] y)", m.toString());
        assertEquals(ClassName.get("a.b.C"), m.getClassName());
        assertEquals("foo", m.getName());
        assertArrayEquals(new String[] {"x", "y"}, m.getParamNames());
    }

    @Test
    public void fromClassNameAndParts() {
        // The class is passed separately, so the string starts at the return type; the second
        // parameter has no name, and the List type argument is kept only for the generic forms.
        MethodSignature m = new MethodSignature(ClassName.get("a.b.C"), "void bar(java.util.List<java.lang.String> l, int)");
        // The unnamed int parameter is named arg2 after its one-based position, and the plain
        // forms erase List<String> to List.
        assertEquals("a.b.C.bar(java.util.List l, int arg2)", m.getLongForm());
        assertEquals("bar(java.util.List l, int arg2)", m.getShortForm());
        assertEquals("bar(java.util.List,int)", m.getShortFormNoNames());
        assertEquals("bar(List l, int arg2)", m.getDisplayForm());
        assertEquals("bar(List<String> l, int arg2)", m.getGenericDisplayForm());
        assertEquals("(Ljava/util/List;I)V", m.getBytecodeForm());
        assertEquals(ClassName.VOID, m.getReturnType());
        // True because one parameter type carries type arguments.
        assertTrue(m.isGeneric());
        // Equality ignores parameter names and type arguments: a string with no return type and
        // the int named i still equals m.
        assertEquals(m, new MethodSignature("a.b.C.bar(java.util.List, int i)"));
        // Part-wise constructor: class, method name, parallel arrays of parameter types and names,
        // then the return type.
        MethodSignature p = new MethodSignature(ClassName.get("a.b.C"), "baz",
            new ClassName[] {ClassName.INT}, new String[] {"n"}, ClassName.STRING);
        assertEquals("a.b.C.baz(int n)", p.getLongForm());
        // The short return form puts the return type, with its package, in front of the short
        // form.
        assertEquals("java.lang.String baz(int n)", p.getShortReturnForm());
    }

    @Test
    public void keysRoundTrip() {
        // The nested class name keeps its dollar sign in every form.
        MethodSignature m = new MethodSignature("java.lang.String a.b.C$D.foo(int x, java.lang.String[] y)");
        // The key is the method name, a dot and the descriptor; the full key adds the class in
        // slash form and another dot in front.
        assertEquals("foo.(I[Ljava/lang/String;)Ljava/lang/String;", m.getKey());
        assertEquals("a/b/C$D.foo.(I[Ljava/lang/String;)Ljava/lang/String;", m.getFullKey());
        MethodSignature back = MethodSignature.fromFullKey(m.getFullKey());
        assertEquals(m, back);
        assertEquals(ClassName.STRING, back.getReturnType());
        // The full key holds no parameter names, so the rebuilt signature still equals m but
        // prints arg1 and arg2.
        assertEquals("java.lang.String a.b.C$D.foo(int arg1, java.lang.String[] arg2)", back.toString());
        // A constructor is named <init> and has no return type, yet its descriptor still ends in
        // V.
        MethodSignature ctor = new MethodSignature(ClassName.get("a.b.C"), "<init>(long)");
        assertTrue(ctor.isConstructor());
        assertEquals("a/b/C.<init>.(J)V", ctor.getFullKey());
        assertEquals(ctor.getFullKey(), MethodSignature.fromFullKey(ctor.getFullKey()).getFullKey());
        // A constructor rebuilt from a key prints without a return type, while an ordinary method
        // gets its return type from the key, here void.
        assertEquals("a.b.C.<init>(long arg1)", MethodSignature.fromFullKey("a/b/C.<init>.(J)V").toString());
        assertEquals("void pkg.Cls.m()", MethodSignature.fromFullKey("pkg/Cls.m.()V").toString());
        // A key whose class part uses dots instead of slashes is rejected, and the message is the
        // key itself.
        try {
            MethodSignature.fromFullKey("pkg.Cls.m.()V");
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("pkg.Cls.m.()V", e.getMessage());
        }
    }

    @Test
    public void fromReflection() throws Exception {
        // The expected text shows arg1 and arg2, so no names are taken from the reflected method;
        // toMember must resolve back to an equal Method.
        MethodSignature m = MethodSignature.fromMethod(String.class.getMethod("substring", new Class[] {int.class, int.class}));
        assertEquals("java.lang.String java.lang.String.substring(int arg1, int arg2)", m.toString());
        assertEquals("java/lang/String.substring.(II)Ljava/lang/String;", m.getFullKey());
        assertEquals(String.class.getMethod("substring", new Class[] {int.class, int.class}), m.toMember());
        // Target's (int, String[]) constructor: the signature has a null return type but still a V
        // in its descriptor.
        MethodSignature c = MethodSignature.fromConstructor(Target.class.getConstructor(new Class[] {int.class, String[].class}));
        assertTrue(c.isConstructor());
        assertNull(c.getReturnType());
        // Class.getName gives the binary name, with a dollar sign before Target.
        assertEquals(Target.class.getName() + ".<init>(int arg1, java.lang.String[] arg2)", c.getLongReturnForm());
        assertEquals("(I[Ljava/lang/String;)V", c.getBytecodeForm());
        assertEquals(Target.class.getConstructor(new Class[] {int.class, String[].class}), c.toMember());
    }

    @Test
    public void junit3TestMethods() throws Exception {
        // A JUnit 3 test method returns void, takes no parameters and its name starts with test;
        // the next lines break one rule each: int return, a parameter, a name sharing only the tes
        // prefix, and a constructor.
        assertTrue(new MethodSignature("void a.FooTest.testIt()").isJUnit3TestMethod());
        assertFalse(new MethodSignature("int a.FooTest.testIt()").isJUnit3TestMethod());
        assertFalse(new MethodSignature("void a.FooTest.testIt(int)").isJUnit3TestMethod());
        assertFalse(new MethodSignature("void a.FooTest.tessellate()").isJUnit3TestMethod());
        assertFalse(MethodSignature.fromConstructor(Target.class.getConstructor(new Class[0])).isJUnit3TestMethod());
    }

    @Test
    public void prettySignature() {
        // Turns a descriptor into readable parameter types; the flag decides whether the return
        // type is appended after the parenthesis, so with false the J for long is dropped.
        assertEquals("(int, java.lang.String[])void", MethodSignature.convertToPrettySignature("(I[Ljava/lang/String;)V", true));
        assertEquals("()", MethodSignature.convertToPrettySignature("()J", false));
    }

    @Test
    public void policyStyleSignatures() {
        // A string with no return type and no parameters still parses even when the class is a
        // single segment, and <clinit> is accepted as a name under an anonymous-class owner.
        MethodSignature u = new MethodSignature("unknown.unknown()");
        assertEquals("unknown", u.getClassName().getName());
        assertEquals("unknown.unknown()", u.toString());
        MethodSignature s = new MethodSignature("com.x.Y$1.<clinit>()");
        assertEquals("com.x.Y$1", s.getClassName().getName());
        assertEquals("<clinit>", s.getName());
    }

    @Test
    public void reconciledTypes() {
        // This constructor takes an erased and a generic form of the same method: getName follows
        // the erased form, while getFullTypeName and the generic display keep the type arguments.
        MethodSignature m = new MethodSignature(ClassName.get("a.C"),
            "java.util.List foo(java.util.List x)", "java.util.List<T> foo(java.util.List<java.lang.String> x)");
        assertEquals("java.util.List", m.getParamTypes()[0].getName());
        assertEquals("java.util.List<java.lang.String>", m.getParamTypes()[0].getFullTypeName());
        assertEquals("java.util.List<T>", m.getReturnType().getFullTypeName());
        assertEquals("foo(List<String> x)", m.getGenericDisplayForm());
        try {
            // Forms with different parameter counts raise InternalException, not
            // IllegalArgumentException.
            new MethodSignature(ClassName.get("a.C"), "foo(int)", "foo()");
            fail();
        } catch (InternalException e) {
            assertEquals("The signatures have different numbers of parameters", e.getMessage());
        }
    }

    @Test
    public void malformedSignatures() {
        // Each row pairs an input with its exact message: no parentheses at all, an unclosed list,
        // or no class before the method name.
        String[][] cases = {
            {"foo", "Not a method signature: foo"},
            {"a.C.foo(int", "Not a method signature: a.C.foo(int"},
            {"foo()", "No class name in method signature: foo()"},
        };
        for (int i = 0; i < cases.length; i++) {
            try {
                new MethodSignature(cases[i][0]);
                fail(cases[i][0]);
            } catch (IllegalArgumentException e) {
                assertEquals(cases[i][1], e.getMessage());
            }
        }
        try {
            // A return type given both in the string and as an argument is rejected, and the
            // message puts the extra type before the string.
            new MethodSignature(ClassName.get("a.C"), "int foo()", ClassName.INT);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Return type given twice: int int foo()", e.getMessage());
        }
        try {
            // A null class name fails at once with its own message.
            new MethodSignature(null, "foo()");
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("The class name must not be null", e.getMessage());
        }
    }
}
