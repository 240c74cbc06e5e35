/*
 * Chooses a PasswordManager implementation class, checks it and creates instances of it
 * reflectively. getManager resolves the class once, preferring PASSWORD_MANAGER_IMPLEMENTATION
 * over the default Keystore class. It verifies that the class implements PasswordManager and
 * caches it in manager. newPasswordManager instantiates that class through its no-argument
 * constructor, and setPasswordStore writes a URI into its public static PASSWORD_STORE field when
 * one exists. Because of the cache, PASSWORD_MANAGER_IMPLEMENTATION must be set before the first
 * call to either method.
 */
package com.lanvotro.common.util.password;

import java.lang.reflect.Field;
import java.net.URI;

/**
 * This class is used to retrieve PasswordManager instances from the configured PasswordManager implemenation
 */
public class PasswordManagerFactory {
    /**
     * Set only by a successful getManager and never reset, so later changes to
     * PASSWORD_MANAGER_IMPLEMENTATION are ignored.
     */
    private static Class manager = null;
    static Class keystoreClass;
    static Class passwordManagerClass;

    /**
     * Resolved during class initialization; if the class cannot be loaded, this factory itself
     * fails to initialize.
     */
    private static final Class DEFAULT_PASSWORD_MANAGER_IMPLEMENTATION = keystoreClass == null
            ? (keystoreClass = classForName("com.lanvotro.common.util.password.Keystore"))
            : keystoreClass;

    /**
     * May be overriden if another PasswordManager implementation is available.
     */
    public static Class PASSWORD_MANAGER_IMPLEMENTATION = null;
        
    private PasswordManagerFactory() {
        // no one can instantiate
    }

    private static Class getManager() {
        if (manager == null) {
            Class candidate = (PASSWORD_MANAGER_IMPLEMENTATION == null)
                    ? DEFAULT_PASSWORD_MANAGER_IMPLEMENTATION
                    : PASSWORD_MANAGER_IMPLEMENTATION;

            Class pass = passwordManagerClass == null
                    ? passwordManagerClass = classForName(messages[1]) : passwordManagerClass;
                                
            // A class that does not implement PasswordManager gives "Not a PasswordManager: " plus
            // its name, and because manager stays null the check runs again on the next call.
            if (!pass.isAssignableFrom(candidate)) {
                throw new IllegalArgumentException(messages[2] + candidate.getName());
            }
            manager = candidate;
        }

        return manager;
    }

	private static String[] messages = {"Cannot create the password manager ", "com.lanvotro.common.util.password.PasswordManager", "Not a PasswordManager: ", "PASSWORD_STORE", };

    /**
     * 
     * @return an Password Manager instance of the configured PasswordManager implementation
     */
    public final static PasswordManager newPasswordManager() {
        Class manager = getManager();
        try {
            // Needs an accessible no-argument constructor; any failure, including one thrown by
            // the constructor, becomes a RuntimeException naming the class.
            return (PasswordManager) manager.newInstance();
        } catch (Exception e) {
            throw new RuntimeException(messages[0] + manager.getName(), e);
        }
    }
    
    public final static void setPasswordStore(URI passwordStore) {
        Class manager = getManager();
        try {
            // getField finds only public fields, and set(null, ...) needs a static field that
            // accepts a URI; if either requirement fails, the call does nothing.
            Field f = manager.getField(messages[3]);
            // For Keystore, only instances constructed after this call pick up the new location.
            f.set(null, passwordStore);
        } catch (Exception e) {
//          ignore - passwordStore not supported
        }    
    }

    static Class classForName(String className) {
        Class clazz = null;
        try {
            clazz = Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
        
        return clazz;
    }

	private static char[] prepareChars(String chars) {
		char[] newchars = chars.toCharArray();
        if (newchars.length < 2) {
            newchars[0] ^= 15;
        }
		return newchars;
	}

	private static String unscramble(char chars[]) {
        for (int i = 0, max = chars.length; i < max; i++) {
	        int mask = i % 5;
            chars[i] = (char) (chars[i] ^ (mask == 0 ? 75 :
            							  mask == 1 ? 44 :
            							  mask == 2 ? 110 :
            							  mask == 3 ? 67 :
            							  15));
        }
        return new String(chars).intern();
	}

}
