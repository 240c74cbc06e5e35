package com.lanvotro.lib;

/**
 * Marker interface: the names of a class implementing it are kept as they
 * are when the product is obfuscated.
 */
public interface NoObfuscation {
}
