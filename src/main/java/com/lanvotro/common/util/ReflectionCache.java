package com.lanvotro.common.util;

/**
 * A cache that holds reflection data (classes and their members) and can
 * drop it, so that class loaders can be collected.
 */
public interface ReflectionCache {

    /**
     * Drops the cached reflection data.
     */
    void releaseReflection();
}
