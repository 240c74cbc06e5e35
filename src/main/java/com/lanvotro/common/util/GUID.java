/*
 * Holds an identifier string that the caller either supplies or has generated. A generated one is
 * the uppercase hex MD5 digest of a colon-separated current time and random long. fromRegistry
 * keeps one per key under a user preferences node: the first call for a key generates and stores a
 * value, and later calls read that value back. fromString just wraps a string, and toString
 * returns the stored value unchanged.
 */
package com.lanvotro.common.util;

import com.lanvotro.common.logging.LanvotroLogger;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;
import java.util.logging.Level;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class GUID
{
	static final String PREFERENCE_NODE = 
	"/com/lanvotro";
	private String guid;
	/**
	 * Read by index in generate: [1] is the digest algorithm, [2] the logger name, and [0] and [3]
	 * the messages for its two failure cases.
	 */
	private static String[] strings = {
		"Could not gather the data for a GUID",
		"MD5",
		"guid",
		"The MD5 algorithm is not available",
	};
	
	public GUID(String contents)
	{
		if (contents == null)
		{
			generate();
		}
		else
		{
			guid = contents;
		}
	}
	
	private void generate()
	{
		StringBuffer unhashedGuid = new StringBuffer();
		MessageDigest md;
		
		try
		{
			md = MessageDigest.getInstance(strings[1]);
		}
		catch (NoSuchAlgorithmException noSuchAlgException)
		{
			// With no MD5 implementation no identifier can be made, so construction fails with an
			// unchecked exception.
			throw new RuntimeException(strings[3],
			                           noSuchAlgException);
		}
		
		try
		{
			// Add System Info
			long time = System.currentTimeMillis();
			Random rnd = new Random();
			long nodeData = rnd.nextLong();
			
			unhashedGuid.append(":");
			unhashedGuid.append(Long.toString(time));
			unhashedGuid.append(":");
			unhashedGuid.append(Long.toString(nodeData));
		}
		catch (Exception ex)
		{
			LanvotroLogger.getDiagnosticLogger(strings[2]).log(
			                                                       Level.WARNING,
			                                                       strings[0],
			                                                       ex);
		}
		// If building the input failed, the digest covers whatever was appended before the
		// failure, so generation still completes.
		md.update(unhashedGuid.toString().getBytes()); // Hash Once
		
		// Get a hex string representation of the hash
		byte[] hash = md.digest();
		StringBuffer hashedGuid = new StringBuffer();
		for (int ii = 0; ii < hash.length; ii++)
		{
			// The mask maps signed bytes to 0..255, e.g. byte -1 becomes 255, printed as ff rather
			// than ffffffff.
			int thisByte = hash[ii] & 0xFF; // java bytes are signed
			// Values below 16 get a leading zero so each byte takes exactly two hex digits, e.g.
			// 10 becomes 0a; the 16-byte MD5 digest thus yields 32 characters.
			if (thisByte < 16)
			{
				hashedGuid.append('0');
			}
			hashedGuid.append(Integer.toHexString(thisByte));
		}
		guid = hashedGuid.toString().toUpperCase();
	}
	
	public String toString()
	{
		return guid;
	}
	
	/** remember somewhere (e.g. registry) */
	public static GUID fromRegistry(String keyname)
	{
		// The node sits under the user root, so each operating-system user has separate
		// identifiers.
		Preferences prefs = Preferences.userRoot().node(PREFERENCE_NODE);
		try
        {
	        // Pushes pending changes to the backing store first; a failure is ignored and the
	        // lookup uses whatever the node holds.
	        prefs.flush();
        }
        catch (BackingStoreException e)
        {
        	// ignored
        }
		
		String val = prefs.get(keyname, null);
		
		// A missing key gives null, which makes the constructor generate a fresh value.
		GUID tmpGUID = new GUID(val);
		
		if (val == null)
		{
			// Only a freshly generated value is written, so an existing entry is never
			// overwritten.
			prefs.put(keyname, tmpGUID.toString());
		}
		
		return tmpGUID;
	}
	
	/** wraps the given string; null generates a new GUID */
	public static GUID fromString(String s)
	{
		return new GUID(s);
	}
    private static char[] toScrambledChars(String rawKeyword) {
        char[] ret = rawKeyword.toCharArray();
        if (ret.length < 2) {
            ret[0] = (char) (ret[0] ^ '!');
        }
        return ret;
    }

    private static String unscramble(char[] charArrayKeyword) {
        for (int i = 0, len = charArrayKeyword.length; i < len; i++) {
            switch (i % 5) {
            case 0:
                charArrayKeyword[i] = (char) (charArrayKeyword[i] ^ 's');
                break;
            case 1:
                charArrayKeyword[i] = (char) (charArrayKeyword[i] ^ 'J');
                break;
            case 2:
                charArrayKeyword[i] = (char) (charArrayKeyword[i] ^ 'D');
                break;
            case 3:
                charArrayKeyword[i] = (char) (charArrayKeyword[i] ^ '0');
                break;
            default:
                charArrayKeyword[i] = (char) (charArrayKeyword[i] ^ '!');
                break;
            }
        }
        return new String(charArrayKeyword).intern();
    }
}
