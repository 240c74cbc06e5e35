/*
 * Builds lists of java.security permissions for several trust levels from one shared string table.
 * Private builders each add a fixed group: system-wide runtime, AWT, auth, SSL and property
 * permissions; file access to devices, the working, temp, class path, Java home and user home
 * directories; a smaller set of basic runtime permissions; and read access to all files. Each
 * public factory chains some of these builders into a fresh list, so callers never share a list.
 * The temp-directory factory copies its list into a read-only PermissionCollection instead, and
 * the unrestricted factory returns a single AllPermission.
 */
package com.lanvotro.security;

import com.lanvotro.common.util.LanvotroProperties;

import java.awt.AWTPermission;
import java.io.FilePermission;
import java.io.SerializablePermission;
import java.lang.reflect.ReflectPermission;
import java.net.NetPermission;
import java.security.AllPermission;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.SecurityPermission;
import java.sql.SQLPermission;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.PropertyPermission;
import java.util.logging.LoggingPermission;

import javax.net.ssl.SSLPermission;
import javax.security.auth.AuthPermission;
import javax.security.auth.PrivateCredentialPermission;
import javax.security.auth.kerberos.DelegationPermission;
import javax.sound.sampled.AudioPermission;

public class DefaultPermissions {

    /**
     * Entries are looked up only by position, so inserting, removing or reordering an entry
     * silently changes every permission built from it; for example STRINGS[1] is "read",
     * STRINGS[2] is "read,write", STRINGS[3] is "/-" and STRINGS[5] is "read,write,delete".
     */
    private static String[] STRINGS = {
        "/dev/random", "read", "read,write", "/-",
        "/dev/urandom", "read,write,delete", "createClassLoader", "specifyStreamHandler",
        "setIO", "play", "loadLibrary.*", "queuePrintJob",
        "getProxySelector", "getCookieHandler", "setFactory", "refreshCredential",
        "createLoginConfiguration.*", "setDefaultSSLContext", "modifyPrivateCredentials", "stopThread",
        "setLoginConfiguration", "enableSubstitution", "readDisplayPixels", "suppressAccessChecks",
        "getenv.*", "getSSLSessionContext", "createLoginContext.*", "doAsPrivileged",
        "modifyThreadGroup", "createSecurityManager", "doAs", "modifyPublicCredentials",
        "getSubject", "modifyPrincipals", "setHostnameVerifier", "accessClipboard",
        "defineClassInPackage.*", "getLoginConfiguration", "getProtectionDomain", "getSubjectFromDomainCombiner",
        "getClassLoader", "destroyCredential", "charsetProvider", "getFileSystemAttributes",
        "accessClassInPackage.*", "refreshLoginConfiguration", "accessEventQueue", "setDefaultUncaughtExceptionHandler",
        "getProperty.*", "accessDeclaredMembers", "preferences", "enableSubclassImplementation",
        "writeFileDescriptor", "shutdownHooks", "readFileDescriptor", "listenToAllAWTEvents",
        "showWindowWithoutWarningBanner", "getStackTrace", "enableContextClassLoaderOverride", "setLog",
        "setContextClassLoader", "setReadOnly", "modifyThread", "selectorProvider",
        "\"*\" \"*\"", "control", "usePolicy", "closeClassLoader",
        "* * \"*\"", "<<ALL FILES>>", "tmpdir", "127.0.0.1",
        "localhost", "connect,resolve"
    };

    private static void addFilePermission(List list) {
        // STRINGS[69] is "<<ALL FILES>>", the FilePermission token that covers any file, paired
        // with "read" only, so this grants read access everywhere but no write or delete.
        list.add(new FilePermission(STRINGS[69], STRINGS[1]));
    }

    public static List socketPermissions() {
        List list = new ArrayList();
        list.add(new AgSocketPermission(STRINGS[72], STRINGS[73]));
        list.add(new AgSocketPermission(STRINGS[71], STRINGS[73]));
        return list;
    }

    /**
     * Adds permissions such as class loader creation, native library loading, stream handler setup
     * and audio playback; lockdown mode leaves out this whole group, which is the only difference
     * from the standard set.
     */
    private static void addBasicRuntimePermissions( List list ) {
        list.add(new SecurityPermission("insertProvider.*"));
        list.add(new RuntimePermission(STRINGS[8]));
        list.add(new RuntimePermission(STRINGS[11]));
        list.add(new NetPermission(STRINGS[7]));
        list.add(new AudioPermission(STRINGS[9]));
        list.add(new RuntimePermission(STRINGS[6]));
        list.add(new RuntimePermission(STRINGS[10]));
    }

    /**
     * System permissions are added before path permissions, and every list factory except the
     * temp-directory and unrestricted ones starts with this combined set.
     */
    private static void addAllPermissionsTo( List list ) {
        addSystemPermissions( list );
        addPathPermissions( list );
    }

    /**
     * Adds one fixed permission per call with no configuration read, so the group is identical on
     * every call and holds no file access.
     */
    private static void addSystemPermissions( List list ) {
        list.add(new SecurityPermission(STRINGS[48]));
        list.add(new AWTPermission(STRINGS[35]));
        list.add(new AWTPermission(STRINGS[46]));
        list.add(new AWTPermission(STRINGS[56]));
        list.add(new AWTPermission(STRINGS[55]));
        list.add(new AWTPermission(STRINGS[22]));
        list.add(new SerializablePermission(STRINGS[51]));
        list.add(new SerializablePermission(STRINGS[21]));
        list.add(new ReflectPermission(STRINGS[23]));
        list.add(new RuntimePermission(STRINGS[40]));
        list.add(new RuntimePermission(STRINGS[60]));
        list.add(new RuntimePermission(STRINGS[58]));
        list.add(new RuntimePermission(STRINGS[29]));
        list.add(new RuntimePermission(STRINGS[24]));
        list.add(new RuntimePermission(STRINGS[53]));
        list.add(new RuntimePermission(STRINGS[14]));
        list.add(new RuntimePermission(STRINGS[62]));
        list.add(new RuntimePermission(STRINGS[19]));
        list.add(new RuntimePermission(STRINGS[28]));
        list.add(new RuntimePermission(STRINGS[38]));
        list.add(new RuntimePermission(STRINGS[54]));
        list.add(new RuntimePermission(STRINGS[52]));
        list.add(new RuntimePermission(STRINGS[44]));
        list.add(new RuntimePermission(STRINGS[36]));
        list.add(new RuntimePermission(STRINGS[49]));
        list.add(new NetPermission(STRINGS[12]));
        list.add(new NetPermission(STRINGS[13]));
        list.add(new SQLPermission(STRINGS[59]));
        // The name "*" with "read,write" lets the code read and set every system property.
        list.add(new PropertyPermission("*", STRINGS[2]));
        // LoggingPermission takes the name "control" and accepts only null or an empty string as
        // its actions.
        list.add(new LoggingPermission(STRINGS[65], null));
        list.add(new SSLPermission(STRINGS[34]));
        list.add(new SSLPermission(STRINGS[25]));
        list.add(new SSLPermission(STRINGS[17]));
        list.add(new AuthPermission(STRINGS[30]));
        list.add(new AuthPermission(STRINGS[27]));
        list.add(new AuthPermission(STRINGS[32]));
        list.add(new AuthPermission(STRINGS[39]));
        list.add(new AuthPermission(STRINGS[61]));
        list.add(new AuthPermission(STRINGS[33]));
        list.add(new AuthPermission(STRINGS[31]));
        list.add(new AuthPermission(STRINGS[18]));
        list.add(new AuthPermission(STRINGS[15]));
        list.add(new AuthPermission(STRINGS[41]));
        list.add(new AuthPermission(STRINGS[26]));
        list.add(new AuthPermission(STRINGS[37]));
        list.add(new AuthPermission(STRINGS[20]));
        list.add(new RuntimePermission(STRINGS[57]));
        list.add(new AuthPermission(STRINGS[16]));
        list.add(new AuthPermission(STRINGS[45]));
        // The name "* * \"*\"" wildcards the credential class, principal class and principal name,
        // and "read" is the action granted.
        list.add(new PrivateCredentialPermission(STRINGS[68], STRINGS[1]));
        // The name is two quoted wildcards, one for each principal of the delegation pair.
        list.add(new DelegationPermission(STRINGS[64]));
        list.add(new RuntimePermission(STRINGS[47]));
        list.add(new RuntimePermission(STRINGS[50]));
        list.add(new RuntimePermission(STRINGS[66]));
        list.add(new RuntimePermission(STRINGS[63]));
        list.add(new RuntimePermission(STRINGS[42]));
        list.add(new RuntimePermission(STRINGS[67]));
        list.add(new RuntimePermission(STRINGS[43]));
    }

    /**
     * Grants read on the two random devices and the working directory ".", read,write on the temp
     * directory itself and read,write,delete on everything below it via the "/-" suffix, then
     * read-only access to the class path, Java home and user home trees.
     */
    private static void addPathPermissions( List list ) {
        list.add(new AgFilePermission(STRINGS[0], STRINGS[1]));
        list.add(new AgFilePermission(".", STRINGS[1]));
        list.add(new AgFilePermission(STRINGS[4], STRINGS[1]));
        list.add(new AgFilePermission(LanvotroProperties.TMPDIR,
          STRINGS[2]));
        list.add(new AgFilePermission(LanvotroProperties.TMPDIR + STRINGS[3],
          STRINGS[5]));
        addClassPathPermissions( list );
        addJavaHomePermissions( list );
        addUserHomePermissions( list );
    }

    /**
     * Adds two permissions for every class path entry: one for the entry
     * itself and one for the entry with a suffix appended.
     */
    private static void addClassPathPermissions( List list ) {
        // For example an entry "lib/a.jar" gives one permission on "lib/a.jar" and one on
        // "lib/a.jar/-", both read-only.
        String[] classPath = LanvotroProperties.CLASS_PATH;
        for ( int i = 0; i < classPath.length; i++ ){
            if ( classPath[i].length() == 0 ) continue; // "" + "/-" is the whole file system
            list.add(new AgFilePermission(classPath[i], STRINGS[1]));
            list.add(new AgFilePermission(classPath[i] + STRINGS[3],
              STRINGS[1]));
        }
    }

    private static void addJavaHomePermissions( List list ) {
        // Uses the absolute path, so a relative JAVA_HOME still yields an absolute grant; the
        // second entry covers everything below it.
        list.add(new AgFilePermission(LanvotroProperties.JAVA_HOME.
          getAbsolutePath(), STRINGS[1]));
        list.add(new AgFilePermission(LanvotroProperties.JAVA_HOME.
          getAbsolutePath() + STRINGS[3], STRINGS[1]));
    }

    private static void addUserHomePermissions( List list ) {
        // Same pair as for Java home: read on the directory itself and, with the "/-" suffix, read
        // on everything below it.
        list.add(new AgFilePermission(LanvotroProperties.USER_HOME.
          getAbsolutePath(), STRINGS[1]));
        list.add(new AgFilePermission(LanvotroProperties.USER_HOME.
          getAbsolutePath() + STRINGS[3], STRINGS[1]));
    }

    /**
     * When LOCKDOWN is false this returns exactly the standard set; when true it returns system
     * and path permissions without the basic runtime group.
     */
    public static List lockdownPermissions() {
        if ( !LanvotroProperties.LOCKDOWN ){
            return standardPermissions();
        }
        List list = new ArrayList();
        addAllPermissionsTo( list );
        return list;
    }

    /**
     * Alias for the standard set; each call builds a new list.
     */
    public static List defaultPermissions() {
        return standardPermissions();
    }

    /**
     * Order is system, path, then basic runtime permissions.
     */
    public static List standardPermissions() {
        List list = new ArrayList();
        addAllPermissionsTo( list );
        addBasicRuntimePermissions( list );
        return list;
    }

    /**
     * The standard set plus read access to all files, appended last.
     */
    public static List fullPermissions() {
        List list = new ArrayList();
        addAllPermissionsTo( list );
        addBasicRuntimePermissions( list );
        addFilePermission(list);
        return list;
    }

    /**
     *  Create a read-only PermissionCollection with the basic runtime,
     *  file and system permissions plus a TempDirPermission.
     */
    public static PermissionCollection tempDirPermissions() {
        // Unlike the list factories, no path permissions are added here; file access comes from
        // read on all files plus the TempDirPermission below.
        List list = new ArrayList();
        addBasicRuntimePermissions( list );
        addFilePermission(list);
        addSystemPermissions(list);
        // STRINGS[70] is "tmpdir" and STRINGS[5] grants read,write,delete.
        list.add(new TempDirPermission(STRINGS[70], STRINGS[5]));
        Permissions perms = new Permissions();
        // The list is raw, so each element is cast to Permission before it is copied in.
        for (Iterator iter = list.iterator(); iter.hasNext();) {
            Permission permission = (Permission) iter.next();
            perms.add(permission);
        }
        // After this, any further add on the collection throws SecurityException, so callers
        // cannot widen the grant.
        perms.setReadOnly();
        return perms;
    }

    /**
     * Returns a Permissions collection that holds an AllPermission.
     */
    public static Permissions unrestrictedPermissions() {
        // AllPermission implies every other permission; the collection is left writable and is new
        // on each call.
        final Permissions allPerms = new Permissions();
        allPerms.add( new AllPermission() );
        return allPerms;
    }


    private static char[] toXorChars(String s){
        char[] c = s.toCharArray();
        if( c.length < 2){
            c[0] ^= 'S';
        }
        return c;
    }

    private static String decodeString(char[] c) {
		for (int i = 0, len = c.length; i < len; i++) {
			c[i] ^= "B*e6S".charAt(i%5);
		}
		return new String(c).intern();
	}
}
