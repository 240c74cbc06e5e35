package com.lanvotro.common.util;

/**
 * A class loader that can define classes from byte code.
 *
 */
public interface DefiningClassLoader {
    /**
     * Define a class for the byte code representation.  This can then be used to execute
     * methods of the class.
     * @param className fully qualified name of the class.  Must be the same as the code within.
     * @param byteCodeRep Java compiled byte code.
     * @return Class object that represents the class.
     * @exception ClassNotFoundException if the class cannot be loaded.
     */
    Class loadClassFromBytes(String className, byte[] byteCodeRep)
        throws ClassNotFoundException;
    
    /**
     * Gets a class of the same name that has been loaded previously
     * @param className fully qualified name of the class
     * @return Class object that represents the class.  null, if class has
     * not been previously loaded.
     */
    Class findPreviousLoadedClass(String className);
}
