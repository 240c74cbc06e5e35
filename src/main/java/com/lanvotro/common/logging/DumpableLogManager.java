/*
 * Swaps the JVM-wide java.util.logging LogManager for a fresh one at run time while keeping a set
 * of resident loggers alive across the swap. Loggers handed out by getLanvotroLogger, plus the
 * global and root loggers, are held in one shared identity map. dump() clears LogManager's static
 * manager field by reflection, removes shutdown hooks whose thread class starts with the
 * LogManager class name, installs a new manager through init() carrying the old root logger, then
 * re-adds each resident logger. Failures of these reflective steps are collected as strings and
 * reported through logErrors rather than thrown. getLoggerNames hides resident names;
 * getAllLoggerNames does not.
 */
package com.lanvotro.common.logging;

import com.lanvotro.common.util.LanvotroProperties;
import com.lanvotro.common.util.EvilTwin;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.LogManager;
import java.util.logging.Logger;

/**
 * A LogManager that can be discarded and replaced by a fresh one while
 * keeping its resident loggers, which it hides from getLoggerNames().
 */
public class DumpableLogManager extends LogManager {

    /**
     * Read once at class load; when the lanvotro.opla property is set to any value, dump() does
     * nothing unless EvilTwin.isMe() returns true.
     */
    private static final boolean OPLA_RUNNING = System.getProperty("lanvotro.opla") != null; //$NON-NLS-1$

    /**
     * Maps each resident logger to itself and doubles as the lock for adding and iterating them;
     * identity keys keep two distinct Logger objects apart even if they share a name.
     */
    private static IdentityHashMap loggerLockBox;

    /**
     * Root logger read from the current LogManager; it is carried over to
     * each LogManager installed by init().
     */
    private static Logger rootLoggerInSuper;

    /**
     * Discards the current LogManager and its shutdown hooks, installs a new
     * one and re-adds the resident loggers. Does nothing when OPLA_RUNNING is
     * set, unless EvilTwin.isMe().
     */
    public static synchronized void dump() {
        
        if (EvilTwin.isMe() || !OPLA_RUNNING ) {
            List errorList = new ArrayList();

            // Called before the static field is nulled, so if the map does not exist yet the root
            // logger is still read from the current manager.
            Map loggers = getResidentLoggers(errorList);
            try {
                // The manager field is static, so the target argument is ignored; nulling it
                // detaches the current manager before a new one is installed.
                getStaticLogManagerField().set(null, null);
            } catch (Exception e) {
                errorList.add(new StringBuffer().append(
                        messages[6]).append(e.getClass().getName()).append(
                        messages[0]).append(e.getMessage()).append(")")
                        .toString());
            }

            try {
                // Unregisters the discarded manager's shutdown threads so they are no longer run
                // at JVM exit.
                removeLogManagerHooks();
            } catch (Exception e) {
                errorList.add(new StringBuffer().append(
                        messages[5]).append(e.getClass().getName()).append(
                        messages[0]).append(e.getMessage()).append(")")
                        .toString());
            }

            // Installs the new manager using the root logger captured by getResidentLoggers above.
            init(errorList);

            // Locking the shared map keeps getLanvotroLoggerInternal from adding a logger during
            // iteration; the same Logger objects are re-registered, so references callers already
            // hold remain registered with the new manager.
            synchronized (loggers) {
                Iterator i = loggers.values().iterator();
                while (i.hasNext()) {
                    LogManager.getLogManager().addLogger((Logger) i.next());
                }
            }
            // Reported only after the new manager is installed, since logErrors may fetch a logger
            // to write to.
            logErrors(errorList, null, null);
        }
    }

    /*
     * @see java.util.logging.LogManager#getLoggerNames()
     */
    public synchronized Enumeration getLoggerNames() {
        // Names are copied into a Vector so resident ones can be removed from the result without
        // touching the manager's own registry.
        Enumeration superLoggerNames = super.getLoggerNames();

        Vector names = new Vector();
        while (superLoggerNames.hasMoreElements()) {
            names.add(superLoggerNames.nextElement());
        }
        List errorList = new ArrayList();
        Map loggers = getResidentLoggers(errorList);
        
        if (errorList.size() > 0) {
            logErrors(errorList, null, null);
        }

        synchronized (loggers) {
            // Removal is by name: with resident root ("") and "global", a manager listing "",
            // "global" and "app" returns only "app".
            Iterator i = loggers.keySet().iterator();
            while (i.hasNext()) {
                names.remove(((Logger) i.next()).getName());
            }
        }
        return names.elements();
    }

    /**
     * Unfiltered list, resident loggers included.
     */
    public synchronized Enumeration getAllLoggerNames() {
        return super.getLoggerNames();
    }

    /**
     * Picks a destination per message: the diagnostic logger when no class is given, otherwise
     * defaultLog; if neither exists the text goes to System.err, e.g. class Foo with no logger
     * prints "Logging problem for class Foo: " followed by the message.
     */
    private static void logErrors(List errorList, Logger defaultLog,
            Class loggedForClass) {
        if (errorList != null) {
            Iterator i = errorList.iterator();
            while (i.hasNext()) {
                String msg = (String) i.next();
                Logger log = null;
                // When a logging class is given, the diagnostic logger is not consulted, so only
                // defaultLog or System.err are used.
                if (loggedForClass == null) {
                    log = LanvotroLogger.getDiagnosticLogger();
                }
                if (log == null) {
                    log = defaultLog;
                }
                if (log != null) {
                    log.info(new StringBuffer().append(
                            messages[13]).append(msg).toString());
                } else {
                    String loggingClass = loggedForClass == null ? messages[15]
                            : new StringBuffer().append(
                                    messages[12]).append(
                                    loggedForClass.getName()).toString();
                    System.err.println(new StringBuffer().append(
                            messages[11]).append(loggingClass).append(
                            messages[14]).append(msg).toString());
                }
            }
        }
    }

    /**
     * Removes the registered JVM shutdown hooks whose thread class name
     * starts with a given prefix, read from the shutdown hook registry by
     * reflection.
     */
    public static void removeLogManagerHooks() throws ClassNotFoundException,
            SecurityException, NoSuchFieldException, IllegalArgumentException,
            IllegalAccessException {
        // Expects java.lang.Shutdown to hold a static Collection named hooks whose elements each
        // keep their Thread in a declared field named hook; any other layout raises an exception
        // to the caller.
        Class shutdown = Class.forName(
                messages[9]); //$NON-NLS-1$
        Field hooks = shutdown
                .getDeclaredField(messages[10]); //$NON-NLS-1$
        hooks.setAccessible(true);
        Collection hooksCollection = (Collection) hooks.get(null);
        // Matches are gathered first and removed afterwards, so the hooks collection is not
        // changed while it is being iterated.
        ArrayList logManagerHooks = new ArrayList(hooksCollection.size());
        for (Iterator i = hooksCollection.iterator(); i.hasNext();) {
            Object hook = i.next();
            Field target = hook.getClass().getDeclaredField(
                    messages[8]); //$NON-NLS-1$
            target.setAccessible(true);
            Thread realThread = (Thread) target.get(hook);
            // A prefix match on the LogManager class name also covers its nested classes, such as
            // a thread class named java.util.logging.LogManager$Cleaner.
            if (realThread.getClass().getName().startsWith(
                    messages[7])) //$NON-NLS-1$
            {
                logManagerHooks.add(realThread);
            }
        }
        for (Iterator j = logManagerHooks.iterator(); j.hasNext();) {
            Runtime.getRuntime().removeShutdownHook((Thread) j.next());
        }
    }

    /**
     * Class object for java.util.logging.LogManager, filled on first use by the two field getters;
     * only the class is cached, and each field is looked up again on every call.
     */
    static Class logManagerClass;

    private static Field getStaticLogManagerField()
            throws NoSuchFieldException {
        // classForName turns a missing class into NoClassDefFoundError, so the caller sees an
        // Error rather than a checked exception.
        Class logManagerClass = DumpableLogManager.logManagerClass != null ? DumpableLogManager.logManagerClass
                : (DumpableLogManager.logManagerClass = classForName(
                        messages[7]));
        Field field = logManagerClass.getDeclaredField(
                messages[18]); //$NON-NLS-1$

        field.setAccessible(true);
        return field;
    }

    private static Field getRootLoggerField() throws NoSuchFieldException {
        Class logManagerClass = DumpableLogManager.logManagerClass != null ? DumpableLogManager.logManagerClass
                : (DumpableLogManager.logManagerClass = classForName(
                        messages[7]));
        Field field = logManagerClass.getDeclaredField(
                messages[16]); //$NON-NLS-1$
        field.setAccessible(true);
        return field;
    }

    /**
     * The root logger is read once and reused by every later init(); if reflection fails it stays
     * null, an error is appended, and the next call tries again.
     */
    private static Logger getRootLogger(List errorList) {
        if (rootLoggerInSuper == null) {
            try {
                rootLoggerInSuper = (Logger) getRootLoggerField().get(
                        LogManager.getLogManager());
            } catch (Exception e) {
                errorList.add(new StringBuffer().append(messages[17]).append(
                        e.getClass().getName()).append(
                        messages[0]).append(e.getMessage()).append(
                        ")").toString());
            }
        }
        return rootLoggerInSuper;
    }

    /**
     * Installs a new LogManager: the class named by
     * LanvotroProperties.LOGGING_MANAGER if it can be instantiated, otherwise a
     * DumpableLogManager, and carries the root logger over to it. Problems
     * are added to the given error list.
     */
    private static void init(List errorList) {
        // The context class loader resolves LOGGING_MANAGER, so the class must be visible to the
        // calling thread's loader and have an accessible no-argument constructor.
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        LogManager theLogManager = null;
        String cname = LanvotroProperties.LOGGING_MANAGER;

        if (cname != null) {
            try {
                theLogManager = (LogManager) cl.loadClass(cname).newInstance();
            } catch (ClassNotFoundException ex) {
                errorList.add(new StringBuffer().append(messages[2]).append(cname).toString()); //$NON-NLS-1$
            } catch (InstantiationException ex) {
                errorList.add(new StringBuffer().append(messages[3]).append(cname).append(
                        messages[0]).append(ex.getMessage()).append(")").toString()); //$NON-NLS-1$
            } catch (IllegalAccessException ex) {
                errorList.add(new StringBuffer().append(messages[4]).append(cname).append(
                        messages[0]).append(ex.getMessage()).append(")").toString()); //$NON-NLS-1$
            }
        }

        // Any failure above leaves this null, so a DumpableLogManager becomes the fallback and
        // later dumps remain possible.
        if (theLogManager == null) {
            theLogManager = new DumpableLogManager();
        }

        try {
            // Both assignments share one try: if the manager cannot be stored, the root logger is
            // not set either, and a null rootLoggerInSuper is stored as is.
            getStaticLogManagerField().set(null, theLogManager);
            getRootLoggerField().set(theLogManager,
                    rootLoggerInSuper);
        } catch (Exception e) {
            errorList.add(new StringBuffer().append(messages[1]).append(e.getClass().getName()).append(messages[0]).append(e.getMessage()).append(")").toString()); //$NON-NLS-1$
        }

    }

    /**
     * The map is built on the first call only, so global and root are added just then, and root
     * only if it could be read on that call.
     */
    private static synchronized IdentityHashMap getResidentLoggers(List errorList) {
        if (loggerLockBox == null) {
            loggerLockBox = new IdentityHashMap();
            
            loggerLockBox.put(Logger.global, Logger.global);

            Logger rootLogger = getRootLogger(errorList);
            if (rootLogger != null) {
                loggerLockBox.put(rootLogger, rootLogger);
            }
        }
        return loggerLockBox;
    }

    /**
     * Returns the named logger and registers it as a resident logger.
     */
    public static Logger getLanvotroLogger(String name) {
        return getLanvotroLoggerInternal(name, null);
    }
    
    /**
     * Like getLanvotroLogger, but errors are reported on behalf of the given
     * class.
     */
    static Logger getBootstrappedLanvotroLogger(String name, Class loggingClass) {
        return getLanvotroLoggerInternal(name, loggingClass);
    }

    private static Logger getLanvotroLoggerInternal(String name,
            Class loggingClass) {
        List errorList = new ArrayList();

        // Logger.getLogger returns the existing logger for the name or creates one; putting it
        // again under the same identity key leaves a single entry.
        Logger outLog = Logger.getLogger(name);

        Map loggers = getResidentLoggers(errorList);
        synchronized (loggers) {
            loggers.put(outLog, outLog);
        }

        if (errorList.size() > 0) {
            // Errors from reading the root logger are reported through the logger just obtained,
            // on behalf of loggingClass if one is given.
            logErrors(errorList, outLog, loggingClass);
        }
        return outLog;
    }

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

/* start auto-generated obfuscation methods */
private static char[] stringToChars(String s) {
    char[] chars = s.toCharArray();
    if (chars.length < 2) {
        chars[0] = (char) (chars[0] ^ 25);
    }
    return chars;
  }
  private static String decodeString(char[] chars) {
     for (int i = 0; i < chars.length; i++) {
        switch (i % 5) {
           case 0:{
             chars[i] = (char) (chars[i] ^ 18);
             break;
           }
          case 1:{
            chars[i] = (char) (chars[i] ^ 55);
            break;
          }
         case 2:{
           chars[i] = (char) (chars[i] ^ 1);
           break;
         }
        case 3:{
          chars[i] = (char) (chars[i] ^ 104);
          break;
        }
       default:{
         chars[i] = (char) (chars[i] ^ 25);
       }
      }
    }
    return new String(chars).intern();
 }
/* end auto-generated obfuscation methods */
 
 
 
  private static String[] messages = new String[] {//$NON-NLS-1$
     ": ",//0 //$NON-NLS-1$
     "Could not install the new LogManager (",//1 //$NON-NLS-1$
     "Could not find the LogManager class ",//2 //$NON-NLS-1$
     "Could not instantiate the LogManager (",//3 //$NON-NLS-1$
     "Could not access the LogManager (",//4 //$NON-NLS-1$
     "Could not remove the LogManager shutdown hooks (",//5 //$NON-NLS-1$
     "Could not clear the LogManager (",//6 //$NON-NLS-1$
     "java.util.logging.LogManager",//7 //$NON-NLS-1$
     "hook",//8 //$NON-NLS-1$
     "java.lang.Shutdown",//9 //$NON-NLS-1$
     "hooks",//10 //$NON-NLS-1$
    "Logging problem for ",//11 //$NON-NLS-1$
    "class ",//12 //$NON-NLS-1$
    "Logging problem: ",//13 //$NON-NLS-1$
    ": ",//14 //$NON-NLS-1$
    "the logging setup",//15 //$NON-NLS-1$
    "rootLogger",//16 //$NON-NLS-1$
    "Could not read the root logger (",//17 //$NON-NLS-1$
    "manager",//18 //$NON-NLS-1$
    };
 }
