/*
 * Adds no state to TextInputCallback; the handler tells this prompt apart by its class, and its
 * text reply may be either a boolean word or a keytab name.
 */
package com.ibm.security.auth.callback;

import javax.security.auth.callback.TextInputCallback;

/**
 * Asks the CallbackHandler whether to take the keys from the default keytab, "true" or
 * "false" (useDefaultKeytab), or for the name of the keytab (useKeytab), when the login
 * module's options do not say.
 */
public class DefaultKeytabTextInputCallback extends TextInputCallback {

    public DefaultKeytabTextInputCallback(String prompt) {
        super(prompt);
    }
}
