/*
 * Writes a diagnostic as one XML element by a fixed sequence: toXml calls startTag, addAttributes,
 * addChildElements and endTag, and each subclass supplies the four steps. Keeping attributes
 * before children is needed because XmlSerializer accepts attributes only right after a start tag.
 */
package com.lanvotro.common.diagnostics;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

/**
 * Base of the diagnostics: writes the element in four steps that the
 * subclasses provide.
 */
public abstract class AbstractDiagnostic implements Diagnostic {
    public AbstractDiagnostic() {
    }

    public void toXml(XmlSerializer serializer)
            throws IllegalArgumentException, IllegalStateException, IOException {
        // Reordering these calls breaks output: an attribute written after a child element makes
        // XmlSerializer throw IllegalStateException.
        startTag(serializer);
        addAttributes(serializer);
        addChildElements(serializer);
        endTag(serializer);
    }

    public abstract void startTag(XmlSerializer serializer)
            throws IllegalArgumentException, IllegalStateException, IOException;

    public abstract void addAttributes(XmlSerializer serializer)
            throws IllegalArgumentException, IllegalStateException, IOException;

    public abstract void addChildElements(XmlSerializer serializer)
            throws IllegalArgumentException, IllegalStateException, IOException;

    public abstract void endTag(XmlSerializer serializer)
            throws IllegalArgumentException, IllegalStateException, IOException;
}
