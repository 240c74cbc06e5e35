package com.lanvotro.common.types;

import java.io.File;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Represents the full name of a Java data type, including its package, class 
 * nesting, array length and generic parameters. The following are all valid 
 * type names:
 * <ul>
 * <li>"int"
 * <li>"String[]"
 * <li>"eg.OuterClass.InnerClass"
 * <li>"eg.Generic&lt;String, Integer&gt;"
 * <li>"eg.Generic$Inner$ValueObject&lt;T&gt;[]"
 * </ul>
 * The bytecode name for types can also be loaded, but its representation is not
 * unique and so in some contexts the {@link #get(String)} method should be used.
 */
public class TypeName {
    public static final String DEFAULT_PACKAGE = "";

    public static final String CLASS_EXTENSION;
    public static final String SOURCE_EXTENSION;

    /** For {@link #getName}, include full package name. */
    public static final int PACKAGE = 1 << 0;
    /** For {@link #getName}, include encapsulating class name if type is an inner class. */
    public static final int CONTAINER = 1 << 1;
    /** For {@link #getName}, include array subscripts "[]" if type is an array. */
    public static final int ARRAY = 1 << 2;
    /** For {@link #getName}, include generic type parameters. */
    public static final int GENERICS = 1 << 3;
    
    /** For {@link #getName}, include the package name, inner classes, arrays and generics. */
    public static final int FULL = PACKAGE | CONTAINER | ARRAY | GENERICS; 
    /**
     * For {@link #getName}, include the containing classes, generics and arrays.
     * This constant sets all the include bits except for {@link #PACKAGE}.
     */
    public static final int WO_PACKAGE = CONTAINER | ARRAY | GENERICS;
    /**
     * For {@link #getName}, include the simple/short name of the type with generics and arrays.
     * This constant sets only the {@link #ARRAY} and {@link #GENERICS} bits.
     */
    public static final int SIMPLE = ARRAY | GENERICS;

    /**
     * For {@link #getName}, include the full name of the type without any generics.
     * This constant sets all the include bits except for {@link #GENERICS}.
     */
    public static final int ERASED = PACKAGE | CONTAINER | ARRAY;
    /**
     * For {@link #getName}, include the simple name of the type without any generics.
     * This constant sets all the include bits except for 
     * {@link #PACKAGE}/{@link #CONTAINER}/{@link #GENERICS}.
     */
    public static final int SIMPLE_ERASED = ARRAY;

    /**
     * For {@link #getName}, include the package and containing classes
     * but no parameters or array subscripts.
     */
    public static final int BASE = PACKAGE | CONTAINER;

    private static String[] constantStrings;

    static {
        String[] strings = new String[13];
        
        CLASS_EXTENSION = ".class";
        SOURCE_EXTENSION = ".java";
        
        strings[2] = "The type name must not be null";
        strings[1] = "Invalid type name '";
        strings[0] = "[]";
        strings[3] = "...";

        strings[6] = "int";
        strings[9] = "byte";
        strings[5] = "boolean";
        strings[4] = "short";
        strings[12] = "char";
        strings[11] = "long";
        strings[7] = "float";
        strings[10] = "double";
        strings[8] = "void";
        
        constantStrings = strings;
    }

    private final String packageName;
    private final String simpleClassName;
    private final String fullClassName;
    private final String simpleTypeName;
    private final String fullTypeName;
    private final Wildcard[] genericParameters;
    private final String bytecodeName;
    private final boolean primitive;
    private final int arrayDepth;
    private final TypeName containingClass;

    private static final Set PRIMITIVES = new HashSet(Arrays.asList(
            new String[] { 
              constantStrings[ 6], 
              constantStrings[11], 
              constantStrings[ 4], 
              constantStrings[ 9], 
              constantStrings[ 5], 
              constantStrings[ 7], 
              constantStrings[10], 
              constantStrings[12], 
              constantStrings[ 8]
            }));

    private static final Map cache = new HashMap(503);

    public static final TypeName OBJECT = TypeName.get("java.lang.Object");
    public static final TypeName STRING = TypeName.get("java.lang.String");
    public static final TypeName EXCEPTION = TypeName.get("java.lang.Exception");
    public static final TypeName THROWABLE = TypeName.get("java.lang.Throwable");

    public static final TypeName VOID = TypeName.get(constantStrings[ 8]);

    private TypeName(String typeName) {
        String normalized = normalizeAndValidate(typeName);
        
        // count trailing "[]" pairs
        int arrayCnt = 0;
        for (int len = normalized.length(); len > 2; len -= 2) {
            if (normalized.charAt(len - 1) == ']' && normalized.charAt(len - 2) == '[') {
                arrayCnt++;
            } else {
                break;
            }
        }
        this.arrayDepth = arrayCnt;
        this.fullClassName = erase(normalized).trim ();
        int end = this.fullClassName.lastIndexOf('.');
        this.packageName = end < 0 ? DEFAULT_PACKAGE : this.fullClassName.substring(0, end);
        String simpleName = this.fullClassName.substring(end + 1);
        this.simpleClassName = simpleName.substring(findInnerDivider(simpleName) + 1);
        this.primitive = Character.isLowerCase(fullClassName.charAt(0)) && PRIMITIVES.contains(fullClassName);
        
        if (isArray()) {
            // fullTypeName is not set yet: the erased component has the same bytecode name
            this.bytecodeName = new StringBuffer("[").append(get(fullClassName.substring(0,
                    fullClassName.length() - 2)).getBytecodeName()).toString();
            
        } else if (this.primitive) {
            this.bytecodeName = String.valueOf(primByteCode(this.fullClassName));
            
        } else {
            this.bytecodeName = new StringBuffer().append('L'
                    ).append(this.fullClassName.replace('.', '/')).append(';').toString();
        }
        
        
        if (normalized.indexOf('<') >= 0) {
            this.fullTypeName = normalized;
            StringBuffer sb = new StringBuffer(getName(CONTAINER));
            String inner = findInnerClass(normalized);
            this.containingClass = inner.equals(normalized) ? null : get(normalized.substring(0, normalized.length() - inner.length() - 1));
            this.genericParameters = findTypeParameters(inner, sb, arrayCnt);
            this.simpleTypeName = sb.toString();
            
        } else {
            this.fullTypeName = this.fullClassName;
            this.simpleTypeName = this.simpleClassName;
            this.genericParameters = new Wildcard[0];
            int idx = findInnerDivider(this.fullClassName);
            this.containingClass = idx <= this.fullClassName.lastIndexOf('.') + 1 ? null : get(this.fullClassName.substring(0, idx));
        }
    }

    private static Wildcard[] findTypeParameters(String inner, StringBuffer simpleTypeName, int arrayCnt) {
        simpleTypeName.append('<');
        String innerParams = inner.substring(inner.indexOf('<') + 1, inner.lastIndexOf('>'));
        String[] params = splitParams(innerParams);
        Wildcard[] genericParameters = new Wildcard[params.length];
        for (int i = 0; i < params.length; i++) {
            if (i > 0) {
                simpleTypeName.append(',');
            }
            genericParameters[i] = new Wildcard(params[i]);
            simpleTypeName.append(genericParameters[i].getName(SIMPLE));
        }
        simpleTypeName.append('>');
        for (int i = 0; i < arrayCnt; i++) {
            simpleTypeName.append(constantStrings[ 0]);
        }
        return genericParameters;
    }


    private static String normalizeAndValidate(String typeName) {
        if (typeName == null) {
            throw new IllegalArgumentException(constantStrings[ 2]);
        }
        if (typeName.indexOf(' ') >= 0) {
            StringBuffer remBuf = new StringBuffer(typeName.length());
            char[] chars = typeName.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                char ch = chars[i];
                if (ch == '$' && i > 0 && chars[i - 1] == '$') {
                    continue;
                }
                if (ch == ' ' && (0 == i || (i + 1) == chars.length
                        || chars[i - 1] == ' ' || chars[i - 1] == ','
                        || chars[i + 1] == ',')) {
                    continue;
                }
                remBuf.append(ch);
            }
            typeName = remBuf.toString();
        }
        if (typeName.endsWith(constantStrings[ 3])) {
            typeName = new StringBuffer().append(typeName.substring(0, typeName
                    .length() - 3)).append(constantStrings[ 0]).toString();
        }
        if (typeName.length() == 0 || typeName.charAt(0) == '<'
                || typeName.endsWith(".") || typeName.indexOf('\0') >= 0) {
            throw new IllegalArgumentException(new StringBuffer().append(
                    constantStrings[ 1]).append(typeName).append("'").toString());
        }
        return typeName;
    }

    private static String erase(String type) {
        if (type.indexOf('<') < 0)
            return type;
        char[] chars = type.toCharArray();
        int depth = 0;
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < chars.length; i++) {
            char ch = chars[i];
            switch (ch) {
            case '<':
                depth++;
                break;
            case '>':
                depth--;
                break;
            default:
                if (depth == 0)
                    result.append(ch);
            }
        }
        return result.toString();
    }

    /**
     * Retrieves the most type name to represent the java data type represented
     * by the input java type name string, which should be compatible with the
     * Java language syntax. This is the full name name of the type, including
     * its package and, if it is a nested type, its surrounding class. In
     * addition, if it is a generic type, the full name will also include the
     * type arguments.
     * 
     * @param typeName
     *            the unique name of the type, e.g. "java.lang.String",
     *            "java.util.Map$Entry", "List&lt;T&gt;[]"
     * @return the immutable TypeName object
     */
    public static TypeName get(String typeName) {
        synchronized (cache) {
            TypeName result = (TypeName) cache.get(typeName);
            if (result == null)
                cache.put(typeName, result = new TypeName(typeName));
            return result;
        }
    }

    /**
     * Retrieves the most type name to represent the java data type represented
     * by the input java type name string, which should be compatible with the
     * Java language syntax. This is the full name name of the type, including
     * its package and, if it is a nested type, its surrounding class. In
     * addition, if it is a generic type, the full name will also include the
     * type arguments.
     * 
     * @param clazz
     *            Class representing data type
     * @return the immutable TypeName object
     */
    public static TypeName get(Class clazz) {
        if (clazz.isArray()) {
            int arrayCount = 0;
            while (clazz.isArray()) {
                arrayCount++;
                clazz = clazz.getComponentType();
            }
            StringBuffer typeName = new StringBuffer(clazz.getName());
            for (int i = 0; i < arrayCount; i++)
                typeName.append(constantStrings[ 0]);
            return get(typeName.toString());
        } 
        return get(clazz.getName());
    }

    public static TypeName fromBytecode(String byteCode) {
        int arrayDepth = 0;
        while (byteCode.startsWith("[")) {
            byteCode = byteCode.substring(1);
            arrayDepth++;
        }
        if (byteCode.length() == 0)
            throw new IllegalArgumentException(byteCode);
        StringBuffer type = new StringBuffer(byteCode.length() + 10);
        switch (byteCode.charAt(0)) {
        case 'B':
            type.append(constantStrings[ 9]);
            break;
        case 'C':
            type.append(constantStrings[12]);
            break;
        case 'D':
            type.append(constantStrings[10]);
            break;
        case 'F':
            type.append(constantStrings[ 7]);
            break;
        case 'I':
            type.append(constantStrings[ 6]);
            break;
        case 'J':
            type.append(constantStrings[11]);
            break;
        case 'S':
            type.append(constantStrings[ 4]);
            break;
        case 'V':
            type.append(constantStrings[ 8]);
            break;
        case 'Z':
            type.append(constantStrings[ 5]);
            break;
        case 'L':
        case 'Q':
            type.append(byteCode.substring(1, byteCode.length() - 1).replace(
                    '/', '.'));
            break;
        default:
            throw new IllegalArgumentException(byteCode);
        }
        for (int i = 0; i < arrayDepth; i++)
            type.append('[').append(']');
        return TypeName.get(type.toString());
    }

    /**
     * Indicates whether the string represented by this typename is a valid Java
     * type name.
     * 
     * @return true if the string is valid, false otherwise
     */
    public boolean isValid() {
        char[] name = fullClassName.substring(0, fullClassName.length() - 2 * arrayDepth).toCharArray();
        if (!Character.isJavaIdentifierStart(name[0])) {
            return false;
        }
        for (int i = 1; i < name.length; i++) {
            if (!Character.isJavaIdentifierPart(name[i])
                    && (name[i] != '.' || name[i - 1] == '.')) {
                return false;
            }
        }
        return true;
    }

    /**
     * Indicates whether this type is an array.
     * 
     * @return true if this type is an array, false otherwise
     */
    public boolean isArray() {
        return arrayDepth > 0;
    }

    /**
     * Returns the number of array dimensions for this type.
     * 
     * @return Zero if not array, otherwise the number of dimensions.
     */
    public int getArrayDims() {
        return this.arrayDepth;
    }

    /**
     * Returns the component type of this type, if it is an array. Otherwise
     * null is returned.
     * 
     * @return the component type, if this is an array, otherwise null
     */
    public TypeName getComponentType() {
        return arrayDepth <= 0 ? null : get(fullTypeName.substring(0,
                fullTypeName.length() - 2));
    }

    /**
     * Returns the base type, which basically strips all arrays and generic
     * parameters from this type name.
     * 
     * @return the component type if this is an array, otherwise the type
     *         itself.
     */
    public TypeName getBaseType() {
        return !isArray() && !isGeneric() ? this : get(fullClassName.substring(0, fullClassName.length() - 2 * arrayDepth));
    }

    /**
     * Indicates whether this type is a nested/inner class or not.
     * 
     * @return true if this type is a nested/inner class, false otherwise
     */
    public boolean isInnerClass() {
        return containingClass != null;
    }
    
    /**
     * Indicates whether this type is anonymous or not.
     * @return True if anonymous, false if normal class.
     */
    public boolean isAnonymous() {
        // fixme: this makes the simplifying assumption that classname starting
        // with a numeric is anonymous.
        boolean isAnon = this.simpleClassName.length() == 0
                || Character.isDigit(this.simpleClassName.charAt(0));
        TypeName container = getContainingClass();
        return isAnon || (container != null && container.isAnonymous());
    }

    /**
     * Returns the containing class of an inner class, if any.
     * @return the containing class, if this is an inner class otherwise null
     */
    public TypeName getContainingClass() {
        return containingClass;
    }

    private static int findInnerDivider(String name) {
        return name.lastIndexOf('$');
    }
    
    /**
     * Retrieves the outermost class type of this type. If the type is already a
     * toplevel class, then it is returned as is. Otherwise the outermost
     * containing class is returned.
     * 
     * @return the immutable TypeName for the outermost class type
     */
    public TypeName getOutermostClass() {
        TypeName type = this;
        while (type != null && type.isInnerClass()) {
            type = type.getContainingClass();
        }
        return type;
    }

    /**
     * Retrieves the name of the package in which this java type is defined.
     * 
     * @return the package name, defaults to empty string if none
     */
    public String getPackageName() {
        return packageName;
    }

    /**
     * Retrieves the name of this java type that include the specified elements
     * of the type name. The elements are specified by using the values of this
     * class present in <code>select</code> which is a bitwise OR (i.e. '|')
     * combination of the values or their complement (which is '~').
     * 
     * @param select
     *            A mask that indicates which of the various options should be
     *            include in the name that is retrieved.
     * @return the name of the type with the options specified through the
     *         <code>select</code> mask.
     */
    public String getName(int select) {
        switch (select) {
        case FULL:
            return fullTypeName;
        case ERASED:
            return fullClassName;
        case SIMPLE:
            return simpleTypeName;
        case SIMPLE_ERASED:
            return simpleClassName;
        default:
            break;
        }
        StringBuffer buf = new StringBuffer(fullTypeName.length());
        if ((select & CONTAINER) != 0 && containingClass != null) {
            buf.append(containingClass.getName(select)).append('$');
        } else if ((select & PACKAGE) != 0 && packageName != DEFAULT_PACKAGE) {
            buf.append(packageName).append('.');
        }
        if (isArray()) {
            buf.append(simpleClassName.substring(0,
                    simpleClassName.length() - 2 * arrayDepth));
        } else {
            buf.append(simpleClassName);
        }
        if ((select & GENERICS) != 0 && genericParameters.length > 0) {
            buf.append('<').append(genericParameters[0].getName(select));
            for (int i = 1; i < genericParameters.length; i++)
                buf.append(',').append(genericParameters[i].getName(select));
            buf.append('>');
        }
        if ((select & ARRAY) != 0) {
            for (int i = 0; i < arrayDepth; i++) {
                buf.append(constantStrings[ 0]);
            }
        }
        return buf.toString();
    }

    /**
     * Retrieves the JVM bytecode name for the type.
     * 
     * @return the human form of the JVM bytecode for this type name
     */
    public String getBytecodeName() {
        return this.bytecodeName;
    }

    private static char primByteCode(String name) {
        switch (name.charAt(0)) {
        case 'b':
            return name.charAt(1) == 'o' ? 'Z' : 'B';
        case 'c':
            return 'C';
        case 'd':
            return 'D';
        case 'f':
            return 'F';
        case 'i':
            return 'I';
        case 'l':
            return 'J';
        case 's':
            return 'S';
        case 'v':
            return 'V';
        default:
            assert false : name;
        }
        return 'V';
    }

    public String getClassFileName() {
        return new StringBuffer().append(getName(BASE).replace('.', '/')).append(CLASS_EXTENSION).toString();
    }

    public String getSourceFileName() {
        return getSourceFileName(null);
    }

    public String getSourceFileName(String sourceFileName) {
        if (sourceFileName == null) {
            TypeName outerClass = this;
            while (outerClass.isInnerClass()) {
                outerClass = outerClass.getContainingClass();
            }
            return new StringBuffer().append(outerClass.getName(BASE).replace('.', '/')).append(SOURCE_EXTENSION).toString();
        }
        sourceFileName = new File(sourceFileName).getName();
        return packageName.length() > 0 ? new StringBuffer().append(packageName.replace('.', '/')).append('/').append(sourceFileName).toString() : sourceFileName;
    }

    /**
     * Indicates whether this type name represents one of the primitive types.
     * 
     * @return true if this name represents a primitive type, false otherwise
     */
    public boolean isPrimitive() {
        return this.primitive;
    }

    /**
     * Indicates whether the input object is an instance of this type.
     * 
     * @param obj
     *            the object to match against this type
     * @return true if the object is an instanceof this type, false otherwise
     */
    public boolean isInstance(Object obj) throws ClassNotFoundException {
        if (this.primitive) {
            switch (primByteCode(fullClassName)) {
            case 'Z':
                return obj instanceof Boolean;
            case 'B':
                return obj instanceof Byte;
            case 'S':
                return obj instanceof Short;
            case 'I':
                return obj instanceof Integer;
            case 'J':
                return obj instanceof Long;
            case 'F':
                return obj instanceof Float;
            case 'D':
                return obj instanceof Double;
            case 'C':
                return obj instanceof Character;
            case 'V':
                return obj instanceof Void;
            default:
                assert false;
                return false;
            }
        }
        return this.toClass().isInstance(obj);
    }

    public String toString() {
        return fullTypeName;
    }

    public Class toClass() throws ClassNotFoundException {
        if (isPrimitive()) {
            switch (primByteCode(fullClassName)) {
            case 'Z':
                return boolean.class;
            case 'B':
                return byte.class;
            case 'S':
                return short.class;
            case 'I':
                return int.class;
            case 'J':
                return long.class;
            case 'F':
                return float.class;
            case 'D':
                return double.class;
            case 'C':
                return char.class;
            case 'V':
                return void.class;
            default:
                assert false;
                return void.class;
            }
        }
        if (isArray())
            return Array.newInstance(getComponentType().toClass(), 0).getClass();
        return Class.forName(fullClassName, true, Thread.currentThread().getContextClassLoader());
    }

    /**
     * Determines if the specified object is equal to this
     */
    public boolean equals(Object other) {
        if (other == this)
            return true;
        if (other instanceof TypeName) {
            TypeName otherName = (TypeName) other;
            return this.fullClassName.equals(otherName.fullClassName);
        }
        return false;
    }

    /**
     * Compares 2 type names with the option to ignore package names. If either
     * name is in the default package only the simple names are compared,
     * otherwise the full class names are compared.
     * 
     * @param other
     *            OtherName
     * @return TRUE if the names match.
     */
    public boolean fuzzyMatch(TypeName other) {
        if (!DEFAULT_PACKAGE.equals(this.packageName) && !DEFAULT_PACKAGE.equals(other.packageName))
            return this.fullClassName.equals(other.fullClassName);
        return this.simpleClassName.equals(other.simpleClassName);
    }

    public int hashCode() {
        return fullClassName.hashCode();
    }

    public boolean isSameType(TypeName other) {
        return fullTypeName.equals(other.fullTypeName);
    }

    public boolean isUnboundGeneric() {
        if (!isGeneric())
            return false;

        Wildcard[] bindings = getParameters();
        if (fullTypeName.indexOf('.') < 0)
            return true;
        for (int i = 0; i < bindings.length; i++)
            if (bindings[i].getConstraintType() == Wildcard.CONSTRAINT_EQUALS
                    && bindings[i].getConstraint().getPackageName() == DEFAULT_PACKAGE)
                return true;
        return false;
    }

    /**
     * Compares 2 typenames by name using {@link #COMPARE_BY_NAME}.
     * 
     * @param other
     *            the other object to compare to
     * @return COMPARE_BY_NAME.compare(this,other)
     */
    public int compareTo(Object other) {
        return COMPARE_BY_NAME.compare(this, other);
    }

    /**
     * Comparator to compare names without package by NAME/INDEX. The INDEX is the
     * numeric index assigned to anonymous classes.
     */
    public static Comparator COMPARE_BY_NAME_WO_PACKAGE = new Comparator() {
        public int compare(Object first, Object second) {
            TypeName n1 = (TypeName) first;
            TypeName n2 = (TypeName) second;
            return compareNames(n1.getName(WO_PACKAGE), n2.getName(WO_PACKAGE));
        }
    };

    public static Comparator COMPARE_BY_SIMPLE_NAME = new Comparator() {
        public int compare(Object first, Object second) {
            TypeName n1 = (TypeName) first;
            TypeName n2 = (TypeName) second;
            return compareNames(n1.getName(SIMPLE), n2.getName(SIMPLE));
        }
    };

    /**
     * Compare 2 typenames by full name
     */
    public static Comparator COMPARE_BY_NAME = new Comparator() {
        public int compare(Object first, Object second) {
            TypeName n1 = (TypeName) first;
            TypeName n2 = (TypeName) second;
            return compareNames(n1.getName(FULL), n2.getName(FULL));
        }
    };

    private static int compareNames(String name1, String name2) {
        int separator1 = findInnerDivider(name1);
        int separator2 = findInnerDivider(name2);
        if (separator1 == separator2 && separator1 > -1) {
            if (name1.substring(0, separator1).equals(name2.substring(0, separator2))
                && Character.isDigit(name1.charAt(name1.length() - 1))
                && Character.isDigit(name2.charAt(name2.length() - 1))) {
                String num1 = name1.substring(separator1 + 1);
                String num2 = name2.substring(separator1 + 1);
                try {
                    return Integer.parseInt(num1) - Integer.parseInt(num2);
                } catch (NumberFormatException ex) {
                    // not numeric, fall back to plain comparison
                }
            }
        }
        return name1.compareTo(name2);
    }

    private static String findInnerClass(String fullTypeName) {

        int level = 0;
        for (int i = fullTypeName.length() - 1; i >= 0; i--) {
            switch (fullTypeName.charAt(i)) {
            case '>':
                level--;
                break;
            case '<':
                level++;
                break;
            case '$':
                if (level == 0)
                    return fullTypeName.substring(i + 1);
                break;
            }
        }
        return fullTypeName;
    }

    private static String[] splitParams(String params) {
        ArrayList pieces = new ArrayList();
        int start = 0, level = 0;
        for (int i = 0; i < params.length(); i++) {
            switch (params.charAt(i)) {
            case '>':
                level--;
                break;
            case '<':
                level++;
                break;
            case ',':
                if (level == 0) {
                    pieces.add(params.substring(start, i));
                    start = i + 1;
                }
                break;
            }
        }
        if (params.length() > start) {
            pieces.add(params.substring(start));
        }
        return (String[]) pieces.toArray(new String[pieces.size()]);
    }

    public Wildcard[] getParameters() {
        return this.genericParameters;
    }

    public boolean isGeneric() {
        return this.genericParameters.length > 0;
    }
  
  /** Decodes an encoded constant string. */
  private static String decodeChars(char[] chars) {
    for (int i = 0; chars.length > i; i++) {
      int key;
      switch (i % 5) {
      case 0:
        key = 92;
        break;
      case 1:
        key = 91;
        break;
      case 2:
        key = 116;
        break;
      case 3:
        key = 67;
        break;
      default:
        key = 82;
        break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }

    return new String(chars).intern();
  }

  private static char[] stringToChars(String text) {
    char[] ret=text.toCharArray();
    if (ret.length < 2) {
      ret[0] ^= 82;
    }
    return ret;
  }

    /**
     * A generic type parameter of a {@link TypeName}, optionally constrained by an
     * extends or super bound.
     */
    public static class Wildcard {
        private final String var;
        private final TypeName constraint;
        private final int constraintType;

        public static final int CONSTRAINT_EQUALS = 0;
        public static final int CONSTRAINT_EXTENDS = 1;
        public static final int CONSTRAINT_SUPER = 2;

        private static String[] wildcardStrings;

        static {
            wildcardStrings = new String[] {
                " extends ", 
                " super "};
        }

        public Wildcard(String spec) {
            int pos, ext = spec.indexOf (wildcardStrings [0]);
            if ((pos = spec.indexOf (wildcardStrings [1])) > 0 && (ext <= 0 || pos < ext))	{
                this.constraintType = CONSTRAINT_SUPER;
                this.constraint = TypeName.get (spec.substring (pos + 7));
                this.var = spec.substring (0, pos);
            }
            else if ((pos = spec.indexOf (wildcardStrings[0])) > 0) {
                this.constraintType = CONSTRAINT_EXTENDS;
                this.constraint = TypeName.get (spec.substring (pos + 9));
                this.var = spec.substring (0, pos);
            }
            else {
                this.constraintType = CONSTRAINT_EQUALS;
                this.constraint = TypeName.get (spec);
                this.var = null;
            }
        }
        public String getVar() {
            return this.var;
        }
        public TypeName getConstraint() {
            return this.constraint;
        }
        public int getConstraintType() {
            return this.constraintType;
        }
        /**
         * Retrieves the name of this wildcard type with the selected options.
         * @param select The elements to include in the names depending on the constants defined in the class.
         * @return The name of the type that includes the selected options.
         */
        public String getName(int select) {
            switch (this.constraintType) {
                case CONSTRAINT_EQUALS:
                    return this.constraint.getName(select);					
                case CONSTRAINT_EXTENDS:
                    return new StringBuffer(this.var)
                                    .append(wildcardStrings[0])
                                    .append(this.constraint.getName(select))
                                    .toString();					
                case CONSTRAINT_SUPER:
                    return new StringBuffer(this.var)
                                    .append(wildcardStrings[1])
                                    .append(this.constraint.getName(select))
                                    .toString();				
                default:
                    throw new IllegalStateException();
            }
        }		
        public String toString() {
            return getName(TypeName.FULL);
        }
        /** Decodes an encoded constant string. */
        private static String decodeChars(char[] chars) {
            for (int i = 0; chars.length > i; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 57;
                        break;
                    case 1:
                        key = 79;
                        break;
                    case 2:
                        key = 104;
                        break;
                    case 3:
                        key = 86;
                        break;
                    default:
                        key = 32;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }

            return new String(chars).intern();
        }

        private static char[] stringToChars(String text) {
            char[] ret=text.toCharArray();
            if (ret.length < 2) {
                ret[0] ^= 32;
            }
            return ret;
        }

    }
}
