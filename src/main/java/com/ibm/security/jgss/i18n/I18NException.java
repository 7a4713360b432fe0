/*
 * Every helper gets its text from the exception instance of PropertyResource, formatted when args
 * are given, so a key missing from the bundle appears as the key itself. The GSS variants throw an
 * anonymous GSSException subclass whose message joins the major code's text with the looked-up
 * text. The helpers return void, so the compiler still treats code after a call as reachable, even
 * though that code is never run.
 */
package com.ibm.security.jgss.i18n;

import java.io.IOException;

import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

import org.ietf.jgss.GSSException;

/**
 * An exception with a localized message, and helpers that look a message key up in
 * the exception bundle and throw the named exception type with the text. Each
 * helper always throws.
 */
public class I18NException extends Exception {

    private static final long serialVersionUID = 1L;

    public I18NException(String message) {
        super(message);
    }

    private static String text(String key, Object[] args) {
        PropertyResource bundle = PropertyResource.getExceptionInstance();
        // Null args skips formatting, so literal braces survive; with args, MessageFormat rules
        // apply, so a single quote in the message must be doubled.
        return args == null ? bundle.getString(key) : bundle.getFormattedString(key, args);
    }

    /**
     * Declared to throw Exception, so callers must catch or declare that general type; the object
     * thrown is an I18NException.
     */
    public static void throwException(String key) throws Exception {
        throw new I18NException(text(key, null));
    }

    public static void throwException(String key, Object[] args) throws Exception {
        throw new I18NException(text(key, args));
    }

    public static void throwGSSException(int major, int minor, String key) throws GSSException {
        throwGSSException(major, minor, key, null);
    }

    public static void throwGSSException(int major, int minor, String key, Object[] args)
            throws GSSException {
        throw gssException(major, minor, text(key, args));
    }

    /** A GSSException whose message shows the text also when the minor code is 0. */
    private static GSSException gssException(int major, int minor, String text) {
        // An anonymous subclass, used only so that getMessage can be overridden.
        return new GSSException(major, minor, text) {
            private static final long serialVersionUID = 1L;

            @Override
            public String getMessage() {
                // The three-argument GSSException constructor stores text as the minor string, so
                // the message reads as the major code's text followed by the looked-up text in
                // parentheses.
                return getMajorString() + " (" + getMinorString() + ")";
            }
        };
    }

    /** With literal true the text is used as it is, not looked up. */
    public static void throwGSSException(int major, int minor, String text, boolean literal)
            throws GSSException {
        // With literal false, text is a bundle key, as in the other overloads.
        throw gssException(major, minor, literal ? text : text(text, null));
    }

    public static void throwIOException(String key) throws IOException {
        throw new IOException(text(key, null));
    }

    public static void throwIOException(String key, Object[] args) throws IOException {
        throw new IOException(text(key, args));
    }

    /**
     * The login variants throw LoginException or its FailedLoginException subtype, as the
     * read-only Subject check at commit does.
     */
    public static void throwLoginException(String key) throws LoginException {
        throw new LoginException(text(key, null));
    }

    public static void throwLoginException(String key, Object[] args) throws LoginException {
        throw new LoginException(text(key, args));
    }

    public static void throwFailedLoginException(String key) throws FailedLoginException {
        throw new FailedLoginException(text(key, null));
    }

    public static void throwFailedLoginException(String key, Object[] args)
            throws FailedLoginException {
        throw new FailedLoginException(text(key, args));
    }

    /**
     * Unchecked exceptions need no throws clause, so these helpers can be called from any method.
     */
    public static void throwIllegalArgumentException(String key) {
        throw new IllegalArgumentException(text(key, null));
    }

    public static void throwIllegalArgumentException(String key, Object[] args) {
        throw new IllegalArgumentException(text(key, args));
    }

    public static void throwUnsupportedOperationException(String key) {
        throw new UnsupportedOperationException(text(key, null));
    }
}
