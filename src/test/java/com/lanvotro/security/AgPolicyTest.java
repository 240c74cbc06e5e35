/*
 * Installs the AgPolicy sandbox and runs code from usercode.UserCode inside ContextThreads named
 * as a test method, checking what is denied, what is granted, and how denials reach Diagnostics.
 * Setup builds, under a class-level temporary folder, a tmp directory used as java.io.tmpdir, a
 * file in a folder granted for reading, and a secret file outside every grant. Each test runs its
 * action through inTest, which collects the throwable rather than letting the thread die, and
 * inspects it in the main thread. The tests share one policy and the violations it records.
 */
package com.lanvotro.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanvotro.common.diagnostics.Diagnostics;
import com.lanvotro.common.types.MethodSignature;

import java.io.File;
import java.io.FilePermission;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.AccessControlException;
import java.security.Permission;
import java.security.Policy;
import java.security.PrivilegedExceptionAction;
import java.security.ProtectionDomain;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import usercode.UserCode;

/** The test-case sandbox, installed once for this JVM (a SecurityManager stays once set). */
public class AgPolicyTest {
    @ClassRule
    public static TemporaryFolder base = new TemporaryFolder();

    /**
     * Static because installSandbox creates them once and every test reads them.
     */
    private static File tmp, inside, secret;
    private static AgPolicy policy;

    @BeforeClass
    public static void installSandbox() throws Exception {
        tmp = base.newFolder("tmp");
        inside = new File(base.newFolder("extra"), "inside.txt");
        UserCode.writeFile(inside, "inside");
        secret = new File(base.newFolder("outside"), "secret.txt");
        UserCode.writeFile(secret, "secret");
        // read by LanvotroProperties when it loads: keep base itself outside the grants
        System.setProperty("java.io.tmpdir", tmp.getPath());
        System.setProperty("user.home", base.newFolder("home").getPath());
        // an empty class path entry (as Java 17 leaves some) must not grant the whole file system
        System.setProperty("java.class.path", File.pathSeparator + System.getProperty("java.class.path"));
        // StaticRead takes no arguments, so it finds the secret file through this property.
        System.setProperty("sandbox.secret", secret.getPath());

        // Grants are added before the policy is installed, and test-case confinement is switched
        // on last.
        policy = AgPolicy.getJUnitSecurityPolicy();
        policy.addReadPermissionsForPath(inside.getParent());
        AgPolicy.installPolicy(policy);
        AgPolicy.setEnableTestCasePolicy(true);
    }

    /** Runs the action in a ContextThread with that context name; returns what it threw. */
    private static Throwable inContext(String contextName, final Callable action) throws InterruptedException {
        // A one-element array lets the anonymous Runnable hand back what it caught, since a
        // captured local must be effectively final.
        final Throwable[] thrown = new Throwable[1];
        ContextThread thread = new ContextThread(new Runnable() {
            public void run() {
                try {
                    action.call();
                } catch (Throwable e) {
                    thrown[0] = e;
                }
            }
        });
        // The name is set before start, so the whole action runs under it.
        ContextThread.setContextName(thread, contextName);
        thread.start();
        // join makes the value the thread stored in thrown[0] visible to this thread.
        thread.join();
        return thrown[0];
    }

    private static Throwable inTest(Callable action) throws InterruptedException {
        return inContext("usercode/UserCode.test.()V", action);
    }

    @Test
    public void deniesAReadOutsideTheGrantsAndReportsItOnce() throws Exception {
        // Two identical denials, so the check below shows that a repeat adds no second report.
        for (int i = 0; i < 2; i++) {
            Throwable thrown = inTest(() -> UserCode.readFile(secret));
            assertTrue(String.valueOf(thrown), thrown instanceof AccessControlException);
        }
        // Reports are keyed by the user method that did the read, not by the test method named in
        // the context.
        List alerts = Diagnostics.getKey("securityViolations",
                new MethodSignature("usercode.UserCode.readFile()")).getValue().toList();
        assertEquals(1, alerts.size());
        String alert = alerts.get(0).toString();
        assertTrue(alert, alert.contains("usercode.UserCode") && alert.contains("readFile")
                && alert.contains(secret.getName()) && alert.contains("UserCode.test"));
    }

    @Test
    public void allowsTheGrantedFolderTmpdirPropertiesAndLoopback() throws Exception {
        // Port 0 lets the system choose a free port, which is read back with getLocalPort.
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        try {
            assertNull(inTest(() -> {
                assertEquals("inside", UserCode.readFile(inside));
                UserCode.writeFile(new File(tmp, "written.txt"), "x");
                assertEquals(tmp.getPath(), System.getProperty("java.io.tmpdir"));
                UserCode.connect("127.0.0.1", server.getLocalPort());
                // resolving the name asks for "resolve" alone; localhost holds "connect,resolve"
                UserCode.connect("localhost", server.getLocalPort());
                return null;
            }));
        } finally {
            server.close();
        }
    }

    @Test
    public void aReadThroughMethodInvokeIsReportedInTheUserMethod() throws Exception {
        Throwable thrown = inTest(() -> UserCode.readByReflection(secret));
        // Method.invoke wraps what the invoked method throws in an InvocationTargetException, so
        // the denial is found as the cause.
        assertTrue(String.valueOf(thrown), thrown.getCause() instanceof AccessControlException);
        // The report lands on readByReflection even though the read itself happens inside
        // Files.readAllBytes reached through reflection.
        assertEquals(1, Diagnostics.getKey("securityViolations",
                new MethodSignature("usercode.UserCode.readByReflection()")).getValue().toList().size());
    }

    @Test
    public void userCodeCannotReplaceThePolicy() throws Exception {
        final Policy open = new Policy() {
            public boolean implies(ProtectionDomain domain, Permission permission) {
                return true;
            }
        };
        try {
            Throwable thrown = inTest(() -> {
                Policy.setPolicy(open);
                return null;
            });
            assertTrue(String.valueOf(thrown), thrown instanceof AccessControlException);
        } finally {
            // Restored in finally in case setPolicy did go through, so later tests still run under
            // the sandbox.
            Policy.setPolicy(policy);
        }
    }

    @Test
    public void privilegedActionsAndCodeOutsideAContextThreadRunUnrestricted() throws Exception {
        // doPrivilegedAction lets the same read that is denied elsewhere return normally.
        assertNull(inTest(() -> AgPolicy.doPrivilegedAction(
                (PrivilegedExceptionAction) () -> UserCode.readFile(secret))));
        // The main test thread is not a ContextThread, so this read is not confined.
        assertEquals("secret", UserCode.readFile(secret));
        // a ContextThread without a context name is not confined either
        assertNull(inContext(null, () -> UserCode.readFile(secret)));
    }

    @Test
    public void aReadInAStaticInitializerIsWaived() throws Exception {
        // The static initializer runs on first access inside the context, and its read of the
        // secret file is let through.
        assertNull(inTest(() -> UserCode.StaticRead.TEXT));
        // On the main thread the class is already initialized, so this only reads the stored
        // value.
        assertEquals("secret", UserCode.StaticRead.TEXT);
    }

    @Test
    public void exitInAStaticInitializerIsRefused() throws Exception {
        // defined anew with USER_CODE as its code source, without the exitVM that class-path classes hold
        final byte[] bytes = UserCode.class.getResourceAsStream("UserCode$StaticExit.class").readAllBytes();
        // With a null parent, the bootstrap loader cannot find StaticExit, so findClass defines it
        // anew rather than reusing the already loaded class.
        final ClassLoader loader = new ClassLoader(null) {
            protected Class findClass(String name) {
                // The protection domain makes USER_CODE the class's code source, so its
                // permissions come from the user-code grants.
                return defineClass(name, bytes, 0, bytes.length, new ProtectionDomain(AgPolicy.USER_CODE, null, this, null));
            }
        };
        Throwable thrown = inTest(() -> Class.forName(UserCode.StaticExit.class.getName(), true, loader));
        // A failure during class initialization reaches Class.forName as an
        // ExceptionInInitializerError, so the AccessControlException is its cause.
        assertTrue(String.valueOf(thrown), thrown.getCause() instanceof AccessControlException);
    }

    @Test
    public void userCodeSourceIsConfinedOnAnyThread() {
        FilePermission read = new FilePermission(secret.getPath(), "read");
        // The policy confines the USER_CODE source even on the main thread, while a domain without
        // a code source may read the file.
        assertFalse(policy.implies(new ProtectionDomain(AgPolicy.USER_CODE, null), read));
        assertTrue(policy.implies(new ProtectionDomain(null, null), read));
    }

    @Test
    public void anEmptyClassPathEntryGrantsNoRead() {
        // Added to the live policy after installation, then checked directly through
        // getPermissions for USER_CODE rather than through a ContextThread.
        policy.addReadPermissionsForClasspath("");
        assertFalse(policy.getPermissions(AgPolicy.USER_CODE).implies(new FilePermission(secret.getPath(), "read")));
    }
}
