/*
 * Carries the prompt unchanged to TextInputCallback, so a handler can recognize this request by
 * its class alone and reply through setText.
 */
package com.ibm.security.auth.callback;

import javax.security.auth.callback.TextInputCallback;

/**
 * Asks the CallbackHandler for the URL of the credentials cache to take the TGT from
 * (the login module's useCcache option), when the options do not name one.
 */
public class CcacheFileTextInputCallback extends TextInputCallback {

    public CcacheFileTextInputCallback(String prompt) {
        super(prompt);
    }
}
