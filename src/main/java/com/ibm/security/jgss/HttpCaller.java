package com.ibm.security.jgss;

/**
 * An HTTP client using Negotiate: its initiator credential is looked up in the current
 * Subject first, then through a JAAS login.
 */
public class HttpCaller extends GSSCaller {
}
