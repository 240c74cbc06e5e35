package com.lanvotro.common.util;

/**
 * Tells whether the code is running as the evil twin.
 */
public class EvilTwin {
    /**
     * Determines if running within the evil twin process.
     * @return true if running as Evil Twin.
     */
    public static boolean isMe() {
        return evil;
    }

    /**
     * Currently can't be instantiated.
     */
    private EvilTwin() {
        super();
    }

	private static char[] toCharBuffer(java.lang.String in){
		char cc[] = null;
		cc = in.toCharArray();
		if(cc.length < 2){
			int key = 0x5f;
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
				key = 0x5c;
				break;
			case 1 : 
				key = 0xb;
				break;
			case 2 : 
				key = 0x3b;
				break;
			case 3 : 
				key = 0x7e;
				break;
			default : 
				key = 0x5f;
				break;
			}
			int value = cc[ i ];
			value = value ^  key;
			cc[ i ] = (char) value;
		}
		String ret = new String(cc).intern();
		return(ret);
	}
	
	private final static boolean evil 
		= "Lanvotro".charAt(0) == 'X';

}
