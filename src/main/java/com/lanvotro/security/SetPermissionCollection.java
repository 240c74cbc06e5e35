package com.lanvotro.security;

import java.security.Permission;
import java.security.PermissionCollection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * PermissionCollection backed by a set of permissions.
 */
public class SetPermissionCollection extends PermissionCollection
{

    /**
     * Add the given permission to this PermissionCollection.
     */
    public void add(Permission perm) {
        permissions.add(perm);
    }
    
    /**
     * @return An enumeration of all the permission instances 
     * in this collection
     */
    public Enumeration elements() {
        return Collections.enumeration(permissions);
    }
    
    /**
     * @return true iff there exists permission p in this collection 
     * such that p.implies(perm).
     */
    public boolean implies(Permission perm) {
        Iterator thatIter = permissions.iterator();
        while (thatIter.hasNext()) {
            Permission p = (Permission) thatIter.next();
            if (p.implies(perm)) {
                return true;
            }
        }
        return false;
    }
    
    private Set permissions = new HashSet();
}
