package com.lanvotro.common.types;

/**
 * A generic type parameter of a {@link TypeName}, optionally constrained by an
 * extends or super bound.
 */
public class TypeName$Wildcard {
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
	
	public TypeName$Wildcard(String spec) {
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
