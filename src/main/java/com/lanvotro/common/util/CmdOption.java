package com.lanvotro.common.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * This class represents an option given on the command line.
 * 
 * It documents the option (help output) and gives access to the option
 * values after parsing.
 */
public class CmdOption  {
    public static final int DEFAULT_SETTING  = 0;
    public static final int HAS_TAGGED_VALUE = 1;
    public static final int REQUIRED         = 2;
    public static final int READ_VALS_FROM_FILE= 4;
    public static final int CONVERT_TO_ABS_FILEPATH = 8;
    public static final int CHECK_INTEGER = 16;
    public static final int ENFORCE_FIXED_VALUES = 32;
    

    /** name of the option, without leading dash (-) */
    private String name  = null;

    /** true if the option has another value besides the name. example:
        in "-c 10" 10 is the tagged value passed to option "-c". */
    private boolean hasTaggedValue = false;

    /** true if the command line cannot complete without this option */
    private boolean required = false;

    /** true if the value for the option is to be read from file, 
        and then acted on. by default this is false for all options. */
    private boolean taggedValsFromFile = false;

    /** true if the value for the option is to be made absolute file path
        and then acted on. by default this is false for all options. */
    private boolean convertToAbsFilePath = false;

    /** true if the value for the option is to be validated as an integer
     *  and an exception is to be thrown otherwise.
     */
    private boolean checkInteger = false;
    
    /** true if the option must have one of the acceptable values, else a 
     *  CmdLineParseException will be thrown.
     */
    private boolean enforceFixedValues = false;
    
    /** help (usage notes) message for this option */
    private String helpStr = null;

    /** if this option has a list of predetermined string values, we record 
     * them here. */
    private HashSet enums = null;

    /** message to print if the command line option is not used properly */
    private String errMsg = null;

    /** message to print whenever the option is present on the command line */
    private String onMsg = null;

    /** message to print whenever the option is absent from the command line */
    private String offMsg = null;

    /** value passed to this option in command line. no value assigned means 
        the option is not used in that command line. */
    private Object values = null;

    /** the default value for this command option */
    private Object defaultValues = null;

    /** the command line position this option was */
    private int index = -1;
        
    /** formatter for help text (usage) */
    private static final HelpTextFormatter _htFormatter = new HelpTextFormatter();

    private String taggedValue;

    /** cached class object of this class, used for the assertion status */
    static Class cmdOptionClass;

    public CmdOption( String name ,
                      int properties ) {
        this.name = name;
	this.hasTaggedValue = (properties & HAS_TAGGED_VALUE) != 0;
	this.required = (properties & REQUIRED) != 0 ;
	this.taggedValsFromFile = (properties & READ_VALS_FROM_FILE) != 0;
	this.checkInteger = (properties & CHECK_INTEGER) != 0;
	this.convertToAbsFilePath= (properties & CONVERT_TO_ABS_FILEPATH) != 0;
	this.enforceFixedValues= (properties & ENFORCE_FIXED_VALUES) != 0;
    }
    public CmdOption( String name ,
                      int properties ,
                      String values ) {
    	this(name, properties);
	if(this.convertToAbsFilePath) { 
	    values = new File(values).getAbsolutePath();
	}
	this.values = values;
	this.defaultValues = values;	
        offMsg = new StringBuffer().append(literals[0]).append(name)
            .append(literals[1]).append(this.values).toString();
    }

    /**
     * sets the error message
     */
    public void setErrMessage( String errKey ) {
        errMsg = errKey;
    }
    
    /**
     * sets the message that prints when the option exists
     */
    public void setOnMessage( String onKey ) {
        onMsg = onKey;
    }  
  
    /**
     * sets the message that prints when the option does not exist
     */
    public void setOffMessage( String offKey ) {
        offMsg = offKey;
    }
   
    /**
     * sets the help message (together with the tagged value)
     */
    public void setHelpText( String helpTaggedValue , 
                                  String help ) {
        taggedValue = helpTaggedValue;
        helpStr = _htFormatter.format(name,helpTaggedValue,help);
    }

    /**
     * Sets the predetermined values for this option. A null or empty
     * array clears them.
     */        
    public void setAcceptableValues( String vals[] ) {
        if(vals == null || vals.length == 0) {
            enums = null;
            return;
        }
        enums = new HashSet(Arrays.asList(vals));
    }
    
    protected void setValues( Object vals ) {
        values = vals;
    }

    /**
     * sets the position in which the cmd option was (if present) in the
     * command line. if less than zero, it means the option was not present at
     * all.
     */        
    protected void setPosition( int i ) {
        index = i;
    }
    
    /**
     * returns the position in which the cmd option was (if present) in the
     * command line. if less than zero, it means the option was not present at
     * all.
     */    
    public int getPosition() {
        return index;
    }

    /**
     * returns the name of this command option, without the "-" sign.
     */
    public String getName() {
        return name;
    }

    public boolean hasTaggedValue() {
        return hasTaggedValue;
    }

    public boolean isRequired() {
        return required;
    }

    public boolean isValsFromFile() {
        return taggedValsFromFile;
    }
    public boolean convertToAbsFilePath() {
        return convertToAbsFilePath;
    }
    public boolean enforceFixedValues(){
    	return enforceFixedValues;
    }    
    public boolean checkInteger() {
        return checkInteger;
    }

    public String getErrMessage() {
        return errMsg;
    }
    public String getOnMessage() {
        return onMsg;
    }
    public String getOffMessage() {
        return offMsg;
    }

    public String gethelpText() {
        return helpStr;
    }
    
    protected HashSet getAcceptableValues() {
        return enums;
    }
    
    /**
     * gets the default value of the cmd option.
     */
    protected Object getDefaultValues() {
        return defaultValues;
    }

    /**
     * Do not use this API when you expect to get a list of values. use
     * getValues() or isEnabled().
     * 
     * @return null if the option was not used in this command; the value 
     *         passed to the command line option.
     */
    public String getValue() {
	if( values ==null ) {
             return null;
	}
 	return values.toString();
    }
    
    /**
     * Remarks: used when you expect the option value(s) to be a list.
     * @return null if the option was not used in this command; OR the value of
     * this option as a java.util.List.
     */
    public List getValues() {
	if( values ==null ) {
	    return null;
	}
	
	if(values instanceof List) {
	    return (List) values;
	}
	
	ArrayList list = new ArrayList();
	list.add(values.toString());
	return list;
    }

    /**
    * @return whether the option is enabled or not
    */

    public boolean isEnabled() {
        boolean enabled = false;
	if( values ==null ) {
	    return enabled;
	}
	
	if(hasTaggedValue) {
	    String s = values.toString().toLowerCase();
	    // if the value is off, then the option is disabled.
	    if( literals[3].equals(s)
		|| literals[4].equals(s)
		|| literals[2].equals(s) ) {
		enabled = false; // switch to OFF
	    } else {
		enabled = true;
	    }
	} else {
	    if(values instanceof Boolean) {
                enabled = ((Boolean) values).booleanValue();
	    }
	}
	return enabled;
    }
    
    /**
     * @return boolean if the value(s) for this option are set (not null)
     */
    public boolean isSet() {
        return values != null;
    }
    
    /**
     * Resets all the values of this cmd option
     */
    public void clearValues() {
        values = defaultValues;
        index = -1;
    }
    
    /**
     * Merges the current option properties with new properties passed-in.
     */
    public void addProperties(int properties ) {
    	if( (properties & HAS_TAGGED_VALUE) != 0 ) {
            this.hasTaggedValue = true;
	}
	if( (properties & REQUIRED) != 0 ) {
            this.required = true;
	}
	if( (properties & READ_VALS_FROM_FILE) != 0) {
            this.taggedValsFromFile = true; 
	}
	if( (properties & CONVERT_TO_ABS_FILEPATH) != 0) {
            this.convertToAbsFilePath = true; 
	}
	if( (properties & CHECK_INTEGER) != 0 ) {
            this.checkInteger= true ;
	}
	if( (properties & ENFORCE_FIXED_VALUES) != 0 ) {
            this.enforceFixedValues = true;
	}
	// convert to absolute path if necessary
    	if(convertToAbsFilePath 
    		&& values != null 
    		&& index < 0 
    		&& values instanceof String) {
            values = new File((String)values).getAbsolutePath();
        } 
    }
    
    
    public String getTaggedValue() {
        return taggedValue;
    }


	static Class classForName(String className) {
		try{
			try{
				return Class.forName(className);
			}
			catch(ClassNotFoundException e){
				throw new NoClassDefFoundError().initCause(e);
			}
		}
		catch(Throwable thrown){
			throw rethrow(thrown);
		}
	}
	private static char[] toCharBuffer(java.lang.String in){
		char cc[] = null;
		cc = in.toCharArray();
		if(cc.length < 2){
			int key = 0x7c;
			int value = 0;
			value = cc[0];
			value = value ^  key;
			cc[ 0 ] = (char) value;
		}
		return cc;
	}
	
	private static java.lang.String decodeChars(char cc[]){
		int max = cc.length;
		
		for(int i = 0; i < max; i++){
			int key = 0;
			switch((i % 5)){
			case 0 : 
				key = 0x4a;
				break;
			case 1 : 
				key = 0x6f;
				break;
			case 2 : 
				key = 0x16;
				break;
			case 3 : 
				key = 0x1b;
				break;
			default : 
				key = 0x7c;
				break;
			}
			int value = cc[ i ];
			value = value ^  key;
			cc[ i ] = (char) value;
		}
		String ret = new String(cc).intern();
		return(ret);
	}
	
	private static String literals[] = new String[] { 
			"Option ",
			" not given, using the default: ",
			"no",
			"off",
			"false",
		};

	// throws the given throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown)
		throws T {
		throw (T) thrown;
	}

    /**
     * This class formats a help text item. The first portion is the left part or name.
     * The rest of the text should be wrapped within at the static number of characters
     * set by the alignment.
     * 
     */
    static final class HelpTextFormatter {

        private static final int _TOTAL_COL      = 70;
        private static final int _NAME_COL       = 20;

        private static final String wordbreak = " ";

        private int _totCol = _TOTAL_COL;
        private int _nameCol = _NAME_COL;
        private String _namePadStr = ""; /* spaces equal to _nameCol */

        public HelpTextFormatter() {
            _initNamePadStr();
        }

        /**
         * @param width total number of columns
         * @param nameCol number of columns for the name
         */
        public HelpTextFormatter(int width, int nameCol) {
            this._totCol = width;
            this._nameCol = nameCol;
            _initNamePadStr();
        }

        /**
         * Builds the padding string of _nameCol spaces.
         */
        private void _initNamePadStr(){
            for (int i=0;i<_nameCol; ++i) {
                _namePadStr += ' ';
            }
        }

        /**
         * Pads the name to _nameCol columns, or appends a single space
         * if it is already that wide.
         */
        private String _padName(String name){

            int nmLen = name.length();
            if(nmLen < _nameCol){
                name += _namePadStr.substring(0, _nameCol - nmLen);
            } else name += ' ';

            return name;
        }

        public String format(String name, String type, String text) {

            if (!assertionsDisabled && name == null) {
                throw new AssertionError();
            }

            StringBuffer helpStr = new StringBuffer();

            if(type != null) name += ' ' + type;

            helpStr.append(_padName(name));

            String[] lines = _breakLines(text);

            for (int i = 0; i < lines.length; i++) {
                if (i != 0) {
                    helpStr.append(LanvotroProperties.LINE_SEPARATOR) 
                        .append(_namePadStr);

                }
                helpStr.append(lines[i]); 
            }

            return(helpStr.toString());
        }

        private String[] _breakLines(String str) {
            int lineWidth = _totCol - _nameCol;
            ArrayList lines = new ArrayList();

            int startPos = 0;
            int wordBreakPos = -1;
            int len = str.length();
            for(int i = 0; i < len ; ++ i){
                if(i != 0 && (i - startPos == lineWidth)){
                    if(wordBreakPos > startPos) {
                        lines.add(str.substring(startPos, wordBreakPos + 1));
                        startPos = wordBreakPos + 1;
                    } else {
                    /* force cut at the end of the line (lineWidth chars) when no word
                     * separators are available.
                     */
                        int len2 = startPos + lineWidth;

                        if(len2 >= len) len2 = len;

                        lines.add(str.substring(startPos, len2));
                        startPos = len2;
                    }
                }

                char ch = str.charAt(i);
                // if hit new line char but not the start of a new line
                // ... start an new line from this char; at the start of a line just skip it
                if(ch == '\n'){
                    if(startPos != i) lines.add(str.substring(startPos,i));
                    startPos = i + 1;
                    continue;
                }
                // else keep track of wordbreaks if any
                if(wordbreak.indexOf(ch) >= 0) {
                    wordBreakPos = i;
                }
            }

            if(startPos < len){
                lines.add(str.substring(startPos));
            }

            String[] rslt = new String[lines.size()];
            return (String[])lines.toArray(rslt);
        }


		private static char[] toCharBuffer(java.lang.String in){
			char cc[] = null;
			cc = in.toCharArray();
			if(cc.length < 2){
				int key = 0x1;
				int value = 0;
				value = cc[0];
				value = value ^  key;
				cc[ 0 ] = (char) value;
			}
			return cc;
		}

		private static java.lang.String decodeChars(char cc[]){
			int max = cc.length;

			for(int i = 0; i < max; i++){
				int key = 0;
				switch((i % 5)){
				case 0 : 
					key = 0x24;
					break;
				case 1 : 
					key = 0x50;
					break;
				case 2 : 
					key = 0x62;
					break;
				case 3 : 
					key = 0x6f;
					break;
				default : 
					key = 0x1;
					break;
				}
				int value = cc[ i ];
				value = value ^  key;
				cc[ i ] = (char) value;
			}
			String ret = new String(cc).intern();
			return(ret);
		}
		static final boolean assertionsDisabled = !(CmdOption.cmdOptionClass == null 
			? (CmdOption.cmdOptionClass = CmdOption.classForName( "com.lanvotro.common.util.CmdOption") )
			: CmdOption.cmdOptionClass).desiredAssertionStatus();
    }
}
