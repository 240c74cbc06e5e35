/*
 * Mutable holder for one boolean flag, which starts as false.
 */
package com.lanvotro.security;

class FlagHolder {
    public boolean enabled = false;
}
