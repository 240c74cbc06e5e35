package com.lanvotro.security;

import java.security.PrivilegedAction;

class SystemPropertyAction implements PrivilegedAction {

  private SystemPropertyAction() {
  }
  
  /**
   * Get the system property.
   *
   * @return the system property value
   */
  public Object run() {
    return System.getProperty(propertyName);
  }

  SystemPropertyAction(ResourcePatternAction unused) {
    this();
  }
  
  /** Property Name to be got */
  private static String propertyName = 
    "user.dir";
  
  /**
   * Turns a string into an array of characters.  If the string passed in
   * is less than two characters, the first character is turned into the 
   * (charCode ^ 14).
   */
  private static char[] toScrambledChars(String mangled) {
    char[] unpacked = mangled.toCharArray();
    if(unpacked.length < 2) unpacked[0] ^= 14;
    return unpacked;
  }

  /**
   * Destructively unscrambles an array of characters and returns an
   * interned string.
   */
  private static String unscramble(char[] stripped) {
    for(int descram = 0, descram_len=stripped.length; descram_len > descram; descram++) {
      switch(descram % 5) {
        case 0: stripped[descram] ^= 89; break;
        case 1: stripped[descram] ^= 93; break;
        case 2: stripped[descram] ^= 73; break;
        case 3: stripped[descram] ^= 25; break;
        default: stripped[descram] ^= 14; break;
      }
    }
    return(new String(stripped).intern());
  }
}
