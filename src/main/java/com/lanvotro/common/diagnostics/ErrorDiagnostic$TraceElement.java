package com.lanvotro.common.diagnostics;

import com.lanvotro.common.types.ClassName;

public class ErrorDiagnostic$TraceElement {
    public final ClassName className;
    public final String methodName;
    public final int lineNumber;

    public ErrorDiagnostic$TraceElement(
            String className, String methodName, int lineNumber) {
        ClassName finalClassName;
        try {
            finalClassName = ClassName.get(className);
        } catch (Throwable t) {
            finalClassName = ClassName.get(strings[0]);
        }
        this.className = finalClassName;
        this.methodName = methodName;
        this.lineNumber = lineNumber;
    }

    public String toString() {
        String result;
        if (lineNumber > 0) {
            result = new StringBuffer()
                    .append(className.getNameWithoutPackage())
                    .append('.')
                    .append(methodName)
                    .append(strings[2])
                    .append(lineNumber).toString();
        } else {
            result = new StringBuffer()
                    .append(className.getNameWithoutPackage())
                    .append('.')
                    .append(methodName)
                    .append(strings[1])
                    .toString();
        }
        return result;
    }

    public int hashCode() {
        return className.hashCode() + methodName.hashCode() + lineNumber;
    }

    public boolean equals(Object object) {
        boolean result;
        if (object instanceof ErrorDiagnostic$TraceElement) {
            ErrorDiagnostic$TraceElement element = (ErrorDiagnostic$TraceElement) object;
            result =
                    className.equals(element.className)
                            && methodName.equals(element.methodName)
                            && lineNumber == element.lineNumber;
        } else {
            result = false;
        }
        return result;
    }

    private static String[] strings;

    static {
        strings = new String[3];
        strings[0] = "Unknown";
        strings[1] = "()";
        strings[2] = ":";
    }

    private static char[] xorChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 1;
        }
        return chars;
    }

    private static String decodeString(char[] array) {
        for (int i = 0, len = array.length; i < len; i++) {
            array[i] = (char) (array[i] ^
                    (i % 5 == 0
                            ? 0x3
                            : i % 5 == 1
                                    ? 0x7a
                                    : i % 5 == 2
                                            ? 0x72 : i % 5 == 3 ? 0x5 : 0x1));
        }
        return new String(array).intern();
    }
}
