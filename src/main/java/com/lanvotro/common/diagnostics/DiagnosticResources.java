package com.lanvotro.common.diagnostics;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The messages of the diagnostics, read from the
 * <code>DiagnosticResources.properties</code> bundle beside this class.
 */
public final class DiagnosticResources {
    private static final ResourceBundle BUNDLE =
            ResourceBundle.getBundle(DiagnosticResources.class.getName());

    private DiagnosticResources() {
    }

    public static String getResource(String key) {
        return BUNDLE.getString(key);
    }

    public static String getResource(String key, Object[] args) {
        return MessageFormat.format(BUNDLE.getString(key), args);
    }
}
