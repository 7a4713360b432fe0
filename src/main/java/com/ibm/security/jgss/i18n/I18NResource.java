/*
 * Two lookups: a plain message by key, and one with placeholders filled from args.
 */
package com.ibm.security.jgss.i18n;

/**
 * A source of localized messages, looked up by key.
 */
public interface I18NResource {

    String getString(String key);

    String getFormattedString(String key, Object[] args);
}
