package com.lanvotro.common.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps the caches of reflection data, so that all of them can be released
 * at once, and names the class loader that reflection uses.
 */
public final class ReflectionCacheRegistry {

    private static final Object lock = new Object();

    /** ReflectionCache objects held strongly. */
    private static final List caches = new ArrayList();

    /** WeakReferences to ReflectionCache objects. */
    private static final List weakCaches = new ArrayList();

    private ReflectionCacheRegistry() {
    }

    /**
     * Registers a cache for as long as the program runs.
     */
    public static void register(ReflectionCache cache) {
        synchronized (lock) {
            caches.add(cache);
        }
    }

    /**
     * Registers a cache for as long as something else holds it. A cache
     * already registered (the same object) is not added again.
     */
    public static void registerWeak(ReflectionCache cache) {
        // compares by identity only: no call out under the lock
        synchronized (lock) {
            for (Iterator iter = weakCaches.iterator(); iter.hasNext();) {
                Object registered = ((WeakReference) iter.next()).get();
                if (registered == null) {
                    iter.remove();
                } else if (registered == cache) {
                    return;
                }
            }
            weakCaches.add(new WeakReference(cache));
        }
    }

    /**
     * Releases the reflection data of every registered cache.
     */
    public static void releaseReflection() {
        List toRelease = new ArrayList();
        synchronized (lock) {
            toRelease.addAll(caches);
            for (Iterator iter = weakCaches.iterator(); iter.hasNext();) {
                Object registered = ((WeakReference) iter.next()).get();
                if (registered == null) {
                    iter.remove();
                } else {
                    toRelease.add(registered);
                }
            }
        }
        for (Iterator iter = toRelease.iterator(); iter.hasNext();) {
            ((ReflectionCache) iter.next()).releaseReflection();
        }
    }

    /**
     * Returns the class loader that reflection uses: the current thread's
     * context class loader, or else the loader of this class.
     */
    public static ClassLoader getContextClassLoader() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return loader != null ? loader : ReflectionCacheRegistry.class.getClassLoader();
    }
}
