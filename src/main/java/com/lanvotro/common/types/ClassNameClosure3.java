package com.lanvotro.common.types;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Compares class names by their simple names, ordering numbered inner
 * classes by their number.
 */
class ClassNameClosure3 implements Comparator, Serializable {
    public int compare(Object o1, Object o2) {
        return ClassName._access$000(((ClassName) o1).getSimpleName(),
            ((ClassName) o2).getSimpleName());
    }
}
