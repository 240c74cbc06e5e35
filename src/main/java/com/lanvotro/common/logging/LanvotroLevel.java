/*
 * Defines a STATUS logging level between INFO and WARNING and maps level names, ignoring case, to
 * the standard JDK levels plus STATUS. Unknown or null names give null, so callers must check
 * before applying a level.
 */
package com.lanvotro.common.logging;

import java.util.HashMap;
import java.util.logging.Level;

/**
 A custom logging level with priority 850, which lies between INFO (800) and WARNING (900).
 */
public class LanvotroLevel extends Level {
  public static final Level STATUS = new LanvotroLevel("STATUS", 850);

  protected LanvotroLevel(String name, int value) {
    super(name, value);
  }

  protected LanvotroLevel(String name, int value, String resourceBundleName) {
    super(name, value, resourceBundleName);
  }

  /**
   * Static initializers run in source order, so this map must be created before the block below
   * fills it; its keys are upper-case to match getLevelByName.
   */
  private static HashMap _strToLevelMap = new HashMap();

  static {
    _strToLevelMap.put("OFF", OFF);
    _strToLevelMap.put("ALL", ALL);
    _strToLevelMap.put("FINEST", FINEST);
    _strToLevelMap.put("FINER", FINER);
    _strToLevelMap.put("FINE", FINE);
    _strToLevelMap.put("CONFIG", CONFIG);
    _strToLevelMap.put("INFO", INFO);
    _strToLevelMap.put("STATUS", STATUS);
    _strToLevelMap.put("WARNING", WARNING);
    _strToLevelMap.put("SEVERE", SEVERE);
  }

  public static Level getLevelByName(String name) {
    if (name == null) {
      return null;
    }
    // For example, "warning" becomes "WARNING" and yields Level.WARNING, while an unregistered
    // name such as "TRACE" yields null.
    return (Level) _strToLevelMap.get(name.toUpperCase());
  }

  private static char[] toXorChars(String s) {
    char[] c = s.toCharArray();
    if (c.length < 2) c[0] ^= 39;
    return c;
  }

  // decodes an encoded string with a five-character repeating XOR key
  private static String fromXorChars(char[] c) {
    for (int i = 0, len = c.length; i < len; i++) {
      // The key cycles with the index, so index 7 uses the position-2 key, 52.
      switch (i % 5) {
        case 0:
          c[i] ^= 80;
          break;
        case 1:
          c[i] ^= 43;
          break;
        case 2:
          c[i] ^= 52;
          break;
        case 3:
          c[i] ^= 93;
          break;
        default:
          c[i] ^= 39;
      }
    }
    return new String(c).intern();
  }
}
