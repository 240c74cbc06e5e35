package com.lanvotro.security;

class DirectChildPattern extends PathPattern {

  private final String prefix;
  private static String REQUIRED_SUFFIX = "/*";

  public DirectChildPattern( String resourceName ) {
    // The suffix is checked only when assertions are enabled; otherwise the last character of any
    // name is dropped without a check.
    assert resourceName.endsWith(REQUIRED_SUFFIX);
      prefix = resourceName.substring(0, resourceName.length() - 1);
  }

  public boolean matches( String objectToCheck ) {
      // With prefix "/tmp/": "/tmp/a" matches, "/tmp/" fails the length check, and "/tmp/a/b"
      // fails because the remainder "a/b" contains a SEPARATOR.
      return objectToCheck != null && objectToCheck.startsWith( prefix ) &&
          objectToCheck.length() > prefix.length() &&
          objectToCheck.substring(prefix.length()).indexOf( SEPARATOR ) < 0;
  }

  public String toString() {
    return new StringBuffer().append( prefix ).append( '*' ).toString();
  }

    private static char[] toXorChars(String s){
        char[] c = s.toCharArray();
        if( c.length < 2){
            c[0] ^= 'g';
        }
        return c;
    }

    private static String decodeString(char[] c) {
		for (int i = 0, len = c.length; i < len; i++) {
			c[i] ^= "\u0010\u001EN_g"  .charAt(i%5);
		}
        return new String(c).intern();
	}

}
