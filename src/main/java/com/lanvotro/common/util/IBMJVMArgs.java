package com.lanvotro.common.util;

import com.lanvotro.common.logging.LanvotroLogger;

/**
* Arguments to pass to an IBM jvm, looked up by the minor version number of the JDK.
* 
*/
public abstract class IBMJVMArgs
{
    public static final String XJ9 = "-Xj9";

    public static final String[][] JDK_ARGS =
        {
            new String[0],
            new String[0],
            new String[0],
            new String[]
            {
                XJ9
            },
            new String[]
            {
                "-Xquickstart" 
            },
        };

    private static String[] strings = {
    	"Unrecognized JDK version: ",
    	"jvm"
    };
    private IBMJVMArgs()
    {
        super();
        /*
         * don't instantiate
         */
    }

    public static String[] getIBMJavaArgsFromArray(String verNum)
    {
        if (StringUtility.nullOrEmpty(verNum))
        {
            return JDK_ARGS[0];
        }
        int ref = verNum.indexOf('.');
        if (ref < 1 || ref >= verNum.length() - 1)
        {
            return JDK_ARGS[0];
        }

        try
        {
            int j = Integer.valueOf(verNum.substring(ref + 1, ref + 2)).intValue();
            if (j >= 1 && j <= JDK_ARGS.length)
            {
                return JDK_ARGS[j - 1];
            }
            else if (j > JDK_ARGS.length)
            {
                LanvotroLogger.getDiagnosticLogger(strings[1]).warning(
                                                                strings[0] + verNum);
                return JDK_ARGS[JDK_ARGS.length - 1];
            }
        }
        catch (NumberFormatException e)
        {
            //fall into...
        }
        LanvotroLogger.getDiagnosticLogger(strings[1]).warning(
                                                        strings[0] + verNum);
        return JDK_ARGS[0];
    }
    private static char[] toScrambledChars(String rawKeyword) {
        char[] ret = rawKeyword.toCharArray();
        if (ret.length < 2) {
            ret[0] = (char) (ret[0] ^ '.');
        }
        return ret;
    }

    private static String unscramble(char[] charArrayKeyword) {
        for (int i = 0, len = charArrayKeyword.length; i < len; i++) {
            switch (i % 5) {
            case 0:
                charArrayKeyword[i] = (char) (charArrayKeyword[i] ^ '\u0011');
                break;
            case 1:
                charArrayKeyword[i] = (char) (charArrayKeyword[i] ^ '\u0019');
                break;
            case 2:
                charArrayKeyword[i] = (char) (charArrayKeyword[i] ^ '\u0005');
                break;
            case 3:
                charArrayKeyword[i] = (char) (charArrayKeyword[i] ^ '\u0012');
                break;
            default:
                charArrayKeyword[i] = (char) (charArrayKeyword[i] ^ '.');
                break;
            }
        }
        return new String(charArrayKeyword).intern();
    }
}
