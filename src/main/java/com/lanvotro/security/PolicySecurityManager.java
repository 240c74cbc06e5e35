package com.lanvotro.security;

import java.io.FileDescriptor;
import java.lang.reflect.ReflectPermission;
import java.security.AccessController;
import java.security.Permission;

/**
 * A SecurityManager that only enforces checks while the policy is installed
 * and the caller is not inside a privileged block.
 */
public class PolicySecurityManager extends SecurityManager {

  public void checkRead(String file) {
    if(!AgPolicy.isInstalled() || AgPolicy.inPrivilegedBlock()) {
      // allowed
    } else {
      super.checkRead(file);
    }
  }
  
  public void checkRead(String file, Object context) {
    if(!AgPolicy.isInstalled() || AgPolicy.inPrivilegedBlock()) {
      // allowed
    } else {
      super.checkRead(file, context);
    }
  }

  public void checkRead(FileDescriptor fd) {
    if(!AgPolicy.isInstalled() || AgPolicy.inPrivilegedBlock()) {
      // allowed
    } else {
      super.checkRead(fd);
    }
  }

  public void checkMemberAccess(Class clazz, int which) {
    // Member access through reflection is always allowed.
  }
  
  public void checkPermission(java.security.Permission perm) {
    
    if(!AgPolicy.isInstalled() || AgPolicy.inPrivilegedBlock()) {
    
      // everything is allowed
    
    } else if(perm instanceof RuntimePermission 
              && perm.getName().startsWith(permissionPrefix)) {
              
      // granted runtime permission
      
    } else if(perm instanceof ReflectPermission) {
    
      // reflection is always allowed
      
    } else
      AccessController.checkPermission(perm);
  }
  
  /**
   * Prefix of runtime permission names that are always granted.
   */
  private static String permissionPrefix = 
    "accessClassInPackage.";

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
        case 0: stripped[descram] ^= 38; break;
        case 1: stripped[descram] ^= 5; break;
        case 2: stripped[descram] ^= 47; break;
        case 3: stripped[descram] ^= 31; break;
        default: stripped[descram] ^= 59; break;
      }
    }
    return(new String(stripped).intern());
  }
}
