/*
 * Path pattern that matches every non-null name and always prints itself as the fixed all-files
 * marker.
 */
package com.lanvotro.security;

class AnyPathPattern extends PathPattern {

  private AnyPathPattern() {
  }

  // Package-level entry to the private constructor.
  AnyPathPattern( ResourcePatternAction action ) {
    // The action argument is ignored and construction delegates to the private no-argument
    // constructor, so every instance is stateless and behaves the same.
    this();
  }

  public boolean matches( String objectToCheck ) {
    // Null is the only input that is rejected; an empty string matches too.
    return objectToCheck != null;
  }

  private static String DISPLAY_NAME = "<<ALL FILES>>";

  public String toString() {
    return DISPLAY_NAME;
  }

    private static char[] toXorChars(String s){
        char[] c = s.toCharArray();
        if( c.length < 2){
            c[0] ^= '3';
        }
        return c;
    }

    private static String decodeString(char[] c) {
		for (int i = 0, len = c.length; i < len; i++) {
			c[i] ^= "p\u0017?}3"  .charAt(i%5);
		}
        return new String(c).intern();
	}

}
