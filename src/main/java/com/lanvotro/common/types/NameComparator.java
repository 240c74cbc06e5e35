package com.lanvotro.common.types;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Compares class names by their full names, ordering numbered inner classes
 * by their number.
 */
class NameComparator implements Comparator, Serializable {
    /**
     * Both arguments must be ClassName instances, otherwise a ClassCastException is thrown.
     */
    public int compare(Object o1, Object o2) {
        return ClassName.compareNames(((ClassName) o1).getName(),
            ((ClassName) o2).getName());
    }
}
