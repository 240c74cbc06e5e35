package com.lanvotro.security;

import java.io.File;
import java.io.IOException;
import java.security.PrivilegedAction;

class CanonicalPathAction implements PrivilegedAction {
  private String path;

  public CanonicalPathAction(String path) {
    this.path = path;
  }

  public Object run() {
    // Returns the canonical path, falling back to the absolute path
    //  if canonicalization fails.
    File file = new File(path.replace('/', File.separatorChar));
    
    // paths containing a NUL character are not canonicalized
    if (path.indexOf('\0') >= 0)
      return file.getAbsolutePath().replace(File.separatorChar, '/');
      
    try {
      return file.getCanonicalPath().replace(File.separatorChar, '/');
    } catch (IOException ex) {
      return file.getAbsolutePath().replace(File.separatorChar, '/');
    }
  }
}
