/*
 * Immutable holder for one parsed stack frame: class, method, source file name and line number,
 * all set once in the constructor. getSourceLocation and toString render the frame in the "at
 * Class.method(File:line)" style. equals and hashCode compare all four fields, so identical frames
 * from different traces match.
 */
package com.lanvotro.common.stacktrace;

/**
 * Provides access to parts of a stack trace frame. The constructor takes the
 * already separated parts and holds them so they can be queried later.
 */
public class StackFrameImpl implements StackFrame {
    private String className;

    private String methodName;

    private String sourceFileName;

    private int lineNumber;

    public StackFrameImpl(String className, String methodName,
                      String sourceFileName, int lineNumber) {

        this.className = className;
        this.methodName = methodName;
        this.sourceFileName = sourceFileName;
        this.lineNumber = lineNumber;
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getFileName() {
        return sourceFileName;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public String getSourceLocation() {
        // An empty file name yields an empty location, so toString prints "at C.m()"; the file
        // name must be non-null here.
        if (getFileName().length() == 0) {
            return "";
        }

        int line = getLineNumber();
        if (line < 0) {
            return getFileName();
        } else {
            return new StringBuffer().append(getFileName()).append(':').append(
                line).toString();
        }
    }

    /**
     * Multiplier-31 hash over the same four fields that equals compares, with null fields counting
     * as 0, so equal frames hash equally.
     */
    public int hashCode() {
        final int PRIME = 31;
        int result = 1;
        result = PRIME * result + ((className == null) ? 0 : className.hashCode());
        result = PRIME * result + lineNumber;
        result = PRIME * result + ((methodName == null) ? 0 : methodName.hashCode());
        result = PRIME * result + ((sourceFileName == null) ? 0 : sourceFileName.hashCode());
        return result;
    }

    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // An exact class match is required, so a subclass instance never equals a StackFrameImpl.
        if (getClass() != obj.getClass())
            return false;
        final StackFrameImpl other = (StackFrameImpl) obj;
        if (className == null) {
            if (other.className != null)
                return false;
        } else if (!className.equals(other.className))
            return false;
        if (lineNumber != other.lineNumber)
            return false;
        if (methodName == null) {
            if (other.methodName != null)
                return false;
        } else if (!methodName.equals(other.methodName))
            return false;
        if (sourceFileName == null) {
            if (other.sourceFileName != null)
                return false;
        } else if (!sourceFileName.equals(other.sourceFileName))
            return false;
        return true;
    }

    /**
     * Builds, for example, "at com.x.Foo.bar(Foo.java:12)" from the literals table entries.
     */
    public String toString() {
        return new StringBuffer().append(literals[2])
            .append(getClassName())
            .append(literals[0])
            .append(getMethodName())
            .append(literals[1])
            .append(getSourceLocation())
            .append(')')
            .toString();
    }


    //Just a way to remove hardcoded strings
    private static String []    literals = {	".",
            "(",
            "at "
    };

    private static char[] toChars(String lit) {
        char[] chars = lit.toCharArray();
        if(chars.length < 2) chars[0] ^= 49;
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
          t[idx] = (char)(t[idx] ^ (((0x0 == i%5) ? 101 : (0x1 == i%5) ? 24 : (0x2 == i%5) ? 109 : (0x3 == i%5) ? 20 : 49)));
       }
       return new String(chars).intern();
   }

}
