package com.lanvotro.common.types;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Compares class names by their simple names, as text: a simple name holds
 * no inner-class divider, so numbered inner classes are not ordered by number.
 */
class SimpleNameComparator implements Comparator, Serializable {
    /**
     * Both arguments must be ClassName instances, otherwise a ClassCastException is thrown.
     */
    public int compare(Object o1, Object o2) {
        return ClassName.compareNames(((ClassName) o1).getSimpleName(),
            ((ClassName) o2).getSimpleName());
    }
}
