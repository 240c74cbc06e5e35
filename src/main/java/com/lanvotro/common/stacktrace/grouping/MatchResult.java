/*
 * Holds one heuristic's verdict on a trace and a group: a score, a type object that identifies
 * which heuristic matched, a description, and an optional property map. Heuristics fill in the
 * properties when they compare against a singleton group. The grouper then copies the result onto
 * that group, so later comparisons against the grown group can read the properties back.
 */
package com.lanvotro.common.stacktrace.grouping;

import java.util.HashMap;
import java.util.Map;

public class MatchResult {
  private float score;
  private Object type;
  private String description = "";
  /**
   * Created lazily by the first setGroupProperty call, so getGroupProperties returns null for a
   * result that carries no properties.
   */
  private Map properties;

  public MatchResult(float score, Object type, String description) {
    this.score = score;
    this.type = type;
    this.description = description;
  }

  public float getScore() {
    return score;
  }

  public void setScore(float score) {
    // Both bounds are allowed: 0.0 and 1.0 pass, while 1.0001 or -0.1 throws.
    if (score < 0.0F || score > 1.0F)
      throw new IllegalArgumentException(invalidScoreMessage);
    this.score = score;
  }

  public Object getType() {
    return type;
  }

  public void setType(Object type) {
    this.type = type;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public void setGroupProperty(Object key, Object value) {
    if (properties == null)
      properties = new HashMap();
    properties.put(key, value);
  }

  public Map getGroupProperties() {
    return properties;
  }
  
  private static String invalidScoreMessage;

  private static String xorDecode(char[] s) {
    for ( int i = 0, len = s.length; i < len; i++ ) {
      int c;
      switch ( i % 5 ) {
        case 0:{
          c = 50;
          break;
        }
        case 1:{
          c = 123;
          break;
        }
        case 2:{
          c = 123;
          break;
        }
        case 3:{
          c = 15;
          break;
        }
        default:{
          c = 43;
          break;
        }
      }
      s[i] ^= c;
    }
    return new String(s).intern();
  }

  private static char[] xorChars(String s) {
    char[] arr = s.toCharArray();
    if ( arr.length < 2 ) {
      arr[0] ^= 43;
    }
    return arr;
  }

  static {
    invalidScoreMessage = "A score must lie between 0.0 and 1.0.";
  }

}
