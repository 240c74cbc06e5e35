package com.lanvotro.security;

import java.io.FilePermission;
import java.net.SocketPermission;
import java.security.AllPermission;
import java.security.Permission;
import java.security.PermissionCollection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * PermissionCollection that groups permissions by their class, each group
 * held in its own PermissionCollection. FilePermission and SocketPermission
 * objects are converted to AgFilePermission and AgSocketPermission first.
 * Once an AllPermission has been added, every permission is implied.
 */
public class TypedPermissionCollection extends PermissionCollection
{

    /**
     * Adds all of the collection to this collection.
     */
    public void addAll(List thatPerms) {
        Iterator thatIter = thatPerms.iterator();
        while (thatIter.hasNext()) {
            Permission thatPerm = (Permission) thatIter.next();
            this.add(thatPerm);
        }
    }

    /**
     * Adds the specified Permission to the appropriate 
     * PermissionCollection for this collection.
     */
    public void add(Permission thatPerm) {
        thatPerm = normalize(thatPerm);
        if (isReadOnly()) {
            throw new SecurityException(readOnlyMessage);
        }
        if (thatPerm instanceof AllPermission) {
            allPermissionSeen = true;
        }
        getCollection(thatPerm, true).add(thatPerm);
    }
    
    /**
     * @return True if 'this' implies thatPerm, false otherwise
     */
    public boolean implies(Permission thatPerm) {
        thatPerm = normalize(thatPerm);
        PermissionCollection thatCollection = getCollection(thatPerm, false);
        return allPermissionSeen || 
                thatCollection != null && thatCollection.implies(thatPerm);
    }
    
    private static Permission normalize(Permission thatPerm) {
        if (thatPerm instanceof FilePermission) {
            thatPerm = new AgFilePermission(thatPerm.getName(), thatPerm.getActions());
        }
        else if (thatPerm instanceof SocketPermission) {
            thatPerm = new AgSocketPermission((SocketPermission)thatPerm);
        }
        
        return thatPerm;
    }
    
    /**
     * @return An enumeration of all the Permissions in this Collection
     */
    public Enumeration elements() {
        synchronized (collectionsByType) {
            return new PermissionsEnumeration(this, new ArrayList(collectionsByType.values()).iterator());
        }
    }
    
    /**
     * @return the collection associated with the specified 
     * permission object; may be null if no collection found.
     */
    private PermissionCollection getCollection(Permission thatPerm, boolean create) {
        Class permType = thatPerm.getClass();
        
        // Get the inner collection that pertains to the given permission.
        PermissionCollection thatCollection;
        synchronized (collectionsByType) {
            thatCollection = (PermissionCollection) collectionsByType.get(permType);
            if (thatCollection == null && create) {
                thatCollection = thatPerm.newPermissionCollection();
                
                if (thatCollection == null) {
                    thatCollection = new DefaultPermissionCollection(this, null);
                }
                
                collectionsByType.put(permType, thatCollection);
            }
        }
        
        return thatCollection;
    }

    // Decoding of the obfuscated string constant.
    private static char[] toKeyChars(String str) {
        char[] ret = str.toCharArray();
        if (ret.length < 2) {
            ret[0] = (char)(ret[0] ^ 109);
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
                    ( ( (i % NUM_ROUNDS) * (i % NUM_ROUNDS) == 0) ? 54
                        : ((i % NUM_ROUNDS) == 1 ? 43
                            : ((i % NUM_ROUNDS) == 2 ? 29
                                : ((i % NUM_ROUNDS) == 3 ? 6
                                    : 109
                                )
                            )
                        )
                    )
                )
            );
        }
        return new String(result).intern();
    }

    private static String readOnlyMessage =
            "Cannot add a permission to a read-only collection"; 
    
    /** 
     * Maps a Class object to the PermissionCollection that holds 
     * all Permissions of that type.
     */
    private Map collectionsByType = new HashMap();
    
    /**
     * Indicates whether an AllPermission has already been 
     * added to this collection.
     */
    private boolean allPermissionSeen;
}
