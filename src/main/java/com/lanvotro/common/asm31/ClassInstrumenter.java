package com.lanvotro.common.asm31;

import com.lanvotro.org.objectweb.asm.ClassVisitor;

/**
 *
 * <p>
 * This interface is used for classes that instrument class files. A
 * ClassInstrumenter is a {@link ClassVisitor} that provides the
 * {@link #setNext(ClassVisitor)} method to build chains of
 * {@link ClassVisitor}s.
 */
public interface ClassInstrumenter extends ClassVisitor {

    /**
     * Set the next {@link ClassVisitor} in the chain.
     */
    public void setNext(final ClassVisitor next);

}
