package com.lanvotro.common.logging;

import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.XMLFormatter;

/**
 * Builds on the standard XMLFormatter by ensuring that xml-incompatible
 * characters in messages are escaped.
 */
public class LanvotroXMLFormatter extends XMLFormatter {
    private static String[] messages = new String[] {"<log>\n",//0
            " encoding=\"",//1
            "UTF-8",//2
            " standalone=\"no\"?>\n",//3
            "<?xml version=\"1.0\"",//4
            "\\u",//5
    };

    /**
     * Intercepts the LogRecord's message, permits all tab, line-feed,
     * carriage return and space, and escapes any non-printable-ascii
     * character, using hexadecimal notation.
     * 
     * @param record The LogRecord to be formatted.
     * @return a formatted log record
     */
    public String format(LogRecord record) {
        String message = record.getMessage();
        record.setMessage(escape(record));
        try {
            return super.format(record);
        } finally {
            record.setMessage(message);
        }
    }

    /**
     * Builds the header string for a set of XML-formatted records.
     */
    public String getHead(Handler h) {
        StringBuffer buf = new StringBuffer();
        buf.append(messages[4]);
        String encoding;
        encoding = h != null && h.getEncoding() != null ? h.getEncoding() : messages[2];

        buf.append(messages[1]).append(encoding).append("\"").append(
                messages[3]);
         buf.append(messages[0]); return buf.toString();
     }


    private String escape(LogRecord record) {
        String message = record.getMessage();
        if (message == null) {
            return null;
        }
        StringBuffer buf = new StringBuffer(message.length());
        for (int i = 0; i < message.length(); i++) {
            char c = message.charAt(i);
            if (notAPrintableAscii(c)) {
                buf.append(messages[5]);
                buf.append(Integer.toHexString(c));
            } else {
                buf.append(c);
            }
        }
        return buf.toString();
    }

    private boolean notAPrintableAscii(char c) {
        switch (c) {
            case '\t': // whitelist of acceptable control chars
            case '\n':
            case '\r':
            case ' ':
                return false;
            default:
                return ((c < 0x20) || (c >= 0x7f));
        }
    }
/* start auto-generated obfuscation methods */
private static char[] stringToChars(String s) {
    char[] chars = s.toCharArray();
    if (chars.length < 2) {
        chars[0] = (char) (chars[0] ^ 106);
    }
    return chars;
  }
  private static String decodeString(char[] chars) {
     for (int i = 0; i < chars.length; i++) {
        switch (i % 5) {
           case 0:{
             chars[i] = (char) (chars[i] ^ 29);
             break;
           }
          case 1:{
            chars[i] = (char) (chars[i] ^ 17);
            break;
          }
         case 2:{
           chars[i] = (char) (chars[i] ^ 44);
           break;
         }
        case 3:{
          chars[i] = (char) (chars[i] ^ 21);
          break;
        }
       default:{
         chars[i] = (char) (chars[i] ^ 106);
       }
      }
    }
    return new String(chars).intern();
 }
/* end auto-generated obfuscation methods */
 
 
}
