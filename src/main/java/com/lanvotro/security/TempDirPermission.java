/*
 * Grants file access in the temporary directory named by LanvotroProperties.TMPDIR by wrapping two
 * AgFilePermission objects: one for the path under that directory ending in "-", with the given
 * actions, and one for the directory path itself, with the same actions minus delete. implies
 * accepts a permission when either wrapped one implies it.
 */
package com.lanvotro.security;

import com.lanvotro.common.util.LanvotroProperties;
import com.lanvotro.common.util.StringUtility;
import com.lanvotro.lib.NoObfuscation;

import java.io.File;
import java.security.BasicPermission;
import java.security.Permission;

/**
 * Grants file permissions on the temp directory.
 */
public class TempDirPermission extends BasicPermission implements NoObfuscation {
    private AgFilePermission perm;

    private Permission permItself = null;

    private static String deleteAction = "delete";

    public TempDirPermission(String name, String pActions) {
        super(name, pActions);

        String path = LanvotroProperties.TMPDIR;

        // Null or empty actions leave both wrapped permissions null, so getActions returns an
        // empty string and implies always returns false.
        if (!StringUtility.nullOrEmpty(pActions)) {
            String[] actions = pActions.split(",");
            StringBuffer sb = new StringBuffer();

            for (int i = 0; i < actions.length; ++i) {
                String action = actions[i].trim();

                // Blank entries and delete are left out of the directory's own permission, so
                // "read, delete" gives "read" for TMPDIR while the "-" path keeps "read, delete".
                if (!"".equals(action) && !deleteAction.equals(action)) {
                    sb.append(action).append(',');
                }
            }

            // Drops the trailing comma; if only delete or blank entries were given, permItself
            // stays null and only perm can grant anything.
            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
                permItself = new AgFilePermission(path, sb.toString());
            }

            // The unfiltered action string, delete included, goes to the path under the directory.
            perm = new AgFilePermission(new StringBuffer().append(path).append(File.separator).append("-").toString(), pActions);
        }
    }

    public String getActions() {
        return (perm == null) ? "" : perm.getActions();
    }

    public boolean implies(Permission p) {
        if ((perm != null) && perm.implies(p)) {
            return true;
        }

        if ((permItself != null) && permItself.implies(p)) {
            return true;
        }

        return false;
    }
    private static char[] toChars(String src) {
        char[] dst = src.toCharArray();
        if (dst.length < 2) {
            dst[0] ^= 'h';
        }
        return dst;
    }
    private static String decode(char[] src) {
        char[] dst = src;
        for (int i = 0; i < src.length; i++) {
            char xorByte;
            char value = src[i];
            switch (i % 5) {
                case 0:
                    xorByte = '\u0018';
                    break;
                case 1:
                    xorByte = ',';
                    break;
                case 2:
                    xorByte = 'G';
                    break;
                case 3:
                    xorByte = '$';
                    break;
                default:
                    xorByte = 'h';
                    break;
            }
            dst[i] = (char) (value ^ xorByte);
        }
        return new String(dst).intern();
    }
}
