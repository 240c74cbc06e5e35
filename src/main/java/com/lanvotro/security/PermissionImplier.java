package com.lanvotro.security;

import java.security.Permission;
import java.security.PermissionCollection;

/**
 * Decides whether a permission is implied for a permission collection.
 */
public interface PermissionImplier{

  /**
   * Returns true if the permission is implied.
   */
  public boolean implies(PermissionCollection protectedResource,
      Permission perm);

}
