/*
 * Privileged action that calls AgPolicy.deniedAndReported with its policy and the denied
 * permission, and returns that call's result unchanged from run.
 */
package com.lanvotro.security;

import java.security.Permission;
import java.security.PrivilegedAction;

/**
 * Privileged action that reports a permission denied by an AgPolicy.
 */
class ReportDenialAction implements PrivilegedAction
{

    ReportDenialAction(AgPolicy owner, Permission permission) {
        this.owner = owner;
        this.permission = permission;
    }

    public Object run() {
        return
                AgPolicy.deniedAndReported(owner, permission);
    }
    
    private final Permission permission;
    private final AgPolicy owner;
}
