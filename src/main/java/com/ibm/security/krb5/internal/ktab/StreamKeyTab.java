/*
 * Loads a keytab once from the caller's stream. Because tabName is null, messages name the stream,
 * and save has no file to write to.
 */
package com.ibm.security.krb5.internal.ktab;

import com.ibm.security.krb5.internal.RealmException;

import java.io.IOException;
import java.io.InputStream;

/** A keytab read from a stream; it has no file name and is not saved. */
public class StreamKeyTab extends KeyTab {

    public StreamKeyTab(InputStream is) throws IOException, RealmException {
        super(null);
        load(is);
    }
}
