/*
 * Privileged action whose run returns the Policy currently installed, as given by
 * Policy.getPolicy.
 */
package com.lanvotro.security;

import java.security.Policy;
import java.security.PrivilegedAction;

/**
 * Privileged action that returns the installed Policy.
 */
class GetPolicyAction implements PrivilegedAction
{

    GetPolicyAction(AgPolicy owner) {
        this.owner = owner;
    }

    public Object run() {
        return Policy.getPolicy();
    }
    
    private final AgPolicy owner;
}
