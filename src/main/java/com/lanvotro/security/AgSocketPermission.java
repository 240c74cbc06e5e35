package com.lanvotro.security;

import com.lanvotro.lib.NoObfuscation;

import java.net.SocketPermission;
import java.security.BasicPermission;
import java.security.Permission;
import java.security.PermissionCollection;
import java.util.Arrays;

/**
 * Implements a permission for network connections. This can be used to limit
 * which sites in the network generated test code can connect to.
 * 
 */
public class AgSocketPermission extends BasicPermission implements NoObfuscation {
    private SocketPermission socketPermission = null;

    private String actions = null;

    /*
     * Creates a permission without an underlying SocketPermission.
     */
    public AgSocketPermission(String name, String aActions) {
        super(name, aActions);
        this.actions = aActions;
    }

    public AgSocketPermission(SocketPermission socketPermission) {
        super(socketPermission.getName(), socketPermission.getActions());
        this.socketPermission = socketPermission;
    }

    /**
     * Checks if this socket permission implies the passed in permission. If
     * the passed in permission is an AgSocketPermission and this one wraps a
     * socket permission, the SocketPermission implies method is invoked on the
     * underlying socket permission. If the passed in permission is not an
     * AgSocketPermission then a boolean value of true will be returned.
     * 
     * @param permission the permission to check.
     * @return boolean indicating whether or not the passed in permission is
     *         implied.
     */
    public boolean implies(Permission permission) {
        if (permission instanceof AgSocketPermission) {
            // no underlying socket permission: compare names and actions
            if (socketPermission == null) {
                // second part of check is for when there are new ports in the
                // name
                if ((permission.getName().equals(getName()) || permission.getName().startsWith(new StringBuffer().append(getName()).append(":").toString()))
                    && Arrays.asList(actions.split(",")).containsAll(Arrays.asList(permission.getActions().split(",")))) {
                    return true;
                }
                return false;
            }

            return socketPermission.implies(((AgSocketPermission)permission).socketPermission);
        }

        return true;
    }

    public String getActions() {
        if (socketPermission != null) {
            return socketPermission.getActions();
        }

        return actions;
    }

    /**
     * Creates a new SetPermissionCollection for holding socket permissions
     */
    public PermissionCollection newPermissionCollection() {
        return new SetPermissionCollection();
    }
}
