/*
 * Each instance registers itself with ReflectionCacheRegistry when constructed. releaseReflection
 * empties the map, and first logs the release when the cache was given a name.
 */
package com.lanvotro.common.util;

import com.lanvotro.common.logging.LanvotroLogger;

import java.util.HashMap;

public class ClassCacheMap extends HashMap implements ReflectionCache {
   private String name = null;
   private static String[] lookupStrings = {"Releasing the reflection cache ",
         "reflection"};

   public ClassCacheMap() {
      ReflectionCacheRegistry.register(this);
   }

   public ClassCacheMap(String name) {
      this.name = name;
      ReflectionCacheRegistry.register(this);
   }

   public void releaseReflection() {
      // A cache built with the no-argument constructor has no name, so it is cleared without
      // logging.
      if (name != null) {
         LanvotroLogger.getDiagnosticLogger(lookupStrings[1]).info(lookupStrings[0] + name);
      }
      clear();
   }
   
   private static char[] stringToChars(String string) {
      char[] cs = string.toCharArray();
      // Only a one-character string is altered here, its single char XORed with 'A'; longer
      // strings come back unchanged.
      if (cs.length < 2) cs[0] ^= 'A';
      return cs;
   }
   
   // XOR-decodes the characters in place with a five-key cycle
   private static String decodeChars(final char[] chars) {
      for (int i = 0, n = chars.length; i < n; i++) {
         chars[i] ^= (i % 5 == 1) ? 0x10 : (i % 5 == 2) ? 0x24 : (i % 5 == 3) ? 0x1A : (i % 5 == 0) ? 0x7E : 0x41;
      }
      // Interning makes equal results share one String instance.
      return new String(chars).intern();
   }

}
