/*
 * Stores AgFilePermission objects in a hash set and answers implies queries by combining them. add
 * accepts only AgFilePermission and refuses changes once the collection is read-only. implies can
 * join the action masks of several stored entries whose paths each cover the requested path, so no
 * single entry has to grant every requested action.
 */
package com.lanvotro.security;

import java.io.Serializable;
import java.security.Permission;
import java.security.PermissionCollection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * PermissionCollection holding AgFilePermission objects.
 */
public class FilePermissionCollection extends PermissionCollection
implements Serializable {
    public FilePermissionCollection() {
        super();
    }
    
    public void add(Permission thatPerm) throws SecurityException {
        if (!(thatPerm instanceof AgFilePermission)) {
            // The type check comes before the read-only check, so a wrong type is reported as
            // IllegalArgumentException even on a read-only collection.
            throw new IllegalArgumentException(errorMessages[0] + thatPerm); 
        }
        
        if (isReadOnly()) {
            throw new SecurityException(errorMessages[1]); 
        }
        
        // Duplicates collapse by AgFilePermission.equals, which compares mask and path.
        permissions.add(thatPerm);
    }
    
    public boolean implies(Permission thatPerm) {
        if (thatPerm instanceof AgFilePermission) {
            AgFilePermission thatAgPerm = (AgFilePermission)thatPerm;
            int thatMask = thatAgPerm.getMask();
            int thatSum = 0;
            int thatRemainder = thatMask;
            Iterator thatIter = permissions.iterator();
            // Entries are visited in the set's iteration order and the loop returns as soon as
            // enough bits are gathered.
            for (int i=0, length=permissions.size(); i < length; i++) {
                AgFilePermission thisAgPerm = (AgFilePermission)thatIter.next();
                // Entries sharing no still-missing action bit are skipped before the more costly
                // path match.
                if ((thatRemainder & thisAgPerm.getMask()) != 0) { // bits must overlap.
                    if (thisAgPerm.impliesPath(thatAgPerm)) {
                        thatSum |= thisAgPerm.getMask();
                        // Example: READ|WRITE (0x05) is requested; a matching READ entry gives sum
                        // 0x04, then a matching WRITE|DELETE entry (0x09) overlaps the remaining
                        // 0x01 and gives sum 0x0D, and 0x0D & 0x05 == 0x05 returns true.
                        if ((thatSum & thatMask) == thatMask) { // have full mask?
                            return true;
                        }
                        thatRemainder = thatMask ^ thatSum;
                    }
                }
            }
        }
        
        // A request with mask 0 never overlaps any entry and so ends here, and so does any
        // non-AgFilePermission, including a plain java.io.FilePermission, which is not converted
        // here.
        return false;
    }

    public Enumeration elements() {
        return Collections.enumeration(permissions);
    }
    
    // Decoding of the obfuscated string constants.
    private static char[] toKeyChars(String str) {
        char[] ret = str.toCharArray();
        if (ret.length < 2) {
            ret[0] = (char)(ret[0] ^ 36);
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
                    ( ( (i % NUM_ROUNDS) * (i % NUM_ROUNDS) == 0) ? 41
                        : ((i % NUM_ROUNDS) == 1 ? 116
                            : ((i % NUM_ROUNDS) == 2 ? 106
                                : ((i % NUM_ROUNDS) == 3 ? 52
                                    : 36
                                )
                            )
                        )
                    )
                )
            );
        }
        return new String(result).intern();
    }
    
    /**
     * The permissions contained by this FilePermissionCollection
     */
    private Set permissions = new HashSet();
    
    private static String[] errorMessages = new String[] { 
            "Not an AgFilePermission: ",
            "Cannot add a permission to a read-only collection"
    };
}
