/*
 * Stores context/user to password pairs as one serialized HashMap in a file encrypted with
 * password-based ciphers. The constructor derives both ciphers from the name of the Keystore class
 * itself. It resolves the file from PASSWORD_STORE, or from a default file in the user's home
 * directory. addPassword reads the whole map through loadPasswords, adds one entry and rewrites
 * the whole file. getPassword decrypts and reads the file again on every call, and both Cipher
 * fields are created once and reused for every stream.
 */
package com.lanvotro.common.util.password;

import com.lanvotro.common.util.crypto.CipherUtils;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

final class Keystore implements PasswordManager {    
	private static String[] messages = {"Cannot read the keystore", "The keystore is not a file: ", "com.lanvotro.common.util.password.Keystore", "Cannot write the keystore", "user.home"};

	private final Cipher ecipher;
    private final Cipher dcipher;
	private final static String DEFAULT_KEYSTORE = ".a1keystore";
    /**
     * Read when a Keystore is constructed or setKeystore(null) runs, so it must be set before
     * either for it to take effect; PasswordManagerFactory.setPasswordStore writes it
     * reflectively.
     */
    public static URI PASSWORD_STORE = null;
    
    private File keystore;
    

    public Keystore() {
        // The class is cached in the static keystoreClass field, and its fully qualified name is
        // the key, so every instance derives the same cipher key.
        String key = (keystoreClass == null
                ? (keystoreClass = classForName(messages[2]))
                : keystoreClass).getName();
        ecipher = CipherUtils.initializeCipher(Cipher.ENCRYPT_MODE,key);
        dcipher = CipherUtils.initializeCipher(Cipher.DECRYPT_MODE,key);
        keystore = initDefaultKeyStore();
    }

    private File initDefaultKeyStore() {
        URI defaultKeystore = new File(System.getProperty(messages[4]), DEFAULT_KEYSTORE).toURI();
        // new File(URI) accepts only an absolute file: URI and throws IllegalArgumentException for
        // any other.
        return new File(PASSWORD_STORE == null ? defaultKeystore : PASSWORD_STORE);
    }
    
    final File getKeystore() throws IOException {
        // Creating an empty file lets loadPasswords open it; the empty file then reads as EOF and
        // yields an empty map.
        if (!keystore.exists()) {
            try {
                keystore.createNewFile(); // can't initialize null keystore, so just create the file
            } catch (IOException e) {
                System.out.println(keystore.getAbsolutePath());
                e.printStackTrace();
                throw e;
            }
        }

        return keystore;
    }
    
    final void setKeystore(File keystore) {
        validateKeystore(keystore);
        // The check rejects only an existing path that is not a regular file, such as a directory;
        // null resets the store to the default location.
        this.keystore = (keystore == null) ? initDefaultKeyStore() : keystore;
    }

    private void validateKeystore(File keystore) {
        if (keystore == null || !keystore.exists()) {
            return;
        }
        
        if (!keystore.isFile()) {
            throw new RuntimeException(messages[1]+keystore.getAbsolutePath());
        }
    }
    
    public final void addPassword(String context, String user, String pass) throws IOException {
        Map passwords = new HashMap();
        // The loaded map is copied into a fresh HashMap, and an existing entry with the same
        // composite key is replaced.
        passwords.putAll(loadPasswords());
        passwords.put(createCompositeKey(context, user), pass);
        
        ObjectOutputStream oos = null;
        try {
            // FileOutputStream truncates the file at once, so the full map must already be in
            // memory; the cipher stream writes its final padded block only on close.
            oos = new ObjectOutputStream(new CipherOutputStream(new FileOutputStream(keystore), ecipher));
            oos.writeObject(passwords);
            oos.close();
        } catch (IOException e) {
            throw new RuntimeException(messages[3], e);
        } finally {
            if (oos != null) {
                oos.close(); // does nothing once closed; after a failed write it releases the file
            }
        }
    }

    /**
     * For example, context lanvotroOne and user admin give "lanvotroOne:admin"; a colon inside
     * either part can make two pairs share a key, as "a:b" with "c" and "a" with "b:c" both give
     * "a:b:c".
     */
    private String createCompositeKey(String context, String user) {
        return new StringBuffer().append(context).append(":").append(user).toString();
    }

    private Map loadPasswords() throws IOException {
        File keystore = getKeystore();

        Map passwords = null;
        CipherInputStream in = null;
        
        try {
            in = new CipherInputStream(new FileInputStream(keystore), dcipher);
            ObjectInputStream ois = new ObjectInputStream(in);
            passwords = (Map) ois.readObject();
            ois.close();
        } catch (EOFException e) {
            passwords = new HashMap();
        } catch (Exception e) {
            throw new RuntimeException(messages[0], e);
        } finally {
            if (in != null) {
                in.close();
            }
        }
        
        return passwords;
    }
    
    public final String getPassword(String context, String user) throws IOException {
        // Returns null when no entry has this key; the cast relies on addPassword storing String
        // values.
        return (String) loadPasswords().get(createCompositeKey(context, user));
    }

    static Class keystoreClass;
    
    static Class classForName(String className) {
        Class clazz = null;
        try {
            clazz = Class.forName(className);
        } catch (ClassNotFoundException e) {
            // Turns the checked exception into an Error while keeping the cause.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
        
        return clazz;
    }

	private static char[] prepareChars(String chars) {
		char[] newchars = chars.toCharArray();
        if (newchars.length < 2) {
            newchars[0] ^= 21;
        }
		return newchars;
	}

	private static String unscramble(char chars[]) {
        for (int i = 0, max = chars.length; i < max; i++) {
	        int mask = i % 5;
            chars[i] = (char) (chars[i] ^ (mask == 0 ? 3 :
            							  mask == 1 ? 9 :
            							  mask == 2 ? 46 :
            							  mask == 3 ? 53 :
            							  21));
        }
        return new String(chars).intern();
	}

}
