/*
 * Represents a Java type name given in source, reflection or bytecode descriptor form. The
 * constructor works out the package, simple name, array depth, primitive flag and JVM descriptor
 * once. Callers obtain instances through the static get factories, which share one instance per
 * exact input string in a synchronized map. get(Class) rebuilds type-variable bounds reflectively
 * before delegating to get(String). toClass loads the Class object lazily with the registry's
 * context class loader and keeps it in reflectClass until releaseReflection or
 * releaseAllReflection clears it. Static initialization order matters: the string table, the
 * primitive sets and the cache must exist before the constants at the end call get.
 */
package com.lanvotro.common.types;

import com.lanvotro.InternalException;
import com.lanvotro.common.logging.LanvotroLevel;
import com.lanvotro.common.logging.LanvotroLogger;
import com.lanvotro.common.util.ReflectionCache;
import com.lanvotro.common.util.ReflectionCacheRegistry;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Every field except reflectClass is fixed at construction. Equality and hashing go by the
 * stripped full name, so names that differ only in type parameters are equal.
 */
@SuppressWarnings("unchecked")
public class ClassName implements Comparable, Serializable, ReflectionCache {
    public static final String ROOT_PACKAGE = "";
    public static final String CLASS_EXTENSION = ".class";
    public static final String SOURCE_EXTENSION = ".java";

    /**
     * Literal type names and messages looked up by index throughout the class. The assignment
     * order in the static block below fixes each index, so inserting or reordering an entry
     * changes every lookup that refers to a later position.
     */
    private static String[] strings;

    static {
        int i = 0;

        // Sized exactly for the 32 entries assigned below; one more would throw
        // ArrayIndexOutOfBoundsException during class initialization.
        strings = new String[ 32 ];
        strings[ i++ ] = "java.lang.Long";
        strings[ i++ ] = "long";
        strings[ i++ ] = "Invalid class name '";
        strings[ i++ ] = "...";
        strings[ i++ ] = "The class name must not be null";
        strings[ i++ ] = "[]";
        strings[ i++ ] = "java.lang.Double";
        strings[ i++ ] = "double";
        strings[ i++ ] = "void";
        strings[ i++ ] = "java.lang.Boolean";
        strings[ i++ ] = "boolean";
        strings[ i++ ] = "java.lang.Character";
        strings[ i++ ] = "char";
        strings[ i++ ] = " extends ";
        strings[ i++ ] = "getName";
        strings[ i++ ] = "class ";
        strings[ i++ ] = "getBounds";
        strings[ i++ ] = "types";
        strings[ i++ ] = "Could not read the type parameters of ";
        strings[ i++ ] = "class java.lang.Object";
        strings[ i++ ] = "byte";
        strings[ i++ ] = "short";
        strings[ i++ ] = "float";
        strings[ i++ ] = "int";
        strings[ i++ ] = "? extends ";
        strings[ i++ ] = "java.lang.Short";
        strings[ i++ ] = "java.lang.Byte";
        strings[ i++ ] = "java.lang.Integer";
        strings[ i++ ] = "java.lang.Float";
        strings[ i++ ] = "Not a boxed primitive type: ";
        strings[ i++ ] = "java.lang.Void";
        strings[ i++ ] = "Not a primitive type: ";
    }

    /**
     * The nine primitive keywords, void included, in source spelling. The constructor consults
     * this set, so it must be built before any instance exists, and the textual order of the
     * static initializers ensures that.
     */
    public static final Set PRIMITIVE_STRINGS = new HashSet(Arrays.asList(
        new String[] {
            strings[23], strings[1], strings[21], strings[20],
            strings[10], strings[22], strings[7], strings[12],
            strings[8] }));

    /**
     * The nine java.lang wrapper names, java.lang.Void included, matched by isBoxedPrimitive
     * against the full name.
     */
    public static final Set BOXED_PRIMITIVE_STRINGS = new HashSet(Arrays.asList(
        new String[] {
            strings[27], strings[0], strings[25], strings[26],
            strings[9], strings[28], strings[6], strings[11],
            strings[30] }));

    /**
     * Same value as getName: the full name with type parameters stripped and varargs turned into
     * brackets.
     */
    public String getFullTypeName() {
        return fullName;
    }

    public String getSimpleTypeName() {
        return getSimpleName();
    }

    /**
     * Returns one shared instance per exact input string, so "java.util.List<String>" and
     * "java.util.List" yield distinct objects that are still equal by equals. Lookup and insertion
     * happen under the cache lock, so concurrent callers with the same string receive the same
     * instance. Null is rejected before the lock is taken.
     */
    public static ClassName get(String name) {
        ClassName result;
        if (name == null) {
            throw new IllegalArgumentException();
        }
        synchronized (cache) {
            result = (ClassName) cache.get(name);
            if (result == null) {
                cache.put(name, result = new ClassName5(name));
            }
        }
        return result;
    }

    /**
     * A null array throws NullPointerException, and so does a null element, from clazz.isArray().
     */
    public static ClassName[] get(Class[] classes) {
        ClassName[] result = new ClassName[classes.length];
        for (int i = 0; i < classes.length; i++) {
            result[i] = get(classes[i]);
        }
        return result;
    }

    public static ClassName get(Class clazz) {
        // Arrays report JVM names such as "[Ljava.lang.String;", which fromInternal turns into
        // "java.lang.String[]".
        if (clazz.isArray()) {
            return ClassName.fromInternal(clazz.getName());
        }
        // java5 is set when Class.getTypeParameters was found during class initialization. It is
        // cleared below if the type-variable accessors turn out to be missing.
        if (java5) {
            try {
                // An empty or null result means the class declares no type parameters, so the
                // plain name is used.
                Object[] typevars = (Object[]) (getTypeParameters == null ?
                    null : getTypeParameters.invoke(clazz, null));
                if (typevars == null || typevars.length == 0) {
                    return ClassName.get(clazz.getName());
                }

                StringBuffer sb = new StringBuffer(50);
                sb.append(clazz.getName()).append('<');
                for (int i = 0; i < typevars.length; i++) {
                    Object var = typevars[i];
                    // getName and getBounds are looked up on the type variable's runtime class,
                    // and only the first bound is kept.
                    String name = (String) var.getClass().
                        getDeclaredMethod(strings[14]).invoke(var, null);
                    String bound = (((Object[]) var.getClass().
                        getDeclaredMethod(strings[16]).invoke(var, null))[0])
                        .toString();

                    if (i > 0) {
                        sb.append(',');
                    }
                    // An Object bound is dropped entirely, so class Box<T> becomes "Box<T>".
                    if (strings[19].equals(bound)) {
                        sb.append(name);
                    } else if (bound.startsWith(strings[15]) || bound.startsWith("interface ")) {
                        sb.append(name).append(strings[13]).append(bound.substring (bound.indexOf(' ') + 1));
                    } else {
                        // Any other bound text, such as a parameterized type, is appended
                        // verbatim.
                        sb.append(name).append(strings[13]).append(bound);
                    }
                }
                sb.append('>');
                // The assembled generic name goes through get(String). The constructor strips the
                // parameters again for fullName but keeps them in sourceName.
                return ClassName.get(sb.toString());
            } catch (NoSuchMethodException e) {
                // Missing accessors disable the generic path for every later call, and this call
                // falls through to the plain name.
                java5 = false;
            } catch (Error ignored) {
                // An Error raised while reflecting is logged as a warning, and the non-generic
                // name is returned instead of failing.
                LanvotroLogger.getDiagnosticLogger(strings[17]).log(
                    LanvotroLevel.WARNING,
                    strings[18] + clazz.getName(), ignored);
                return ClassName.get(clazz.getName());
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e);
            }
        }
        return ClassName.get(clazz.getName());
    }

    /** Release all reflection data currently being cached.
     */
    public static void releaseAllReflection() {
        // Only instances held in the cache are cleared here. The next toClass call on each one
        // reloads the class through the current context class loader.
        synchronized (cache) {
            for (Iterator iter = cache.values().iterator(); iter.hasNext();) {
                ClassName cname = (ClassName) iter.next();
                cname.reflectClass = null;
            }
        }
    }

    /** Release the reflection data currently being cached.
     */
    public void releaseReflection() {
        // The next toClass call loads the Class again instead of returning the stored one.
        reflectClass = null;
    }

    /**
     * Accepts JVM descriptors such as "[[I" and returns the shared instance for "int[][]".
     */
    public static ClassName fromInternal(String name) {
        return ClassName.get(getPrettyTypeName(name));
    }

    /** Create a new representation of a type.
     * @param fullName the name of the type in source, reflection or
     * bytecode array form.
     */
    protected ClassName(String fullName) {
        if (fullName == null) {
            throw new IllegalArgumentException(strings[4]);
        }
        String fn = fullName.trim();
        // Rejects a blank name, a name starting with '<', a trailing single dot (varargs "..." is
        // allowed) and any name containing a NUL character. Because && binds tighter than ||, the
        // two endsWith tests form one alternative of the condition.
        if (fn.length() == 0 || fn.charAt(0) == '<' || fn.endsWith(".") &&
            !fn.endsWith(strings[3]) || fn.indexOf(0) >= 0) {
            throw new IllegalArgumentException(strings[2] + fn + "'");
        }
        // A leading '[' marks a bytecode array name; for example "[Ljava/lang/String;" becomes
        // "java.lang.String[]".
        if (fn.indexOf('[') == 0) {
            // convert from bytecode name
            fn = getPrettyTypeName(fn);
        }
        // Slash-separated internal names are accepted here. sourceName keeps any type parameters
        // and a varargs suffix.
        sourceName = fn.replace('/', '.');
        String name = sourceName;

        // strip the type parameters off the name
        if (name.endsWith(strings[3])) {
            // Varargs "String..." is treated as "String[]".
            name = name.substring(0, name.length() - 3) + strings[5];
        }
        // Removes parameter lists from the innermost outward: the last '<' never has another '<'
        // after it, so the next '>' closes it. For "Map<K,List<V>>" the first pass gives
        // "Map<K,List>" and the second gives "Map". An unmatched '<' throws.
        int lt = name.lastIndexOf('<');
        while (lt >= 0) {
            int gt = name.indexOf('>', lt);
            if (gt < 0) {
                throw new IllegalArgumentException(name);
            }
            name = name.substring(0, lt) + name.substring(gt + 1);
            lt = name.lastIndexOf('<');
        }
        this.fullName = name.trim();

        // Depth counts the "[]" pairs from the first '[' to the end, and countArrayDepth throws if
        // anything else follows.
        arrayDepth = countArrayDepth(name, name.indexOf('['));

        // The package is everything before the last dot, or the empty string when there is no dot.
        int pkgBreak = this.fullName.lastIndexOf('.');
        packageName = (pkgBreak < 0 ? ROOT_PACKAGE : this.fullName
                .substring(0, pkgBreak));
        String shortName = this.fullName.substring(pkgBreak + 1);
        // The simple name drops enclosing classes before the last '$' or '+'.
        // "java.util.Map$Entry" gives package "java.util" and name "Entry".
        int innerBreak = findInnerDivider(shortName);
        this.name = shortName.substring(innerBreak + 1);
        // Tested on the stripped full name including brackets, so "int[]" is not primitive; both
        // conditions must hold.
        primitive = Character.isLowerCase(name.charAt(0)) &
            PRIMITIVE_STRINGS.contains(name);

        // Array descriptors are built recursively from the cached component instance. "int[][]"
        // becomes "[" + "[" + "I", giving "[[I".
        if (isArray()) {
            byteCodeName = "[" + getComponentType().getBytecodeName();
        } else if (primitive) {
            byteCodeName = String.valueOf(primByteCode(name));
        } else {
            // Reference types use the L...; form with slashes, for example
            // "Ljava/util/Map$Entry;".
            byteCodeName = "L" + name.replace('.', '/') + ";";
        }
        int lastName = name.lastIndexOf('.');
        innerBreak = findInnerDivider(name);
        // A divider counts only if it is neither the first nor the last character after the last
        // dot. So "a.Map$Entry" is inner, while "a.$Proxy" and "a.Map$" are not.
        isInnerClass = innerBreak > lastName + 1 && innerBreak < name.length() - 1;
    }

    /**
     * Walks the suffix two characters at a time from dimensionStart and requires each pair to be
     * exactly "[]". A dimensionStart of zero or below leaves depth at zero, and validateBrackets
     * then rejects any bracket at all. For "int[][]" the start is 3 and depth is (7 - 3) / 2 = 2.
     */
    private static int countArrayDepth(String n, int dimensionStart) {
        int depth = 0;
        if (dimensionStart > 0) {
            for (int i = dimensionStart; i < n.length(); i += 2) {
                final char left = n.charAt(i);
                char right = '\0';
                // A lone '[' at the very end leaves right as the NUL placeholder, which fails the
                // pair test.
                if (i + 1 < n.length()) {
                    right = n.charAt(i + 1);
                }
                if (left == '[' && right == ']') {
                    depth++;
                } else {
                    throw new IllegalArgumentException(n);
                }
            }
            depth = (n.length() - dimensionStart) / 2;
        }
        validateBrackets(n, depth);
        return depth;
    }

    /**
     * Ensures no bracket appears before the array suffix, which takes two characters per
     * dimension. For "Map[]" with one dimension, pieceLength is 3 and the '[' at index 3 passes.
     */
    private static void validateBrackets(String n, int dims) {
        int pieceLength = n.length() - dims * 2;
        int lastLeft = n.indexOf('[');
        int lastRight = n.indexOf(']');
        // The empty branch is the passing case; only a bracket found before pieceLength reaches
        // the throw.
        if ((lastLeft >= pieceLength || lastLeft < 0) &&
            (lastRight >= pieceLength || lastRight < 0)) {
        } else {
            throw new IllegalArgumentException(n);
        }
    }

    /**
     * Requires an identifier start followed by identifier parts or single dots. Names with
     * brackets, generic syntax or "a..b" are invalid, while '$' passes as an identifier part.
     */
    public boolean isValid() {
        char[] chars = fullName.toCharArray();
        if (!Character.isJavaIdentifierStart(chars[0])) {
            return false;
        }
        for (int i = 1; i < chars.length; i++) {
            if (!Character.isJavaIdentifierPart(chars[i])) {
                if (!(chars[i] == '.') || chars[i - 1] == '.') {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean isArray() {
        return arrayDepth > 0;
    }

    public int getArrayDims() {
        return arrayDepth;
    }

    /** Returns a representation of the component type of this array. This
     * will work properly for multi-dimensional arrays.  This will return
     * null if this is not a array type.
     * @return the component type or null
     */
    public ClassName getComponentType() {
        // Removes one trailing "[]" through the caching factory, so "int[][]" yields the shared
        // "int[]" instance.
        return arrayDepth <= 0 ?
            null : get(fullName.substring(0, fullName.length() - 2));
    }

    /** Returns the base type of this array. This
     * will drop all of the array brackets from this type. If this is not an
     * array this will return itself
     * @return the base type
     */
    public ClassName getBaseType() {
        // Builds a fresh instance, not taken from the cache, by cutting two characters per
        // dimension.
        return arrayDepth <= 0 ?
            this : new ClassName(fullName.substring(
                0, fullName.length() - 2 * arrayDepth));
    }

    /** Returns the unqualified type name.  This will not include any package
     * information, enclosing classes or generic type parameters.
     */
    public String getSimpleName() {
        return name;
    }

    public String getSourceSimpleName() {
        // Takes the source form without its package and drops enclosing classes but keeps type
        // parameters: "java.util.Map$Entry<K,V>" gives "Entry<K,V>".
        String simpleWithInnerDivider = getSourceNameWithoutPackage();
        return simpleWithInnerDivider.substring(
            findInnerDivider(simpleWithInnerDivider) + 1);
    }

    /** Returns the type name without the package and without type
     * parameters, including the names of any enclosing classes.
     * @return the name of this type without its package.
     * @see #getSourceName()
     */
    public String getNameWithoutPackage() {
        // Cuts the package plus its dot, which works because packageName is a prefix of fullName
        // by construction.
        return packageName.length() == 0 ? fullName :
            fullName.substring(packageName.length() + 1);
    }

    public String getSourceNameWithoutPackage() {
        String str = getSourceName();
        // Cuts the same number of characters as getNameWithoutPackage, so it relies on sourceName
        // beginning with that same package prefix.
        return packageName.length() == 0 ? str :
            str.substring(packageName.length() + 1);
    }

    public boolean isInnerClass() {
        return isInnerClass;
    }

    public boolean isAnonymous() {
        // A simple name starting with a digit, such as "1" in "Outer$1", marks an anonymous class.
        // The recursion also makes any class nested inside one, like "Outer$1$Local", anonymous.
        boolean nameMatch = name.length() > 0 && Character.isDigit(name.charAt(0));
        ClassName container = getContainingClass();
        return nameMatch || container != null && container.isAnonymous();
    }

    public ClassName getContainingClass() {
        // Backs up over a run of '$', so "A$$B" yields "A". It returns null when there is no
        // divider or the divider begins the last dotted segment. Otherwise it returns a fresh,
        // uncached instance of the prefix; for example "java.util.Map$Entry" gives
        // "java.util.Map".
        int innerBreak = findInnerDivider(fullName);
        while (innerBreak > 0 && fullName.charAt(innerBreak - 1) == '$') {
            innerBreak--;
        }
        return innerBreak <= fullName.lastIndexOf('.') + 1
            ? null :
            new ClassName(fullName.substring(0, innerBreak));
    }

    private static int findInnerDivider(String className) {
        // Both '$' and '+' count as nested-class separators; -1 means neither occurs.
        return Math.max(className.lastIndexOf('$'),
            className.lastIndexOf('+'));
    }

    /**
     * Climbs through getContainingClass until reaching a name that is not inner; a top-level name
     * returns this.
     */
    public ClassName getOutermostClass() {
        ClassName result = this;
        while (result != null && result.isInnerClass()) {
            result = result.getContainingClass();
        }
        return result;
    }

    /** Returns the package name for this name. This will never return null, but
     * will return an empty string if there is no package breakdown.
     * @return the package name
     */
    public String getPackageName() {
        return packageName;
    }

    /** Returns the fully qualified name, including the names of any
     * enclosing classes but without type parameters.
     * @return the full name of this type.
     * @see #getSourceName()
     */
    public String getName() {
        return fullName;
    }

    public String getSourceName() {
        return sourceName;
    }

    /** Returns the byte code name for this type. This will return a name used
     * by the JVM to refer to this type.
     * @return the type name as would be used in the byte code.
     */
    public String getBytecodeName() {
        return byteCodeName;
    }

    /** Return the code for this primitive type.
     * @return the byte code letter of the primitive type.
     */
    private static char primByteCode(String name) {
        // Chooses by first letter. Only 'b' is shared, and the second letter settles it: "boolean"
        // gives 'Z' and "byte" gives 'B'. Any other name fails the assertion, or returns 'V' when
        // assertions are off.
        switch (name.charAt(0)) {
            case 'b':
                return name.charAt(1) == 'o' ? 'Z' : 'B';
            case 'c':
                return 'C';
            case 'd':
                return 'D';
            case 'f':
                // float
                return 'F';
            case 'i':
                return 'I';
            case 'l':
                // long
                return 'J';
            case 's':
                return 'S';
            case 'v':
                return 'V';
            default:
                assert false: name;
                return 'V';
        }
    }


    /** Returns the reference type name as used by reflection. This is
     * different from both the byte code and the source representation.
     * Returns null for primitive types.
     * @return the reflection name
     * @see Class#forName(String)
     */
    public String getJClassName() {
        if (primitive) {
            return null;
        }
        // Arrays use the descriptor with dots, such as "[Ljava.lang.String;", the form
        // Class.forName accepts. Other reference types use the dotted name, with '$' kept for
        // nested classes.
        if (isArray()) {
            return getBytecodeName().replace('/', '.');
        }
        return fullName;
    }

    public String getClassFileName() {
        // Array brackets are dropped first, so "java.util.Map$Entry[]" maps to
        // "java/util/Map$Entry.class".
        return this.getBaseType().getName().replace('.', '/') + CLASS_EXTENSION;
    }

    public String getSourceFileName() {
        return getSourceFileName(null);
    }

    public String getSourceFileName(String file) {
        // Without a file, nested classes map to the source of their outermost class;
        // "a.Outer$Inner" gives "a/Outer.java".
        if (file == null) {
            ClassName curr = this;
            while (curr.isInnerClass()) {
                curr = curr.getContainingClass();
            }
            return curr.getName().replace('.', '/') + SOURCE_EXTENSION;
        }

        // Only the last path segment of the given file is kept and placed under the package
        // directory. Package "a.b" with "src/X.java" gives "a/b/X.java".
        String simple = new File(file).getName();
        return packageName.length() > 0 ? packageName.replace('.', '/') + '/' +
            simple : simple;
    }

    /**
     * Returns whether this type is a primitive type or not.
     */
    public boolean isPrimitive() {
        return primitive;
    }

    /** Indicates if the given object is an instance of this type.
     * @param o the object to test.
     * @return true if the object is an instance of this type.
     */
    public boolean isInstance(Object o) throws ClassNotFoundException {
        if (primitive) {
            // Primitive types test the wrapper class that would box the value, so an Integer is an
            // instance of int. void matches only Void instances.
            switch (primByteCode(fullName)) {
                case 'Z':
                    return o instanceof Boolean;
                case 'B':
                    return o instanceof Byte;
                case 'C':
                    return o instanceof Character;
                case 'S':
                    return o instanceof Short;
                case 'I':
                    return o instanceof Integer;
                case 'J':
                    return o instanceof Long;
                case 'F':
                    return o instanceof Float;
                case 'D':
                    return o instanceof Double;
                case 'V':
                    return o instanceof Void;
                default:
                    assert false;
                    return false;
            }
        } else {
            // Reference types load the class first, which can throw ClassNotFoundException.
            return toClass().isInstance(o);
        }
    }

    public String toString() {
        return fullName;
    }

    /** Convert this name to the underlying Class object, loaded through the
     * context class loader of the reflection cache registry.
     */
    public Class toClass() throws ClassNotFoundException {
        // read the field once: releaseReflection may clear it meanwhile
        Class result = reflectClass;
        if (result != null) {
            return result;
        }
        if (isPrimitive()) {
            // Primitive types map straight to their Class constants without any class loader.
            reflectClass = result = toPrimitiveClass();
        } else {
            // Instances not held in the cache, such as those from getBaseType or
            // getContainingClass, are handed to the registry through registerWeak.
            // releaseAllReflection reaches only cached instances.
            synchronized (cache) {
                if (cache.get(fullName) != this) {
                    ReflectionCacheRegistry.registerWeak(this);
                }
            }
            // Arrays load by their dotted descriptor, such as "[I" for int[].
            final String actual = isArray() ? byteCodeName.replace('/', '.') : fullName;
            ClassLoader loader;
            // retry if the context class loader changed while loading
            do {
                // The loaded class is initialized. A NoClassDefFoundError, for instance from a
                // failing dependency, is rethrown as ClassNotFoundException naming this type, with
                // the original error as its cause.
                try {
                    loader = ReflectionCacheRegistry.getContextClassLoader();
                    reflectClass = result = Class.forName(actual, true, loader);
                } catch (NoClassDefFoundError nc) {
                    //throw ClassNotFoundException instead
                    throw new ClassNotFoundException(fullName, nc);
                }
            } while (loader != ReflectionCacheRegistry.getContextClassLoader( ));
        }
        return result;
    }

    private Class toPrimitiveClass() {
        // The descriptor letter selects the matching primitive Class constant.
        switch (primByteCode(fullName)) {
            case 'C':
                return Character.TYPE;
            case 'S':
                return Short.TYPE;
            case 'Z':
                return Boolean.TYPE;
            case 'B':
                return Byte.TYPE;
            case 'I':
                return Integer.TYPE;
            case 'J':
                return Long.TYPE;
            case 'F':
                return Float.TYPE;
            case 'D':
                return Double.TYPE;
            case 'V':
                return Void.TYPE;
            default:
                assert false;
                return Void.TYPE;
        }
    }

    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof ClassName) {
            ClassName po = (ClassName) o;
            // Compares stripped full names only, so "List<String>" equals "List<Integer>".
            // hashCode uses the same field, which keeps the two consistent.
            return this.fullName.equals(po.fullName);
        }
        return false;
    }

    public boolean fuzzyMatch(ClassName o) {
        // if either is unqualified, compare the unqualified names
        if (!"".equals(packageName) && !"".equals(o.packageName)) {
            return fullName.equals(o.fullName);
        }
        // "Map" against "java.util.Map" compares "Map" with "Map" and matches, and would match a
        // Map in any other package as well.
        return this.name.equals(o.name);
    }

    public int hashCode() {
        return fullName.hashCode();
    }

    /** Return true if the given class name refers to the same type as this
     * name.
     * @param other the other class name
     * @return true the names reference the same class
     */
    public boolean isSameType(ClassName other) {
        return this.equals(other);
    }

    /**
     * Always false in this class, which makes isUnboundGeneric return false as well.
     */
    public boolean isGeneric() {
        return false;
    }

    public boolean isUnboundGeneric() {
        // A generic name counts as unbound when the type itself or any of its parameters has no
        // dot, so a bare name such as "T" makes it unbound.
        if (isGeneric()) {
            ClassName[] params = getParameters();
            if (this.getFullTypeName().indexOf('.') < 0) {
                return true;
            }

            for (int i = 0; i < params.length; i++) {
                if (params[i].getName().indexOf('.') < 0) {
                    return true;
                }
            }
        }
        return false;
    }

    public final boolean isVoid() {
        // Compares against the keyword "void"; the wrapper java.lang.Void does not count.
        return strings[8].equals(this.getName());
    }

    public final boolean isFloatingPoint() {
        return isDouble() || isFloat();
    }

    public final boolean isDouble() {
        String name = this.getName();
        return strings[7].equals(name) || strings[6].equals(name);
    }

    public final boolean isFloat() {
        String name = this.getName();
        return strings[22].equals(name) || strings[28].equals(name);
    }

    public boolean isIntegral() {
        String name = this.getName();
        // Primitive names are checked against int, byte, short and long, and other names against
        // the four matching wrappers. char and Character are excluded.
        return primitive ?
            strings[23].equals(name) || strings[20].equals(name) ||
            strings[21].equals(name) || strings[1].equals(name) :
            (strings[27].equals(name) || strings[26].equals(name) ||
            strings[0].equals(name) || strings[25].equals(name));
    }

    public final boolean isBoolean() {
        String name = this.getName();
        return strings[10].equals(name) || strings[9].equals(name);
    }

    public final boolean isByte() {
        String name = this.getName();
        return strings[20].equals(name) || strings[26].equals(name);
    }

    public final boolean isCharacter() {
        String name = this.getName();
        return strings[12].equals(name) || strings[11].equals(name);
    }

    public final boolean isShort() {
        String name = this.getName();
        return strings[21].equals(name) || strings[25].equals(name);
    }

    public final boolean isInteger() {
        String name = this.getName();
        return strings[23].equals(name) || strings[27].equals(name);
    }

    public final boolean isLong() {
        String name = this.getName();
        return strings[1].equals(name) || strings[0].equals(name);
    }

    public boolean isCategory1Type() {
        return !isCategory2Type();
    }

    public boolean isCategory2Type() {
        // long and double are the two types that take two JVM stack and local-variable slots. The
        // simple name is used, which equals the full name for primitives.
        return primitive && (strings[1].equals(name) ||
            strings[7].equals(name));
    }

    public boolean isBoxedPrimitive() {
        // Matches the exact full name, so an unqualified "Integer" does not count, while
        // "java.lang.Void" does.
        return BOXED_PRIMITIVE_STRINGS.contains(getName());
    }

    public Class unbox() {
        if (isBoxedPrimitive()) {
            // Index 10 is the first letter after "java.lang." in every boxed name. Byte and
            // Boolean share 'B' and are split by the next letter, 'y' for Byte.
            switch (getName().charAt(10)) {
                case 'L':
                    return Long.TYPE;
                case 'B':
                    if (getName().charAt(11) == 'y') {
                        return Byte.TYPE;
                    } else {
                        return Boolean.TYPE;
                    }
                case 'C':
                    return Character.TYPE;
                case 'D':
                    return Double.TYPE;
                case 'F':
                    return Float.TYPE;
                case 'I':
                    return Integer.TYPE;
                case 'S':
                    return Short.TYPE;
                case 'V':
                    return Void.TYPE;
                default:
                    break;
            }
        }
        // Any name that is not boxed, primitives included, throws InternalException.
        throw new InternalException(strings[29] + getName());
    }

    public Class box() {
        if (primitive) {
            // Dispatches on the keyword's first letter and splits byte from boolean by the second.
            // Each wrapper Class is loaded on first use and kept in its static field.
            switch (getName().charAt(0)) {
                case 'l':
                    return javaLangLong == null ?
                        (javaLangLong = loadClass(strings[0])) : javaLangLong;
                case 'b':
                    if (getName().charAt(1) == 'y') {
                        return javaLangByte == null ?
                            (javaLangByte = loadClass(strings[26])) : javaLangByte;
                    } else {
                        return javaLangBoolean == null ?
                            (javaLangBoolean = loadClass(strings[9])) : javaLangBoolean;
                    }
                case 'c':
                    return javaLangCharacter == null ?
                        (javaLangCharacter = loadClass(strings[11])) : javaLangCharacter;
                case 'd':
                    return javaLangDouble == null ?
                        (javaLangDouble = loadClass(strings[6])) : javaLangDouble;
                case 'f':
                    return javaLangFloat == null ?
                        (javaLangFloat = loadClass(strings[28])) : javaLangFloat;
                case 'i':
                    return javaLangInteger == null ?
                        (javaLangInteger = loadClass(strings[27])) : javaLangInteger;
                case 's':
                    return javaLangShort == null ?
                        (javaLangShort = loadClass(strings[25])) : javaLangShort;
                case 'v':
                    return javaLangVoid == null ?
                        (javaLangVoid = loadClass(strings[30])) : javaLangVoid;
                default:
                    break;
            }
        }
        // Reference types, including wrapper names, throw InternalException.
        throw new InternalException(strings[31] + fullName);
    }

    /** Returns the type parameters of this type.
     * @return an empty array, as this type has no parameters.
     */
    public ClassName[] getParameters() {
        return new ClassName[0];
    }

    /** Compares this name with another one by full name.
     */
    public int compareTo(Object o) {
        return COMPARE_BY_NAME.compare(this, o);
    }

    /**
     * Converts a JVM descriptor to source form. Leading '[' characters are counted and added back
     * as "[]" suffixes, and letter codes map to primitive keywords. L, T and Q forms lose their
     * first and last characters and have slashes turned to dots. "[[I" gives "int[][]", and
     * "[Ljava/lang/String;" gives "java.lang.String[]". A name that is empty after the brackets,
     * or starts with any other letter, throws IllegalArgumentException.
     */
    public static String getPrettyTypeName(String typeName) {
        int dims = 0;
        while (typeName.startsWith("[")) {
            dims++;
            typeName = typeName.substring(1);
        }
        if (typeName.length() == 0) {
            throw new IllegalArgumentException(typeName);
        }
        StringBuffer result = new StringBuffer(typeName.length() + 10);
        switch (typeName.charAt(0)) {
            case 'L':
            case 'T':
            case 'Q': {
                String realName = typeName.substring(1, typeName.length() - 1);
                realName = realName.replace('/', '.');
                // A name ending in '>' is treated as having a single type argument, which is
                // converted recursively, and a leading '+' becomes "? extends ".
                // "Ljava/util/List<+Ljava/lang/Number;>;" gives "java.util.List<? extends
                // java.lang.Number>".
                if (realName.endsWith(">")) {
                    int pivot = realName.indexOf('<');
                    result.append(realName.substring(0, pivot + 1));
                    if (realName.charAt(pivot + 1) == '+') {
                        result.append(strings[24]);
                        result.append(getPrettyTypeName(realName.substring(
                            pivot + 2, realName.length() - 1)));
                    } else {
                        result.append(getPrettyTypeName(realName.substring(
                            pivot + 1, realName.length() - 1)));
                    }
                    result.append('>');
                } else {
                    result.append(realName);
                }
            }
            break;
            case 'Z':
                result.append(strings[10]);
                break;
            case 'B':
                result.append(strings[20]);
                break;
            case 'C':
                result.append(strings[12]);
                break;
            case 'S':
                result.append(strings[21]);
                break;
            case 'I':
                result.append(strings[23]);
                break;
            case 'J':
                result.append(strings[1]);
                break;
            case 'V':
                result.append(strings[8]);
                break;
            case 'F':
                result.append(strings[22]);
                break;
            case 'D':
                result.append(strings[7]);
                break;
            default:
                throw new IllegalArgumentException(typeName);
        }
        for (int i = 0; i < dims; i++) {
            result.append('[').append(']');
        }

        return result.toString();
    }

    /** Compare the two strings, ordering numbered inner classes of the same
     * outer class by their number.
     */
    static int compareNames(String n1, String n2) {
        // Numeric ordering applies only when both names have their last '$' or '+' at the same
        // index after the same prefix, and both end in a digit. "Outer$2" against "Outer$10" gives
        // 2 - 10 = -8, so $2 sorts first, whereas string order would put "$10" first. A suffix
        // that does not parse as a number, like "a1", falls back to string comparison. Names
        // without any divider always compare as strings.
        int break1 = findInnerDivider(n1), break2 = findInnerDivider(n2);
        int result;
        if (break1 != break2 || break1 <= -1 ||
            !n1.substring(0, break1).equals(n2.substring(0, break2))) {
            result = n1.compareTo(n2);
        } else if (Character.isDigit(n1.charAt(n1.length() - 1)) &&
            Character.isDigit(n2.charAt(n2.length() - 1))) {
            String digit1 = n1.substring(break1 + 1), digit2 = n2
                .substring(break1 + 1);
            try {
                int d1 = Integer.parseInt(digit1), d2 = Integer
                    .parseInt(digit2);
                result = d1 - d2;
            } catch (NumberFormatException e) {
                result = n1.compareTo(n2);
            }
        } else {
            result = n1.compareTo(n2);
        }
        return result;
    }

    private final boolean isInnerClass;

    /**
     * The trimmed input with slashes turned to dots, still carrying type parameters and any "..."
     * suffix.
     */
    private final String sourceName;

    /**
     * Text after the last dot and the last divider of the full name; it keeps any "[]" suffix.
     */
    private final String name;

    /**
     * Trimmed name without type parameters and with varargs turned into "[]"; equals, hashCode and
     * toString all use it.
     */
    private final String fullName;

    private final String packageName;

    private final String byteCodeName;

    public final boolean primitive;

    /**
     * Number of trailing "[]" pairs, zero for non-arrays.
     */
    private final int arrayDepth;

    /**
     * Loaded lazily by toClass and set to null by the release methods, which is why it is not
     * final.
     */
    Class reflectClass;

    /**
     * Maps each exact string passed to get(String) to its shared instance. It also serves as the
     * lock for get, releaseAllReflection and the cache check in toClass. No code in this class
     * removes entries.
     */
    private static final Map cache = new HashMap(503);

    /**
     * True only after getTypeParameters was found; get(Class) clears it when the type-variable
     * accessors are missing.
     */
    private static boolean java5;
    private static Method getTypeParameters;

    /**
     * Class handles for java.lang types, each filled on first use by the ?: test at its use site
     * and reused afterwards.
     */
    private static Class javaLangClass;
    private static Class javaLangObject;
    private static Class javaLangString;
    private static Class javaLangBoolean;
    private static Class javaLangByte;
    private static Class javaLangCharacter;
    private static Class javaLangShort;
    private static Class javaLangInteger;
    private static Class javaLangLong;
    private static Class javaLangFloat;
    private static Class javaLangDouble;
    private static Class javaLangException;
    private static Class javaLangThrowable;
    private static Class javaLangVoid;

    static {
        // Runs before the constants below, so the reflective getTypeParameters handle and the
        // java5 flag are ready when they call get(Class).
        ReflectionCacheRegistry.register(new ClassNameReflectionCache());

        // Any failure to find the method leaves the generic path disabled.
        try {
            getTypeParameters = (javaLangClass == null ?
                (javaLangClass = loadClass("java.lang.Class")) : javaLangClass)
                .getDeclaredMethod("getTypeParameters", (Class[]) null);
            java5 = true;
        } catch (Exception e) {
            getTypeParameters = null;
            java5 = false;
        }
    }

    /**
     * These constants depend on cache, the string table and the static block above being
     * initialized first, which their textual position guarantees.
     */
    public static final ClassName OBJECT =
        ClassName.get(javaLangObject == null ? (javaLangObject = loadClass("java.lang.Object")) : javaLangObject);
    public static final ClassName STRING =
        ClassName.get(javaLangString == null ? (javaLangString = loadClass("java.lang.String")) : javaLangString);
    /**
     * Class is generic, so with java5 set get(Class) builds "java.lang.Class<T>", while the stored
     * full name is still "java.lang.Class".
     */
    public static final ClassName CLASS =
        ClassName.get(javaLangClass == null ? (javaLangClass = loadClass("java.lang.Class")) : javaLangClass);
    public static final ClassName JL_BOOLEAN =
        ClassName.get(javaLangBoolean == null ? (javaLangBoolean = loadClass(strings[9])) : javaLangBoolean);
    public static final ClassName JL_BYTE =
        ClassName.get(javaLangByte == null ? (javaLangByte = loadClass(strings[26])) : javaLangByte);
    public static final ClassName JL_CHARACTER =
        ClassName.get(javaLangCharacter == null ? (javaLangCharacter = loadClass(strings[11])) : javaLangCharacter);
    public static final ClassName JL_SHORT =
        ClassName.get(javaLangShort == null ? (javaLangShort = loadClass(strings[25])) : javaLangShort);
    public static final ClassName JL_INTEGER =
        ClassName.get(javaLangInteger == null ? (javaLangInteger = loadClass(strings[27])) : javaLangInteger);
    public static final ClassName JL_LONG =
        ClassName.get(javaLangLong == null ? (javaLangLong = loadClass(strings[0])) : javaLangLong);
    public static final ClassName JL_FLOAT =
        ClassName.get(javaLangFloat == null ? (javaLangFloat = loadClass(strings[28])) : javaLangFloat);
    public static final ClassName JL_DOUBLE =
        ClassName.get(javaLangDouble == null ? (javaLangDouble = loadClass(strings[6])) : javaLangDouble);
    public static final ClassName EXCEPTION =
        ClassName.get(javaLangException == null ? (javaLangException = loadClass("java.lang.Exception")) : javaLangException);
    public static final ClassName THROWABLE =
        ClassName.get(javaLangThrowable == null ? (javaLangThrowable = loadClass("java.lang.Throwable")) : javaLangThrowable);

    /**
     * Primitive Class objects are neither arrays nor generic, so these resolve to plain keywords
     * such as "int".
     */
    public static final ClassName BOOLEAN = ClassName.get(Boolean.TYPE);
    public static final ClassName BYTE = ClassName.get(Byte.TYPE);
    public static final ClassName CHAR = ClassName.get(Character.TYPE);
    public static final ClassName SHORT = ClassName.get(Short.TYPE);
    public static final ClassName INT = ClassName.get(Integer.TYPE);
    public static final ClassName LONG = ClassName.get(Long.TYPE);
    public static final ClassName FLOAT = ClassName.get(Float.TYPE);
    public static final ClassName DOUBLE = ClassName.get(Double.TYPE);
    public static final ClassName VOID = ClassName.get(Void.TYPE);

    public static Comparator COMPARE_BY_NAME_WO_PACKAGE = new NameWithoutPackageComparator();

    public static Comparator COMPARE_BY_SIMPLE_NAME = new SimpleNameComparator();

    public static Comparator COMPARE_BY_NAME = new NameComparator();

    /**
     * Rethrows ClassNotFoundException as NoClassDefFoundError with the original exception as its
     * cause, so static initializers can call this without handling a checked exception.
     */
    static Class loadClass(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException classnotfoundexception) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(classnotfoundexception);
        }
    }

    private static char[] toMaskedChars(String s) {
        final char[] chars = s.toCharArray();
        chars[0] = chars.length < 2 ? (char)( chars[0] ^ 0xD ) : chars[0];
        return chars;
    }

    private static String unmaskString( final char[] chars ) {
        switch(42  / 42 ) {
        default: {
            for ( int i = 0, max = chars.length; i < max; i++ ) {
                int mask = i % 5 == 0 ? 0x35 : i % 5 == 1 ? 0x37 :
                           i % 5 == 2 ? 0x68 : i % 5 == 3 ? 0x77 : 0xD;
                chars[ i ] = (char) (chars[ i ] ^ mask);
            }
            return new String(chars).intern( );
        }
        }
    }
}
