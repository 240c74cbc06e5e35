/*
 * Joins the element enumerations of a series of PermissionCollections into one Enumeration. The
 * iterator is consumed in order and current always points to an enumeration that has elements
 * left, or is null once every collection has been used up. hasMoreElements moves to the next
 * non-empty collection, and nextElement relies on it before taking the next element.
 */
package com.lanvotro.security;

import java.security.PermissionCollection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Returned by TypedPermissionCollection.elements
 */
class PermissionsEnumeration implements Enumeration
{

    PermissionsEnumeration(TypedPermissionCollection owner, Iterator collections) {
        this.owner = owner;
        this.collections = collections;

        // Fetching the first enumeration right away lets a null current mean that none of the
        // collections has any permissions.
        current = nextEnumeration();
    }

    /**
     * Implements Enumeration.hasMoreElements
     */
    public boolean hasMoreElements() {
        if (current == null) {
            return false; // no collections with permissions
        }

        boolean thatMoreElements;
        
        if (current.hasMoreElements()) {
            thatMoreElements = true;
        }
        else {
            // Try to find a non-empty enumeration 
            // from another permission collection.
            current = nextEnumeration();
            thatMoreElements = current != null;
        }
        
        return thatMoreElements;
    }
    
    /**
     * Implements Enumeration.nextElement
     */
    public Object nextElement() {
        Object result;
        
        // Calling hasMoreElements first ensures current is not null and has an element, even after
        // the previous collection ran out.
        if (hasMoreElements()) {
            result = current.nextElement();
        }
        else {
            // Throwing NoSuchElementException when nothing is left follows the Enumeration
            // contract.
            throw new NoSuchElementException(noSuchMessage);
        }
        
        return result;
    }
    
    /**
     * @return An enumeration over the next PermissionCollection that has some 
     * elements, or null if no such PermissionCollection exists
     */
    private Enumeration nextEnumeration() {
        Enumeration result = null; // assume no elements
        
        while (collections.hasNext()) {
            PermissionCollection thatCollection = (PermissionCollection) collections.next();
            Enumeration thatE = thatCollection.elements();
            // Empty collections are skipped, so the enumeration returned here always has at least
            // one element.
            if (thatE.hasMoreElements()) {
                result = thatE;
                break;
            }
        }
        
        return result;
    }

    // Decoding of the obfuscated string constant.
    private static char[] toKeyChars(String str) {
        char[] ret = str.toCharArray();
        if (ret.length < 2) {
            ret[0] = (char)(ret[0] ^ 82);
        }

        return ret;
    }

    private static String decodeString(char[] key) {
        char[] result = key;
        
        final int NUM_ROUNDS = 5; 
        for (int i = 0; i < result.length; i++) {
            result[i] = (char) (
                result[i] 
                ^ (
                    ( ( (i % NUM_ROUNDS) * (i % NUM_ROUNDS) == 0) ? 46
                        : ((i % NUM_ROUNDS) == 1 ? 107
                            : ((i % NUM_ROUNDS) == 2 ? 92
                                : ((i % NUM_ROUNDS) == 3 ? 109
                                    : 82
                                )
                            )
                        )
                    )
                )
            );
        }
        return new String(result).intern();
    }

    private static String noSuchMessage =
            "No more permissions"; 
    
    private final TypedPermissionCollection owner;
    
    private Iterator collections;
    private Enumeration current; // enumeration of current collection
}
