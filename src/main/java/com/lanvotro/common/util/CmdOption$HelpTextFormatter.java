package com.lanvotro.common.util;

import java.util.ArrayList;

/**
 * This class formats a help text item. The first portion is the left part or name.
 * The rest of the text should be wrapped within at the static number of characters
 * set by the alignment.
 * 
 */
final class CmdOption$HelpTextFormatter {
    
    private static final int _TOTAL_COL      = 70;
    private static final int _NAME_COL       = 20;
    
    private static final String wordbreak = " ";

    private int _totCol = _TOTAL_COL;
    private int _nameCol = _NAME_COL;
    private String _namePadStr = ""; /* spaces equal to _nameCol */
    
    public CmdOption$HelpTextFormatter() {
        _initNamePadStr();
    }
    
    /**
     * @param width total number of columns
     * @param nameCol number of columns for the name
     */
    public CmdOption$HelpTextFormatter(int width, int nameCol) {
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
