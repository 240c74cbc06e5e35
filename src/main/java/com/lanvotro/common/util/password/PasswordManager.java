package com.lanvotro.common.util.password;

import java.io.IOException;

/**
 * This interface should be implemented to store secure values (ie user passwords).
 *
 */
public interface PasswordManager {
    public static final String LANVOTRO_ONE_PASSWORD_CONTEXT = "lanvotroOne";
    public static final String LANVOTRO_SALESFORCE_CONTEXT = "sforce/lanvotro";

    /**
     * Adds the password to the keystore
     * @param context is the context of the password
     * @param user is the username to store
     * @param password is the data (string) to store
     * @throws IOException
     */
    public void addPassword(String context, String user, String password) throws IOException;
    
    /**
     * 
     * @param context is the context of the password
     * @param user is the username to lookup
     * @return the password stored in this context for the username; null if username does not exist or context not found
     * @throws IOException
     */
    public String getPassword(String context, String user) throws IOException;
}
