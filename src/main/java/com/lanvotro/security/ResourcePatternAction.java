package com.lanvotro.security;

import java.security.PrivilegedAction;

class ResourcePatternAction implements PrivilegedAction {
  private final String path;
  
  ResourcePatternAction(String path) {
    this.path = path;
  }
  
  public Object run() {
    if(path.equals(magic[1])) return new AnyPathPattern(null);
    
    if(path.startsWith(magic[0])) return new WildcardPathPattern(path);

    else if(path.length() >= 2 && path.charAt(path.length()-1) == '*' 
            && path.charAt(path.length()-2) == '/') {
      return new DirectChildPattern(PathPattern.normalize(path));
    }
    
    else if(path.length() >= 2 && path.charAt(path.length()-1) == '-' 
             && path.charAt(path.length()-2) == '/') {
      return new RecursivePathPattern(PathPattern.normalize(path));
    }
    
    else if(path.indexOf('*') >= 0) 
      return new WildcardPathPattern(PathPattern.normalize(path));
    else
      return new ExactPathPattern(PathPattern.normalize(path));
  }
  
  /**
   * Turns a string into an array of characters.  If the string passed in
   * is less than two characters, the first character is turned into the 
   * (charCode ^ 59).
   */
   private static char[] toScrambledChars(String mangled) {
    char[] unpacked = mangled.toCharArray();
    if(unpacked.length < 2) unpacked[0] ^= 59;
    return unpacked;
  }

  /**
   * Destructively unscrambles an array of characters and returns an
   * interned string.
   */
   private static String unscramble(char[] stripped) {
    for(int descram = 0, descram_len=stripped.length; descram_len > descram; descram++) {
      switch(descram % 5) {
        case 0: stripped[descram] ^= 121; break;
        case 1: stripped[descram] ^= 80; break;
        case 2: stripped[descram] ^= 26; break;
        case 3: stripped[descram] ^= 96; break;
        default: stripped[descram] ^= 59; break;
      }
    }
    return(new String(stripped).intern());
  }

  private static String[] magic = new String[] {
    "**",
    "<<ALL FILES>>",
  };
}
