/*
 * Keeps two lazily created singletons, one per bundle, each wrapping a ResourceBundle loaded for
 * the default locale on first request. A lookup never fails on a missing key; the key itself comes
 * back as the message.
 */
package com.ibm.security.jgss.i18n;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Localized messages from a properties bundle: the general messages (tool output,
 * names and descriptions) and the exception messages.
 */
public class PropertyResource implements I18NResource {

    private static final String GENERAL = "com.ibm.security.jgss.i18n.general";
    private static final String EXCEPTION = "com.ibm.security.jgss.i18n.exception";

    private static PropertyResource general;
    private static PropertyResource exception;

    private final ResourceBundle bundle;

    private PropertyResource(String name) {
        // getBundle throws MissingResourceException when the bundle cannot be found; it escapes
        // the accessor and nothing is cached, so the next call tries again.
        bundle = ResourceBundle.getBundle(name);
    }

    /**
     * Synchronized so that concurrent first calls create a single instance.
     */
    public static synchronized PropertyResource getGeneralInstance() {
        if (general == null) {
            general = new PropertyResource(GENERAL);
        }
        return general;
    }

    public static synchronized PropertyResource getExceptionInstance() {
        if (exception == null) {
            exception = new PropertyResource(EXCEPTION);
        }
        return exception;
    }

    /** The message for key; the key itself when the bundle has none. */
    @Override
    public String getString(String key) {
        try {
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }

    /** The message for key with {0}, {1}, ... replaced by args. */
    @Override
    public String getFormattedString(String key, Object[] args) {
        // Missing keys are formatted too, since getString returns the key; a message Bad {0} with
        // args {"tag"} gives Bad tag.
        return MessageFormat.format(getString(key), args);
    }
}
