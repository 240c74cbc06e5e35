package com.lanvotro.security;

import java.security.Permission;
import java.security.PrivilegedAction;

/**
 * Privileged action that checks a permission against an AgPolicy.
 */
class ImpliesAction implements PrivilegedAction
{

    ImpliesAction(AgPolicy owner, Permission permission) {
        this.owner = owner;
        this.permission = permission;
    }

    public Object run() {
        return
                AgPolicy.impliesPermission(owner, permission);
    }
    
    private final Permission permission;
    private final AgPolicy owner;
}
