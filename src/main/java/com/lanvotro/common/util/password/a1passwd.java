/*
 * Command-line entry point that stores or looks up a value through the configured PasswordManager.
 * main parses -m (context), -u (user) and an optional -p (value) with Commons CLI. With -p the
 * value is stored; otherwise the stored value for context:user is printed. Each operation gets a
 * fresh manager from PasswordManagerFactory, so the store location is whatever that manager
 * resolves at that moment. Parse errors and I/O errors are printed to standard error, while a
 * missing -m or -u throws a RuntimeException out of main.
 */
package com.lanvotro.common.util.password;

import java.io.IOException;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class a1passwd {
	private static String[] messages = {"Missing the user option -u", "Missing the context option -m", "Cannot parse the command line: ", " = ", "the password or value to store", "I/O error: ", "the context of the value (e.g. lanvotroOne)", "Stored value for ", "the user name"};

    /**
     * a1passwd
     *
     * Enables users to store and retrieve salted, encrypted key/val pairs from the command line
     */
    public static void main(String[] args) {
    
        Options options = new Options();
        
        // Each option takes one argument, so an option given without a value makes the parser
        // throw a ParseException.
        options.addOption("m", true, messages[6]);
        options.addOption("u", true,               
                messages[8]);
        options.addOption("p", true, messages[4]);
    

        try {
            CommandLineParser parser = new BasicParser();
            CommandLine cmd = parser.parse(options, args);
    
            // Runs before the values are read, so context and username are never null below; its
            // exception is not caught and ends the program.
            validateCommandLine(cmd);
            String context = cmd.getOptionValue("m");
            String username = cmd.getOptionValue("u");
            
            // The presence of -p alone decides between storing and looking up; any other options
            // or extra arguments make no difference.
            if (cmd.hasOption("p")) {                                
                setPassword(context, username, cmd);                
            } else  {
                Object val = retrieve(context, username);
                
                // A missing entry prints as "null", for example "Stored value for
                // lanvotroOne:admin = null".
                System.out.println(messages[7] + context + ":" + username
                        + messages[3] + val);
            }
            
        } catch (ParseException exp) {
            System.err.println(messages[2] + exp.getMessage());
        } catch(IOException eio) {
            // RuntimeExceptions from the keystore, such as an unreadable or unwritable file, are
            // not caught here and propagate out of main.
            System.err.println(messages[5] + eio.getMessage());
        }                
    }

    private static void validateCommandLine(CommandLine cmd) {
        if (!cmd.hasOption("m")) {
            throw new RuntimeException(messages[1]);
        }
        
        if (!cmd.hasOption("u")) {
            throw new RuntimeException(messages[0]);
        }
    }

    static void setPassword(String context, String username, CommandLine cmd) throws IOException {
        PasswordManagerFactory.newPasswordManager().addPassword(context, username, cmd.getOptionValue("p"));
    }

    /**
     * The value is a String from getPassword, or null when context and user have no entry.
     */
    static Object retrieve(String context, String username) throws IOException {
        PasswordManager km = PasswordManagerFactory.newPasswordManager();
        
        Object val = km.getPassword(context, username);
        return val;
    }

	private static char[] prepareChars(String chars) {
		char[] newchars = chars.toCharArray();
        if (newchars.length < 2) {
            newchars[0] ^= 22;
        }
		return newchars;
	}

	private static String unscramble(char chars[]) {
        for (int i = 0, max = chars.length; i < max; i++) {
	        int mask = i % 5;
            chars[i] = (char) (chars[i] ^ (mask == 0 ? 31 :
            							  mask == 1 ? 72 :
            							  mask == 2 ? 41 :
            							  mask == 3 ? 53 :
            							  22));
        }
        return new String(chars).intern();
	}
}
