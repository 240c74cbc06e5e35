package com.lanvotro.security;

import com.lanvotro.common.diagnostics.DiagnosticResources;
import com.lanvotro.common.diagnostics.Diagnostics;
import com.lanvotro.common.logging.LanvotroLevel;
import com.lanvotro.common.logging.LanvotroLogger;
import com.lanvotro.common.types.ClassName;
import com.lanvotro.common.types.MethodSignature;
import com.lanvotro.common.util.LanvotroProperties;
import com.lanvotro.common.util.StringEscape;
import com.lanvotro.common.util.TimeoutController;
import com.lanvotro.common.util.UserTimer;
import com.lanvotro.lib.NoObfuscation;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Policy;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * An extension of java.security.Policy to support flexible enforcement of
 * security policies.
 */
public final class AgPolicy extends Policy implements NoObfuscation {
    // code source that marks user code.
    public static final CodeSource USER_CODE;
    private static final Object AGITATION_SECURITY_POLICY;
    private static final Object JUNIT_FACTORY_SECURITY_POLICY;
    private static final Object JUNIT_SECURITY_POLICY;
    private static final Object TESTGEN_SECURITY_POLICY;

    private static PermissionImplier override;

    /**
     * Read permissions added to each permission collection.
     */
    private List readPermissions;

    /**
     * The permissions for this policy's type, built on first use.
     */
    private TypedPermissionCollection currentPermissions;

    /**
     * Controls whether policies are enforced.
     */
    private static boolean isWasherEnabled;

    /**
     * Controls whether policies are enforced.
     */
    private static boolean isTestCaseEnabled;

    /**
     * tracks instances of security violations.
     */
    private static final Set reportedViolations;
    public final Object type;

    /**
     * The policy that we take over for.
     */
    private final Policy policy;

    /**
     * The calling Java thread can be marked as privileged, in which case all
     * security checks default to allowed -- see
     * {@link #doPrivilegedAction(PrivilegedAction)}. This is the flag used to
     * mark the thread privileged.
     */
    private static ThreadLocal privilegedFlag;

    private static boolean isInstalled;

    private static String[] encodedStrings = {"security", "securityViolations",
            "securityDenialAlert", "unknown",
            "Security policy: ", "<clinit>", "()",
            "unknown.unknown()", "Security check stack trace",
            "Permission denied outside user code",
            "Unknown security policy type",
            "security check", "sun.", "javax.", "java.",
            "com.lanvotro.", "read", "/-",
            " to a locked-down security policy",
            "Cannot add permission ", "exitVM",
            "setSecurityManager", "Installing security policy: ", "jdk."};

    static {
        reportedViolations = new HashSet();
        isInstalled = false;
        override = null;
        AGITATION_SECURITY_POLICY = "LanvotroOne";
        JUNIT_FACTORY_SECURITY_POLICY = "JUnitFactory";
        JUNIT_SECURITY_POLICY = "JUnit";
        TESTGEN_SECURITY_POLICY = "TestGen";

        try {
            URL url = new URL("file:/lanvotro/usercode/");
            USER_CODE = new CodeSource(url, (Certificate[])null);
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }

        privilegedFlag = new PrivilegedFlagLocal();
    }

    /**
     * Initializes a singleton instance.
     */
    private AgPolicy(Object type) {
        if (LanvotroProperties.LOCKDOWN) {
            this.type = JUNIT_FACTORY_SECURITY_POLICY;
        } else {
            this.type = type;
        }

        readPermissions = new ArrayList();

        // We treat this policy as a delegate to the policy that was installed
        // before it, skipping any AgPolicy instances down to the original one.
        Policy plc = (Policy) AccessController.doPrivileged(new GetPolicyAction(this));
        while (plc instanceof AgPolicy) {
            AgPolicy asp = (AgPolicy) plc;
            plc = asp.policy;
        }

        policy = plc;

        if (this.type == JUNIT_FACTORY_SECURITY_POLICY) {
            getJUnitFactoryPermissions();
        } else if (this.type == AGITATION_SECURITY_POLICY) {
            getAgitationPermissions();
        } else if (this.type == JUNIT_SECURITY_POLICY) {
            getJUnitPermissions();
        } else if (this.type == TESTGEN_SECURITY_POLICY) {
            getTestGenPermissions();
        }

        refresh();
    }

    public static AgPolicy getLanvotroOneSecurityPolicy() {
        return new AgPolicy(AGITATION_SECURITY_POLICY);
    }

    public static AgPolicy getJUnitFactorySecurityPolicy() {
        return new AgPolicy(JUNIT_FACTORY_SECURITY_POLICY);
    }

    public static AgPolicy getJUnitSecurityPolicy() {
        return new AgPolicy(JUNIT_SECURITY_POLICY);
    }

    public static AgPolicy getTestGenSecurityPolicy() {
        return new AgPolicy(TESTGEN_SECURITY_POLICY);
    }

    private static void addReadPermissions(PermissionCollection pc, String path) {
        if (path.length() == 0) {
            return; // an empty entry + "/-" would grant the whole file system
        }
        pc.add(new AgFilePermission(path, encodedStrings[16]));
        pc.add(new AgFilePermission(new StringBuffer().append(path).append(encodedStrings[17]).toString(), encodedStrings[16]));
    }

    private PermissionCollection getAgitationPermissions() {
        if (currentPermissions != null) {
            return currentPermissions;
        }

        currentPermissions = new TypedPermissionCollection();

        currentPermissions.addAll(DefaultPermissions.fullPermissions());
        currentPermissions.addAll(readPermissions);
        currentPermissions.addAll(DefaultPermissions.socketPermissions());

        return currentPermissions;
    }

    private PermissionCollection getJUnitFactoryPermissions() {
        if (currentPermissions != null) {
            return currentPermissions;
        }

        currentPermissions = new TypedPermissionCollection();

        currentPermissions.addAll(DefaultPermissions.lockdownPermissions());
        currentPermissions.addAll(readPermissions);
        currentPermissions.addAll(DefaultPermissions.socketPermissions());

        return currentPermissions;
    }

    private PermissionCollection getJUnitPermissions() {
        if (currentPermissions != null) {
            return currentPermissions;
        }

        currentPermissions = new TypedPermissionCollection();

        currentPermissions.addAll(DefaultPermissions.defaultPermissions());
        currentPermissions.addAll(readPermissions);
        currentPermissions.addAll(DefaultPermissions.socketPermissions());

        return currentPermissions;
    }

    private PermissionCollection getTestGenPermissions() {
        if (currentPermissions != null) {
            return currentPermissions;
        }

        currentPermissions = new TypedPermissionCollection();

        currentPermissions.addAll(DefaultPermissions.standardPermissions());
        currentPermissions.addAll(readPermissions);
        currentPermissions.addAll(DefaultPermissions.socketPermissions());

        return currentPermissions;
    }

    /**
     * Adds the location of JAR/ZIP archives or class directories to have READ
     * permission.
     *
     * @param classpath Classpath location(s). Location(s) are allowed to be a
     *            single file location, multiple file locations separated by
     *            File.pathSeparator.
     */
    public void addReadPermissionsForClasspath(String classpath) {
        String[] paths = classpath.split(File.pathSeparator);
        for (int i = 0; i < paths.length; i++) {
            addReadPermissions(currentPermissions, paths[i]);
        }
    }

    /**
     * Allows READ access to a specific filesystem path.
     */
    public void addReadPermissionsForPath(String path) {
        addReadPermissions(currentPermissions, path);
    }

    /**
     * @see java.security.Policy#getPermissions(java.security.CodeSource)
     */
    public PermissionCollection getPermissions(CodeSource codesource) {
        if (codesource == USER_CODE) {
            return getPermissions();
        }

        return DefaultPermissions.unrestrictedPermissions();
    }

    /**
     * Returns the permissions that apply to the thread currently running.
     */
    public PermissionCollection getCurrentPermissions(CodeSource codesource) {
        Thread current = Thread.currentThread();

        if (inPrivilegedBlock()
            || (current instanceof ServiceThread)
            || (current instanceof ContextThread && !ContextThread.hasContextName(current))) {
            return DefaultPermissions.unrestrictedPermissions();
        }

        if ((current instanceof ContextThread && ContextThread.hasContextName(current))
            || codesource == USER_CODE) {
            return getPermissions();
        }

        return DefaultPermissions.unrestrictedPermissions();
    }

    /**
     * @see java.security.Policy#getPermissions(java.security.ProtectionDomain)
     */
    public PermissionCollection getPermissions(ProtectionDomain domain) {
        return getPermissions(domain.getCodeSource());
    }

    /**
     * Returns the policy it was installed on top of, in case that policy wants
     * to be used instead.
     */
    public Policy getPreviousPolicy() {
        return policy;
    }

    /**
     * @see java.security.Policy#implies(java.security.ProtectionDomain,
     *      java.security.Permission)
     */
    public boolean implies(ProtectionDomain domain, Permission perm) {
        if (inPrivilegedBlock()) {
            return true;
        }

        // the timeout is paused while the permission is checked.
        int oldTime = TimeoutController.stopTime(encodedStrings[11]);
        try {
            UserTimer.start(perm.getClass().getName());
            boolean implies;
            PermissionCollection currentPermissions = getCurrentPermissions(domain.getCodeSource());

            if (override != null) {
                implies = override.implies(currentPermissions, perm);
            } else {
                implies = currentPermissions.implies(perm);
            }

            if (implies) {
                return implies;
            }

            // report the denial in a privileged block to avoid recursive checks.
            return !((Boolean) doPrivilegedAction(new ReportDenialAction(this, perm))).booleanValue();
        } finally {
            UserTimer.stop(perm.getClass().getName());
            TimeoutController.resumeTime(oldTime);
        }
    }

    private boolean reportDenial(Permission perm) {
        Exception e = new Exception(encodedStrings[8]);
        StackTraceElement[] trace = e.getStackTrace();

        if (!LanvotroProperties.LOCKDOWN && !neverEver(perm)) {
            for (int i = 0; i < trace.length; i++) {
                if (encodedStrings[5].equals(trace[i].getMethodName())) {
                    return false;
                }
            }
        }

        MethodSignature sig = new MethodSignature(encodedStrings[7]);
        String str = perm.toString();
        int lineNumber = 0;

        if (trace != null && trace.length > 0) {
            StackTraceElement mostRecent = trace[0];
            // look down the stack until we find the first element from user
            // code.
            for (int i = 1; i < trace.length && !isUser(mostRecent.getClassName()); i++) {
                mostRecent = trace[i];
            }

            if (mostRecent.getClassName() != null && mostRecent.getMethodName() != null) {
                sig = new MethodSignature(new StringBuffer().append(mostRecent.getClassName()).append('.').append(mostRecent.getMethodName()).append(encodedStrings[6]).toString());

                if (mostRecent.getLineNumber() > 0) {
                    lineNumber = mostRecent.getLineNumber();
                }
                str = new StringBuffer().append(sig.toString()).append(' ').append(perm).toString();
            }
        }

        synchronized (reportedViolations) {
            if (!reportedViolations.contains(str)) {
                reportedViolations.add(str);

                // only permission denials in user code are reported to the
                // user.
                if (!isUser(sig.getClassName().toString())) {
                    LanvotroLogger.getDiagnosticLogger(encodedStrings[0]).log(LanvotroLevel.FINE, encodedStrings[9], e);
                    return true;
                }

                String message;

                if (perm.getActions() != null && perm.getActions().length() != 0) {
                    message = new StringBuffer().append(perm.getActions()).append(' ').append(StringEscape.encodeUndefinedUnicodeChar(perm.getName())).toString();
                } else {
                    message = StringEscape.encodeUndefinedUnicodeChar(perm.getName());
                }

                String entryPoint;
                String actualMethod = ContextThread.getContextName(Thread.currentThread());

                if (actualMethod == null) {
                    entryPoint = encodedStrings[3];
                } else {
                    entryPoint = MethodSignature.fromFullKey(actualMethod).toString();
                }

                final Object[] args = new Object[]{
                        ClassName.get(perm.getClass()).getSimpleName(), // permission
                                                                        // type
                        message, // permission detail
                        sig.getClassName(), // class
                        sig.getName(), // method
                        new Integer(lineNumber), // line
                        entryPoint // entry point
                };

                String userAlert = DiagnosticResources.getResource(encodedStrings[2], args);
                Diagnostics.getKey(encodedStrings[1], sig).add(userAlert);
                LanvotroLogger.getUserLogger().info(new StringBuffer().append(encodedStrings[4]).append(userAlert).toString());
            }
        }

        return true;
    }

    private boolean neverEver(Permission perm) {
        return perm instanceof RuntimePermission && (perm.getName().startsWith(encodedStrings[20]) || encodedStrings[21].equals(perm.getName()));
    }

    private static boolean isUser(String className) {
        return !className.startsWith(encodedStrings[14])
            && !className.startsWith(encodedStrings[13])
            && !className.startsWith(encodedStrings[12])
            && !className.startsWith(encodedStrings[15])
            && !className.startsWith(encodedStrings[23]);
    }

    /**
     * Simply defers to the previous policy for this.
     *
     * @see java.security.Policy#refresh()
     */
    public void refresh() {
        policy.refresh();
    }

    /** Adds each permission of the collection as an auxiliary permission. */
    public void setAuxiliaryPermissions(PermissionCollection pc) {
        Enumeration e = pc.elements();

        while (e.hasMoreElements()) {
            addAuxiliaryPermission((Permission) e.nextElement());
        }
    }

    /**
     * Adds the given permission to the current policy, unless it is locked
     * down.
     */
    public void addAuxiliaryPermission(Permission permission) {
        if (LanvotroProperties.LOCKDOWN || type.equals(JUNIT_FACTORY_SECURITY_POLICY)) {
            LanvotroLogger.getDiagnosticLogger(encodedStrings[0]).warning(new StringBuffer().append(encodedStrings[19]).append(permission).append(encodedStrings[18]).toString());
            return;
        }

        if (currentPermissions == null) {
            getPermissions();
        }

        currentPermissions.add(permission);
    }

    private PermissionCollection getPermissions() {
        if (type.equals(TESTGEN_SECURITY_POLICY)) {
            return getTestGenPermissions();
        }

        if (type.equals(AGITATION_SECURITY_POLICY)) {
            return getAgitationPermissions();
        }

        if (type.equals(JUNIT_SECURITY_POLICY)) {
            return getJUnitPermissions();
        }

        if (type.equals(JUNIT_FACTORY_SECURITY_POLICY)) {
            return getJUnitFactoryPermissions();
        }

        // can't happen - the constructor only gets one of the policy types.
        throw new RuntimeException(encodedStrings[10]);
    }

    /**
     * Functions like Java's AccessController.doPrivileged, but never checks
     * anything. Works by setting a thread static which this whole class checks
     * for.
     */
    public static Object doPrivilegedAction(PrivilegedAction action) {
        boolean oldFlag = isPrivilegedFlagSet();

        try {
            setPrivilegedFlag(true);

            return action.run();
        } finally {
            setPrivilegedFlag(oldFlag);
        }
    }

    /**
     * @see #doPrivilegedAction(java.security.PrivilegedAction)
     */
    public static Object doPrivilegedAction(PrivilegedExceptionAction action) throws Exception {
        boolean oldFlag = isPrivilegedFlagSet();

        try {
            setPrivilegedFlag(true);

            return action.run();
        } catch (Exception ex) {
            throw ex;
        } finally {
            setPrivilegedFlag(oldFlag);
        }
    }

    public static void setEnableWasherPolicy(boolean value) {
        isWasherEnabled = value;

        if (value && System.getSecurityManager() == null) {
            System.setSecurityManager(new PolicySecurityManager());
        }
    }

    public static void setEnableTestCasePolicy(boolean value) {
        isTestCaseEnabled = value;

        if (value && System.getSecurityManager() == null) {
            System.setSecurityManager(new PolicySecurityManager());
        }
    }

    /**
     * Whether the current thread is privileged, which means all security
     * checks default to allowed.
     *
     * @see #doPrivilegedAction(PrivilegedAction)
     * @return The flag value
     */
    public static boolean inPrivilegedBlock() {
        return ((!isWasherEnabled && !isTestCaseEnabled) || isPrivilegedFlagSet());
    }

    public static void installPolicy(AgPolicy policy) {
        LanvotroLogger.getDiagnosticLogger(encodedStrings[0]).info(new StringBuffer().append(encodedStrings[22]).append(policy.type).toString());
        doPrivilegedAction(new SetPolicyAction(policy));
    }

    public static void registerSecurityOverride(PermissionImplier impliedBy) {
        override = impliedBy;
    }

    public static boolean isInstalled() {
        return isInstalled;
    }

    private static boolean isPrivilegedFlagSet() {
        return ((FlagHolder)privilegedFlag.get()).enabled;
    }

    private static void setPrivilegedFlag(boolean value) {
        ((FlagHolder)privilegedFlag.get()).enabled = value;
    }

    // lets other classes of this package report a denial.
    static boolean reportDenialFor(AgPolicy policy, Permission permission) {
        return policy.reportDenial(permission);
    }

    // lets ReportDenialAction report a denial: TRUE means denied and reported.
    static Boolean deniedAndReported(AgPolicy policy, Permission permission) {
        return Boolean.valueOf(policy.reportDenial(permission));
    }

    // lets other classes mark the policy as installed or uninstalled.
    public static boolean setInstalled(boolean installed) {
        AgPolicy.isInstalled = installed;
        return installed;
    }

    private static char[] toChars(String src) {
        char[] dst = src.toCharArray();
        if (dst.length < 2) {
            dst[0] ^= 'x';
        }
        return dst;
    }

    private static String decode(char[] src) {
        char[] dst = src;
        for (int i = 0; i < src.length; i++) {
            char xorByte;
            char value = src[i];
            switch (i % 5) {
                case 0:
                    xorByte = '\u000e';
                    break;
                case 1:
                    xorByte = '<';
                    break;
                case 2:
                    xorByte = '\u001d';
                    break;
                case 3:
                    xorByte = '\t';
                    break;
                default:
                    xorByte = 'x';
                    break;
            }
            dst[i] = (char) (value ^ xorByte);
        }
        return new String(dst).intern();
    }
}
