package com.lanvotro.common.asm31;

import static com.lanvotro.org.objectweb.asm.Opcodes.INVOKESPECIAL;
import static com.lanvotro.org.objectweb.asm.Opcodes.INVOKESTATIC;

import com.lanvotro.org.objectweb.asm.MethodVisitor;
import com.lanvotro.org.objectweb.asm.Type;

import java.lang.reflect.Method;

public class AsmUtil$MethodDescription {

    public static String getDescriptor(Class[] argTypes, Class returnType) {
        StringBuffer d = new StringBuffer();
        d.append("(");
        for (int i = 0; i < argTypes.length; i++)
            d.append(Type.getType(argTypes[i]).getDescriptor());
        d.append(")");
        d.append(Type.getType(returnType).getDescriptor());
        return d.toString();
    }

    public void visitMethod(MethodVisitor mv) {
        mv.visitMethodInsn(invokeType, type.getInternalName(), methodName,
                description);
    }

    public final Type type;

    public final String methodName;

    public final String description;

    private final int invokeType;

    public AsmUtil$MethodDescription(Class type, Class[] paramTypes) {
        this(type, stringTable[1], paramTypes, void.class, INVOKESPECIAL);
    }

    public AsmUtil$MethodDescription(Class type, String methodName,
            Class[] paramTypes, Class returnType) {
        this(type, methodName, paramTypes, returnType, INVOKESTATIC);
    }

    public AsmUtil$MethodDescription(Class type, String methodName,
            Class[] paramTypes, Class returnType, int invokeType) {
        this.type = Type.getType(type);
        this.methodName = methodName;
        this.description = getDescriptor(paramTypes, returnType);
        this.invokeType = invokeType;

        if (methodName.equals(stringTable[2])) {
            return;
        }
        if (methodName.equals(stringTable[1])) {
            try {
                type.getConstructor(paramTypes);
            } catch (Throwable e) {
                throw new Error(e);
            }
        } else {
            try {
                Method m = type.getDeclaredMethod(methodName, paramTypes);
                if (!m.getReturnType().equals(returnType)) {
                    throw new Error(stringTable[0]
                            + m.getReturnType().getName() + stringTable[3]
                            + returnType.getName() + ".");
                }
            } catch (Throwable e) {
                throw new Error(e);
            }
        }
    }

    private static final String[] stringTable = {
            "Method returns ", // 0
            "<init>", // 1
            "<clinit>", // 2
            " but the description says " // 3
    };

    private static char[] stringToChars(final String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x73;
        }
        return chars;
    }

    private static String decryptString(char[] chars) {
        char xor;
        for (int i = 0, n = chars.length; i < n; i++) {
            switch (i % 5) {
                case 0:
                    xor = 64;
                    break;
                case 1:
                    xor = 58;
                    break;
                case 2:
                    xor = 111;
                    break;
                case 3:
                    xor = 80;
                    break;
                default:
                    xor = 115;
                    break;
            }
            chars[i] ^= xor;
        }
        return new String(chars).intern();
    }
}
