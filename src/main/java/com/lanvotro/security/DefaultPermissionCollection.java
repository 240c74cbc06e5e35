package com.lanvotro.security;

import java.security.Permission;
import java.security.PermissionCollection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Default PermissionCollection, used by TypedPermissionCollection for
 * permission types that supply no collection of their own.
 */
class DefaultPermissionCollection extends PermissionCollection
{

    private DefaultPermissionCollection(TypedPermissionCollection owner) {
        super();
        this.owner = owner;
    }
    
    DefaultPermissionCollection(TypedPermissionCollection owner, SyntheticTag tag) {
        this(owner);
    }
    
    /**
     * Adds the given permission to this collection.
     * 
     * @postcondition The specified permission has been stored in this collection.
     */
    public void add(Permission perm) {
        permissions.add(perm);
    }
    
    /**
     * Returns <code>true</code> if this collection contains <code>perm</code>
     * or a permission that implies <code>perm</code>.
     * 
     * @return <code>true</code> if this permission collection implies <code>perm</code>
     */
    public boolean implies(Permission perm) {
        boolean result = permissions.contains(perm);
        
        if (!result) {
            Iterator thatIter = permissions.iterator();
            while (thatIter.hasNext()) {
                Permission thisPerm = (Permission) thatIter.next();
                if (thisPerm.implies(perm)) {
                    result = true;
                    break;
                }
            }
        }
        
        return result;
    }
    
    public Enumeration elements() {
        return Collections.enumeration(permissions);
    }
    
    private final TypedPermissionCollection owner;
    
    /**
     * The permissions held by this collection.
     */
    private final Set permissions = new HashSet();
}
