/*
 * Records each SEVERE log record as an error under one Diagnostics key and, on the first such
 * record, sends a single message to the user logger saying where the details are. Records at any
 * other level are ignored, and close and flush have nothing to release. The notified flag is
 * static and public, so the one-time notice is shared by every instance of the handler and can be
 * reset from outside the class.
 */
package com.lanvotro.common.logging;

import com.lanvotro.common.diagnostics.Diagnostics;
import com.lanvotro.common.util.LanvotroProperties;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Log handler that records SEVERE log records as Diagnostics errors and
 * notifies the user once.
 */
public class DiagLogNotifyHandler extends Handler {
    /**
     * Diagnostics key under which every SEVERE message and its throwable are filed.
     */
    private static String diagKey = "logging.severeErrors";

    public static boolean userNotified = false;
    private static String _userMsg;
    static {
        // Built once when the class loads, so the wording follows LanvotroProperties.SERVER_MODE
        // at that moment; LINE_SEPARATOR splits the notice into two lines.
        _userMsg = new StringBuffer().append(
                "An internal error occurred and was recorded;")
                .append(LanvotroProperties.LINE_SEPARATOR).append(
                        "see the ")
                .append(
                        LanvotroProperties.SERVER_MODE ? "server's diagnostic log" : "diagnostic log") //$NON-NLS-1$ //$NON-NLS-2$
                .append(" for details.").toString(); //$NON-NLS-1$
    }

    /*
     * @see java.util.logging.Handler#close()
     */
    public void close() throws SecurityException {
    }

    /*
     * @see java.util.logging.Handler#flush()
     */
    public void flush() {
    }

    /*
     * @see java.util.logging.Handler#publish(java.util.logging.LogRecord)
     */
    public void publish(LogRecord log) {

        // Notify the User of SEVERE exceptions
        if (log.getLevel().equals(Level.SEVERE)) {
            // Level.equals compares level values, so only records whose level value equals
            // SEVERE's are filed; a level above SEVERE is not.
            Diagnostics.getKey(diagKey).addError(log.getMessage(),
                    log.getThrown());

            // Only the first SEVERE record produces the user notice; later ones are filed in
            // Diagnostics without telling the user again.
            if (!userNotified) {
                LanvotroLogger.getUserLogger().log(Level.SEVERE, _userMsg);
                userNotified = true;
            }

        }
    }

 /* start auto-generated obfuscation methods */
private static char[] stringToChars(String s) {
    char[] chars = s.toCharArray();
    if (chars.length < 2) {
        chars[0] = (char) (chars[0] ^ 125);
    }
    return chars;
  }
  private static String decodeString(char[] chars) {
     for (int i = 0; i < chars.length; i++) {
        switch (i % 5) {
           case 0:{
             chars[i] = (char) (chars[i] ^ 24);
             break;
           }
          case 1:{
            chars[i] = (char) (chars[i] ^ 36);
            break;
          }
         case 2:{
           chars[i] = (char) (chars[i] ^ 122);
           break;
         }
        case 3:{
          chars[i] = (char) (chars[i] ^ 71);
          break;
        }
       default:{
         chars[i] = (char) (chars[i] ^ 125);
       }
      }
    }
    return new String(chars).intern();
 }
/* end auto-generated obfuscation methods */
 

}
