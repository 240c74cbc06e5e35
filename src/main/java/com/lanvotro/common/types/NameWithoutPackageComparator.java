package com.lanvotro.common.types;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Compares class names by their names without package, ordering numbered
 * inner classes by their number.
 */
class NameWithoutPackageComparator implements Comparator, Serializable {
    /**
     * Ignores the package, so equally named classes in different packages sort next to each other.
     */
    public int compare(Object o1, Object o2) {
        return ClassName.compareNames(((ClassName) o1).getNameWithoutPackage(),
            ((ClassName) o2).getNameWithoutPackage());
    }
}
