/*
 * Privileged action that turns a resource URL into the File of the jar or directory containing
 * that resource. run first replaces a bundle-protocol URL with the local URL returned by a
 * getLocalURL method found by reflection. It then keeps either the path before the jar '!'
 * separator, minus file:, or the path before the resource name, and decodes that into an absolute
 * File. A null URL, or a path where neither cut applies, gives null.
 */
package com.lanvotro.common.util;

import com.lanvotro.common.logging.LanvotroLevel;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.PrivilegedAction;

class ResourceLocationAction implements PrivilegedAction
{
    private final URL url;
    private final String resourceName;

    private static String[] strings = {
    	"file:",
    	": ",
    	"bundle",
    	"getLocalURL",
    	"Cannot get the local URL of "
    	};
    
    ResourceLocationAction(URL url, String resourceName)
    {
    	this.url = url;
    	this.resourceName = resourceName;
    }

    public Object run()
    {
    	URL subsUrl = url;

        String result = null;
        if (subsUrl != null)
        {
            // If getLocalURL can't be found or invoked, a warning is logged and the bundle URL
            // itself is used below; JarFinder throws in the same case instead.
            if (subsUrl.getProtocol().startsWith(strings[2]))
            {
                try
                {
                    URLConnection conn = subsUrl.openConnection();
                    Method urlGetter = conn.getClass().getMethod(strings[3]);
                    subsUrl = (URL) urlGetter.invoke(conn);
                }
                catch (Throwable th)
                {
                    IOUtility.getLogger().log(LanvotroLevel.WARNING,
                                                strings[4]
                                                 + subsUrl.toExternalForm() + strings[1]
                                                 + th.getMessage());
                }
            }
            String baseDir = subsUrl.getFile();
            int jarsep = baseDir.indexOf('!');
            // e.g. file:/x/lib.jar!/a/b.txt becomes /x/lib.jar; replaceAll removes every
            // occurrence of file:, not only a leading one.
            if (jarsep > 0)
            {
                String withoutJar = baseDir.substring(0, jarsep);
                result = withoutJar.replaceAll(strings[0], "");
            }
            else
            {
                int endOfBase = baseDir.indexOf(resourceName);
                if (endOfBase > 0)
                {
                    result = baseDir.substring(0, endOfBase);
                }
            }
            if (result != null)
            {
                // a URL path: a plus sign stays a plus sign, escapes are UTF-8
                String decodedResult = URLDecoder.decode(result.replace("+", "%2B"), StandardCharsets.UTF_8);
                // Resolves a relative remainder against the working directory.
                result = new File(decodedResult).getAbsolutePath();
            }
        }

        // run returns Object as PrivilegedAction requires, so callers cast to File or test for
        // null.
        if (result == null)
        {
            return null;
        }
        else
        {
            return new File(result); 
        }
    }
    private static char[] toScrambledChars(String rawKeyword) {
        char[] ret = rawKeyword.toCharArray();
        if (ret.length < 2) {
            ret[0] = (char) (ret[0] ^ '|');
        }
        return ret;
    }

    private static String unscramble(char[] charArrayKeyword) {
        for (int i = 0, len = charArrayKeyword.length; i < len; i++) {
            switch (i % 5) {
            case 0:
                charArrayKeyword[i] = (char) (charArrayKeyword[i] ^ 'f');
                break;
            case 1:
                charArrayKeyword[i] = (char) (charArrayKeyword[i] ^ '\u0013');
                break;
            case 2:
                charArrayKeyword[i] = (char) (charArrayKeyword[i] ^ '\u0013');
                break;
            case 3:
                charArrayKeyword[i] = (char) (charArrayKeyword[i] ^ '\u0018');
                break;
            default:
                charArrayKeyword[i] = (char) (charArrayKeyword[i] ^ '|');
                break;
            }
        }
        return new String(charArrayKeyword).intern();
    }
}
