/*
 * Checks that InitializationHelper installs three kinds of AgPolicy, each becoming the JVM's
 * current Policy, and that they differ in type and in what user code may read. Uninstalling must
 * restore the Policy that was in place before the first install and let file reads through again.
 */
package com.lanvotro.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanvotro.security.AgPolicy;

import java.io.File;
import java.io.FilePermission;
import java.nio.file.Files;
import java.security.Policy;

import org.junit.Test;

public class InitializationHelperSecurityTest {

    @Test
    public void installsEachPolicyKindAndUninstallRestoresTheOriginal() {
        Policy original = Policy.getPolicy();
        AgPolicy junit = InitializationHelper.installJUnitSecurityPolicy();
        assertSame(junit, Policy.getPolicy());
        AgPolicy agitation = InitializationHelper.installAgSecurityPolicy();
        assertSame(agitation, Policy.getPolicy());
        AgPolicy testGen = InitializationHelper.installTestGenSecurityPolicy();
        assertSame(testGen, Policy.getPolicy());
        // The last policy still points back to the policy from before the first install, not to
        // either policy installed in between.
        assertSame(original, testGen.getPreviousPolicy());

        assertNotEquals(junit.type, agitation.type);
        assertNotEquals(junit.type, testGen.type);
        assertNotEquals(agitation.type, testGen.type);
        // only LanvotroOne lets user code read any file
        FilePermission readAny = new FilePermission("/lanvotro-elsewhere/file.txt", "read");
        assertTrue(agitation.getPermissions(AgPolicy.USER_CODE).implies(readAny));
        assertFalse(junit.getPermissions(AgPolicy.USER_CODE).implies(readAny));
        assertFalse(testGen.getPermissions(AgPolicy.USER_CODE).implies(readAny));

        // One call undoes all three installs.
        InitializationHelper.uninstallSecurityPolicy();
        assertSame(original, Policy.getPolicy());
    }

    @Test
    public void afterUninstallReadsGoThrough() throws Exception {
        // Created before any policy is installed, so creating it is not subject to one.
        File file = File.createTempFile("uninstall", ".txt");
        InitializationHelper.installJUnitSecurityPolicy();
        // Turns the test-case checks on, so the read below runs with them enabled.
        AgPolicy.setEnableTestCasePolicy(true);
        try {
            InitializationHelper.uninstallSecurityPolicy();
            assertFalse(AgPolicy.isInstalled());
            // The new temporary file is empty, so a successful read returns zero bytes.
            assertEquals(0, Files.readAllBytes(file.toPath()).length);
        } finally {
            // Switched off again so later tests start without it.
            AgPolicy.setEnableTestCasePolicy(false);
            file.delete();
        }
    }
}
