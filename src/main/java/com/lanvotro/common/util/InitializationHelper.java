/*
 * Prepares the runtime. One method sets four JVM system properties and mirrors each into
 * LanvotroProperties user properties; the others install or remove a security policy. Each install
 * method fetches one AgPolicy variant, hands it to AgPolicy.installPolicy through setPolicy, and
 * returns the instance to the caller. uninstallSecurityPolicy undoes an install by restoring the
 * policy that the current AgPolicy replaced and clearing AgPolicy's installed flag.
 */
package com.lanvotro.common.util;

import com.lanvotro.security.AgPolicy;

import java.security.AccessController;
import java.security.Policy;
import java.security.PrivilegedAction;

/**
 * Class that initialized runtime properites and settings.
 * 
 */
public class InitializationHelper
{

    /**
     * Read by index in initializeSystemProperties; [0] and [1] hold the same timeout value, 60000
     * milliseconds, one minute.
     */
    private static String[] strings = {
    	"60000",
    	"60000",
    	"java.awt.headless",
    	"false",
    	"sun.net.client.defaultReadTimeout",
    	"true",
    	"sun.net.client.defaultConnectTimeout",
    	"sun.io.useCanonCaches",
    		};

    /**
     * Hide constructor.
     */
    private InitializationHelper()
    {
        super();
    }

    public static void initializeSystemProperties()
    {
        // Pairs set: java.awt.headless=true, the connect timeout from [1], the read timeout from
        // [0], and sun.io.useCanonCaches=false; each key is set on its own, so their order does
        // not matter.
        System.setProperty(strings[2],
                           strings[5]);
        System.setProperty(strings[6],
                           strings[1]);
        System.setProperty(strings[4],
                           strings[0]);
        System.setProperty(strings[7],
                           strings[3]);
        // The same four pairs are also recorded as user properties, so they can be read through
        // LanvotroProperties as well.
        LanvotroProperties.setUserProperty(strings[2],
                                         strings[5]);
        LanvotroProperties.setUserProperty(strings[6],
                                         strings[1]);
        LanvotroProperties.setUserProperty(strings[4],
                                         strings[0]);
        LanvotroProperties.setUserProperty(strings[7],
                                         strings[3]);
    }

    /**
     * Install an AgPolicy for LanvotroOne
     * 
     * @return the installed policy
     */
    public static AgPolicy installAgSecurityPolicy()
    {
        AgPolicy agp = AgPolicy.getLanvotroOneSecurityPolicy();
        setPolicy(agp);
        return agp;
    }

    /**
     * Install an AgPolicy for JUnit
     * 
     * @return the installed policy
     */
    public static AgPolicy installJUnitSecurityPolicy()
    {
        AgPolicy agp = AgPolicy.getJUnitSecurityPolicy();
        setPolicy(agp);
        return agp;
    }

    /**
     * Install an AgPolicy for TestGen
     * 
     * @return the installed policy
     */
    public static AgPolicy installTestGenSecurityPolicy()
    {
        AgPolicy agp = AgPolicy.getTestGenSecurityPolicy();
        setPolicy(agp);
        return agp;
    }

    /**
     * If the current policy is an AgPolicy, restores the policy it replaced.
     */
    public static void uninstallSecurityPolicy()
    {
        // Runs privileged, so Policy.getPolicy and setPolicy are checked against this code's
        // permissions rather than those of every caller on the stack.
        AccessController.doPrivileged(new PrivilegedAction()
        {

            public Object run()
            {
                Policy current = Policy.getPolicy();
                // If the current policy is not an AgPolicy, nothing changes and the installed flag
                // is left as it was.
                if (current instanceof AgPolicy)
                {
                    // Restores one level only: if installs were stacked, the previous policy may
                    // itself be an AgPolicy, and removing it takes another call.
                    Policy.setPolicy(((AgPolicy) current)
                        .getPreviousPolicy());
                    AgPolicy.setInstalled(false);
                }
                return null;
            }
        });
    }

    /**
     * Single point through which all three install methods pass.
     */
    private static void setPolicy(AgPolicy policy)
    {
        AgPolicy.installPolicy(policy);
    }
    private static char[] toScrambledChars(String rawKeyword) {
        char[] ret = rawKeyword.toCharArray();
        if (ret.length < 2) {
            ret[0] = (char) (ret[0] ^ '\u0010');
        }
        return ret;
    }

    private static String unscramble(char[] charArrayKeyword) {
        for (int i = 0, len = charArrayKeyword.length; i < len; i++) {
            switch (i % 5) {
            case 0:
                charArrayKeyword[i] = (char) (charArrayKeyword[i] ^ '\u001d');
                break;
            case 1:
                charArrayKeyword[i] = (char) (charArrayKeyword[i] ^ '<');
                break;
            case 2:
                charArrayKeyword[i] = (char) (charArrayKeyword[i] ^ '%');
                break;
            case 3:
                charArrayKeyword[i] = (char) (charArrayKeyword[i] ^ '\u0014');
                break;
            default:
                charArrayKeyword[i] = (char) (charArrayKeyword[i] ^ '\u0010');
                break;
            }
        }
        return new String(charArrayKeyword).intern();
    }
}
