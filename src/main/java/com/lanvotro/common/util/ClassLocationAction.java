/*
 * Privileged action that finds where a class was loaded from. run builds the class's resource
 * path, gets its URL from the class's loader or, for bootstrap classes, from the system loader,
 * and returns what IOUtility.getFile makes of that URL and path. The constructor only stores the
 * class; the lookup runs on each call to run.
 */
package com.lanvotro.common.util;

import java.net.URL;
import java.security.PrivilegedAction;

/**
 * Looks up the resource of the given class and hands it to IOUtility.getFile.
 */
class ClassLocationAction implements PrivilegedAction
{
    private final Class type;
    
    private static String strings = ".class";
    
    ClassLocationAction(Class type)
    {
    	this.type = type;
    }
    
    public Object run()
    {
        // Binary name to resource path, e.g. com.a.B gives com/a/B.class and nested com.a.B$C
        // gives com/a/B$C.class.
        String resourceName = type.getName().replace('.', '/') + strings;
        // A null loader means the bootstrap loader; calling getResource on it would throw
        // NullPointerException.
        URL url = type.getClassLoader() == null
                ? ClassLoader.getSystemResource(resourceName)
                : type.getClassLoader().getResource(resourceName);
    	return com.lanvotro.common.util.IOUtility.getFile(url, resourceName);
    }
    private static char[] toScrambledChars(String rawKeyword) {
        char[] ret = rawKeyword.toCharArray();
        if (ret.length < 2) {
            ret[0] = (char) (ret[0] ^ '>');
        }
        return ret;
    }

    private static String unscramble(char[] charArrayKeyword) {
        for (int i = 0, len = charArrayKeyword.length; i < len; i++) {
            switch (i % 5) {
            case 0:
                charArrayKeyword[i] = (char) (charArrayKeyword[i] ^ '_');
                break;
            case 1:
                charArrayKeyword[i] = (char) (charArrayKeyword[i] ^ '2');
                break;
            case 2:
                charArrayKeyword[i] = (char) (charArrayKeyword[i] ^ '3');
                break;
            case 3:
                charArrayKeyword[i] = (char) (charArrayKeyword[i] ^ 'D');
                break;
            default:
                charArrayKeyword[i] = (char) (charArrayKeyword[i] ^ '>');
                break;
            }
        }
        return new String(charArrayKeyword).intern();
    }
}
