/*
 * Only the type differs from a plain TextInputCallback: a handler recognizes the question by its
 * class and answers with the text true or false.
 */
package com.ibm.security.auth.callback;

import javax.security.auth.callback.TextInputCallback;

/**
 * Asks the CallbackHandler whether to take the TGT from the default credentials cache,
 * "true" or "false" (the login module's useDefaultCcache option), when the options do not say.
 */
public class DefaultCcacheTextInputCallback extends TextInputCallback {

    public DefaultCcacheTextInputCallback(String prompt) {
        super(prompt);
    }
}
