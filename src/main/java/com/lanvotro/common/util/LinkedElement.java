/*
 * Doubly linked node for SStack holding one char array.
 */
package com.lanvotro.common.util;

class LinkedElement
{
    final char[] element;
    LinkedElement next;
    LinkedElement previous;
    
    LinkedElement(char[] element, LinkedElement previous)
    {
        this.element = element;
        this.previous = previous;
    }
}
