/*
 * Gives each thread its own FlagHolder, created on first get.
 */
package com.lanvotro.security;

class PrivilegedFlagLocal extends ThreadLocal {
    protected Object initialValue() {
        return new FlagHolder();
    }
}
