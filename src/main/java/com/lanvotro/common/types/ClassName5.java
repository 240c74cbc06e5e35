package com.lanvotro.common.types;

/**
 * A class name that keeps its Java 5 generic form, such as
 * <code>java.util.List&lt;java.lang.String&gt;</code>, beside the erased
 * name that {@link ClassName} keeps.
 */
public class ClassName5 extends ClassName {
    /**
     * Generic form of the name, always non-null. It is set once in either constructor, and
     * isGeneric, getSimpleTypeName and getParameters all read it.
     */
    private final String fullTypeName;

    /** Create a name from its source, reflection or bytecode form, which may
     * carry type parameters.
     * @param name the name of the type.
     */
    public ClassName5(String name) {
        super(name);
        String source = getSourceName();
        // A source form without '<' has no type parameters, so the generic form is just the erased
        // name.
        if (source.indexOf('<') < 0) {
            this.fullTypeName = getName();
        } else if (source.endsWith("...")) {
            this.fullTypeName = source.substring(0, source.length() - 3) + "[]";
        } else {
            this.fullTypeName = source;
        }
    }

    /** Create a name whose erased form is the declared name and whose generic
     * form is the given full type name.
     * @param declaredName the name of the type as declared.
     * @param fullTypeName the full name of the type with its type parameters.
     */
    public ClassName5(String declaredName, String fullTypeName) {
        super(declaredName);
        // Taken as given, so isGeneric depends only on whether this string contains '<'.
        this.fullTypeName = fullTypeName;
    }

    public String getFullTypeName() {
        return fullTypeName;
    }

    public String getSimpleTypeName() {
        return TypeName.get(fullTypeName).getName(TypeName.SIMPLE);
    }

    public boolean isGeneric() {
        return fullTypeName.indexOf('<') >= 0;
    }

    /** Returns the type parameters of this type: for a wildcard or a bounded
     * variable its bound.
     * @return the type parameters, or an empty array if there are none.
     */
    public ClassName[] getParameters() {
        // A wildcard or bounded variable contributes its bound, so "List<? extends Number>" gives
        // Number.
        TypeName.Wildcard[] params = TypeName.get(fullTypeName).getParameters();
        ClassName[] result = new ClassName[params.length];
        for (int i = 0; i < params.length; i++) {
            result[i] = ClassName.get(
                params[i].getConstraint().getName(TypeName.FULL));
        }
        return result;
    }
}
