/*
 * Builds password-based javax.crypto Cipher objects for encryption or decryption. initializeCipher
 * derives a SecretKey from the given string using a fixed salt and iteration count through
 * SecretKeyFactory. It then gets a Cipher for that key's algorithm and initializes it with the
 * same parameter spec. Two ciphers built from the same string in opposite modes therefore form a
 * matching pair. Every failure is rethrown as an unchecked exception.
 */
package com.lanvotro.common.util.crypto;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Initializes Ciphers.
 */
 public final class CipherUtils {
    private static String initErrorMessage = "Cannot initialize the cipher";
    // Salt
    public static final byte[] SALT= {
        (byte) 0x4c, (byte) 0x61, (byte) 0x6e, (byte) 0x76, (byte) 0x6f, (byte) 0x74, (byte) 0x72, (byte) 0x6f
        };
    // Iteration count
    public static final int ITERATION_COUNT = 15;
    public static final String CIPHER_ALGORITHM = "PBEWithMD5AndDES";
    
    private CipherUtils() {
        // noone can instantiate
    }
    
    /**
     * mode goes straight to Cipher.init, so callers pass Cipher.ENCRYPT_MODE or
     * Cipher.DECRYPT_MODE; a null key fails on toCharArray and surfaces as the RuntimeException
     * below.
     */
    public static final Cipher initializeCipher(int mode, String key) {
       try{ 
        // Create PBE parameter set
        PBEParameterSpec pbeParamSpec = new PBEParameterSpec(SALT, ITERATION_COUNT);
            // Salt and count are read back from the parameter spec, so the derived key and the
            // init parameters always agree.
            PBEKeySpec pbeKeySpec = new PBEKeySpec(key.toCharArray(), pbeParamSpec.getSalt(),
                    pbeParamSpec.getIterationCount());
            SecretKeyFactory keyFac = SecretKeyFactory.getInstance(CIPHER_ALGORITHM);
            SecretKey pbeKey = keyFac.generateSecret(pbeKeySpec);
            // Create PBE Cipher
            Cipher pbeCipher = Cipher.getInstance(pbeKey.getAlgorithm());       
            // Initialize PBE Cipher with key and parameters
            pbeCipher.init(mode, pbeKey, pbeParamSpec);
            return pbeCipher;
        }
        catch(Exception e){
            // Wraps the checked JCE exceptions, such as an unknown algorithm or an invalid key
            // spec, so callers need no throws clause.
            throw new RuntimeException(initErrorMessage, e);
        }
    }

	private static char[] prepareChars(String chars) {
		char[] newchars = chars.toCharArray();
        if (newchars.length < 2) {
            newchars[0] ^= 0x5d;
        }
		return newchars;
	}

	private static String unscramble(char chars[]) {
        for (int i = 0, max = chars.length; i < max; i++) {
	        int mask = i % 5;
            chars[i] = (char) (chars[i] ^ (mask == 0 ? 70 :
            							  mask == 1 ? 26 :
            							  mask == 2 ? 105 :
            							  mask == 3 ? 71 :
            							  93));
        }
        return new String(chars).intern();
	}
    
}
