package com.lanvotro.common.logging;

import com.lanvotro.common.diagnostics.Diagnostics;

import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * A log handler that adds formatted user log records to the diagnostics
 */
public class UserLogReportHandler extends Handler {

	private static final Diagnostics diag = Diagnostics.getKey(
	        "userLog.messages");

    /**
     * Formatter for the log record messages.
     */
    private final Formatter formatter = new LanvotroConsoleFormatter(false);

    /**
     * Creates a handler with level INFO.
     */
    public UserLogReportHandler() {
        this.setLevel(LanvotroLevel.INFO);
    }

    /**
     * Closes this handler. Does nothing.
     */
    public void close() {
        // do nothing
    }

    /**
     * Flushes this handler. Does nothing.
     */
    public void flush() {
        // do nothing
    }

    /**
     * Publishes a log record by adding the formatted record to the
     * diagnostics.
     * 
     * @param rec
     *            the log record
     */
    public void publish(LogRecord rec) {
        if (rec.getLevel().intValue() >= getLevel().intValue()) {
            diag.add(formatter.format(rec));
        }
    }
    
    /* start auto-generated obfuscation methods */
private static char[] stringToChars(String s) {
    char[] chars = s.toCharArray();
    if (chars.length < 2) {
        chars[0] = (char) (chars[0] ^ 105);
    }
    return chars;
  }
  private static String decodeString(char[] chars) {
     for (int i = 0; i < chars.length; i++) {
        switch (i % 5) {
           case 0:{
             chars[i] = (char) (chars[i] ^ 28);
             break;
           }
          case 1:{
            chars[i] = (char) (chars[i] ^ 6);
            break;
          }
         case 2:{
           chars[i] = (char) (chars[i] ^ 123);
           break;
         }
        case 3:{
          chars[i] = (char) (chars[i] ^ 48);
          break;
        }
       default:{
         chars[i] = (char) (chars[i] ^ 105);
       }
      }
    }
    return new String(chars).intern();
 }
/* end auto-generated obfuscation methods */
     

}
