package com.lanvotro.common.util;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * This class serves as a single point of access for Java System
 * properties, read from a cached copy taken when the class is loaded.
 */
public class LanvotroProperties {
    /**
    * Key for allowing a larger log file
    */
    public static final String LOGGING_UNLIMITED = "com.lanvotro.logging.unlimited";

    private static final Properties props; // contains a cached version of the Java properties

    /**
    * System property flag that turns off timeouts
    */
    public static final String NO_TIMEOUT_PROPERTY = "lanvotro.notimeout";
    
    /**
    * Key to look up the location of the JUnit jar
    */
    public static final String JUNIT_JAR_LOCATION_PROPERTY = "lanvotro.junit.jar";
    
    /**
    * Key to look up the location of the Mockingbird jar
    */
    public static final String MOCKINGBIRD_JAR_LOCATION_PROPERTY = "lanvotro.mockingbird.jar";
    
    /** 
    * Agitator classpath key
    */
    public static final String AGITATOR_CLASSPATH = 
            "lanvotro.agitator.classpath";

    /**
    * Key for the location of native libraries
    */
    public static final String LANVOTRO_LIB_DIR = "lanvotro.lib.dir";

    /**
    * Key for the native library path
    */
    public static final String LANVOTRO_NATIVE_PATH = "lanvotro.native.path";

    /** 
    * Key for suppressing multibyte characters in the log
    */
    public static final String LOG_SUPPRESS_MULTIBYTES_PROPERTY = "com.lanvotro.logging.suppressmultibytes";

    /**
    * Key for running in diagnostic mode
    */
    public static final String DIAGNOSTIC_LOG_LEVEL = "com.lanvotro.logging.diagnosticlevel";

    /** 
    * License customer ID key
    */
    public static final String LICENSE_CUSTOMER_ID = "lanvotro.license.customerid";

    /**
    * User's email key, for the license check.
    */
    public static final String LICENSE_USER_EMAIL = "lanvotro.license.useremail";

    /**
    * Machine name key, for the license check.
    */
    public static final String LICENSE_MACHINE_NAME = "lanvotro.license.machinename";

    /**
    * Session ID key for the license check.
    */
    public static final String LICENSE_SESSION_ID = "lanvotro.license.sessionid";

    /**
    * Key for the URL of the license server.
    */
    public static final String LICENSE_SERVER_URL = "lanvotro.license.serverurl";

    /** 
    * Key for the URL for quota license checks
    */
    public static final String LICENSE_QUOTA_URL = "lanvotro.license.quotaurl";

    /**
    * Key for the access key used with the license server
    */
    public static final String LICENSE_ACCESS_KEY = "lanvotro.license.accesskey";

    /** 
    * Key for the chargeback code of the license
    */
    public static final String LICENSE_CHARGEBACK_CODE = "lanvotro.license.chargebackcode";

    /**
    * Key for breakpoint files
    */
    public static final String BREAKPOINTFILE = "lanvotro.breakpointfile";

    /**
    * Key to turn off aggressive mocks.
    */
    public static final String AGGRESSIVE_MOCKS_OFF_PROPERTY = "lanvotro.aggressivemocks.off";

    /**
    * Key whose value holds the job md5.
    */
    public static final String LANVOTRO_JOB_MD5 = "lanvotro.job.md5";
    
    /**
    * Key whose value holds the source md5.
    */
    public static final String LANVOTRO_SRC_MD5 = "lanvotro.src.md5";

    /** 
    * Key checked by isLanvotroOne().
    */
    public static final String IS_LANVOTRO_ONE = "lanvotro.one";

    /** Decoded values shared by the helper methods below. */
    private static String[] stringTable;

    static {
        String[] table = new String[10];
        table[0] = "false";
        table[1] = "on";
        table[2] = "true";
        table[3] = "lanvotro.user.home";
        table[4] = "user.home";
        table[5] = "._-";
        table[6] = "java.exe";
        table[7] = "bin";
        table[8] = "jre";
        table[9] = "java";
        stringTable = table;
        props = (Properties) System.getProperties().clone();
    }

    /**
     * Property for the line separator of the operating system.
     */
    public final static String LINE_SEPARATOR = get("line.separator", "\n");
    /**
     * Property for the name of the operating system.
     */
    public final static String OS_NAME = get("os.name");
    /** True if operating system is a version of Windows. */
    private final static boolean isWindows = OS_NAME
            .toLowerCase().startsWith("windows");

    /** True if operating system is a version of Linux. */
    private final static boolean isLinux = OS_NAME
            .toLowerCase().startsWith("linux");

    /** True if operating system is a version of Macintosh. */
    private final static boolean isMacintosh = OS_NAME
            .toLowerCase().startsWith("mac");

    /** True if operating system is a version of Solaris. */
    private final static boolean isSolaris = OS_NAME
            .toLowerCase().startsWith("sunos");

    /**
     * Property for the name of the user.
     */
    public final static String USER_NAME = get("user.name");
    /**
     * Property for the home directory of this user.
     */
    public final static File USER_HOME = getUserHome();
    /**
     * Property for the JRE home directory this VM was started from.
     */
    public final static File JAVA_HOME = new File(get("java.home", "" /* safe default */));
    /**
     * Property for an alternate Java 5 home.
     */
    public final static String JAVA5_HOME =  get("lanvotro.java5.home"); 
    
    /**
     * Property for the Java version
     */
    public final static String JAVA_VERSION = get("java.version");

    /**
     * Property for the application class path.
     */
    public final static String[] CLASS_PATH = get("java.class.path", "")
            .split(File.pathSeparator);

    /**
     * Property for the bootstrap class path
     */
    public final static String[] BOOT_CLASS_PATH = get("sun.boot.class.path", "")
            .split(File.pathSeparator);
    /**
     * Property for the bootstrap class path as a single string
     */
    public final static String BOOT_CLASS_PATH_STRING = get("sun.boot.class.path");

    /**
     * Property indicating that timing out will not be performed
     */
    public final static boolean NO_TIMEOUT = isSet(NO_TIMEOUT_PROPERTY);

    /**
     * Property used for profiling
     */
    public final static boolean PROFILING = isSet("lanvotro.profiling");

    /**
     * Property for diagnostic mode.
     */
    public final static boolean DIAG_MODE = isSet("lanvotro.diagmode");

    /**
     * Property to print out the time taken for certain methods.
     */
    public final static boolean DUMP_TIMES = isSet("lanvotro.dumptimes")
            || DIAG_MODE;

    /**
     * Threshold for printing out times; defaults to 100.
     */
    public final static int DUMP_TIMES_THRESHOLD = getInt("lanvotro.dumptimes.threshold", 100);

    /**
     * Property that sets the HTTP read timeout; defaults to 300.
     */
    public final static int HTTP_READ_TIMEOUT = getInt("lanvotro.http.readtimeout",
            300 /* default*/);

    /**
     * Property for diagnosing stuck work or long transactions.
     */
    public final static String MYSTERY_TIME = get("lanvotro.mysterytime");

    /**
     * Property for the jndi timeout; defaults to 10000.
     */
    public final static int JNDI_TIMEOUT = getInt("lanvotro.jndi.timeout",
            10000 /* default*/);

    /**
     * Property to be used to print additional diagnostics.
     */
    public final static boolean SEVERE_MYSTERY = isSet("lanvotro.severemystery") || DIAG_MODE;

    /**
     * Key for the checksum property.
     */
    public final static String CHECK_CSUM_STR = "lanvotro.csum";
    public final static String CSUM = get(CHECK_CSUM_STR);
    /**
     * Key for the second checksum property.
     */
    public final static String CHECK_CSUM1_STR = "lanvotro.csum1";
    public final static String CSUM1 = get(CHECK_CSUM1_STR);

    /**
     * Property for the location of temp directory
     */
    public final static String TMPDIR = get("java.io.tmpdir", "");

    /**
     * Property for the extension directories.
     */
    public final static String[] EXT_DIRS = get("java.ext.dirs", "")
            .split(File.pathSeparator);

    /**
     * Property for a fixed random seed
     */
    public final static String XSEED = get("lanvotro.xseed");

    /**
     * Property to print stack traces.
     */
    public final static boolean PRINT_STACK_TRACE = getBoolean("lanvotro.printstacktrace");

    /**
     * Property for float conversion.
     */
    public final static boolean FACCONVERT = (get("lanvotro.facconvert") != null)
            && (get("lanvotro.facconvert")
            .equals(stringTable[2]));

    /**
     * Property to suppress the percentage symbol in the report.
     */
    public final static boolean NOPERCENT = getBoolean("lanvotro.nopercent");

    /**
     * Property to show extended information in the report
     */
    public final static boolean EXTENDED = getBoolean("lanvotro.extended");

    /**
     * Property to show outcomes in the report
     */
    public final static boolean OUTCOME = getBoolean("lanvotro.outcome");

    /**
     * Property to show feedback in the report
     */
    public final static boolean FEEDBACK = getBoolean("lanvotro.feedback");

    /**
     * Property to print standard output
     */
    public final static boolean SHOW_STDOUT = getBoolean("lanvotro.showstdout");

    /**
     * Property to display the solve debug
     */
    public final static String[] DEBUG_SOLVE =
        get("lanvotro.debug.solve")
        != null ? get("lanvotro.debug.solve").split(",")
               : null;

    /**
     * Property for the number of threads to be used for test recycling.
     */
    public final static int RECYCLE_THREADS = 
        getInt("lanvotro.recycle.threads", 4 /* default */);

    /**
     * Property for amount of memory to be used for test recycling.
     */
    public final static int RECYCLE_MEMORY = getInt("lanvotro.recycle.memory", 33 /* default */);

    /**
     * Property for TBS mode
     */
    public final static boolean TBS_MODE = getBoolean("lanvotro.tbs");

    /**
     * Property for TBS debugging
     */
    public final static boolean TBS_DEBUG_MODE = !StringUtility
            .nullOrEmpty(get("lanvotro.tbs.debug"));

    /**
     * Property to turn off serialization of instrumented structures
     */
    public final static boolean NO_SERIAL = getBoolean("lanvotro.noserial");

    /**
     * Property for debugging thread parting / forming.
     */
    public final static boolean TRACE_PARTING = getBoolean("lanvotro.trace.parting");

    /**
     * Property for logging about instrumentation.
     */
    public final static boolean LOG_INSTRUMENTATION = getBoolean("com.lanvotro.logging.instrumentation");

    /**
     * Property for unlimited logfile size
     */
    public final static boolean LOG_UNLIMITED_FILE = 
        getBoolean(LOGGING_UNLIMITED);

    /**
     * Property for multibyte log suppression
     */
    public final static boolean LOG_SUPPRESS_MULTIBYTES = 
        getBoolean(LOG_SUPPRESS_MULTIBYTES_PROPERTY);

    /**
     * Property for the XML console log
     */
    public final static String XML_CONSOLE_LOG = get("com.lanvotro.logging.xmlconsole");

    /**
     * Property for the GUI XML-RPC port; -1 if not set.
     */
    public static final int GUI_XMLRPC_PORT = getInt("lanvotro.gui.xmlrpc.port", -1);

    /** Key for the timeout scaling factor.
     */
    public static final String TIME_SCALING_FACTOR_KEY = "lanvotro.timescalingfactor";
    /** Value of the timeout scaling factor. Will default to 1.0. 
     */
    public static final double TIME_SCALING_FACTOR = getDouble(TIME_SCALING_FACTOR_KEY, 1.0);

    /** Property to turn off font substitution.
     */
    public final static boolean NO_FONT_SUBSTITUTION = 
        getBoolean("lanvotro.nofontsubstitution");

    /** Key for the directory maps directory.
     */
    public static final String DIRMAPSDIR_PROPERTY = "lanvotro.dirmapsdir";

    /** Telemetry is on unless its property is set to a false value.
     */
    public final static boolean TELEMETRY = 
        !isSet("lanvotro.telemetry") 
        || getBoolean("lanvotro.telemetry");

    /** Property for NO_DOUBLE_DIP
     */
    public final static boolean NO_DOUBLE_DIP = 
        getBoolean("lanvotro.nodoubledip")
            || getBoolean("lanvotro.no.double.dip");

    /** Key for the Mockitator mode.
     */
    public static final String MOCKITATOR = "lanvotro.mockitator";

    /** Key for the Mockitator classpath.
     */
    public static final String MOCKITATOR_CLASSPATH = "lanvotro.mockitator.classpath";

    /** Mode of the Mockitator process, in lower case.
     */
    public final static String MOCKITATOR_MODE = System.getProperty(MOCKITATOR, stringTable[1]).toLowerCase();
    
    /**
     * True if the OPLA property is set.
     */
    public static final boolean OPLA_RUNNING = isSet("lanvotro.opla");

    /** Observation system on/off.
     */
    public final static boolean NEW_OBSESRVATION_SYSTEM = true;

    /** Property to turn project locking off 
     */
    public final static boolean NOPROJECTLOCK = getBoolean("lanvotro.noprojectlock");

    /** Property to instrument all classes for Mockingbird
     */
    public final static boolean ALL_MOCKINGBIRD = get("lanvotro.allmockingbird")
        != null;

    /**
     * Key for the classes that are locked down
     */
    public final static String LOCKDOWN_KEY = "lanvotro.lockdown";
    /** Property to instrument lockdown classes */
    public final static boolean LOCKDOWN = getBoolean(LOCKDOWN_KEY);

    /** Property for the research version.
     */
    public final static boolean JUNITFACTORY_RESEARCH = getBoolean("lanvotro.junitfactory.research");
    
    /** Property that captures the experts path.
     */
    public final static String EXPERTS_PATH = get("lanvotro.experts.path");

    /** Property that gives the path separator as a string
     */
    public final static String PATH_SEPARATOR = get("path.separator");

    /** Key for server mode.
     */
    public final static String LANVOTRO_SERVER_MODE = 
        "lanvotro.servermode";
    /** Property that captures the name of the logging manager.
     */
    public final static String LOGGING_MANAGER = get( 
            "java.util.logging.manager");

    public final static String LANVOTRO_PINDEX = "lanvotro.pindex";

    /** True if the server mode property is set.
     */
    public final static boolean SERVER_MODE = System.getProperty(LANVOTRO_SERVER_MODE) != null;


    /** Marker key for running in the eclipse verifier
     */
    public final static String ECLIPSE_VERIFIER_MARKER_PROPERTY = "lanvotro.eclipseverifier";

    /** Marker key for running in a subprocess.
     */
    public final static String SUPERRUNNER_SUBPROCESS_MARKER_PROPERTY = 
        "lanvotro.superrunner.subprocess";

    /** Marker key for running in the super runner harness.
     */
    public final static String SUPER_RUNNER_HARNESS_MARKER_PROPERTY = "lanvotro.superrunner.harness";
    
    /** Marker key for running in a washer harness.
     */
    public final static String WASHER_MARKER_PROPERTY = "lanvotro.washer";

    /** Property to skip license checks.
     */
    public final static boolean LICENSE_SKIP_CHECK = isSet("lanvotro.license.skipcheck");
    
    /** Key which tells the classloader adapter not to instrument.
     */
    public static final String DISABLE_INSTRUMENTER_CHECK = "lanvotro.disableinstrumentercheck";
    public final static boolean DISABLE_INSTRUMENTATER_CHECK = isSet(DISABLE_INSTRUMENTER_CHECK);
    
    /** True if the breakpoint file property is set.
     */
    public final static boolean BREAKPOINTFILE_IS_SET = isSet(BREAKPOINTFILE);
    
    /** Property for local test generation.
     */
    public final static boolean LOCALGEN = isSet("lanvotro.localgen");

    /** Key for the source folder of generated tests.
     */
    public final static String TEST_GEN_SOURCE_FOLDER = "lanvotro.testgen.sourcefolder";
    
    /** Value of the source folder for generated tests.
     */
    public final static String TEST_GEN_SOURCE_FOLDER_VALUE = get(TEST_GEN_SOURCE_FOLDER);

    /** Property to turn off aggressive mocks.
     */
    public static boolean AGGRESSIVE_MOCKS_OFF = isSet(AGGRESSIVE_MOCKS_OFF_PROPERTY);
    static{
		try {
			InetAddress localHost = InetAddress.getLocalHost();
			CANONICAL_LOCAL_HOST_NAME = localHost.getCanonicalHostName();
			LOCAL_HOST_IP = localHost.getHostAddress();
			LOCAL_HOST_NAME = localHost.getHostName();
		} catch (UnknownHostException e) {
			LOCAL_HOST_IP = null;
			LOCAL_HOST_NAME = null;
			CANONICAL_LOCAL_HOST_NAME = null;
		}
    }

    public static final String EXTRA_PROPERTIES_FILE_NAME = "lanvotro-extra.properties";
    
    public static final String SOURCE_MD_SEPARATOR = ":";  

    public static String LOCAL_HOST_IP;

    public static String LOCAL_HOST_NAME;

    public static String CANONICAL_LOCAL_HOST_NAME;
    /**
     * Returns the cached value of the given Java System property.
     * 
     * @param key The name of the property 
     * @return The value of the system property or <code>null</code>
     * if such a property does not exist. 
     */
    public static String get(String key) {
        return props.getProperty(key);
    }

    /**
     * Returns the cached value of a Java System property.
     * 
     * @param key The name of the property
     * @param defaultValue The default value to use if the property
     * isn't set.
     * @return The value of the system property or indicated default.
     */
    public static String get(String key, String defaultValue) {
        return props.getProperty(key, defaultValue);
    }

    /**
     * @return true if current operating system is a version of Windows.
     */
    public static boolean isWindows() {
        return isWindows;
    }

    public static boolean isMacintosh() {
        return isMacintosh;
    }

    /**
     * Returns true if a system property has been set.
     * 
     * @param key The name of the property
     * @return true if the system property exists. 
     */
    public static boolean isSet(String key) {
        return props.getProperty(key) != null;
    }

    /**
     * Returns true if a system property has one of the accepted
     * true values; by default it returns false.
     * 
     * @param key The name of the property
     * @return  true if the system property has an accepted true value
     */
    public static boolean getBoolean(String key) {
        String val = props.getProperty(key, stringTable[0]);
        return val.equals(stringTable[2])
                || val.equals("yes") || val.equals("1")
                || val.equals(stringTable[1]);
    }

    /**
     * Returns an int system property. If the property has not been
     * set, or if it is not an integer, the supplied default value
     * is returned instead.
     * 
     * @param key The name of the property
     * @param dflt Default to use if no such property is set.
     * @return The value of the property or specified default
     */
    public static int getInt(String key, int dflt) {
        String prop = props.getProperty(key);
        if (prop == null)
            return dflt;
        try {
            return Integer.parseInt(prop);
        } catch (Exception e) {
            return dflt;
        }
    }

    /**
     * Returns a double system property. If the property has not been
     * set, or if it is not a double, the supplied default value
     * is returned instead.
     * 
     * @param key The name of the property
     * @param dflt Default to use if no such property is set.
     * @return The value of the property or specified default
     */
    public static double getDouble(String key, double dflt) {
        String prop = props.getProperty(key);
        if (prop == null)
            return dflt;
        try {
            return Double.parseDouble(prop);
        } catch (Exception e) {
            return dflt;
        }
    }

    /**
     * Checks if the current java version is greater than or equal to the given version.
     * A part the version string leaves out, as in "17" or "21-ea", counts as 0.
     */
    public static boolean javaVersion(int major, int minor, int patch) {
        StringTokenizer tok = new StringTokenizer(JAVA_VERSION.replaceFirst("[^0-9.].*", ""), stringTable[5]);
        int jmajor = Integer.parseInt(tok.nextToken());
        int jminor = tok.hasMoreTokens() ? Integer.parseInt(tok.nextToken()) : 0;
        int jpatch = tok.hasMoreTokens() ? Integer.parseInt(tok.nextToken()) : 0;
        if (jmajor > major) {
            return true;
        } else if (jmajor < major) {
            return false;
        }
        if (jminor > minor) {
            return true;
        } else if (jminor < minor) {
            return false;
        }
        return jpatch >= patch;
    }

    /**
     * Returns an iterator over all keys in the cached properties table
     */
    public static Iterator keyIterator() {
        return props.keySet().iterator();
    }

    public static void restore() {
        System.setProperties((Properties) props.clone());
    }

    /**
     * Set the user's single property and restore the system properties
     * @param key
     * @param val value of System Properties Table
     */
    public static void setUserProperty(String key, String val) {
        props.setProperty(key, val);
        restore();
    }

    /*
     * Merge the given properties list with the cached one.
     * A key with a null value is removed.
     * @param props properties should be merged. if this param is
     * <code>null</code>, do nothing.
     */
    public static void merge(Properties props) {
        if (props != null) {
            for (Iterator it = props.keySet().iterator(); it.hasNext();) {
                String oneKey = (String) it.next();
                String oneVal = props.getProperty(oneKey);
                if (oneKey != null) {
                    if (oneVal != null) {
                        LanvotroProperties.props.put(oneKey, oneVal);
                    } else {
                        LanvotroProperties.props.remove(oneKey);
                    }
                }
            }
        }
    }
    
    public static boolean isDebugSolveOn() {
        return (DEBUG_SOLVE != null) &&
               (DEBUG_SOLVE.length > 0) &&
               (DEBUG_SOLVE[0].indexOf('.') != -1);
    }

    private static File getUserHome() {
        String userHome = get(
        stringTable[3]);
        // falls back to a second property when the first is not set
        if (userHome == null) {
            userHome = get(
            stringTable[4], "" /* safe default */);
        }
        return new File(userHome);
    }

    /**
     * @return true if current operating system is a version of Solaris.
     */
    public static boolean isSolaris() {
        return isSolaris;
    }

    /**
     * @return true if current operating system is a version of Linux.
     */
    public static boolean isLinux() {
        return isLinux;
    }
    /**
     * True if the IS_LANVOTRO_ONE system property is set to a non-empty value.
     */
    public static boolean isLanvotroOne() {
        return !StringUtility.nullOrEmpty(System.getProperty(IS_LANVOTRO_ONE));
    }
    
    /**
     * Returns the name of the Java executable for JAVA_HOME,
     * quoted if it contains a space.
     * 
     * @return The Java executable corresponding to JAVA_HOME (String).
     */
    public static String locateJava() {
        return locateJava(JAVA_HOME);
    }

    /**
     * Returns the name of the Java executable for the specified
     * java_home, quoted if it contains a space.
     * 
     * @param java_home The java home directory
     * @return The Java executable
     */
    public static String locateJava(File java_home) {
    	String java_exec = locateJavaFile(java_home).toString();
        if (java_exec.indexOf(' ') >= 0)
            java_exec = '"' + java_exec + '"';
        return java_exec;
    }
    
    /**
     * Looks for the executable under java_home and then under its
     * nested directory; falls back to the plain executable name.
     */
    public static File locateJavaFile(File java_home) {
    	String retval = stringTable[9];
    	String execname = isWindows() ? stringTable[6] : stringTable[9];
    	String separator = File.separator;
    	File executable = new File(java_home + separator + stringTable[7] + separator + execname);
        if (!executable.exists() || !executable.isFile()) {
        	executable = new File(java_home + separator + stringTable[8] + separator + stringTable[7] + separator + execname);
        	if (executable.exists() && executable.isFile())
        		retval = IOUtility.getCanonicalPath(executable);
        } else {
        	retval = IOUtility.getCanonicalPath(executable);
        }
        executable = new File(retval);
    	return executable;
    }

    // flips the first char of strings shorter than two chars
    private static char[] xorChars(String string) {
        char[] data = string.toCharArray();
        if (data.length < 2) {
            data[0] ^= 126;
        }
        return data;
    }

    // XOR-decodes the chars with a five-value key and interns the result
    private static String decodeString(char[] data) {
        for (int i = 0, len = data.length; i < len; i++) {
            switch (i % 5) {
                case 0: 
                    data[i] ^= 109;
                    break;
                case 1: 
                    data[i] ^= 92;
                    break;
                case 2: 
                    data[i] ^= 16;
                    break;
                case 3: 
                    data[i] ^= 40;
                    break;
                case 4: 
                    data[i] ^= 126;
                    break;
                default: 
                    data[i] ^= 126;
                    break;
            }
        }
        return new String(data).intern();
    }
}
