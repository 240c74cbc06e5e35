/*
 * Stores a context name on threads of this subclass, and its static helpers get, set or take (read
 * and clear) that name on any Thread, treating every other Thread type as having no name.
 */
package com.lanvotro.security;

/**
 * A Thread that carries a context name.
 */
public class ContextThread extends Thread {
    public ContextThread(Runnable target) {
        super(target);
    }
    protected ContextThread() {
        super();
    }
    protected ContextThread(ThreadGroup g, String name) {
        super(g, name);
    }

    protected String contextName = null;
    
    public static String getContextName(Thread t) {
        if(t instanceof ContextThread) return ((ContextThread) t).contextName;
        return null;
    }

    /**
     * Returns the previous name so a caller can restore it later; for any other Thread nothing is
     * stored and null comes back.
     */
    public static String setContextName(Thread t, String name) {
        if (t instanceof ContextThread) {
            ContextThread ct = (ContextThread) t;
            String oldName = ct.contextName;
            ct.contextName = name;
            return oldName;
        }
        return null;
    }

    public static String setCurrentContextName(String contextName) {
        Thread t = Thread.currentThread();
        return setContextName(t, contextName);
    }

    public static String takeCurrentContextName() {
        return takeContextName(Thread.currentThread());
    }
    
    /**
     * Reads then clears the name, so a second call on the same thread returns null until a name is
     * set again.
     */
    public static String takeContextName(Thread t) {
        String contextName = getContextName(t);
        if(t instanceof ContextThread) ((ContextThread) t).contextName = null;
        return contextName;
    }
    
    public static boolean hasContextName(Thread t) {
        if (t instanceof ContextThread) {
            return ((ContextThread) t).contextName != null;
        }
        return false;
    }
}
