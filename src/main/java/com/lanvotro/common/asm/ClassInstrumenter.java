package com.lanvotro.common.asm;

import org.objectweb.asm.ClassVisitor;

/**
 * This interface is used for classes that instrument class files. A
 * ClassInstrumenter is a {@link ClassVisitor} that provides the
 * {@link #setNext(ClassVisitor)} method to build chains of
 * {@link ClassVisitor}s.
 */
public interface ClassInstrumenter extends ClassVisitor
{
   /**
    * Set the next {@link ClassVisitor} in the chain.
    */
   public void setNext(ClassVisitor next);
}
