package com.lanvotro.security;

import com.lanvotro.common.util.LanvotroProperties;
import com.lanvotro.common.util.StringUtility;

import java.io.File;
import java.io.FilePermission;
import java.security.BasicPermission;
import java.security.Permission;
import java.security.PermissionCollection;
import java.util.ArrayList;
import java.util.List;

/**
 * Alternate implementation of FilePermission.
 */
public class AgFilePermission extends BasicPermission
{

    /**
     * Constructs an AgFilePermission for a specified path name. The actions
     * are turned into a mask which is used later during comparisons with
     * similarly-generated masks from the Permission which is to be implied.
     */
    public AgFilePermission(String path, String actions) {
        super(path != null && path.length() != 0 ? path : ".");
        AgPolicy.doPrivilegedAction(new InitFilePermissionAction(this, actions));
    }
    
    /**
     * Returns <code>true</code> if the specified permission is implied by
     * this permission. Only <code>AgFilePermission</code> and
     * <code>FilePermission</code> objects can be implied.
     * 
     * @return <code>true</code> if specified permission is implied by this permission
     */
    public boolean implies(Permission perm) {
        boolean result;
        
        if (perm instanceof AgFilePermission) {
            AgFilePermission thatAgPerm = (AgFilePermission)perm;
            result = (mask & thatAgPerm.mask) == thatAgPerm.mask && 
                    impliesPath(thatAgPerm);
        }
        else if (perm instanceof FilePermission) {
            AgFilePermission thatAgPerm = new AgFilePermission(perm.getName(), perm.getActions());
            result = (mask & thatAgPerm.mask) == thatAgPerm.mask && 
                    impliesPath(thatAgPerm);
        }
        else {
            result = false;
        }
        
        return result;
    }
    
    boolean impliesPath(AgFilePermission thatAgPerm) {
        if (LanvotroProperties.isWindows() && thatAgPerm.getMask() != READ) {
            // On Windows, anything but read access requires a valid path name.
            if (!isValidPath(thatAgPerm.path.toString()))
            {
                return false;
            }
        }

        if (LanvotroProperties.isWindows() 
            && hasDriveLetter(thatAgPerm.path.toString()))
        {
            return false;
        }
        
        return path.matches(thatAgPerm.path.toString());
    }
    
    /**
     * @param s The string we are checking for a windows drive letter.
     * @return True if the string starts with 'a'-'b' or 'A'-'B' and a colon.
     */
    public static boolean hasDriveLetter(String s) {
      boolean hasDriveLetter = false;
      
      if (s.length() > 1 && s.charAt(1) == ':') {
        char c = s.charAt(0);
        if (c == 'a' || c == 'A' || c == 'b' || c == 'B') {
          hasDriveLetter = true;
        }
      }
      
      return hasDriveLetter;
    }
    
    public static boolean isValidPath(String p) {
        File f = new File(p);
        
        boolean valid;
        
        if (actionNames[4].equals(p)) {
            valid = true;
        }
        else {
            valid = p.length() != 0 && p.length() <= MAX_PATH_LENGTH
                    && f.getName().length() <= MAX_NAME_LENGTH
                    && !p.startsWith(" ") && !p.endsWith(" ") && hasNoIllegalChars(p);
        }
        
        return valid;
    }
    
    private static boolean hasNoIllegalChars(String p) {
        char[] chars = p.toCharArray();
        
        boolean result = true;
        
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            
            switch (c) {
                case '<':
                case '>':
                case '\"':
                case '|':
                case '?':
                case '*':
                case '\0':
                    result = false;
                break;
                case ':':
                    if (i != 1 || isDriveLetter(chars[0])) {
                        result = false;
                    }
                break;
                default:
                    if (Character.isISOControl(c)) {
                        result = false;
                    }
            }
            
            if (!result) {
                break;
            }
        }
        
        return result;
    }

    private static boolean isDriveLetter(char chr) {
        return chr == 'a' || chr == 'A' || chr == 'b' || chr == 'B';
    }
    
    /**
     * Overrides equals() to ensure that Permissions of this type that refer to
     * the same path and have the same actions are equal.
     */
    public boolean equals(Object obj) {
        boolean result;
        
        if (obj == this) {
            result = true;
        }
        else if (obj instanceof AgFilePermission) {
            AgFilePermission thatPerm = (AgFilePermission)obj;
            result = mask == thatPerm.mask && path.equals(thatPerm.path);
        }
        else {
            result = false;
        }
        
        return result;
    }
    
    /**
     * Overrides hashCode() to be consistent with equals().
     */
    public int hashCode() {
        return path.hashCode();
    }

    private static int parseActions(String actions) {
        int result = NO_ACTIONS;
        
        if (actions != null) {
            String[] thatActionNames = StringUtility.split(actions.toLowerCase(), ',');
            
            for (int i = 0; i < thatActionNames.length; i++) {
                String thatActionName = thatActionNames[i].trim();
                
                if (actionNames[0].equals(thatActionName)) {
                    result |= READ;
                }
                else if (actionNames[3].equals(thatActionName)) {
                    result |= EXECUTE;
                }
                else if (actionNames[2].equals(thatActionName)) {
                    result |= WRITE;
                }
                else if (actionNames[1].equals(thatActionName)) {
                    result |= DELETE;
                }
            }
        }
        
        return result;
    }

    int getMask() {
        return mask;
    }
    
    /**
     * Returns the names of the actions in this permission's mask,
     * in a fixed order.
     */
    public String getActions() {
        if (actions == null) {
            actions = formatActions(mask);
        }
            
        return actions;
    }
    
    private static String formatActions(int mask) {
        List thatActions = new ArrayList();
        
        if ((mask & READ) == READ) {
            thatActions.add(actionNames[0]);
        }
        if ((mask & EXECUTE) == EXECUTE) {
            thatActions.add(actionNames[3]);
        }
        if ((mask & WRITE) == WRITE) {
            thatActions.add(actionNames[2]);
        }
        if ((mask & DELETE) == DELETE) {
            thatActions.add(actionNames[1]);
        }
        
        return StringUtility.join(StringUtility.strings(thatActions), ',');
    }
    
    /**
     * Returns a new FilePermissionCollection.
     */
    public PermissionCollection newPermissionCollection() {
        return new FilePermissionCollection();
    }
    
    // Package-level accessors.
    
    /**
     * Sets the mask of the given permission.
     */
    static int setMask(AgFilePermission thatPerm, int thatMask) {
        return thatPerm.mask = thatMask;
    }
    
    /**
     * Converts a list of action names to a corresponding bitmask. 
     */
    static int parseMask(String thatActions) {
        return parseActions(thatActions);
    }
    
    /**
     * Returns the mask of the given permission.
     */
    static int readMask(AgFilePermission thatPerm) {
        return thatPerm.mask;
    }
    
    /**
     * Sets the path of the given permission.
     */
    static PathPattern setPath(AgFilePermission thatPerm, PathPattern thatPath) {
        return thatPerm.path = thatPath;
    }

    // Decoding of the obfuscated string constants.
    private static char[] toKeyChars(String str) {
        char[] ret = str.toCharArray();
        if (ret.length < 2) {
            ret[0] = (char)(ret[0] ^ 28);
        }

        return ret;
    }

    private static String decodeString(char[] key) {
        char[] result = key;
        
        final int NUM_ROUNDS = 5; 
        for (int i = 0; i < result.length; i++) {
            result[i] = (char) (
                result[i] 
                ^ (
                    ( ( (i % NUM_ROUNDS) * (i % NUM_ROUNDS) == 0) ? 13
                        : ((i % NUM_ROUNDS) == 1 ? 34
                            : ((i % NUM_ROUNDS) == 2 ? 44
                                : ((i % NUM_ROUNDS) == 3 ? 41
                                    : 28
                                )
                            )
                        )
                    )
                )
            );
        }
        return new String(result).intern();
    }

    private static String[] actionNames = new String[] {
            "read",
            "delete",
            "write",
            "execute",
            "<<ALL FILES>>"
    };
    // Action bits of the mask.
    static final int NO_ACTIONS = 0x00;
    private static final int WRITE = 0x01;
    private static final int EXECUTE = 0x02;
    private static final int READ = 0x04;
    private static final int DELETE = 0x08;
    static final int ALL_ACTIONS = READ | WRITE | EXECUTE | DELETE;
    
    public static final int MAX_NAME_LENGTH = 255;
    public static final int MAX_PATH_LENGTH = 255;
    
    private transient int mask;
    private String actions;
    
    /**
     * The path pattern of this permission.
     */
    private PathPattern path;
}
