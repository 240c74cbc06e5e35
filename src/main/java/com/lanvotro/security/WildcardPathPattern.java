/*
 * Path pattern that keeps its text unchanged and hands non-null names to PathPattern's wildcard
 * matcher, where '*' stays within one path segment and '**' may cross separators.
 */
package com.lanvotro.security;

class WildcardPathPattern extends PathPattern {

  private final String pattern;

  public WildcardPathPattern( String resourceName ) {
    pattern = resourceName;
  }

  public boolean matches( String objectToCheck ) {
    return objectToCheck != null && wildcardMatches(pattern, objectToCheck);
  }

  public String toString() {
    return pattern;
  }

}
