package com.lanvotro.common.types;

import com.lanvotro.common.util.ReflectionCache;

/**
 * Releases the reflection data cached by all class names.
 */
class ClassNameReflectionCache implements ReflectionCache {
    /**
     * Drops the reflection data held by every class name, not just one.
     */
    public void releaseReflection() {
        ClassName.releaseAllReflection();
    }
}
