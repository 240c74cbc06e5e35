/*
 * Mutable stack trace that a parser builds up step by step. The constructor fixes the exception
 * class and message, addFrame appends frames in order, and setNested links a cause trace, forming
 * a chain. getAllExceptionMessages, getAllFrames and toString walk that chain through getNested
 * until it is null, so their results list the outer trace first. setOriginal and setName store the
 * raw text and a label, and both start as empty strings.
 */
package com.lanvotro.common.stacktrace;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

class ParsedStackTrace implements StackTrace {
    private String   exceptionClassName;
    private String   exceptionMessage;

    /**
     * The stack frames of this trace.
     */
    private List     frames;
    private String   source = "";
    private String   label  = "";
    /**
     * The nested stack trace, if any.
     */
    private StackTrace  nested = null;

    public ParsedStackTrace(String className, String message) {
        exceptionClassName = className;
        // A null message is stored as an empty string, so getExceptionMessage and toString never
        // yield null for it.
        exceptionMessage = (message == null ? "" : message);
        frames = new ArrayList();
    }

    public String getExceptionClassName() {
        return exceptionClassName;
    }

    public String getExceptionMessage() {
        return exceptionMessage;
    }

    public List getAllExceptionMessages() {
        // Collects one message per trace down the nested chain, outer first; an exception with one
        // cause yields two entries.
        List messages = new ArrayList();
        StackTrace st = this;
        while (st != null) {
            messages.add(st.getExceptionMessage());
            st = st.getNested();
        }
        return messages;
    }

    public List getFrames() {
        // Read-only view, so callers must use addFrame to change the frames.
        return Collections.unmodifiableList(frames);
    }

    public void addFrame(StackFrame frame) {
        frames.add(frame);
    }

    /**
     * Method for dumping the stack trace in standard format.
     */
    public String toString() {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);

        pw.print(literals[3]);
        pw.println(this.exceptionClassName);

        // Print this exception's string; the nested dump prints its own
        pw.print(literals[1]);
        pw.println(this.exceptionMessage);

        // Print all stack frames
        Iterator i = getFrames().iterator();
        while (i.hasNext()) {
            pw.print(literals[2]);
            pw.println(i.next());
        }

        // The cause follows a "Caused by:" line and is printed by its own toString, which recurses
        // down the rest of the chain.
        if (nested != null) {
            pw.println(literals[0]);
            pw.println(nested.toString());
        }

        pw.close();
        return sw.toString();
    }

    public String getOriginal() {
        return source;
    }

    public void setOriginal(String string) {
        source = string;
    }

    public String getName() {
        return label;
    }

    public void setName(String string) {
        label = string;
    }

    public StackTrace getNested() {
        return nested;
    }

    public void setNested(StackTrace trace) {
        nested = trace;
    }

    public List getAllFrames() {
        if (nested == null) {
            return getFrames();
        } else {
            // The copy is needed because getFrames is unmodifiable and addAll on it would throw;
            // nested frames are appended recursively after this trace's frames.
            List nestedFrames = new ArrayList(getFrames());
            nestedFrames.addAll(nested.getAllFrames());
            return nestedFrames;
        }
    }


    //Just a way to remove hardcoded strings
    private static String []    literals = {	"Caused by:",
                                "Message: ",
                                "\t",
                                "Exception: "
    };

    private static char[] toChars(String lit) {
        char[] chars = lit.toCharArray();
        if(chars.length < 2) chars[0] ^= 34;
        return chars;
    }
    /**
     * XORs each character in place with a key picked by its index modulo 5, so the passed array is
     * changed, then interns the result.
     */
    private static String decodeString(char[] chars) {
       for(int i = 0, len = chars.length;i < len;i++) {
          char [] t = chars;
          int idx = i;
          t[idx] = (char)(t[idx] ^ (((0x0 == i%5) ? 99 : (0x1 == i%5) ? 102 : (0x2 == i%5) ? 50 : (0x3 == i%5) ? 108 : 34)));
       }
       return new String(chars).intern();
  }

}
