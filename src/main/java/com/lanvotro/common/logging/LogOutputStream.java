package com.lanvotro.common.logging;

import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An OutputStream implementation that directs text to the log records as
 * opposed to System.out or System.err. This class maintains a StringBuffer
 * and writes that buffer to the logger when either a line feed is written
 * (\n) or the buffer exceeds 2048 bytes
 */
public class LogOutputStream extends OutputStream {

	private static final int _MAX_BUF_SIZE = 2048;
	private static final char _LINE_SEP = '\n';

    private static final String notifyMsg = 
          "Program output is being written to the log.";

	private Logger _theLogger = null;
	private Level _logAsLev = null;
	private StringBuffer _buf = null;
	private int _size = 0;
	
	private static boolean notified = false;

	/**
	 * Accepts the logger instance to write to and the Level as which the output
	 * will be logged to the log output stream.
	 */
	public LogOutputStream(Logger theLogger, Level logAsLev) {
		_theLogger = theLogger;
		_logAsLev = logAsLev;
		_buf = new StringBuffer(512);
	}

	/* (non-Javadoc)
	 * @see java.io.OutputStream#write(int)
	 */
	public synchronized void write(int c) throws IOException {
		// If the char passed in is a new line char, always flush
		// the output stream (buffer) to the Logger regardless of
		// the size of the buffer
		if( c == _LINE_SEP ) {
			flush();
			return;
		}
		
		_buf.append( (char)(c & 0xff) );
		_size++;
		
		// Check to see if the max buffer has been exceeded and flush if necessary
		if( _size > _MAX_BUF_SIZE )
			flush();
	}

	/**
	 * 
	 * @see java.io.OutputStream#flush()
	 */
	public void flush() throws IOException {
		// If there is something in the buffer, then write the
		// contents of the buffer to the logger and clear the buffer
		int l = _buf.length();
		if( l > 0 ) {
		    if( !notified )
		    {
		      LanvotroLogger.getUserLogger().warning(notifyMsg);
		      notified = true;
		    }

			_theLogger.log(_logAsLev, new String(_buf.toString().getBytes("ISO-8859-1")));
			_buf.delete(0, l);
			_size = 0;
		}
			
		// Then forward a call to flush each handler
		Handler[] h = _theLogger.getHandlers();
		if(h != null && h.length > 0 ) {
			for (int i = 0; i < h.length; i++) 
				h[i].flush();
		}
	}

	/**
	 * @see java.io.OutputStream#close()
	 */
	public void close() throws IOException {
		// Always flush any remainder bytes and then forward
		// a call to close
		flush();

		Handler[] h = _theLogger.getHandlers();
		if(h != null && h.length > 0 ) {
			for (int i = 0; i < h.length; i++) 
				h[i].close();
		}
	}
	
    /* start auto-generated obfuscation methods */
private static char[] stringToChars(String s) {
    char[] chars = s.toCharArray();
    if (chars.length < 2) {
        chars[0] = (char) (chars[0] ^ 102);
    }
    return chars;
  }
  private static String decodeString(char[] chars) {
     for (int i = 0; i < chars.length; i++) {
        switch (i % 5) {
           case 0:{
             chars[i] = (char) (chars[i] ^ 20);
             break;
           }
          case 1:{
            chars[i] = (char) (chars[i] ^ 21);
            break;
          }
         case 2:{
           chars[i] = (char) (chars[i] ^ 60);
           break;
         }
        case 3:{
          chars[i] = (char) (chars[i] ^ 18);
          break;
        }
       default:{
         chars[i] = (char) (chars[i] ^ 102);
       }
      }
    }
    return new String(chars).intern();
 }
/* end auto-generated obfuscation methods */
  
}
