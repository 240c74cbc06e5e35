/*
 * Thread subclass whose public constructors pass their arguments straight to the matching Thread
 * constructors, adding no state or behavior.
 */
package com.lanvotro.security;

/**
 * A Thread subclass with public constructors.
 */
public class ServiceThread extends Thread {
    public ServiceThread() {
        super();
    }
    public ServiceThread(final String name) {
        super(name);
    }
    public ServiceThread(final Runnable runnable, final String name) {
        super(runnable, name);
    }
}
