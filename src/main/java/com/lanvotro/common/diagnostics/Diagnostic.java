package com.lanvotro.common.diagnostics;

import java.io.IOException;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

/**
 * A diagnostic value: something recorded during a run and written to the
 * diagnostics report as one XML element.
 */
public interface Diagnostic {
    /**
     * @return the value as a number, or NaN when it has none.
     */
    double toNumber();

    /**
     * @return the diagnostics this value is made of (a single value gives a
     *         list of itself).
     */
    List toList();

    /**
     * @return whether the value stands for other than exactly one thing.
     */
    boolean isPlural();

    /**
     * Writes this diagnostic as one element.
     */
    void toXml(XmlSerializer serializer)
            throws IllegalArgumentException, IllegalStateException, IOException;
}
