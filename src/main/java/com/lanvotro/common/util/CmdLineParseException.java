/*
 * Builds the checked exception that command line parsing reports, through static factories that
 * assemble a message from the "Error: " tag, one of the message constants, the offending name or
 * value and the shared fragments. Four of the factories append the whole command line on a new
 * line when it is not null, so callers can pass null to leave it out. Each factory only returns
 * the exception; the caller throws it.
 */
package com.lanvotro.common.util;

/**
 * An exception specifically for command line parsing.
 */
public class CmdLineParseException extends Exception {

    /**
     * Every factory puts this tag first in its buffer, so each message starts with it.
     */
    static final String ERROR_TAG 
        = "Error: ";

    static final String INVALID_OPTION
        = "Unknown option: ";

    static final String INVALID_VALUE 
        = "Missing or invalid value for option ";
    
    static final String REQUIRED_OPTION_NOT_FOUND 
        = "Required option not found: ";
    
    static final String FILE_ERROR 
        = "Cannot read the file given to option ";
    
    static final String INVALID_NUMBER_TOO_MANY 
        = "Too many arguments: at most ";
    
    static final String INVALID_NUMBER_TOO_FEW 
        = "Too few arguments: at least ";
    
    static final String WRONG_TYPE0 
        = "Value must be an integer for option ";

    /**
     * Message pieces picked by index: 0 and 1 are the singular and plural lead-ins for the count
     * of arguments found, 2 is the unit word that gets an 's' for a bound above one, and 3
     * separates an option name from its value.
     */
    private static String[] fragments = new String[] {
        " Argument found:",
        " Arguments found:",
        " argument",
        ": ",
    };

    public CmdLineParseException(String message) {
        super(message);
    }

    public static CmdLineParseException 
        getInvalidOptionExc(String optionName,String cmdLine) {
        StringBuffer buff = new StringBuffer(ERROR_TAG);
        buff.append(INVALID_OPTION).append(optionName);
        if(cmdLine != null) {
            buff.append('\n').append(cmdLine);
        }
        return new CmdLineParseException(buff.toString()); 
    }

    public static CmdLineParseException 
        getInvalidValueExc(String optionName,String val,String cmdLine) {
        StringBuffer buff = new StringBuffer(ERROR_TAG);
        // For name "port" and value "abc", the message reads "Error: Missing or invalid value for
        // option port: abc".
        buff.append(INVALID_VALUE).append(optionName)
            .append(fragments[3]).append(val);
        if(cmdLine != null) {
            buff.append('\n').append(cmdLine);
        }
        return new CmdLineParseException(buff.toString()); 
    }

    public static CmdLineParseException  
        getReqOptionNotFoundExc(String optionName,String cmdLine) {
        StringBuffer buff = new StringBuffer(ERROR_TAG);
        buff.append(REQUIRED_OPTION_NOT_FOUND).append(optionName);
        if(cmdLine != null) {
            buff.append('\n').append(cmdLine);
        }
        return new CmdLineParseException(buff.toString()); 
    }

    public static CmdLineParseException 
        getFileRelatedExc(String fileName,String str,Exception e) {
        StringBuffer buff = new StringBuffer(ERROR_TAG);
        // The cause is appended through its toString, so its class name and message appear in the
        // text. No command line is added here.
        buff.append(FILE_ERROR).append(fileName).append(' ').append(str)
            .append(':').append(e);
        return new CmdLineParseException(buff.toString()); 
    }

    public static CmdLineParseException getInvalidNumExc(int maxNum,
                                                         int minNum,
                                                         int currentNum,
                                                         String afterWhat) {
        StringBuffer buff = new StringBuffer(ERROR_TAG);
        if (currentNum < maxNum) {
            buff.append(INVALID_NUMBER_TOO_FEW).append(maxNum)
                .append(fragments[2]);
            // An 's' is added only for a bound above one, so a bound of 1 ends in "argument." and
            // a bound of 3 ends in "arguments.".
            if (maxNum > 1) {
                buff.append('s');
            }
        } else {
            buff.append(INVALID_NUMBER_TOO_MANY).append(minNum)
                .append(fragments[2]);
            if (minNum > 1) {
                buff.append('s');
            }
        }
        buff.append('.');
       
        // The found-count part is added only when currentNum is positive. For example, currentNum
        // 2 with afterWhat " a b" ends the message with ". Arguments found: a b", while zero ends
        // it at the period.
        if(currentNum > 0) {
            if (currentNum > 1) {
                buff.append(fragments[1]);
            } else {
                buff.append(fragments[0]);
            }
            buff.append(afterWhat);            
        }
        return new CmdLineParseException(buff.toString()); 
    }

    public static CmdLineParseException getWrongTypeIntExc(String val,String cmdLine) {
        StringBuffer buff = new StringBuffer(ERROR_TAG);
        buff.append(WRONG_TYPE0).append(val);
        if(cmdLine != null) {
            buff.append('\n').append(cmdLine);
        }
        return new CmdLineParseException(buff.toString()); 
    }

    private static char[] toCharBuffer(String in){
    	char cc[] = (char[]) null;
    	cc = in.toCharArray();
    	if(cc.length < 2){
    		int key = 106;
    		int value = 0;
    		value = cc[0];
    		value = value ^ key;
    		cc[0] = (char) value;
    	}
    	return(cc);
    }
    
    private static String decodeChars(char cc[]){
    	int max = cc.length;
    	
    	for(int i = 0; i < max; i++){
    		int key = 0;
    		switch(i % 5){
    		case 0 : 
    			key = 0x67;
    			break;
    		case 1:
    			key = 0x2b;
    			break;
    		case 2:
    			key = 0x26;
    			break;
    		case 3:
    			key = 0x2a;
    			break;
    		default:
    			key = 0x6a;
    		}
    		int value = 0;
    		value = cc[i];
    		value = value ^ key;
    		cc[i] = (char) value;
    	}
    	String ret = new String(cc).intern();
    	return(ret);
    }
}
