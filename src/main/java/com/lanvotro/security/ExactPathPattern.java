/*
 * Path pattern matching one name by exact, case-sensitive string equality; null never matches.
 */
package com.lanvotro.security;

class ExactPathPattern extends PathPattern {

  private final String name;

  public ExactPathPattern( String inName ) {
    name = inName;
  }

  public boolean matches(String objectToCheck) {
      return objectToCheck != null && objectToCheck.equals( name );
  }

  public String toString() {
    return name;
  }
}
