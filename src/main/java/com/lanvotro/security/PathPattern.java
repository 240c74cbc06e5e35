/*
 * Abstract base for name patterns that decide whether a path-like string is covered by a
 * permission. Instances come from of(), which runs a ResourcePatternAction through AgPolicy's
 * privileged path and casts its result. normalize() turns a raw token into canonical,
 * '/'-separated form, resolving only the part before any '*'. Equality and hashing rest on the
 * concrete class and toString(), and a recursive wildcard matcher is exposed to subclasses through
 * wildcardMatches().
 */
package com.lanvotro.security;

import com.lanvotro.common.util.LanvotroProperties;

import java.io.File;

/**
 * Used to specify name being checked against some standard forms such as
 * '*', '-', '/tmp/*', or '/tmp/file.txt'.
 */
public abstract class PathPattern {

    /**
     * normalize() converts the platform separator to this character, so the matchers test only for
     * '/'.
     */
    public static final char SEPARATOR = '/';
    public static final String PATTERN_NAME = "com.lanvotro.security.PathPattern";

  /**
   * Builds the pattern for the given path inside a privileged action.
   */
  public static PathPattern of( String pathPattern ) {
      // The action's result is cast directly, so ResourcePatternAction must return a PathPattern
      // or this throws ClassCastException.
      return (PathPattern) AgPolicy.doPrivilegedAction(new ResourcePatternAction( pathPattern ));
  }


    /**
     * Canonicalizes the token. When it contains a '*', only the part before
     * the last '/' preceding the '*' is canonicalized and the rest is
     * appended; without such a '/', the prefix comes from a
     * SystemPropertyAction. File separators are replaced by SEPARATOR.
     */
    public static String normalize( String token ) {
        int starIndex = token.lastIndexOf('*');
        String normalized;
        if (starIndex >= 0) {
            // This isn't a normal path, so we only want to separate
            // out the path before the asterisk, without the /, and
            // add that onto whatever prefix we have.
            int priorIndex = token.lastIndexOf('/', starIndex);
            String pathPrefix;
            if (priorIndex < 0) {
                // With no '/' before the '*', as in "*.txt", the prefix is the string from
                // SystemPropertyAction(null) with '/' appended.
                pathPrefix = new StringBuffer().append( ((String) AgPolicy.doPrivilegedAction(new SystemPropertyAction( null )))).append('/').toString();
            } else {
                pathPrefix = (String) AgPolicy.doPrivilegedAction(new CanonicalPathAction( token.substring(0, priorIndex)) );
                // The remaining token keeps its leading '/', which is why no separator is added
                // between prefix and token.
                token = token.substring(priorIndex);
            }
            normalized = new StringBuffer().append( pathPrefix ).append( token ).toString();
        } else {
            normalized = (String) AgPolicy.doPrivilegedAction(new CanonicalPathAction( token) );
        }
        // On OS names starting with "Windows" the whole result is lowercased, so patterns built
        // there compare in lower case.
        if ( LanvotroProperties.OS_NAME.startsWith( OS_NAME_PREFIX )) {
            normalized = normalized.toLowerCase();
        }
        // This runs after canonicalization, so on platforms whose separator is already '/' it
        // changes nothing.
        normalized = normalized.replace( File.separatorChar, SEPARATOR );
        return normalized;
    }

    /**
     * Kept consistent with equals(), which also compares toString().
     */
    public int hashCode() {
        return toString().hashCode();
    }

    public boolean equals( Object object ) {
        if ( object == null || object.getClass() != getClass()) {
            return false;
        }
        return object.toString().equals( toString() );
    }

    public abstract boolean matches( String objectToCheck );

    /**
     * Returns true if the string matches the wildcard pattern.
     */
    private static boolean wildcardMatch(String pattern, String checkString) {
        int patternLength = pattern.length();
        if ( pattern.charAt(0) != '*') {
            return matchPrefixWildcard(pattern, checkString);
        }
        if ( patternLength == 1 ) {
            return (checkString.indexOf(SEPARATOR) < 0);
        }
        if ( pattern.charAt( 1 ) == '*' ) {
            return ( patternLength == 2 || matchDoubleStarWildcard( pattern, checkString ) );
        }
        return matchSuffixWildcard( pattern, checkString );
    }

    private static boolean matchPrefixWildcard( String pattern, String checkString ) {
        int starIndex = pattern.indexOf('*', 0);
        if ( starIndex < 0 ) {
            return checkString.equals( pattern );
        }
        String dirPart = pattern.substring(0, starIndex);
        if ( ! checkString.startsWith( dirPart ) ) {
            return false;
        }
        return wildcardMatch( pattern.substring( starIndex ),
                checkString.substring(starIndex));
    }

    private static boolean matchSuffixWildcard( String pattern, String checkString ) {
        // A single '*' may not cross a separator; with no later '*', "*.log" matches "a.log" but
        // not "x/a.log" because a '/' lies before the matched suffix.
        int starIndex = pattern.indexOf('*', 1);
        if ( starIndex < 0 ) {
            String dirPart = pattern.substring(1);
            if ( !checkString.endsWith(dirPart) ) {
                return false;
            }
            return hasNoSeparatorBefore( checkString, checkString.length() - dirPart.length());
        }
        // With a later '*', each occurrence of the literal between the stars is tried in turn,
        // rejected if a '/' precedes it, and otherwise the rest of both strings is matched
        // recursively; the index then moves on by one to try later occurrences.
        String dirPart = pattern.substring(1, starIndex);
        int dirIndex = 0;
        while ( dirIndex < checkString.length() ) {
            dirIndex = checkString.indexOf( dirPart, dirIndex );
            int confirmIndex = dirIndex + dirPart.length();
            if ( dirIndex < 0 || ( ! hasNoSeparatorBefore( checkString, dirIndex ) )) {
                return false;
            } else if ( wildcardMatch( pattern.substring( starIndex ),
                    checkString.substring( confirmIndex ))) {
                return true;
            }
            dirIndex++;
        }
        return false;
    }

    private static boolean matchDoubleStarWildcard( String pattern, String checkString ) {
        // A "**" may cross separators, so with no later '*' only the suffix is compared; for
        // example "**.log" matches "a/b/c.log".
        int starIndex = pattern.indexOf('*', 2);
        if ( starIndex < 0 ) {
            return checkString.endsWith(pattern.substring(2));
        }
        String dirPart = pattern.substring(2, starIndex);
        int dirIndex = 0;
        while ( dirIndex < checkString.length() ) {
            dirIndex = checkString.indexOf( dirPart, dirIndex);
            int confirmIndex = dirIndex + dirPart.length();
            if ( dirIndex < 0 ) {
                return false;
            } else if ( wildcardMatch( pattern.substring( starIndex ),
                    checkString.substring( confirmIndex ))) {
                return true;
            }
            dirIndex++;
        }
        return false;
    }

    /**
     * True when the first dirIndex characters hold no SEPARATOR.
     */
    private static boolean hasNoSeparatorBefore( String checkString, int dirIndex ) {
        return checkString.substring(0, dirIndex).indexOf(SEPARATOR) < 0;
    }

    /**
     * Package-level entry so subclasses such as WildcardPathPattern can use the private matcher.
     */
    static boolean wildcardMatches( String pattern, String checkString ) {
        return wildcardMatch( pattern, checkString );
    }

    private static final String OS_NAME_PREFIX = "Windows";

    private static char[] toXorChars(String s){
        char[] c = s.toCharArray();
        if( c.length < 2){
            c[0] ^= 'n';
        }
        return c;
    }

    private static String decodeString(char[] c) {
		for (int i = 0, len = c.length; i < len; i++) {
			c[i] ^= "8Z\u0010un"  .charAt(i%5);
		}
        return new String(c).intern();
	}

    static Class cachedClass;

    /**
     * A missing class surfaces as NoClassDefFoundError carrying the ClassNotFoundException as its
     * cause.
     */
    static Class loadClass(String string) {
		try {
			try {
				return Class.forName(string);
			} catch (ClassNotFoundException e) {
				throw (NoClassDefFoundError) (new NoClassDefFoundError()).initCause(e);
			}
		} catch (Throwable t) {
			// Every Throwable, including that wrapper, passes through rethrow, which throws it
			// unchanged.
			throw rethrow(t);
		}
	}

	private static <T extends Throwable> RuntimeException rethrow(
			Throwable t) throws T {
		throw (T) t;
	}

}
