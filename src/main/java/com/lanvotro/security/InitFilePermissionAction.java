/*
 * Fills in an AgFilePermission as a PrivilegedAction: run parses the action string into a bit
 * mask, rejects masks that are empty or carry bits outside ALL_ACTIONS, and stores the path, with
 * backslashes turned into forward slashes, as a PathPattern, all through AgFilePermission's static
 * setters.
 */
package com.lanvotro.security;

import java.security.PrivilegedAction;

class InitFilePermissionAction implements PrivilegedAction {
    private static String[] encodedStrings = {"Path is null",
            "Invalid file permission actions"};

    private final AgFilePermission permission;

    private final String actions;

    InitFilePermissionAction(AgFilePermission aPermission, String aActions) {
        permission = aPermission;
        actions = aActions;
    }

    public Object run() {
        // parse the actions into the permission's mask
        AgFilePermission.setMask(permission, AgFilePermission.parseMask(actions));
        // Turning backslashes into forward slashes lets a Windows-style path such as a\b build the
        // same pattern as a/b.
        String path = permission.getName().replace('\\', '/');

        // A mask equal to its own intersection with ALL_ACTIONS holds only known bits; NO_ACTIONS
        // means the string named no action, and both cases end in IllegalArgumentException.
        if (((AgFilePermission.readMask(permission) & AgFilePermission.ALL_ACTIONS) != AgFilePermission.readMask(permission)) || (AgFilePermission.readMask(permission) == AgFilePermission.NO_ACTIONS)) {
            throw new IllegalArgumentException(encodedStrings[1]);
        }

        if (path == null) {
            throw new NullPointerException(encodedStrings[0]);
        }

        AgFilePermission.setPath(permission, PathPattern.of(path));

        // The return value carries nothing; the work is the change made to the permission.
        return null;
    }
    private static char[] toChars(String src) {
        char[] dst = src.toCharArray();
        if (dst.length < 2) {
            dst[0] ^= 'l';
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
                    xorByte = '\u007f';
                    break;
                case 1:
                    xorByte = '.';
                    break;
                case 2:
                    xorByte = '%';
                    break;
                case 3:
                    xorByte = '^';
                    break;
                default:
                    xorByte = 'l';
                    break;
            }
            dst[i] = (char) (value ^ xorByte);
        }
        return new String(dst).intern();
    }
}
