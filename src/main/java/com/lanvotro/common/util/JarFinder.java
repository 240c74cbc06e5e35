/*
 * Finds the jar file or classpath directory a class was loaded from. getContainingResource fetches
 * the URL of the class's own .class file and, for a bundle-protocol URL, swaps it for the URL
 * returned by a getLocalURL method found by reflection. It then decodes the path and cuts it
 * either before the jar '!' separator or before the package path. getContainingDir builds on that
 * result, returning a directory as it is or the parent directory of a jar.
 */
package com.lanvotro.common.util;

import com.lanvotro.LanvotroException;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public final class JarFinder
{
    private static String[] strings = {
    	": ",
    	".class",
    	"^file:",
    	"Cannot find the local file of ",
    	"getLocalURL",
    	"bundle"
    	};
    
    public static String getContainingResource(Class callingClass)
    {
        String className = callingClass.getName();
        // getResource resolves relative to the class's package, so only the simple name plus
        // .class is passed, e.g. B.class for com.a.B.
        String shortClassName = className.substring(className.lastIndexOf('.') + 1);
        
        URL url = callingClass.getResource(shortClassName + strings[1]);

        // A bundle-protocol URL is not a file path; any failure to reach getLocalURL is rethrown
        // as LanvotroException carrying the URL and the cause's message.
        if (url != null && url.getProtocol().startsWith(strings[5]))
        {
            try
            {
                URLConnection conn = url.openConnection();
                Method urlGetter = conn.getClass().getMethod(strings[4]);
                url = (URL) urlGetter.invoke(conn);
            }
            catch (Throwable th)
            {
                String message = strings[3] + url.toExternalForm() + strings[0]
                                   + th.getMessage();
                throw new LanvotroException(message);
            }
        }
        
        String result = null;
        if (url != null)
        {
            // a URL path: a plus sign stays a plus sign, escapes are UTF-8
            String fileName = URLDecoder.decode(url.getFile().replace("+", "%2B"), StandardCharsets.UTF_8);
            // A jar URL path looks like file:/x/lib.jar!/com/a/B.class; the part before '!' is
            // kept and the ^file: pattern strips its prefix, giving /x/lib.jar.
            int jarsep = fileName.indexOf('!');
            if (jarsep > 0)
            {
                String withoutJar = fileName.substring(0, jarsep);
                result = withoutJar.replaceAll(strings[2], "");
            }
            else
            {
                // For a class in a directory, the full package path is searched for, e.g.
                // /x/classes/com/a/B.class yields /x/classes/; shortClassName is reused to hold
                // that path. If the path is not found or starts at index 0, result stays null.
                shortClassName = className.replace('.', '/') + strings[1];
                int endOfBase = fileName.indexOf(shortClassName);
                if (endOfBase > 0)
                {
                    result = fileName.substring(0, endOfBase);
                }
            }
            if (result != null)
            {
                result = new File(result).getAbsolutePath();
            }
        }
        return result;
    }
    
    public static String getContainingDir(Class callingClass)
    {
        String file = getContainingResource(callingClass);
        // Passes on the null that getContainingResource returns when the class's location can't be
        // worked out.
        if (file == null)
        {
            return null;
        }
        else if (new File(file).isDirectory())
        {
            // A classpath directory is already the answer.
            return file;
        }
        else
        {
            // A jar path gives its enclosing directory, e.g. /x/lib.jar yields /x.
            return new File(file).getParent();
        }
    }
    private static char[] toScrambledChars(String rawKeyword) {
        char[] ret = rawKeyword.toCharArray();
        if (ret.length < 2) {
            ret[0] = (char) (ret[0] ^ '\u001f');
        }
        return ret;
    }

    private static String unscramble(char[] charArrayKeyword) {
        for (int i = 0, len = charArrayKeyword.length; i < len; i++) {
            switch (i % 5) {
            case 0:
                charArrayKeyword[i] = (char) (charArrayKeyword[i] ^ '\u001b');
                break;
            case 1:
                charArrayKeyword[i] = (char) (charArrayKeyword[i] ^ 'D');
                break;
            case 2:
                charArrayKeyword[i] = (char) (charArrayKeyword[i] ^ '|');
                break;
            case 3:
                charArrayKeyword[i] = (char) (charArrayKeyword[i] ^ '\\');
                break;
            default:
                charArrayKeyword[i] = (char) (charArrayKeyword[i] ^ '\u001f');
                break;
            }
        }
        return new String(charArrayKeyword).intern();
    }
}
